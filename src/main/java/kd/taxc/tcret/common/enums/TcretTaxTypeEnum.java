/*
 * Catalogues the tax types the module handles: each constant pairs a category code shared by
 * related variants with a distinct tax-type code, a base tax id from DeclareTaxType, an optional
 * source entity name and localized labels for both codes. The static lookups scan values() in
 * declaration order and return the first match. In the shown constants, all members of one
 * category share one base tax id, so the first match stands for the whole category. Several
 * lookups test the hbs and qs codes before the generic scan, and every lookup returns null, or an
 * empty string, when nothing matches.
 */
package kd.taxc.tcret.common.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;

public enum TcretTaxTypeEnum {

    /**
     * The arguments are, in order, category code, tax-type code, base tax id, source entity name,
     * category label and tax-type label. Both fcs variants share one base tax id but read from
     * different source entities.
     */
    TAXTYPE_FCS_PRICE("fcs", "fcscj", DeclareTaxType.FCS.getBaseTaxId(), "tdm_fcs_basic_info",
			new MultiLangEnumBridge("房产税", "TcretTaxTypeEnum_0", "taxc-tcret"), new MultiLangEnumBridge("房产税（从价）", "TcretTaxTypeEnum_1", "taxc-tcret")),// 从价
    TAXTYPE_FCS_HIRE("fcs", "fcscz", DeclareTaxType.FCS.getBaseTaxId(), "tdm_house_rental_info", new MultiLangEnumBridge("房产税", "TcretTaxTypeEnum_0", "taxc-tcret"), new MultiLangEnumBridge("房产税（从租）", "TcretTaxTypeEnum_2", "taxc-tcret")),// 从租
    TAXTYPE_FCS_TDS("cztdsys", "cztdsys", DeclareTaxType.CZTDSYS.getBaseTaxId(), "tdm_tds_basic_info", new MultiLangEnumBridge("城镇土地使用税", "TcretTaxTypeEnum_3", "taxc-tcret"),new MultiLangEnumBridge("城镇土地使用税", "TcretTaxTypeEnum_3", "taxc-tcret")),// 城镇土地
	TAXTYPE_YHS_AC("yhs", "yhsac", DeclareTaxType.YHS.getBaseTaxId(), "tcret_yhs_tax_source_info", new MultiLangEnumBridge("印花税", "TcretTaxTypeEnum_4", "taxc-tcret"), new MultiLangEnumBridge("印花税（按次）", "TcretTaxTypeEnum_5", "taxc-tcret")),// 印花税 按次
	TAXTYPE_YHS_AQ("yhs", "yhsaq", DeclareTaxType.YHS.getBaseTaxId(), "tcret_yhs_tax_source_info", new MultiLangEnumBridge("印花税", "TcretTaxTypeEnum_4", "taxc-tcret"),new MultiLangEnumBridge("印花税（按期）", "TcretTaxTypeEnum_6", "taxc-tcret")),// 印花税 按期
	/**
	 * Uses the five-argument constructor, so its source entity is null and
	 * getSourceEntity("hbsaq") returns null. Its category is hjbhs, not the hbs alias that the
	 * query-report lookups accept.
	 */
	TAXTYPE_HBS_AQ("hjbhs", "hbsaq", DeclareTaxType.HBS.getBaseTaxId(), new MultiLangEnumBridge("环境保护税", "TcretTaxTypeEnum_7", "taxc-tcret"),new MultiLangEnumBridge("环保税（按期）", "TcretTaxTypeEnum_8", "taxc-tcret")),// 环境保护税 按期
    TAXTYPE_CCS_CL("ccs", "ccscl", DeclareTaxType.CCSYS.getBaseTaxId(), "tdm_car_tax_fund_info", new MultiLangEnumBridge("车船税", "TcretTaxTypeEnum_9", "taxc-tcret"),new MultiLangEnumBridge("车船税（车辆）", "TcretTaxTypeEnum_10", "taxc-tcret")),// 车船税 车辆
    TAXTYPE_CCS_CB("ccs", "ccscb", DeclareTaxType.CCSYS.getBaseTaxId(), "tdm_ship_tax_fund_info", new MultiLangEnumBridge("车船税", "TcretTaxTypeEnum_9", "taxc-tcret"),new MultiLangEnumBridge("车船税（船舶）", "TcretTaxTypeEnum_11", "taxc-tcret")),// 车船税 船舶
    /**
     * Its category is null, so category-based scans never match it; the lookups below test its
     * tax-type code qs first and return its values directly.
     */
    TAXTYPE_QS(null, "qs", DeclareTaxType.QS.getBaseTaxId(), "tdm_qishui_dj", new MultiLangEnumBridge("契税", "TcretTaxTypeEnum_12", "taxc-tcret"),new MultiLangEnumBridge("契税", "TcretTaxTypeEnum_12", "taxc-tcret")),// 契税

