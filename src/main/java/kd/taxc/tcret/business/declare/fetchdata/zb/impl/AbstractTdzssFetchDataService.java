/*
 * Builds the land VAT rows of the main sheet in three steps. query resolves the declaration's
 * mapped tcvat_nsrxx ids and filters them by getTemplateType(). It hands them to the subclass's
 * getTdzzsData and formats each returned row. getDataByRowNumbers offers subclasses a generic way
 * to build those rows: they name the detail entity, its amount field and the row number of each
 * amount.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.SourceRelationConstant;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.TdzzsDynmicSourceObj;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;

/**
 * 土地增值税取数基类
 * <p>
 * The land VAT engines (AbstractTdzzsEngineServiceImpl) only map the audited tcvat_nsrxx
 * declarations of their template type to the sbbid. query reads those mappings for
 * getTaxType(), loads the mapped declarations of getTemplateType() (id, projrctnumber, skssqq,
 * skssqz), lets the subclass turn them into rows (getTdzzsData) and writes each row as a
 * tcret_ccxws_zb_hb map under the tax name 土地增值税. ybtse = ynse - jmse - yjse and keeps its
 * sign: a clearing can refund tax paid in advance.
 */
public abstract class AbstractTdzssFetchDataService implements IZbFetchDataService {

    /**
     * Entity of the land VAT declarations; it is also the sourceentity value that the mappings are
     * filtered on.
     */
    private static final String NSRXX = "tcvat_nsrxx";

    /**
     * 税目编码（申报表 projrctnumber）与税目名称：普通住宅、非普通住宅、其他类型房地产（与尾盘减免
     * 明细的 houtype 编码相同）和转让旧房及建筑物。
     */
    protected static final Map<String, MultiLangEnumBridge> TDZ_SMS;

