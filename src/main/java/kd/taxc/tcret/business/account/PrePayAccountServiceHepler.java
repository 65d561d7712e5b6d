/*
 * Builds stamp-duty ledger records from prepayment (withholding) data. runEngine walks each
 * prepayment row. It finds the tax-item mapping for the row's org and collects the approved prepay
 * declaration bills covering the row's period, either as a single group or grouped by account org.
 * For each group, calcPrePay looks up the matching project prepay accounts. It deletes the earlier
 * prepay-sourced ledger and details for that key and then builds a new summary and detail row.
 * getSummaryObject and setPrepayDetailList share one generated id, and that id links each detail
 * to its summary. All new rows are collected in two lists and saved asynchronously once the loop
 * ends.
 */
package kd.taxc.tcret.business.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.PartitionSaveTask;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.dimension.ProvisionDimensionHelper;
import kd.taxc.tcret.common.enums.YhsPrepayTypeEnum;
import kd.taxc.tcret.common.utils.YhsUtils;

/**
 * 预提数生成台账
 */
public class PrePayAccountServiceHepler {

    /**
     * Field names for the start and end of each prepayment row's tax period. These become
     * skssqq/skssqz on the created ledger rows.
     */
    private static final String EFFECTIVEDATE = "effectivedate";
    private static final String EXPIRYDATE = "expirydate";

    /**
     * 执行生成预提数台账
     *
     * @param queryprepay  预提数查询结果集
     * @param gathernumber 号码
     */
    public static void runEngine(DynamicObjectCollection queryprepay, String gathernumber) {
        // Despite the names, summaryAccountingList gathers detail rows (tcret_yhs_prepay_deta) and
        // summaryList gathers summary rows (tcret_yhs_tax_account).
        List<DynamicObject> summaryAccountingList = new ArrayList<>(16);
        List<DynamicObject> summaryList = new ArrayList<>(16);
        // 预提数查询结果集循环
        for (DynamicObject object : queryprepay) {
            // The org of the prepayment row decides whether results are split by account org,
            // checked for stamp duty over this row's own period.
            Long taxorg = object.getLong("orgid");
            // 判断一个主体一个征期是否启用按台账组织维度
            boolean dimensionByAccountOrg = ProvisionDimensionHelper.isDimensionByAccountOrg(taxorg, DeclareTaxType.YHS.getBaseTaxId(), object.getDate(EFFECTIVEDATE), object.getDate(EXPIRYDATE));

            // The mapping must cover both this org and the row's tax item number. Rows without a
            // mapping are skipped entirely, so no old ledger is deleted for them.
            QFilter[] filters = {
                    new QFilter("orgentryentity.orgid", "=", taxorg),
                    new QFilter("entryentity.taxitem.number", "=", object.get("tnumber"))
            };
            DynamicObject mappingObject = QueryServiceHelper.queryOne("tcret_taxitem_mapping", "entryentity.precollectitem,entryentity.taxitem.number,entryentity.subitem,entryentity.subitem.value,orgentryentity.orgid", filters);
            if(mappingObject == null) {
                continue;
            }
            // 获取预提所覆盖的月份集合
            List<String> monthBetween = DateUtils.getMonthBetween(object.getDate(EFFECTIVEDATE), object.getDate(EXPIRYDATE), "yyyy-MM-dd");
            // The month strings returned for the period are turned back into dates, one for each
            // month the period covers.
            List<Date> monthList = monthBetween.stream().map(m -> DateUtils.stringToDate(m)).collect(Collectors.toList());
            // 当前组织、当前税期或其中各月的预缴申报单
            QFilter filter = new QFilter("org", "=", taxorg)
                    .and(new QFilter("billstatus", "=", "C"));
            QFilter timefilter = new QFilter("skssqq", "=", object.getDate(EFFECTIVEDATE))
                    .and(new QFilter("skssqz", "=", object.getDate(EXPIRYDATE)));
            // A bill matches either the exact period of the row, or any single whole month inside
            // it, from that month's date through its last day.
            monthList.forEach(s -> timefilter.or(new QFilter("skssqq", "=", s).and(new QFilter("skssqz", "=", DateUtils.getLastDateOfMonth2(s)))));
            // 预缴申报单集合，含台账组织
            DynamicObjectCollection prepayDeclareQuery = QueryServiceHelper.query("tcvat_prepay_declare_bill", "sbbid,declareserialno,accountorg", new QFilter[]{filter, timefilter});
            // When split by account org, each account org found on the bills gets its own ledger,
            // with its own delete-and-rebuild.
            if (dimensionByAccountOrg) {
                // 启用按台账组织维度，取预缴申报单中的台账组织去做分组计算
                Map<Long, List<DynamicObject>> prepayDeclareBillMap = prepayDeclareQuery.stream().collect(Collectors.groupingBy(d -> d.getLong("accountorg")));
                for (Map.Entry<Long, List<DynamicObject>> entry : prepayDeclareBillMap.entrySet()) {
                    Long accountorg = entry.getKey();
                    calcPrePay(gathernumber, object, taxorg, accountorg, mappingObject, entry.getValue(), summaryAccountingList, summaryList);
                }
            } else {
                // Without the account-org split, all bills form one group, and account org is
                // recorded as 0L. deleteAccount matches on that same value.
                calcPrePay(gathernumber, object, taxorg, 0L, mappingObject, prepayDeclareQuery, summaryAccountingList, summaryList);
            }
        }
        // 异步多线程保存
        ThreadPoolsService.getInstance().submit((Task) new PartitionSaveTask(summaryAccountingList));
        // The first task saves the detail rows and this second one the summaries. Both run
        // asynchronously, so runEngine returns before the rows are stored.
        ThreadPoolsService.getInstance().submit((Task) new PartitionSaveTask(summaryList));
    }

