/*
 * Reads stamp-duty data for a tax organization and computes ledger amounts from it. The
 * getSbbBillStatus overloads find declaration forms of type "ccxws", then find the matching
 * stamp-duty summary rows by form id and month-aligned period, and return the forms' billstatus.
 * The queryYhsEntity, isExistTaxItem and getTaxItem methods load the organization's tax main
 * record and filter its "yhsentity" rows by rule and period. The checkYhsCardEnable overloads
 * report a disabled stamp-duty setup to a form view or a StringBuilder. The calcTz methods turn a
 * ledger's calculation basis, rate and relief type into payable and relief amounts.
 */
package kd.taxc.tcret.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @Description: 印花税工具类
 */
public class YhsUtils {
    private static Log logger = LogFactory.getLog(YhsUtils.class);
    /**
     * Parsed once when the class loads, through DateUtils.stringToDate2.
     */
    public static final Date YHS_NEW_VERSION_DATE = DateUtils.stringToDate2("2022-07-01");

    /**
     * 查询所属期内印花税申报表的审核状态
     *
     * @return null代表 不存在印花税申报表
     * 其他值 代表 对应申报表的审核状态
     */
    public static String getSbbBillStatus(Long org, Date skssqq, Date skssqz, DynamicObject taxoffice) {
        QFilter qFilter = new QFilter("org", "=", org);
        QFilter typeFilter = new QFilter("type", "=", "ccxws");
        if (taxoffice != null) {
            qFilter.and(new QFilter("taxauthority", "=", taxoffice.getLong("id")));
        }
        DynamicObjectCollection sbbList = QueryServiceHelper.query("tcvat_nsrxx", "id,billstatus", new QFilter[] { qFilter, typeFilter });
        List<String> sbbids = sbbList.stream().map(a -> a.getString("id")).collect(Collectors.toList());
        // If two forms share an id, the merge function keeps the later billstatus.
        Map<String, String> idTobillstatus = sbbList.stream().collect(Collectors.toMap(a -> a.getString("id"), b -> b.getString("billstatus"), (m, n) -> n));
        QFilter taxtypeQfilter = new QFilter("taxtype", "=", ResManager.loadKDString("印花税", "YhsUtils_1", "taxc-tcret", new Object[0]));
        QFilter sbbidQfilter = new QFilter("sbbid", "in", sbbids);
        // Both ends are widened to whole months, so a period that starts or ends mid-month still
        // matches summary rows stored by month.
        QFilter qFilter3 = new QFilter("startdate", "=",
                DateUtils.getFirstDateOfMonth(skssqq)).and("enddate", "=", DateUtils.getLastDateOfMonth2(skssqz));
        // Only one summary row is read, so the result is the status of a single form even when
        // several forms cover the period.
        DynamicObject zbHbObject = QueryServiceHelper.queryOne("tcret_ccxws_zb_hb", "sbbid", new QFilter[] {sbbidQfilter, taxtypeQfilter, qFilter3});
        if(zbHbObject!=null){
            // Gives null when the summary row's sbbid has no entry in the status map.
            return idTobillstatus.get(zbHbObject.getString("sbbid"));
        }
        return null;
    }