	/**
	 * The four tdzzs variants share category, base tax id and source entity, and differ only in
	 * tax-type code and label; their codes are the tax types listed in TdzzsSourceEnum.
	 */
	TAXTYPE_TDZZS("tdzzs", "tdzzs", DeclareTaxType.TDZZS.getBaseTaxId(), "tcret_tdzzssy_list", new MultiLangEnumBridge("土地增值税", "TcretTaxTypeEnum_13", "taxc-tcret"),new MultiLangEnumBridge("土地增值税（尾盘）", "TcretTaxTypeEnum_14", "taxc-tcret")),
	TAXTYPE_TDZZSYJ("tdzzs", "tdzzsyj", DeclareTaxType.TDZZS.getBaseTaxId(), "tcret_tdzzssy_list", new MultiLangEnumBridge("土地增值税", "TcretTaxTypeEnum_13", "taxc-tcret"),new MultiLangEnumBridge("土地增值税（预征）", "TcretTaxTypeEnum_15", "taxc-tcret")),
	TAXTYPE_TDZZSQS("tdzzs", "tdzzsqs", DeclareTaxType.TDZZS.getBaseTaxId(), "tcret_tdzzssy_list", new MultiLangEnumBridge("土地增值税", "TcretTaxTypeEnum_13", "taxc-tcret"),new MultiLangEnumBridge("土地增值税（清算）", "TcretTaxTypeEnum_16", "taxc-tcret")),
	TAXTYPE_TDZZSZRJF("tdzzs", "tdzzszrjf", DeclareTaxType.TDZZS.getBaseTaxId(), "tcret_tdzzssy_list", new MultiLangEnumBridge("土地增值税", "TcretTaxTypeEnum_13", "taxc-tcret"),new MultiLangEnumBridge("土地增值税（转让旧房）", "TcretTaxTypeEnum_25", "taxc-tcret")),
	TAXTYPE_ZYS_AY("zys", "zysay", DeclareTaxType.ZYS.getBaseTaxId(), "tcret_zys_collect", new MultiLangEnumBridge("资源税", "TcretTaxTypeEnum_17", "taxc-tcret"),new MultiLangEnumBridge("资源税（按月）", "TcretTaxTypeEnum_18", "taxc-tcret")),
	TAXTYPE_ZYS_AJ("zys", "zysaj", DeclareTaxType.ZYS.getBaseTaxId(), "tcret_zys_collect", new MultiLangEnumBridge("资源税", "TcretTaxTypeEnum_17", "taxc-tcret"),new MultiLangEnumBridge("资源税（按季）", "TcretTaxTypeEnum_19", "taxc-tcret")),
	TAXTYPE_ZYS_AC("zys", "zysac", DeclareTaxType.ZYS.getBaseTaxId(), "tcret_zys_collect", new MultiLangEnumBridge("资源税", "TcretTaxTypeEnum_17", "taxc-tcret"),new MultiLangEnumBridge("资源税（按次）", "TcretTaxTypeEnum_20", "taxc-tcret")),
	TAXTYPE_SZYS_AY("szys", "szysay", DeclareTaxType.SZYS.getBaseTaxId(), "tcret_szys_sbjmmx_list", new MultiLangEnumBridge("水资源税", "TcretTaxTypeEnum_21", "taxc-tcret"),new MultiLangEnumBridge("水资源税（按月）", "TcretTaxTypeEnum_22", "taxc-tcret")),
	TAXTYPE_SZYS_AJ("szys", "szysaj", DeclareTaxType.SZYS.getBaseTaxId(), "tcret_szys_sbjmmx_list", new MultiLangEnumBridge("水资源税", "TcretTaxTypeEnum_21", "taxc-tcret"),new MultiLangEnumBridge("水资源税（按季）", "TcretTaxTypeEnum_23", "taxc-tcret")),
	TAXTYPE_SZYS_AN("szys", "szysan", DeclareTaxType.SZYS.getBaseTaxId(), "tcret_szys_sbjmmx_list", new MultiLangEnumBridge("水资源税", "TcretTaxTypeEnum_21", "taxc-tcret"),new MultiLangEnumBridge("水资源税（按年）", "TcretTaxTypeEnum_24", "taxc-tcret"));
    /**
     * Grouping code shared by related variants; it is null only for TAXTYPE_QS.
     */
    private String category;