    /**
     * 生成预提台账数据
     *
     * @param gathernumber
     * @param object
     * @param taxorg
     * @param accountorg
     * @param prepayDeclareQuery
     * @param summaryAccountingList
     * @param summaryList
     */
    private static void calcPrePay(String gathernumber, DynamicObject object, Long taxorg, Long accountorg, DynamicObject mappingObject, List<DynamicObject> prepayDeclareQuery, List<DynamicObject> summaryAccountingList, List<DynamicObject> summaryList) {
        // An empty bill group does nothing: the old ledger is kept and nothing new is created.
        if (prepayDeclareQuery != null && prepayDeclareQuery.size() > 0) {
            List<String> declareserialnoList = prepayDeclareQuery.stream().map(p -> p.getString("declareserialno")).collect(Collectors.toList());
            // 查询当前组织，所有申报单涉及到的预提数
            QFilter accountFilter = new QFilter("orgid", "=", taxorg)
                    .and(new QFilter("declareserialno", "in", declareserialnoList))
                    .and(new QFilter("prepaytype", "in", YhsPrepayTypeEnum.getTypeByItem(mappingObject.getString("entryentity.precollectitem"))))
                    .and(new QFilter("taxoffice", "=", object.get("taxoffice")))
                    .and(new QFilter("entryentity.taxtype", "=", ResManager.loadKDString("印花税", "PrePayAccountServiceHepler_0", "taxc-tcret")));
            // Only project accounts of this org and tax office, whose declaration serial is one of
            // the group's bills, whose prepay type fits the mapped collection item and which carry
            // a stamp-duty entry, take part.
            DynamicObjectCollection prepayAccount = QueryServiceHelper.query("tcvat_project_account", "orgid,taxoffice,prepaytype,startdate,enddate,declareserialno,entryentity.taxtype,entryentity.prepayrate,entryentity.prepaybase,entryentity", new QFilter[]{accountFilter});
            // The delete happens only when replacement data exists, and before the new rows are
            // built. Reruns for the same key therefore replace the old ledger rather than
            // duplicating it.
            if (prepayAccount != null && prepayAccount.size() > 0) {
                // 删除存量台账
                deleteAccount(accountorg, object);
                prepayAccountCalculate(accountorg, object, gathernumber, prepayAccount, mappingObject, summaryAccountingList, summaryList);
            }
        }
    }