    /**
     * 查询印花税申报表的审核状态
     *
     * @return 以 税目_所属期起_所属期止 为键、申报表审核状态为值的集合
     */
    public static Map<String, String> getSbbBillStatus(Long org, Date skssqq, Date skssqz, String key, DynamicObject[] sy) {
        Map<String, String> map = new HashMap<>(10);
        QFilter qFilter = new QFilter("org", "=", org);
        QFilter typeFilter = new QFilter("type", "=", "ccxws");
        DynamicObjectCollection sbbList = QueryServiceHelper.query("tctb_declare_main", "id,billstatus", new QFilter[] { qFilter, typeFilter });
        List<String> sbbids = sbbList.stream().map(a -> a.getString("id")).collect(Collectors.toList());
        Map<String, String> idTobillstatus = sbbList.stream().collect(Collectors.toMap(a -> a.getString("id"), b -> b.getString("billstatus"), (m, n) -> n));
        // Keeps the skssqz dates of the sy rows whose declaretype is "acsb"; these are used only
        // when key is "count".
        List<Date> acsbSkssqzList = Arrays.stream(sy).filter(a -> "acsb".equals(a.getString("declaretype"))).map(b -> b.getDate("skssqz")).collect(Collectors.toList());
        QFilter taxtypeQfilter = new QFilter("taxtype", "=", ResManager.loadKDString("印花税", "YhsUtils_1", "taxc-tcret", new Object[0]));
        QFilter sbbidQfilter = new QFilter("sbbid", "in", sbbids);
        QFilter skssqQfilter = new QFilter("startdate", "=",
                DateUtils.getFirstDateOfMonth(skssqq)).and("enddate", "=", DateUtils.getLastDateOfMonth2(skssqz));
        // For "count" the month filter is replaced: a summary row matches when both its startdate
        // and its enddate are among the "acsb" skssqz dates.
        if ("count".equals(key)) {
            skssqQfilter = new QFilter("startdate", "in", acsbSkssqzList).and("enddate", "in", acsbSkssqzList);
        }
        DynamicObjectCollection zbHbObject = QueryServiceHelper.query("tcret_ccxws_zb_hb", "sbbid,sm,startdate,enddate", new QFilter[] {sbbidQfilter, taxtypeQfilter, skssqQfilter});
        if(zbHbObject!=null){
            for (DynamicObject object : zbHbObject) {
                // The key is the tax item, then the formatted start and end dates, joined by "_".
                // If two rows give the same key, the last row read sets the value.
                String mapKey = object.getString("sm") +"_" + DateUtils.format(object.getDate("startdate")) +"_" + DateUtils.format(object.getDate("enddate"));
                map.put(mapKey, idTobillstatus.get(object.getString("sbbid")));
            }
        }
        return map;
    }