    /**
     * Distinct for each constant; every by-taxtype lookup matches on it. setTaxtype replaces it on
     * the shared constant, which changes what those lookups find for all callers.
     */
    private String taxtype;

    private Long baseTaxId;

    private String sourceEntity;

    private MultiLangEnumBridge categoryName;

    private MultiLangEnumBridge taxtypeName;

    TcretTaxTypeEnum(String category, String taxtype, Long baseTaxId, String sourceEntity, MultiLangEnumBridge categoryName, MultiLangEnumBridge taxtypeName) {
        this.category = category;
        this.taxtype = taxtype;
        this.baseTaxId = baseTaxId;
        this.sourceEntity = sourceEntity;
        this.categoryName = categoryName;
        this.taxtypeName = taxtypeName;
    }

    TcretTaxTypeEnum(String category, String taxtype, Long baseTaxId, MultiLangEnumBridge categoryName, MultiLangEnumBridge taxtypeName) {
        this.category = category;
        this.taxtype = taxtype;
        this.baseTaxId = baseTaxId;
        this.categoryName = categoryName;
        this.taxtypeName = taxtypeName;
    }

    public String getCategory() {
        return category;
    }

    public String getTaxtype() {
        return taxtype;
    }

    public void setTaxtype(String taxtype) {
        this.taxtype = taxtype;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public MultiLangEnumBridge getCategoryName() {
        return categoryName;
    }

    public MultiLangEnumBridge getTaxtypeName() {
        return taxtypeName;
    }

    /**
     * For example, "ccscb" gives the CCSYS id. A null or unknown code gives null, because equals
     * is called on the constant's code, not on the argument.
     */
    public static Long getBaseTaxIdByTaxtype(String taxtype) {
        for (TcretTaxTypeEnum value : TcretTaxTypeEnum.values()) {
            if (value.taxtype.equals(taxtype)) {
                return value.getBaseTaxId();
            }
        }
        return null;
    }

    /**
     * Maps a query-report category code to a base tax id. "hbs" is an alias for TAXTYPE_HBS_AQ,
     * "qs" reaches TAXTYPE_QS despite its null category, and any other code takes the first
     * constant of that category, so "zys" gives the ZYS id. The hbs and qs tests ignore the loop
     * variable and settle on the first pass.
     */
    public static Long getBaseTaxIdByQueryReportTaxtype(String category) {
        TcretTaxTypeEnum[] values = TcretTaxTypeEnum.values();
        for (TcretTaxTypeEnum value : values) {
            // 环保税
            if ("hbs".equals(category)) {return TcretTaxTypeEnum.TAXTYPE_HBS_AQ.getBaseTaxId();}
                // 契税
            else if (TcretTaxTypeEnum.TAXTYPE_QS.getTaxtype().equals(category)) {
                return TcretTaxTypeEnum.TAXTYPE_QS.getBaseTaxId();
            }
            else if (value.category != null && value.category.equals(category)) {
                return value.getBaseTaxId();
            }
        }
        return null;
    }

    /**
     * The literal ids 18 and 16 are tested before any enum comparison and return "hbs" and "qs".
     * Other ids return the first matching constant's category, so the YHS id gives "yhs". A null
     * id throws NullPointerException when it is unboxed for the literal test, and an unknown id
     * gives an empty string.
     */
    public static String getQueryReportTaxtypeByBaseTaxId(Long baseTaxId) {
        TcretTaxTypeEnum[] values = TcretTaxTypeEnum.values();
        for (TcretTaxTypeEnum value : values) {
            // 环保税
            if (18L == baseTaxId) {return "hbs";}
                // 契税
            else if (16L == baseTaxId) {
                return "qs";
            }
            else if (value.baseTaxId != null && value.baseTaxId.equals(baseTaxId)) {
                return value.getCategory();
            }
        }
        return "";
    }

    /**
     * Returns the id as a string. The tax-type codes qs, yhsac and yhsaq are accepted alongside
     * category codes, so "yhsaq" and "yhs" both give the YHS id. There is no hbs alias here; only
     * hjbhs matches.
     */
    public static String getBaseTaxIdByCategory(String category) {
        for (TcretTaxTypeEnum value : TcretTaxTypeEnum.values()) {
            if (TcretTaxTypeEnum.TAXTYPE_QS.getTaxtype().equals(category)) {
                return TcretTaxTypeEnum.TAXTYPE_QS.getBaseTaxId().toString();
            } else if (TcretTaxTypeEnum.TAXTYPE_YHS_AC.getTaxtype().equals(category)) {
                return TcretTaxTypeEnum.TAXTYPE_YHS_AC.getBaseTaxId().toString();
            } else if (TcretTaxTypeEnum.TAXTYPE_YHS_AQ.getTaxtype().equals(category)) {
                return TcretTaxTypeEnum.TAXTYPE_YHS_AQ.getBaseTaxId().toString();
            } else if (value.getCategory() != null && value.getCategory().equals(category)) {
                return String.valueOf(value.getBaseTaxId());
            }
        }
        return null;
    }

    /**
     * The qs code returns itself because TAXTYPE_QS has no category. Other codes give the matching
     * constant's category, so "fcscz" gives "fcs", and a null or unknown code gives null.
     */
    public static String getCateGoryByTaxtype(String taxtype) {
        for (TcretTaxTypeEnum tcretTaxTypeEnum : TcretTaxTypeEnum.values()) {
            if (TAXTYPE_QS.getTaxtype().equals(taxtype)) {
                return TAXTYPE_QS.getTaxtype();
            } else if (tcretTaxTypeEnum.getTaxtype().equals(taxtype)) {
                return tcretTaxTypeEnum.getCategory();
            }
        }
        return null;
    }

    public static String getSourceEntity(String taxtype) {
        for (TcretTaxTypeEnum tcretTaxTypeEnum : TcretTaxTypeEnum.values()) {
            if (tcretTaxTypeEnum.getTaxtype().equals(taxtype)) {
                return tcretTaxTypeEnum.getSourceEntity();
            }
        }
        return null;
    }

    /**
     * The label text is loaded through loadKDString on every call, not stored.
     */
    public static String getCategoryName(String taxtype) {
        for (TcretTaxTypeEnum tcretTaxTypeEnum : TcretTaxTypeEnum.values()) {
            if (tcretTaxTypeEnum.getTaxtype().equals(taxtype)) {
                return tcretTaxTypeEnum.getCategoryName().loadKDString();
            }
        }
        return null;
    }

    public static String getTaxtypeName(String taxtype) {
        for (TcretTaxTypeEnum tcretTaxTypeEnum : TcretTaxTypeEnum.values()) {
            if (tcretTaxTypeEnum.getTaxtype().equals(taxtype)) {
                return tcretTaxTypeEnum.getTaxtypeName().loadKDString();
            }
        }
        return null;
    }

    /**
     * Returns the category code, not a tax-type code, of the first constant whose loaded category
     * label equals the argument. The argument must match the text loadKDString yields, and
     * TAXTYPE_QS's label gives null, the same result as no match.
     */
    public static String getTaxtypeByCategoryName(String categoryName) {
        for (TcretTaxTypeEnum tcretTaxTypeEnum : TcretTaxTypeEnum.values()) {
            if (tcretTaxTypeEnum.getCategoryName().loadKDString().equals(categoryName)) {
                return tcretTaxTypeEnum.getCategory();
            }
        }
        return null;
    }

}