    /**
     * 删除预提台账
     *
     * @param accountorg
     * @param object
     */
    private static void deleteAccount(Long accountorg, DynamicObject object) {
        // These filters mirror the fields getSummaryObject writes: the org, account org, exact
        // period, tax office, tax item, verify rate, paytype "ydjn" and datasource "prepay". So
        // only ledgers made by this helper for the same key are hit.
        QFilter orgFilter = new QFilter("org", "=", object.get("orgid"));
        QFilter accountorgFilter = new QFilter("accountorg", "=", accountorg);
        QFilter skssqqzFilter = new QFilter("skssqq", "=", object.getDate(EFFECTIVEDATE)).and(new QFilter("skssqz", "=", object.getDate(EXPIRYDATE)));
        QFilter taxofficeFilter = new QFilter("taxoffice", "=", object.get("taxoffice"));
        QFilter taxitemFilter = new QFilter("taxitem", "=", object.get("taxitem"));
        QFilter verifyrateFilter = new QFilter("verifyrate", "=", object.get("hdrate"));
        QFilter paytypeFilter = new QFilter("paytype", "=", "ydjn");
        DynamicObjectCollection query = QueryServiceHelper.query("tcret_yhs_tax_account", "id,org,skssqq,skssqz,taxitem", new QFilter[]{
                orgFilter, accountorgFilter, skssqqzFilter, new QFilter("datasource", "=", "prepay"), taxitemFilter, verifyrateFilter, taxofficeFilter, paytypeFilter
        });
        // Details are deleted before the summaries, because the detail rows are found through the
        // ids of those summaries in taxaccountserialno. Deleting the summaries first would lose
        // the link.
        if (query.size() > 0) {
            List<String> ids = query.stream().map(b -> b.getString("id")).collect(Collectors.toList());
            QFilter serialnoQFilter = new QFilter("taxaccountserialno", "in", ids);
            DeleteServiceHelper.delete("tcret_yhs_prepay_deta", new QFilter[]{
                    orgFilter,
                    skssqqzFilter,
                    serialnoQFilter
            });
        }
        DeleteServiceHelper.delete("tcret_yhs_tax_account", new QFilter[]{
                orgFilter,
                accountorgFilter,
                skssqqzFilter,
                taxofficeFilter,
                new QFilter("datasource", "=", "prepay"),
                taxitemFilter,
                verifyrateFilter,
                paytypeFilter
        });
    }

    /**
     * 预提台账计算
     *
     * @param accountorg
     * @param object
     * @param gathernumber
     * @param prepayAccount
     * @param mappingObject
     * @param summaryAccountingList
     * @param summaryList
     */
    private static void prepayAccountCalculate(Long accountorg, DynamicObject object, String gathernumber, DynamicObjectCollection prepayAccount, DynamicObject mappingObject, List<DynamicObject> summaryAccountingList, List<DynamicObject> summaryList) {
        // 影响表明细
        List<DynamicObject> prepayDetailList = new ArrayList<>(1);
        // The serial numbers come from the project accounts that matched. setPrepayDetailList uses
        // them to find the declaration bills for the rate.
        List<String> declareserialnoList = prepayAccount.stream().map(a -> a.getString("declareserialno")).collect(Collectors.toList());
        // One new id serves both the summary and its detail row. The detail also stores it as text
        // in taxaccountserialno.
        long id = DBUtils.getLongId("tcret_yhs_tax_account");
        DynamicObject summary = getSummaryObject(id, accountorg, object, gathernumber, mappingObject);
        // This runs after getSummaryObject, so a rate found on the earliest-modified bill
        // overwrites the default taxrate set on the summary.
        setPrepayDetailList(object.getLong("orgid"), object.getDate(EFFECTIVEDATE), object.getDate(EXPIRYDATE), prepayDetailList, declareserialnoList, id, prepayAccount, summary);

        Object taxoffice = object.get("taxoffice");
        summary.set("taxoffice", taxoffice);
        // 计税金额为明细金额合计
        BigDecimal totalTaxableitem = BigDecimalUtil.sumDynamicObjectAmount(prepayDetailList, "amount");
        // The taxable amount is the sum of the detail amounts. With at most one detail row, this
        // is that row's prepay base total.
        summary.set("calctaxamount", totalTaxableitem);
        // For a positive amount, a voucher count of exactly zero becomes one. A null count is left
        // alone.
        if (totalTaxableitem.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal vouchernum = summary.getBigDecimal("vouchernum");
            if (vouchernum != null && vouchernum.compareTo(BigDecimal.ZERO) == 0) {
                summary.set("vouchernum", BigDecimal.ONE);
            }
        }
        // 计算应纳税额
        YhsUtils.calcTzYnse(summary);
        // 计算减免税额
        YhsUtils.calcTzJmse(summary);

        // Results are only appended to the caller's lists; nothing is saved here.
        summaryAccountingList.addAll(prepayDetailList);
        summaryList.add(summary);
    }