    /**
     * 判断当期所属期间内印花税税目是否存在且生效
     *
     * @param taxitem 税目
     * @param skssqq 税款所属期起
     * @param skssqz 税款所属期止
     * @return 是否存在
     */
    public static boolean isExistTaxItem(DynamicObject taxitem, DynamicObject org, Date skssqq, Date skssqz) {
        // org must be non-null. Only the first tax main record returned is inspected.
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(org.getLong("id")));
        if (taxResult.isSuccess() && !EmptyCheckUtils.isEmpty(taxResult.getData())) {
            DynamicObjectCollection yhsentity = taxResult.getData().get(0).getDynamicObjectCollection("yhsentity");
            String taxLimit = DateUtils.getTaxLimit(skssqq, skssqz);
            // Uses the fixed declaretype "aqsb" and the period derived from the two dates. The
            // item exists only if some row has the same taxrate id and its effective range covers
            // the whole period.
            Optional<DynamicObject> first = yhsentity.stream().filter(d -> d.getLong("taxrate.id") == taxitem.getLong("id") && isValidate(d, skssqq, skssqz, "aqsb", taxLimit)).findFirst();
            return first.isPresent();
        }
        return false;
    }

    /**
     * 查询印花税政策
     *
     * @param orgid 组织id
     * @param skssqq 税款所属期起
     * @param skssqz 税款所属期止
     * @param declaretype 申报类型
     * @return 印花税政策集合
     */
    public static List<DynamicObject> queryYhsEntity(Long orgid, Date skssqq, Date skssqz, String declaretype) {
        // Any missing argument gives an empty mutable list, without a query.
        if (orgid == null || skssqq == null || skssqz == null) {
            return new ArrayList<>();
        }
        String period = DateUtils.getTaxLimit(skssqq, skssqz);
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(orgid));
        if (result.isSuccess() && !EmptyCheckUtils.isEmpty(result.getData())) {
            DynamicObject taxMain = result.getData().get(0);
            DynamicObjectCollection yhsEntitys = taxMain.getDynamicObjectCollection("yhsentity");
            return yhsEntitys.stream().filter(s -> isValidate(s, skssqq, skssqz, declaretype, period)).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * 查询印花税政策
     *
     * @param orgid 组织id
     * @param skssqq 税款所属期起
     * @param skssqz 税款所属期止
     * @param declaretype 申报类型
     * @param yhsEntityList 印花税政策集合
     * @param fitPeriodYhsEntity 印花税政策集合
     * @return 印花税政策集合
     */
    public static List<DynamicObject> queryYhsEntity(Long orgid, Date skssqq, Date skssqz, String declaretype, List<DynamicObject> yhsEntityList,List<DynamicObject> fitPeriodYhsEntity) {
        // yhsEntityList and fitPeriodYhsEntity are output lists and must be non-null. They are
        // left untouched when this method returns early or the query fails.
        if (orgid == null || skssqq == null || skssqz == null) {
            return new ArrayList<>();
        }
        String period = DateUtils.getTaxLimit(skssqq, skssqz);
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(orgid));
        if (result.isSuccess() && !EmptyCheckUtils.isEmpty(result.getData())) {
            DynamicObject taxMain = result.getData().get(0);
            DynamicObjectCollection yhsEntitys = taxMain.getDynamicObjectCollection("yhsentity");
            // Every rule row of the organization is added, before any filtering.
            yhsEntityList.addAll(yhsEntitys);
            List<DynamicObject> yhsEntitysByPeriod = yhsEntitys.stream()
                .filter(s -> filter(s, "declaretype", declaretype) && filter(s, "period", period))
                .collect(Collectors.toList());
            // Rows matching declaretype and period are added here even if they are not in force
            // for the period.
            fitPeriodYhsEntity.addAll(yhsEntitysByPeriod);
            List<DynamicObject> yhsEntitysByEffective = yhsEntitysByPeriod.stream()
                // 判断生效期间
                .filter(
                    s -> s.getDate("effectivedate").compareTo(skssqq) <= 0 && (s.getDate("expirydate") == null || s.getDate("expirydate").compareTo(skssqz) >= 0)
                ).collect(Collectors.toList());

            return yhsEntitysByEffective;
        }
        return new ArrayList<>();
    }


    /**
     * 有效数据判断
     *
     * @param yhsEntity 印花税政策集合
     * @param skssqq 税款所属期起
     * @param skssqz 税款所属期止
     * @param declaretype 申报类型
     * @param period 所属期
     * @return 有效数据
     */
    public static boolean isValidate(DynamicObject yhsEntity, Date skssqq, Date skssqz, String declaretype, String period) {
        // A row qualifies when its effectivedate is on or before skssqq and its expirydate is
        // absent or on or after skssqz, so the rule covers the whole period. A blank declaretype
        // or period skips that check.
        return yhsEntity.getDate("effectivedate").compareTo(skssqq) <= 0 && (yhsEntity.getDate("expirydate") == null || yhsEntity.getDate("expirydate").compareTo(skssqz) >= 0)
                && filter(yhsEntity, "declaretype", declaretype) && filter(yhsEntity, "period", period);
    }

    /**
     * An empty value acts as a wildcard. Otherwise the row's field must equal value exactly.
     */
    private static boolean filter(DynamicObject yhsEntity, String key, String value) {
        if (EmptyCheckUtils.isNotEmpty(value)) {
            return value.equals(yhsEntity.getString(key));
        }
        return true;
    }

    /**
     * Matches on the tax rate number only, with no date or period check. Returns the first match,
     * or null when nothing matches or the query fails.
     */
    public static DynamicObject getTaxItem(DynamicObject org, String taxitemNumber) {
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(org.getLong("id")));
        if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            DynamicObjectCollection yhsentity = taxResult.getData().get(0).getDynamicObjectCollection("yhsentity");
            Optional<DynamicObject> dynamicObject = yhsentity.stream().filter(d -> d.getString("taxrate.number").equals(taxitemNumber)).findFirst();
            return dynamicObject.orElse(null);
        }
        return null;
    }

    /**
     * 查询印花税政策集合
     *
     * @param orgId 组织id
     * @return 印花税政策集合
     */
    public static List<DynamicObject> queryYhsEntityList(Long orgId) {
        List<DynamicObject> yhsEntityList = new ArrayList<>();
        // Rows are loaded only when the organization has stamp duty enabled. Otherwise the caller
        // gets an empty list.
        Boolean yhsEnable = (Boolean) TaxcMainDataServiceHelper.isTaxcMainYhsEnableByOrgId(orgId).getData();
        if (yhsEnable) {
            TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(orgId));
            if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                // The returned list is the collection from the tax main record, not a new list.
                yhsEntityList = taxResult.getData().get(0).getDynamicObjectCollection("yhsentity");
            }
        }
        return yhsEntityList;
    }

    /**
     * @Description 校验税务组织是否启用印花税
     * @Return 校验是否通过
     */
    public static boolean checkYhsCardEnable(IFormView view, long orgId) {
        // Returns false only when stamp duty is disabled and a tax main record was found. That
        // record supplies the organization name for the message.
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        Boolean yhsEnable = (Boolean) TaxcMainDataServiceHelper.isTaxcMainYhsEnableByOrgId(orgId).getData();
        //为空视为启用
        if (!yhsEnable && result.isSuccess() && result.getData() != null) {
            String orgName = result.getData().getString("orgid.name");
            // With a null view the check still returns false but shows nothing.
            if (view != null) {
                view.showErrorNotification(String.format(ResManager.loadKDString("“组织：%s”：当前税务组织未启用印花税，无法生成数据。", "YhsUtils_0", "taxc-tcret", new Object[0]), orgName));
            }
            return false;
        }
        return true;
    }

    /**
     * Uses the same rule as the form-view overload but appends the message to sb. Callers can
     * gather messages for several organizations this way.
     */
    public static boolean checkYhsCardEnable(StringBuilder sb, long orgId) {
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        Boolean yhsEnable = (Boolean) TaxcMainDataServiceHelper.isTaxcMainYhsEnableByOrgId(orgId).getData();
        //为空视为启用
        if (!yhsEnable && result.isSuccess() && result.getData() != null) {
            String orgName = result.getData().getString("orgid.name");
            if (sb != null) {
                sb.append(String.format(ResManager.loadKDString("“组织：%s”：当前税务组织未启用印花税，无法生成数据。", "YhsUtils_0", "taxc-tcret", new Object[0]), orgName));
            }
            return false;
        }
        return true;
    }

    /**
     * 计算印花税台账的 应纳税额
     * 
     * @param tz 印花税台账
     */
    public static void calcTzYnse(DynamicObject tz) {
        // Reads the ledger's method, basis, assessed ratio and rate text, and writes the result to
        // "ynse".
        BigDecimal ynse = calcTzYnse(tz.getString("taxation"), tz.getBigDecimal("calctaxamount"), tz.getBigDecimal("verifyrate"), tz.getString("taxrate"));
        tz.set("ynse", ynse);
    }

    /**
     * 计算印花税台账的 减免税额
     *
     * @param tz 印花税台账
     */
    public static void calcTzJmse(DynamicObject tz) {
        // With no deductioncode the type is "", which gives a zero relief. The method reads
        // "ynse", so calcTzYnse must run first.
        String deductiontype = Optional.ofNullable(tz.getDynamicObject("deductioncode")).map(a -> a.getString("deductiontype")).orElse("");
        BigDecimal jmse = calcTzJmse(deductiontype, tz.getBigDecimal("ynse"));
        tz.set("jmse", jmse);
    }

    /**
     * 计算印花税台账的 应纳税额
     * 
     * @param zsfs 征收方式 按全额征收：aqhz；按核定征收：hdzs
     * @param jsje 计税金额
     * @param hdbl 核定比例
     * @param sl 税率
     * @return 印花税台账的 应纳税额
     */
    public static BigDecimal calcTzYnse(String zsfs, BigDecimal jsje, BigDecimal hdbl, String sl) {
        // Example: sl "1‰" gives 0.001, so with jsje 1000, "aqhz" gives 1.000. With "hdzs" and
        // hdbl 0.5 it gives 0.5000. Any other method gives ZERO.
        BigDecimal taxrate = convertYhsRate(sl);
        if ("aqhz".equals(zsfs)) {
            return jsje.multiply(taxrate);
        } else if ("hdzs".equals(zsfs)) {
            return jsje.multiply(hdbl).multiply(taxrate);
        } else {
            return BigDecimal.ZERO;
        }
    }

    private static BigDecimal convertYhsRate(String taxrate) {
        try {
            if (StringUtil.isNotEmpty(taxrate)) {
                // The per-mille sign is stripped before parsing. Its presence is then checked on
                // the original text to decide whether to scale.
                String replace = taxrate.replace("‰", "");
                BigDecimal bigDecimal = new BigDecimal(replace);
                if (taxrate.contains("‰")) {
                    // Example: "0.3‰" parses as 0.3, then becomes 0.0003. A plain "0.05" is used
                    // unchanged.
                    bigDecimal = bigDecimal.divide(BigDecimal.valueOf(1000));
                }
                return bigDecimal;
            }
        } catch (Exception e) {
            // Text that cannot be parsed is logged and falls through to ZERO. Empty or null text
            // also gives ZERO.
            logger.error(e);
        }
        return BigDecimal.ZERO;
    }

    /**
     * 计算印花税台账的 减免税额
     * @param jmlx 减免类型
     * @param ynse 应纳税额
     * @return 减免税额
     */
    public static BigDecimal calcTzJmse(String jmlx, BigDecimal ynse) {
        // Type "1" relieves the whole payable amount and type "2" half of it. Example: ynse 80
        // gives 80 and 40.0. Every other type gives ZERO.
        if ("1".equals(jmlx)) {
            return ynse;
        } else if ("2".equals(jmlx)) {
            return ynse.multiply(new BigDecimal("0.5"));
        } else {
            return BigDecimal.ZERO;
        }
    }
}
