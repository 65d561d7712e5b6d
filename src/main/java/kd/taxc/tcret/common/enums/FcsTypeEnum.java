/*
 * Describes the house tax (by price and by rent) and land use tax source types. The declaration
 * code, source entity and base tax id are delegated to a TcretTaxTypeEnum constant, while the
 * summary entity and the source field keys are held here. Callers find a constant by declaration
 * code with getByTaxType, then use the key getters to name fields in their queries. Field names
 * can then differ per constant without the caller branching. Rental sources differ from the other
 * two in both date keys, the org key and the tax period key.
 */
package kd.taxc.tcret.common.enums;

import kd.taxc.tcret.common.constant.SourceEntityConstant;
import kd.taxc.tcret.common.constant.TcretAccrualConstant;

/**
 * 房产税（从价、从租）与城镇土地使用税的税源类型。
 * <p>
 * Each type names its declaration code, the tax-source entity it reads, the declaration summary
 * entity it writes and the field keys of that source entity which the due-source filters, the
 * accrual handlers and the engines read. The code, the source entity and the base tax id are those
 * of the matching {@link TcretTaxTypeEnum} constant, so the two enums cannot drift apart.
 * <p>
 * Rental sources ({@code tdm_house_rental_info}) keep their rent periods in the entry
 * {@code rententryentity}: their "acquire" and "change" keys are the entry's start and end dates,
 * which a flat query returns under those dotted names.
 */
public enum FcsTypeEnum {

    /** 房产税（从价计征）：房产税源 */
    FCS_BY_PRICE(TcretTaxTypeEnum.TAXTYPE_FCS_PRICE, SourceEntityConstant.ENTITY_FCS_PRICE,
            "acquiredate", "changedate", TcretAccrualConstant.ACCOUNTORG, TcretAccrualConstant.TAX_PAY_LIMIT),

    /** 房产税（从租计征）：房屋出租信息 */
    FCS_BY_HIRE(TcretTaxTypeEnum.TAXTYPE_FCS_HIRE, SourceEntityConstant.ENTITY_FCS_HIRE,
            "rententryentity.startdate", "rententryentity.enddate", TcretAccrualConstant.ACCORG,
            TcretAccrualConstant.FCS_BY_HIRE_LIMIT),

    /** 城镇土地使用税：土地税源 */
    TDS(TcretTaxTypeEnum.TAXTYPE_FCS_TDS, SourceEntityConstant.ENTITY_FCS_TDS,
            "obtaintime", "changetime", TcretAccrualConstant.ACCOUNTORG, TcretAccrualConstant.TDS_TAX_LIMIT);

    /**
     * This is the delegate: getType, getSourceEntity and getTaxCategory return whatever that
     * constant holds, so a change there shows up here too.
     */
    private final TcretTaxTypeEnum taxType;

    /** 申报汇总实体（带 sbbid、sourceid、isxgm、taxlimit 等字段），编辑态为其 _tp 实体 */
    private final String entityName;

    /** 取得（纳税义务开始）日期字段 */
    private final String acquiredateKey;

    /** 变更（纳税义务终止）日期字段 */
    private final String changedateKey;

    /** 核算组织字段 */
    private final String accountOrg;

    /** 计税期限字段 */
    private final String taxtimelimitKey;

    FcsTypeEnum(TcretTaxTypeEnum taxType, String entityName, String acquiredateKey, String changedateKey,
                String accountOrg, String taxtimelimitKey) {
        this.taxType = taxType;
        this.entityName = entityName;
        // For FCS_BY_HIRE both date keys point into the rent entry, so the dates read are those of
        // a rent period, not of the source record itself.
        this.acquiredateKey = acquiredateKey;
        this.changedateKey = changedateKey;
        this.accountOrg = accountOrg;
        this.taxtimelimitKey = taxtimelimitKey;
    }

    /**
     * 申报税种编码：fcscj / fcscz / cztdsys
     */
    public String getType() {
        return taxType.getTaxtype();
    }

    /**
     * 税源实体：tdm_fcs_basic_info / tdm_house_rental_info / tdm_tds_basic_info
     */
    public String getSourceEntity() {
        return taxType.getSourceEntity();
    }

    /**
     * 申报汇总实体：tcret_pbt_fcs_price_sum / tcret_pbt_fcs_hire_sum / tcret_pbt_tds_sum
     */
    public String getEntityName() {
        return entityName;
    }

    /**
     * 基础税种 id：房产税或城镇土地使用税
     */
    public Long getTaxCategory() {
        return taxType.getBaseTaxId();
    }

    public String getAcquiredateKey() {
        return acquiredateKey;
    }

    public String getChangedateKey() {
        return changedateKey;
    }

    public String getAccountOrg() {
        return accountOrg;
    }

    public String getTaxtimelimitKey() {
        return taxtimelimitKey;
    }

    /**
     * Exact match on the declaration code (fcscj / fcscz / cztdsys); any other code, or null,
     * gives null.
     */
    public static FcsTypeEnum getByTaxType(String taxType) {
        for (FcsTypeEnum value : values()) {
            // getType reads the delegate on each call. equals is called on the non-null code, so a
            // null argument simply finds nothing.
            if (value.getType().equals(taxType)) {
                return value;
            }
        }
        return null;
    }
}