    /**
     * 生成预提明细并设置税率
     *
     * @param taxorg
     * @param startDate
     * @param endDate
     * @param summaryAccountingList
     * @param declareserialnoList
     * @param id
     * @param prepayAccount
     * @param summary
     */
    private static void setPrepayDetailList(Long taxorg, Date startDate, Date endDate, List<DynamicObject> summaryAccountingList, List<String> declareserialnoList, long id, DynamicObjectCollection prepayAccount, DynamicObject summary) {
        // The bills are sorted by modification time in ascending order, so index 0 is the
        // earliest-modified one.
        DynamicObjectCollection prepayDeclareQuery = QueryServiceHelper.query("tcvat_prepay_declare_bill", "sbbid,modifytime,declareserialno", new QFilter[]{
                new QFilter("declareserialno", "in", declareserialnoList)
        });
        // 税率按照申报单修改时间进行排序，取最早一张对应的印花税预提税率
        List<DynamicObject> modifytimeList = prepayDeclareQuery.stream().sorted(
                Comparator.comparing(s -> s.getDate("modifytime"))
        ).collect(Collectors.toList());
        // The rate comes from the stamp-duty entry of the project account whose serial matches
        // that earliest bill. If none matches, the summary keeps its default rate.
        Optional<DynamicObject> first = prepayAccount.stream().filter(s -> s.get("declareserialno").equals(modifytimeList.get(0).get("declareserialno"))
                && s.get("entryentity.taxtype").equals(ResManager.loadKDString("印花税", "PrePayAccountServiceHepler_0", "taxc-tcret"))).findFirst();
        if (first.isPresent()) {
            String taxrate = first.get().getString("entryentity.prepayrate");
            // A percent rate is turned into per mille by multiplying by 10. For example, "0.03%"
            // becomes 0.03 × 10 = 0.30, stored as "0.30‰". A rate without "%" is stored unchanged.
            if (taxrate.contains("%")) {
                BigDecimal taxrateBigDecimal = new BigDecimal(taxrate.replace("%", ""));
                taxrateBigDecimal = taxrateBigDecimal.multiply(BigDecimal.valueOf(10));
                taxrate = taxrateBigDecimal.toString() + "‰";
            }
            summary.set("taxrate", taxrate);
        }
        // 计税依据为税期内预提计税基数的和
        Optional<BigDecimal> reduce = prepayAccount.stream().filter(s -> startDate.compareTo(s.getDate("startdate")) <= 0 &&
                endDate.compareTo(s.getDate("enddate")) >= 0).map(e -> e.getBigDecimal("entryentity.prepaybase")).reduce(BigDecimal::add);
        // Only accounts whose own start and end both fall inside the ledger period add their
        // prepay base. If none qualify, no detail row is made.
        if (reduce.isPresent()) {
            DynamicObject detailObject = BusinessDataServiceHelper.newDynamicObject("tcret_yhs_prepay_deta");
            // The detail reuses the summary's id. deleteAccount finds this detail again through
            // taxaccountserialno.
            detailObject.set("id", id);
            detailObject.set("taxaccountserialno", String.valueOf(id));
            detailObject.set("org", taxorg);
            detailObject.set("skssqq", startDate);
            detailObject.set("skssqz", endDate);
            detailObject.set("taxorg", taxorg);
            detailObject.set("amount", reduce.get());
            // The prepay item comes from the first project account's type, even when the accounts
            // have several types.
            detailObject.set("prepayitem", YhsPrepayTypeEnum.getItemByType(prepayAccount.get(0).get("prepaytype").toString()));
            summaryAccountingList.add(detailObject);
        }
    }

    /**
     * Builds the unsaved summary ledger row from the prepayment row, carrying the fields that
     * deleteAccount later filters on.
     */
    private static DynamicObject getSummaryObject(long id, Long accountorg, DynamicObject object, String gathernumber, DynamicObject mappingObject) {
        // 影响表
        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("tcret_yhs_tax_account");
        summary.set("id", id);
        summary.set("org", object.get("orgid"));
        summary.set("accountorg", accountorg);
        summary.set("skssqq", object.getDate(EFFECTIVEDATE));
        summary.set("skssqz", object.getDate(EXPIRYDATE));
        // 自动生成单据编号
        String billno = CodeRuleServiceHelper.getNumber("tcret_yhs_tax_account", summary, null);
        summary.set("billno", billno);
        summary.set("taxitem", object.get("taxitem"));
        summary.set("billstatus", "A");
        summary.set("declaretype", object.get("declaretype"));
        summary.set("datasource", "prepay");
        summary.set("taxlimit", object.get("taxlimit"));
        summary.set("createtime", new Date());
        summary.set("gathernumber", gathernumber);
        // Verified rows get taxation "hdzs"; all others get "aqhz".
        summary.set("taxation", object.getBoolean("isverify") ? "hdzs" : "aqhz");
        summary.set("verifyrate", object.get("hdrate"));
        String taxrate = object.getString("taxrate");
        // For tax item number "02001", the rate comes from the mapped sub-item's value instead of
        // the prepayment row.
        if (object.get("tnumber").equals("02001")) {
            taxrate = mappingObject.getString("entryentity.subitem.value");
        }
        summary.set("taxrate", taxrate);
        summary.set("subtaxitem", mappingObject.getLong("entryentity.subitem"));
        // The paytype "ydjn" and datasource "prepay" set here are exactly what deleteAccount
        // matches when replacing this ledger on a later run.
        summary.set("paytype", "ydjn");
        return summary;
    }
}