    static {
        // Insertion order is kept and the map is made read-only. A projrctnumber outside these
        // four keys leaves the row's sm null.
        Map<String, MultiLangEnumBridge> sms = new LinkedHashMap<>(8);
        sms.put("ptzz", new MultiLangEnumBridge("普通住宅", "AbstractTdzssFetchDataService_0", "taxc-tcret"));
        sms.put("fptzz", new MultiLangEnumBridge("非普通住宅", "AbstractTdzssFetchDataService_1", "taxc-tcret"));
        sms.put("qtlxfc", new MultiLangEnumBridge("其他类型房地产", "AbstractTdzssFetchDataService_2", "taxc-tcret"));
        sms.put("zrjf", new MultiLangEnumBridge("转让旧房及建筑物", "AbstractTdzssFetchDataService_3", "taxc-tcret"));
        TDZ_SMS = Collections.unmodifiableMap(sms);
    }

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        Object sbbid = bussinessParamsVo.getExtendParams().get("sbbid");
        List<Map<String, Object>> result = new ArrayList<>(16);
        // 申报表映射的土地增值税申报表
        DynamicObjectCollection mappings = QueryServiceHelper.query(SourceRelationConstant.BDTAXR_SOURCE_MAPPING,
                "taxsourceid", new QFilter[]{new QFilter("sbbid", "=", sbbid),
                        new QFilter("sourceentity", "=", NSRXX), new QFilter("taxtype", "=", getTaxType())});
        List<Long> nsrxxIds = mappings.stream().map(m -> m.getLong("taxsourceid")).collect(Collectors.toList());
        // With no mapping of this tax type, query ends here with an empty list, not null.
        if (nsrxxIds.isEmpty()) {
            return result;
        }
        // Mapped declarations of another template type are dropped here. The skssqq order is the
        // order in which getDataByRowNumbers meets them.
        DynamicObjectCollection nsrxxList = QueryServiceHelper.query(NSRXX, "id,projrctnumber,skssqq,skssqz",
                new QFilter[]{new QFilter("id", "in", nsrxxIds), new QFilter("type", "=", getTemplateType())},
                "skssqq asc");
        if (nsrxxList.isEmpty()) {
            return result;
        }
        // The tax name is loaded once, in the current language, and shared by all rows.
        String taxtype = TcretTaxTypeEnum.TAXTYPE_TDZZS.getCategoryName().loadKDString();
        for (TdzzsDynmicSourceObj obj : getTdzzsData(nsrxxList)) {
            Map<String, Object> row = new HashMap<>(16);
            row.put(ZbRowMerger.key("taxtype"), taxtype);
            row.put(ZbRowMerger.key("sm"), obj.getSm());
            row.put(ZbRowMerger.key("startdate"), obj.getStartdate());
            row.put(ZbRowMerger.key("enddate"), obj.getEnddate());
            BigDecimal sl = BigDecimalUtil.toBigDecimal(obj.getSl());
            // A zero tax rate becomes 0; otherwise trailing zeros are stripped in plain notation,
            // so 0.300 gives 0.3 and 30.00 gives 30 rather than 3E+1.
            row.put(ZbRowMerger.key("sl"), sl.signum() == 0 ? "0" : sl.stripTrailingZeros().toPlainString());
            row.put(ZbRowMerger.key("jsyj"), BigDecimalUtil.setScale(obj.getJsyj()));
            row.put(ZbRowMerger.key("ynse"), BigDecimalUtil.setScale(obj.getYnse()));
            row.put(ZbRowMerger.key("jmse"), BigDecimalUtil.setScale(obj.getJmse()));
            row.put(ZbRowMerger.key("yjse"), BigDecimalUtil.setScale(obj.getYjse()));
            // ybtse is derived from the unrounded amounts and rounded last, and it may be
            // negative: ynse 500, jmse 100 and yjse 600 give -200.
            BigDecimal ybtse = BigDecimalUtil.subtractObject(BigDecimalUtil.subtractObject(obj.getYnse(), obj.getJmse()),
                    obj.getYjse());
            row.put(ZbRowMerger.key("ybtse"), BigDecimalUtil.setScale(ybtse));
            result.add(row);
        }
        return result;
    }

    /**
     * 由映射的申报表生成主表行
     *
     * @param nsrxxList id, projrctnumber, skssqq, skssqz of the mapped declarations (never empty)
     */
    protected abstract List<TdzzsDynmicSourceObj> getTdzzsData(DynamicObjectCollection nsrxxList);

    /**
     * 映射时使用的申报项目税种，如 tdzzs
     */
    protected abstract String getTaxType();

    /**
     * 土地增值税申报表类型，如 latwp
     */
    protected abstract String getTemplateType();

    /**
     * 按行次取数：detailEntity 的行（sbbid = 申报表 id，ewblxh = 行次，amountField = 金额）中，
     * 计税依据、税率、应纳税额、减免税额、已缴税额分别取给定行次的金额，缺少的行次为 0。
     * 结果按 税目+所属期+税率 汇总，按所属期起、税目排序。
     */
    protected List<TdzzsDynmicSourceObj> getDataByRowNumbers(DynamicObjectCollection nsrxxList, String detailEntity,
                                                            String amountField, String jsyjRow, String slRow,
                                                            String ynseRow, String jmseRow, String yjseRow) {
        List<Long> ids = nsrxxList.stream().map(n -> n.getLong("id")).collect(Collectors.toList());
        // Aliasing the amount field as amount lets one loop serve any detail entity; the rows come
        // sorted by ewblxh.
        DynamicObjectCollection details = QueryServiceHelper.query(detailEntity, "sbbid,ewblxh," + amountField + " as amount",
                new QFilter[]{new QFilter("sbbid", "in", ids)}, "ewblxh");
        // Details are keyed by sbbid as text and looked up with the declaration id as text, so
        // both sides must render the long id the same way.
        Map<String, List<DynamicObject>> detailMap = details.stream()
                .collect(Collectors.groupingBy(d -> d.getString("sbbid")));
        Map<String, TdzzsDynmicSourceObj> grouped = new LinkedHashMap<>(16);
        for (DynamicObject nsrxx : nsrxxList) {
            TdzzsDynmicSourceObj obj = new TdzzsDynmicSourceObj();
            MultiLangEnumBridge sm = TDZ_SMS.get(nsrxx.getString("projrctnumber"));
            if (sm != null) {
                obj.setSm(sm.loadKDString());
            }
            obj.setStartdate(DateUtils.format(nsrxx.getDate("skssqq")));
            obj.setEnddate(DateUtils.format(nsrxx.getDate("skssqz")));
            // A declaration with no detail rows still yields a row, with every amount at zero.
            for (DynamicObject detail : detailMap.getOrDefault(nsrxx.getString("id"), Collections.<DynamicObject>emptyList())) {
                String rowNo = detail.getString("ewblxh");
                BigDecimal amount = BigDecimalUtil.toBigDecimal(detail.get("amount"));
                // Details without a row number feed no field.
                if (rowNo == null) {
                    continue;
                }
                // Each detail feeds at most one field, the first whose row number matches. If two
                // details share a row number, the later one in ewblxh order overwrites the
                // earlier.
                if (rowNo.equals(jsyjRow)) {
                    obj.setJsyj(amount);
                } else if (rowNo.equals(slRow)) {
                    obj.setSl(amount);
                } else if (rowNo.equals(ynseRow)) {
                    obj.setYnse(amount);
                } else if (rowNo.equals(jmseRow)) {
                    obj.setJmse(amount);
                } else if (rowNo.equals(yjseRow)) {
                    obj.setYjse(amount);
                }
            }
            // Rates are normalised in the key, so 0.30 and 0.3 merge; a missing sm enters the key
            // as the text null.
            String key = obj.getSm() + "|" + obj.getStartdate() + "|" + obj.getEnddate() + "|"
                    + obj.getSl().stripTrailingZeros().toPlainString();
            TdzzsDynmicSourceObj sum = grouped.get(key);
            // The first row of a key becomes the accumulator, and later rows add their amounts to
            // it. sl is not summed because it is equal within the key. For example, two ptzz
            // declarations of one period at rate 0.3 with ynse 100 and 50 give one row with ynse
            // 150.
            if (sum == null) {
                grouped.put(key, obj);
            } else {
                sum.setJsyj(sum.getJsyj().add(obj.getJsyj()));
                sum.setYnse(sum.getYnse().add(obj.getYnse()));
                sum.setJmse(sum.getJmse().add(obj.getJmse()));
                sum.setYjse(sum.getYjse().add(obj.getYjse()));
            }
        }
        List<TdzzsDynmicSourceObj> result = new ArrayList<>(grouped.values());
        // Rows are sorted by start date text, then by tax item name, with null before any value.
        result.sort(Comparator.comparing(TdzzsDynmicSourceObj::getStartdate, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
                .thenComparing(TdzzsDynmicSourceObj::getSm, Comparator.nullsFirst(Comparator.<String>naturalOrder())));
        return result;
    }
}
