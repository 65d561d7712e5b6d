/*
 * Collects stamp-tax source items for an organization and tax period, stores them as source rows
 * under one batch number, and runs the tax rule engine over that batch; it also builds the tax
 * account summary and detail records that the engine and prepay paths save. In the org-and-period
 * path, createAccount takes the valid card entries from findFitTaxItem and passes them to
 * findFitCollectTaxItem, which may add one prepay copy per tax office through queryPrepay and
 * generateTaxitem. Along the way it fills a shared extendMap with a tax office and pay type for
 * each entry id. saveFitTaxItems writes the rows under a fresh gathernumber, and runEngine then
 * sends prepay rows to PrePayAccountServiceHepler and groups the rest into EngineModels. The
 * create*DynamicObject builders turn a rule, its setting and fetched amounts into account and
 * detail records.
 */
package kd.taxc.tcret.business.taxsource;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.account.PrePayAccountServiceHepler;
import kd.taxc.tcret.common.enums.YhsPrepayTypeEnum;
import kd.taxc.tcret.common.utils.EngineUtils;
import kd.taxc.tcret.common.utils.YhsUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 印花税源采集校验工具
 */
public class YhsAccountServiceHelper {

    /**
     * Rule entity names; ruleTypeMap maps all three to a detail "type" code, and
     * createTaxAccountDynamicObject treats the first two as carrying a sub tax item.
     */
    private static final String TCSD_RULE_YSHTPZ = "tcsd_rule_yshtpz";
    private static final String TCSD_RULE_CQZYSJ = "tcsd_rule_cqzysj";
    private static final String TCSD_RULE_ZJZB = "tcsd_rule_zjzb";
    /**
     * Tax account entity: saveFitTaxItems reads existing accounts from it, queryYhsTaxAccountIds
     * looks it up, and both summary builders create new records of it.
     */
    private static final String TCRET_YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";
    private static final String TCRET_YSH_TAX_SOURCE_DE = "tcret_ysh_tax_source_de";
    /**
     * Source row entity; every row written by saveFitTaxItems carries the batch gathernumber, and
     * runEngine and deleteUncheckedSm select by that value.
     */
    private static final String TAX_SOURCE_YHSSM = "tcret_tax_source_yhssm";
    private static final String EFFECTIVEDATE = "effectivedate";
    private static final String EXPIRYDATE = "expirydate";
    private static final String GATHERNUMBER = "gathernumber";
    /**
     * Tax item numbers whose "ydjn" rows, in orgs with the "prepay" parameter on, runEngine hands
     * to the prepay engine instead of the rule engine; createOrgPrepayMap uses the same three
     * numbers as keys.
     */
    private static final List<String> taxitemList = new ArrayList<>(10);
    /**
     * Rule entity name to the "type" value written on detail rows; a rule entity not listed here
     * yields a null type.
     */
    private static final HashMap<String, String> ruleTypeMap = new HashMap<>();

    static {
        // Filled once when the class loads and never changed afterwards, so every builder sees the
        // same codes.
        ruleTypeMap.put(TCSD_RULE_YSHTPZ, "1");
        ruleTypeMap.put(TCSD_RULE_CQZYSJ, "2");
        ruleTypeMap.put(TCSD_RULE_ZJZB, "3");
        taxitemList.add("01005");
        taxitemList.add("01008");
        taxitemList.add("02001");
    }


    /**
     * @description 根据组织和税款所属期直接归集计税
     * @return void
     **/
    public static void createAccount(Long orgId, Date skssqq, Date skssqz) {
        // Keyed by source entry id, each value holds "taxoffice" and "paytype";
        // findFitCollectTaxItem fills it and saveFitTaxItems reads it, and an entry without a
        // value produces no row.
        Map<String, Map<String, String>> extendMap = new HashMap<>();
        List<DynamicObject> fitTaxItem = findFitTaxItem(orgId, skssqq, skssqz);
        // The list from findFitTaxItem is changed in place by the callee, which appends any prepay
        // copies, and the same list is returned.
        List<DynamicObject> fitCollectTaxItem = findFitCollectTaxItem(fitTaxItem, Lists.newArrayList(orgId), skssqq, skssqz, extendMap);
        // requiresNew gives deletion, saving and the engine run one transaction of their own; any
        // Throwable marks it for rollback and is rethrown wrapped in a RuntimeException, so a
        // failed engine run also undoes the new source rows.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // A fresh batch number per run; runEngine selects only rows carrying it, so rows
                // from earlier runs are not recomputed.
                String gathernumber = UUID.randomUUID();
                saveFitTaxItems(fitCollectTaxItem, gathernumber, orgId, skssqq, skssqz, extendMap);
                runEngine(gathernumber);
            } catch (Throwable t) {
                h.markRollback();
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * @description 根据采集到的印花税税种明细 计算印花税
     * @return void
     **/
    public static void createAccount(DynamicObjectCollection entryEntity, String gathernumber) {
        // Rows of this batch whose entries were not confirmed are deleted first, so the engine run
        // below only sees the confirmed ones.
        deleteUncheckedSm(entryEntity, gathernumber);
        runEngine(gathernumber);
    }

    /**
     * Returns the org's stamp-tax card entries that are valid for the period, or an empty list
     * when stamp tax is off for the org or the tax main query fails or returns nothing.
     */
    private static List<DynamicObject> findFitTaxItem(Long orgId, Date skssqq, Date skssqz) {
        Boolean yhsEnable = (Boolean) TaxcMainDataServiceHelper.isTaxcMainYhsEnableByOrgId(orgId).getData();
        if (yhsEnable) {
            TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(orgId));
            if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {

                // The period type derived from the two dates is passed to YhsUtils.isValidate
                // together with each entry.
                String taxLimit = DateUtils.getTaxLimit(skssqq, skssqz);
                // Only the first tax main record returned for the org is used.
                DynamicObject taxMain = ((List<DynamicObject>) taxResult.getData()).get(0);
                // Drops invalid entries and those whose tax rate number is "013" or "014", then
                // keeps one entry per taxrate id, declaretype, period and isverify; on a clash the
                // first one met survives. For example, two entries with the same taxrate id and
                // period, both not verified, become one. The result comes from a map's values, so
                // input order is not kept.
                List<DynamicObject> collect = ((List<DynamicObject>) taxMain.getDynamicObjectCollection("yhsentity")
                        .stream().filter(a -> {
                            boolean validate = YhsUtils.isValidate(a, skssqq, skssqz, null, taxLimit);
                            return validate && !Lists.newArrayList("013", "014").contains(a.getString("taxrate.number"));
                        }).collect(Collectors.toList())).stream()
                        .collect(Collectors.toMap(a -> a.getString("taxrate.id") + "_" +
                                        a.getString("declaretype") + "_" + a.getString("period") + "_" + a.get("isverify"),
                                obj -> obj, (existing, replacement) -> existing)).values().stream().collect(Collectors.toList());
                return collect;
            }
        }
        return new ArrayList<>();
    }


    /**
     * Deletes every source row of the org whose effective and expiry dates equal the requested
     * period before saving, so rerunning the same period replaces rather than adds rows.
     */
    private static void saveFitTaxItems(List<DynamicObject> fitTaxItem, String gathernumber, Long orgId, Date skssqq, Date skssqz, Map<String, Map<String, String>> extendMap) {
        QFilter q1 = new QFilter("org", "=", orgId);
        QFilter q2 = new QFilter(EFFECTIVEDATE, "=", skssqq);
        QFilter q3 = new QFilter(EXPIRYDATE, "=", skssqz);
        DeleteServiceHelper.delete(TAX_SOURCE_YHSSM, new QFilter[]{q1, q2, q3});
        ArrayList<DynamicObject> arrayList = new ArrayList<>(fitTaxItem.size());
        Date now = new Date();
        // Existing accounts of the org are loaded once and grouped by org, taxlimit, start, end,
        // tax item, tax office and pay type joined with "-". This is the same shape as the key
        // built per entry below, so one map lookup finds all accounts for that entry.
        DynamicObjectCollection accounts = QueryServiceHelper.query(TCRET_YHS_TAX_ACCOUNT,
                "org,taxlimit,skssqq,skssqz,taxitem,taxoffice,paytype,sbbid.billstatus", q1.toArray());
        Map<String, List<DynamicObject>> accountMap = accounts.stream().collect(Collectors.groupingBy(s ->
                s.getString("org") + "-" + s.getString("taxlimit") + "-" + DateUtils.format(s.getDate("skssqq")) + "-" +
                        DateUtils.format(s.getDate("skssqz")) + "-" + s.getString("taxitem") + "-" + s.getString("taxoffice") + "-" + s.getString("paytype")));
        // Keys already turned into a row in this call; a second entry with the same key is
        // skipped, so each key yields at most one row.
        Map<String, Object> keyMap = new HashMap<>();

        for (DynamicObject object : fitTaxItem) {
            // Entries without an extendMap value are skipped entirely.
            if (extendMap.get(object.getString("id")) != null) {
                boolean exist = false;
                DynamicObject taxMain = (DynamicObject) object.getParent();
                // "bdjn" entries take the requested period; all others keep their own dates, which
                // generateTaxitem set for prepay copies.
                Date effectivedate = extendMap.get(object.getString("id")).get("paytype").equals("bdjn") ? skssqq : object.getDate("effectivedate");
                Date expirydate = extendMap.get(object.getString("id")).get("paytype").equals("bdjn") ? skssqz : object.getDate("expirydate");
                String taxofficeId = extendMap.get(object.getString("id")).get("taxoffice");
                String paytype = extendMap.get(object.getString("id")).get("paytype");
                // Org id comes from the parent tax main entry; without a parent the key uses ""
                // and the row gets org 0L.
                String orgid = taxMain != null ? taxMain.getString("taxorg.id") : "";
                String key = orgid + "-" + object.getString("period") + "-" + DateUtils.format(effectivedate) + "-" + DateUtils.format(expirydate) + "-" +
                        object.getString("taxrate.id") + "-" + taxofficeId + "-" + paytype;
                if (keyMap.containsKey(key)) {
                    continue;
                }
                // If any existing account with this key has a declaration bill in status "B" or
                // "C", no source row is created for the entry.
                List<DynamicObject> account = accountMap.get(key);
                if (account != null) {
                    Optional<DynamicObject> isExist = account.stream().filter(e -> "B".equals(e.getString("sbbid.billstatus")) || "C".equals(e.getString("sbbid.billstatus"))).findFirst();
                    if (isExist.isPresent()) {
                        exist = true;
                    }
                }
                if (!exist) {
                    DynamicObject taxItem = new DynamicObject(MetadataServiceHelper.getDataEntityType(TAX_SOURCE_YHSSM));
                    taxItem.set("taxitem", object.get("taxrate.id"));
                    taxItem.set("declaretype", object.get("declaretype"));
                    taxItem.set("taxlimit", object.get("period"));
                    taxItem.set("isverify", object.get("isverify"));
                    taxItem.set("hdrate", object.get("hdrate"));
                    taxItem.set(EFFECTIVEDATE, effectivedate);
                    taxItem.set(EXPIRYDATE, expirydate);
                    taxItem.set(GATHERNUMBER, gathernumber);
                    taxItem.set("createtime", now);
                    taxItem.set("org", taxMain != null ? taxMain.get("taxorg.id") : 0L);
                    taxItem.set("taxoffice", taxofficeId);
                    taxItem.set("paytype", paytype);
                    arrayList.add(taxItem);
                    // The key is recorded only when a row is created, so a later entry with the
                    // same key meets the same accounts and gets the same decision.
                    keyMap.put(key, object);
                }
            }
        }
        // All new rows are saved in one call; when none qualify an empty array is passed.
        SaveServiceHelper.save(arrayList.toArray(new DynamicObject[0]));
    }


    /**
     * Loads the batch's source rows with aliases (orgid, taxitem, taxrate, tnumber) that
     * PrepayAccountCalculate and getSummaryObject later read. It splits off the prepay rows, then
     * builds one EngineModel per org and period and executes them together.
     */
    private static void runEngine(String gathernumber) {
        QFilter qFilter = new QFilter(GATHERNUMBER, "=", gathernumber);
        DynamicObjectCollection query = QueryServiceHelper.query(TAX_SOURCE_YHSSM,
                "org.id as orgid,taxitem.id as taxitem,"
                        + "taxitem.taxrate as taxrate,taxitem.number as tnumber,declaretype,isverify,effectivedate,expirydate,taxlimit,hdrate,gathernumber,taxoffice,paytype", qFilter.toArray());
        // An empty batch leaves both engines uncalled.
        if (query.size() > 0) {
            //启用预缴的组织中预缴税目的预缴部分单独计算
            DynamicObjectCollection queryprepay = query.stream().filter(s -> SystemParamUtil.getZeroDeclareParameter("tcret", "prepay", s.getLong("orgid")) &&
                    taxitemList.contains(s.get("tnumber").toString()) && s.getString("paytype").equals("ydjn")).collect(Collectors.toCollection(DynamicObjectCollection::new));
            // Called even when the prepay subset is empty.
            PrePayAccountServiceHepler.runEngine(queryprepay, gathernumber);
            // Removed so the prepay rows are not computed a second time by the rule engine.
            query.removeAll(queryprepay);
            // Groups the remaining rows by org id, effective date and expiry date. For example,
            // two tax items of org 100 over the same period fall into one group and one
            // EngineModel.
            Map<String, List<DynamicObject>> collect = query.stream().collect(Collectors.groupingBy(a -> StringUtil.join(
                    new String[]{String.valueOf(a.getLong("orgid")),
                            DateUtils.format(a.getDate("effectivedate")),
                            DateUtils.format(a.getDate("expirydate"))})));
            List<EngineModel> engineModels = new ArrayList<>(collect.size());
            for (Map.Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
                // Every row of a group shares org and dates, so the first row supplies them.
                DynamicObject object = entry.getValue().get(0);
                EngineModel engineModel = new EngineModel(String.valueOf(object.getLong("orgid")),
                        DateUtils.format(object.getDate("effectivedate")),
                        DateUtils.format(object.getDate("expirydate")));
                // "validcard" holds all rows of the group, and the batch number is kept so
                // createTaxAccountDynamicObject can stamp it on the summaries it builds.
                engineModel.getCustom().put("validcard", entry.getValue());
                engineModel.getCustom().put(GATHERNUMBER, gathernumber);
                // Org relations are fetched per group for that org and its own period.
                Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(Collections.singletonList(object.getLong("orgid")), object.getDate("effectivedate"), object.getDate("expirydate"));
                engineModel.addCustom("OrgRelationMap", orgRelationMap);
                engineModels.add(engineModel);

            }
            // All groups are executed in one call after every model has been built.
            EngineUtils.execute(engineModels);
        }
    }


    /**
     * For each entry whose "getconfirm" flag is false, deletes this batch's rows that match its
     * org, taxlimit, dates, tax item, tax office and pay type. That takes one delete call per
     * entry, and confirmed entries leave their rows untouched.
     */
    private static void deleteUncheckedSm(DynamicObjectCollection entryEntity, String gathernumber) {
        // The batch filter is part of every delete, so rows with the same attributes in other
        // batches survive.
        QFilter qFilter = new QFilter(GATHERNUMBER, "=", gathernumber);
        entryEntity.stream().filter(a -> {
            return !a.getBoolean("getconfirm");
        }).forEach(a -> {
            QFilter qFilter11 = new QFilter("org", "=", a.getLong("taxorg.id"));
            QFilter qFilter2 = new QFilter("taxlimit", "=", a.getString("taxlimit"));
            QFilter qFilter3 = new QFilter(EFFECTIVEDATE, "=", a.getDate("skssqq"));
            QFilter qFilter4 = new QFilter(EXPIRYDATE, "=", a.getDate("skssqz"));
            QFilter qFilter5 = new QFilter("taxitem", "=", a.get("taxitem.id"));
            QFilter qFilter6 = new QFilter("taxoffice", "=", a.get("taxoffice.id"));
            QFilter qFilter7 = new QFilter("paytype", "=", a.getString("paytype"));
            DeleteServiceHelper.delete(TAX_SOURCE_YHSSM, new QFilter[]{qFilter, qFilter11, qFilter2, qFilter3, qFilter4,qFilter5,qFilter6,qFilter7});
        });
    }


    /**
     *
     * @description 查询印花台帐是否存在
     * @return DynamicObjectCollection : 存在的印花台帐
     **/
    public static DynamicObjectCollection queryYhsTaxAccountIds(Long orgId, Date skssqq, Date skssqz, String declaretype) {
        // Only accounts with datasource "system" are matched, which is what
        // createTaxAccountDynamicObject writes; prepay accounts from getSummaryObject carry
        // "prepay" and are not found.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // The end date passes through DateUtils.getLastDateOfMonth2 before being compared with
        // stored skssqz, while the start date is compared as given.
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and("skssqz", "=", DateUtils.getLastDateOfMonth2(skssqz));
        QFilter declaretypeFilter = new QFilter("declaretype", "=", declaretype);
        QFilter typeFilter = new QFilter("datasource", "=","system");
        DynamicObjectCollection query = QueryServiceHelper.query(TCRET_YHS_TAX_ACCOUNT, "id",
                new QFilter[]{orgFilter, dateFilter, declaretypeFilter,typeFilter});
        return query;
    }

    /**
     *
     * @description 查询预缴详情数据
     * @return kd.bos.dataentity.entity.DynamicObject
     **/
    public static DynamicObject queryYhsAccountDetails(String serialno,String orgId,String skssqq,String skssqz) {
        // Matches prepay detail rows by tax account serial number, org and period; the org
        // condition is dropped when orgId is empty.
        String selectProperties = "id,org,taxorg,taxaccountserialno,skssqq,skssqz,adjustamount,totalamount,tzsm,prepayitem,amount";
        List<QFilter> filters = buildQFilterList(serialno,orgId,skssqq,skssqz);
        DynamicObject obj = QueryServiceHelper.queryOne("tcret_yhs_prepay_deta", selectProperties, filters.toArray(new QFilter[0]));
        return obj;
    }

    /**
     * The period strings are parsed with DateUtils.stringToDate; the serial number condition is
     * always added, and the org condition only for a non-empty orgId.
     */
    private static List<QFilter> buildQFilterList(String serialno,String orgId,String skssqq,String skssqz) {
        List<QFilter> filters = new ArrayList<>();

        if (EmptyCheckUtils.isNotEmpty(orgId)){
            QFilter orgFilter = new QFilter("taxorg", "=", Long.parseLong(orgId) );
            filters.add(orgFilter);
        }
        QFilter startFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq) );
        filters.add(startFilter);
        QFilter endFilter = new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz) );
        filters.add(endFilter);
        QFilter serialnoFilter = new QFilter("taxaccountserialno", "=", serialno);
        filters.add(serialnoFilter);
        return filters;
    }

    /**
     *
     * @description 印花税源采集预缴部分计算生产印花台帐数据
     **/
    public static void PrepayAccountCalculate(DynamicObject object, String gathernumber, DynamicObjectCollection prepayAccount, DynamicObject mappingObject) {

        // Builds one prepay tax account summary and at most one prepay detail for a source row
        // shaped like runEngine's query (orgid, tnumber, taxrate, hdrate), then saves both.
        // prepayAccount rows carry declareserialno, prepaytype and entry tax type and rate fields.
        List<DynamicObject> summaryAccountingList = new ArrayList<>(prepayAccount.size());
        List<DynamicObject> summaryList = new ArrayList<>(prepayAccount.size());
        //将预缴的数据封装成DynamicObject并赋值
        List<DynamicObject> prepayDetailList = new ArrayList<>(1);
        List<String> declareserialnoList = prepayAccount.stream().map(a -> a.getString("declareserialno")).collect(Collectors.toList());
        //生成ID
        long id = DBUtils.getLongId(TCRET_YHS_TAX_ACCOUNT);
        DynamicObject summary = getSummaryObject(id, object, gathernumber, mappingObject);
        //赋值预缴详情，并设置台帐主表税率
        setPrepayDetailList(object.getLong("orgid"), object.getDate(EFFECTIVEDATE), object.getDate(EXPIRYDATE), prepayDetailList, declareserialnoList, id, prepayAccount,summary);
        summary.set("taxoffice", object.get("taxoffice"));
        // The taxable amount is the sum of the detail amounts, so it reflects the tcvat_prepay
        // total when a detail was built.
        BigDecimal totalTaxableitem = BigDecimalUtil.sumDynamicObjectAmount(prepayDetailList, "amount");
        summary.set("calctaxamount", totalTaxableitem);
        // YhsUtils fills the payable and deduction figures once rate, tax office and taxable
        // amount are all on the summary.
        YhsUtils.calcTzYnse(summary);
        YhsUtils.calcTzJmse(summary);
        summaryAccountingList.addAll(prepayDetailList);
        summaryList.add(summary);
        // Details are saved before the summary, each list in its own save call.
        SaveServiceHelper.save(summaryAccountingList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(summaryList.toArray(new DynamicObject[0]));
    }


    /**
     * Derives the summary tax rate from the prepay declaration bill with the earliest modify time.
     * It sums the "sale" amount of the matching tcvat_prepay rows into a single detail, which is
     * appended to summaryAccountingList with the given id.
     */
    public static void setPrepayDetailList(Long rootOrgId, Date startDate, Date endDate, List<DynamicObject> summaryAccountingList, List<String> declareserialnoList, long id, DynamicObjectCollection prepayAccount, DynamicObject summary) {
        //查询预缴申报单
        DynamicObjectCollection prepayDeclareQuery = QueryServiceHelper.query("tcvat_prepay_declare_bill",
                "sbbid,modifytime,declareserialno",
                new QFilter[]{new QFilter("declareserialno", "in", declareserialnoList)});

        //获取申报表ID集合
        List<String> sbbidList = prepayDeclareQuery.stream().map(p -> p.getString("sbbid")).collect(Collectors.toList());

        //所有serialno 按照更新时间排序
        List<DynamicObject> modifytimeList = prepayDeclareQuery.stream().sorted(Comparator.comparing(s -> s.getDate("modifytime"))).collect(Collectors.toList());
        //取第一条数据 查询税率
        Optional<DynamicObject> first = prepayAccount.stream().filter(s -> s.get("declareserialno").equals(modifytimeList.get(0).get("declareserialno")) && s.get("entryentity.taxtype").equals(ResManager.loadKDString("印花税","YhsAccountServiceHelper_0","taxc-tcret")) ).findFirst();
        // The rate comes from the prepayAccount row whose serial number equals the earliest bill's
        // and whose tax type equals the localized stamp-tax text; when none matches the summary
        // keeps its earlier rate.
        if (first.isPresent()){
            String taxrate = first.get().getString("entryentity.prepayrate");
            // Percent rates are turned into per-mille by multiplying by 10: "0.05%" gives 0.05 ×
            // 10 = 0.50 and is stored as "0.50‰". Rates without "%" are stored unchanged.
            if (taxrate.contains("%")){
                BigDecimal taxrateBigDecimal = new BigDecimal(taxrate.replace("%",""));
                taxrateBigDecimal = taxrateBigDecimal.multiply(BigDecimal.valueOf(10));
                taxrate = taxrateBigDecimal.toString() + "‰";
            }
            summary.set("taxrate",taxrate);
        }

        //按申报表及预缴类型对应行次汇总金额
        DynamicObject prepayDeclare = QueryServiceHelper.queryOne("tcvat_prepay", "sum(sale) as amount",
                new QFilter[]{new QFilter("sbbid", "in", sbbidList), new QFilter("ewblxh", "=", YhsPrepayTypeEnum.getRowkeyByType(((DynamicObject) prepayAccount.get(0)).get("prepaytype").toString()))});
        //预缴详情赋值
        if (null != prepayDeclare) {
            DynamicObject detailObject = BusinessDataServiceHelper.newDynamicObject("tcret_yhs_prepay_deta");
            // The detail reuses the summary id, and its serial number is that id as text.
            detailObject.set("id", id);
            detailObject.set("taxaccountserialno", String.valueOf(id));
            detailObject.set("org", rootOrgId);
            detailObject.set("skssqq", startDate);
            detailObject.set("skssqz", endDate);
            detailObject.set("taxorg", rootOrgId);
            detailObject.set("amount", prepayDeclare.getBigDecimal("amount"));
            detailObject.set("prepayitem", YhsPrepayTypeEnum.getItemByType(((DynamicObject) prepayAccount.get(0)).get("prepaytype").toString()));
            summaryAccountingList.add(detailObject);
        }
    }

    /**
     * 印花台帐主表赋值
     *
     * @param id           印花台帐ID
     * @param object       印花税源采卡
     * @param gathernumber 采集批次号
     */
    public static DynamicObject getSummaryObject(long id, DynamicObject object, String gathernumber, DynamicObject mappingObject) {
        // Builds a prepay summary from a runEngine-shaped source row: status "A", datasource
        // "prepay", pay type "ydjn", and taxation "hdzs" when the row is verified, otherwise
        // "aqhz". The tax rate is the row's own, except for tax item number "02001", where it is
        // the mapping's sub item value. The sub tax item always comes from mappingObject, so that
        // object must not be null.
        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(TCRET_YHS_TAX_ACCOUNT);
        summary.set("id", id);
        summary.set("org", object.get("orgid"));
        summary.set("skssqq", object.getDate(EFFECTIVEDATE));
        summary.set("skssqz", object.getDate(EXPIRYDATE));
        summary.set("taxitem", object.get("taxitem"));
        summary.set("billstatus", "A");
        summary.set("declaretype", object.get("declaretype"));
        summary.set("datasource", "prepay");
        summary.set("taxlimit", object.get("taxlimit"));
        summary.set("createtime", new Date());
        summary.set(GATHERNUMBER, gathernumber);
        summary.set("taxation", object.getBoolean("isverify") ? "hdzs" : "aqhz");
        summary.set("verifyrate", object.get("hdrate"));
        String taxrate = object.getString("taxrate");
        if (object.get("tnumber").equals("02001")){
              taxrate = mappingObject.getString("entryentity.subitem.value");
        }
        summary.set("taxrate", taxrate);
        summary.set("subtaxitem",mappingObject.getLong("entryentity.subitem"));
        summary.set("paytype","ydjn");
        return summary;
    }

    /**
     *
     * @description 查询所有预缴的税种
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     **/
    public static List<DynamicObject> findFitCollectTaxItem(List<DynamicObject> fitTaxItem, List<Long> orgIds, Date skssqq, Date skssqz, Map<String, Map<String, String>> extendMap) {
        // For each entry it records the tax main's tax office and pay type "bdjn" in extendMap.
        // Only when both the org and that entry's tax item have prepay switched on does it look up
        // the mapping and query prepay accounts. Entries are expected to belong to an org in
        // orgIds, since their prepay flags are read from the map built from that list.
        Map<Long, Map<String, Boolean>> orgprepaymap = createOrgPrepayMap(orgIds);
        //查询纳税实体已启用的税目映射关系
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tcret_taxitem_mapping",
                "entryentity.precollectitem,entryentity.taxitem.number,entryentity.subitem,orgentryentity.orgid",
                new QFilter[]{new QFilter("orgentryentity.orgid", "in", orgIds), new QFilter("enable", "=", "1")});
        List<DynamicObject> newList = new ArrayList<>();
        List<DynamicObject> removeList = new ArrayList<>();

        for (DynamicObject object : fitTaxItem) {
            DynamicObject taxMain = (DynamicObject) object.getParent();
            Long orgId = taxMain.getLong("taxorg.id");
            String taxofficeId = taxMain.getString("taxoffice.id");
            Map<String, String> paramMap = new HashMap<>(2);
            paramMap.put("taxoffice", taxofficeId);
            paramMap.put("paytype", "bdjn");
            extendMap.put(object.getString("id"), paramMap);

            // The org-id key holds the org-wide "prepay" switch, and the tax item number keys hold
            // the per-item switches.
            Boolean isprepay = orgprepaymap.get(orgId).get(orgId.toString());

                //纳税组织启用预缴且该税目启用预缴时，将预缴部分封装到印花卡片中进行计算
                if (isprepay && orgprepaymap.get(orgId).containsKey(object.getString("taxrate.number")) && orgprepaymap.get(orgId).get(object.getString("taxrate.number"))) {
                    //根据纳税实体和印花卡片上的税目编码从映射关系中获取预征项目
                    Optional<DynamicObject> generalOption = dynamicObjectCollection.stream().
                            filter(a -> a.getLong("orgentryentity.orgid") == orgId && a.get("entryentity.taxitem.number").equals(object.getString("taxrate.number"))).findFirst();
                    if (generalOption.isPresent()) {
                        String precollectitem = generalOption.get().getString("entryentity.precollectitem");
                        // The mapping's pre-collect item is translated into the list of prepay
                        // types used to filter project accounts.
                        List<String> prepaytype = YhsPrepayTypeEnum.getTypeByItem(precollectitem);
                        //按月采集没有skssqq ，skssqz 需要从卡片取
                        boolean fromCard = skssqq == null || skssqz == null;
                        queryPrepay(orgId, fromCard ? object.getDate(EFFECTIVEDATE) : skssqq, fromCard ? object.getDate(EXPIRYDATE) : skssqz, prepaytype, object, newList, removeList, extendMap);
                    }
                }

        }
        // Originals stay in the list, and the prepay copies that queryPrepay produced through
        // generateTaxitem are appended after them.
        fitTaxItem.removeAll(removeList);
        fitTaxItem.addAll(newList);
        return fitTaxItem;
    }



    /**
     * @description 根据组织ID 预缴类型 开始时间 结束时间 查询预缴（包含不同税务机关处理）
     **/
    public static void queryPrepay(Long orgid, Date skssqq, Date skssqz, List<String> prepaytype, DynamicObject object, List<DynamicObject> newList, List<DynamicObject> removeList, Map<String, Map<String, String>> extendMap) {

        // Finds declaration bills of the org in status "C" whose period equals the whole range or
        // any single month inside it, then the stamp-tax project accounts of those bills for the
        // given prepay types. When any are found, it makes one prepay copy of the entry per tax
        // office.
        List<String> monthBetween = DateUtils.getMonthBetween(skssqq, skssqz, "yyyy-MM-dd");
        List<Date> monthList = monthBetween.stream().map(m -> DateUtils.stringToDate(m)).collect(Collectors.toList());

        QFilter filter = new QFilter("org", "=", orgid).and((new QFilter("billstatus", "=", "C")));
        // For a three-month range, bills covering the full range and bills covering any one of
        // those three months both match, since each month adds its own month-start to month-end
        // alternative.
        QFilter timefilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));

        monthList.forEach(s -> {
            timefilter.or(new QFilter("skssqq", "=", s).and(new QFilter("skssqz", "=", DateUtils.getLastDateOfMonth2(s))));
        });
        DynamicObjectCollection prepayDeclareQuery = QueryServiceHelper.query("tcvat_prepay_declare_bill", "sbbid,declareserialno",
                new QFilter[]{filter, timefilter});

        if (prepayDeclareQuery != null && prepayDeclareQuery.size()>0){

            List<String> declareserialnoList = prepayDeclareQuery.stream().map(p -> p.getString("declareserialno")).collect(Collectors.toList());

            // Project accounts must belong to the org, carry one of the found serial numbers and
            // prepay types, and have the localized stamp-tax text as their entry tax type.
            QFilter accountFilter = new QFilter("orgid", "=", orgid).and(new QFilter("declareserialno", "in", declareserialnoList)).and(new QFilter("prepaytype", "in", prepaytype)).and(new QFilter("entryentity.taxtype","=",ResManager.loadKDString("印花税","YhsAccountServiceHelper_0","taxc-tcret")));
            DynamicObjectCollection prepayAccount = QueryServiceHelper.query("tcvat_project_account", "orgid,taxoffice,prepaytype,declareserialno,startdate,enddate", new QFilter[]{accountFilter});
            if (prepayAccount!=null && prepayAccount.size()>0 ){
                // Grouping by tax office decides how many copies are made: accounts at two tax
                // offices give two copies.
                Map<String, List<DynamicObject>> accountGroupByMap = prepayAccount.stream().collect(Collectors.groupingBy(p -> p.getString("taxoffice")));

                generateTaxitem(accountGroupByMap,skssqq,skssqz,object,newList,extendMap);
            }
        }
    }
    //按税务机关分组生成印花卡片
    private static void generateTaxitem(Map<String, List<DynamicObject>> accountGroupByMap,Date skssqq, Date skssqz,DynamicObject object,List<DynamicObject> newList, Map<String, Map<String, String>> extendMap) {
        // Each copy gets a new id and the same parent tax main, so saveFitTaxItems can still read
        // the org from getParent. Its dates are the range passed in, and its extendMap value holds
        // the group's tax office with pay type "ydjn". For example, one entry with accounts at two
        // offices yields two "ydjn" source rows next to the original "bdjn" one.
        for (List<DynamicObject> accountList : accountGroupByMap.values()) {
            DynamicObject dynamicObject = new DynamicObject(object.getDynamicObjectType());
            DynamicObject taxMain = (DynamicObject) object.getParent();
            long id = DBUtils.getLongId(TAX_SOURCE_YHSSM);
            dynamicObject.setParent(object.getParent());
            dynamicObject.set("id",id);
            dynamicObject.set("isverify",object.get("isverify"));
            dynamicObject.set(EFFECTIVEDATE,skssqq);
            dynamicObject.set(EXPIRYDATE,skssqz);
            dynamicObject.set("taxrate",object.get("taxrate"));
            dynamicObject.set("taxrate.number",object.get("taxrate.number"));
            dynamicObject.set("taxrate.name",object.get("taxrate.name"));
            dynamicObject.set("declaretype",object.get("declaretype"));
            dynamicObject.set("period",object.get("period"));
            dynamicObject.set("hdstartdate",object.get("hdstartdate"));
            dynamicObject.set("hdenddate",object.get("hdenddate"));
            dynamicObject.set("hdrate",object.get("hdrate"));

            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("taxoffice", accountList.get(0).getString("taxoffice") );
            paramMap.put("paytype", "ydjn");
            extendMap.put(String.valueOf(id), paramMap);

            newList.add(dynamicObject);
        }
    }



    /**
     * Reads four system parameters per org: the org-wide "prepay" switch under the org id as text,
     * and the "titletransfer", "construction" and "hire" switches under the three tax item
     * numbers.
     */
    public static Map<Long, Map<String, Boolean>> createOrgPrepayMap(List<Long> ids) {
        Map<Long, Map<String, Boolean>> orgprepaymap = new HashMap<Long, Map<String, Boolean>>(ids.size());

        for (Long id : ids) {
            Map<String, Boolean> prepaymap = new HashMap<String, Boolean>(4);

            prepaymap.put(id.toString(), SystemParamUtil.getZeroDeclareParameter("tcret", "prepay", id));
            prepaymap.put("02001", SystemParamUtil.getZeroDeclareParameter("tcret", "titletransfer", id));
            prepaymap.put("01005", SystemParamUtil.getZeroDeclareParameter("tcret", "construction", id));
            prepaymap.put("01008", SystemParamUtil.getZeroDeclareParameter("tcret", "hire", id));

            orgprepaymap.put(id, prepaymap);
        }

        return orgprepaymap;
    }


    /**
     * 对主管税务机关进行校验
     */
    public static boolean verifyTaxoffice(Object org, Object taxoffice) {
        // False when either argument is null or no tax main exists for the org; otherwise true
        // only when the tax main's tax office id equals the given tax office's id. Both arguments
        // must be DynamicObjects.
        if (org == null || taxoffice == null) {
            return false;
        } else {
            DynamicObject result = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(((DynamicObject) org).getLong("id")).getData();
            if (null != result) {
                return result.getLong("taxoffice.id") == ((DynamicObject) taxoffice).getLong("id");
            } else {
                return false;
            }
        }
    }


    /**
     *
     * @description 根据规则设置的 过滤条件 组装印花台帐申报数据
     * @return kd.bos.dataentity.entity.DynamicObject
     **/
    public static DynamicObject createTaxAccountDynamicObject(EngineModel engineModel, DynamicObject rule,
                                                               DynamicObject yhsCardItem, String serialNo,
                                                               BigDecimal calctaxamount, BigDecimal calctaxnum) {
        // Builds a rule-engine summary with status "A", datasource "system" and pay type "bdjn".
        // The billno is drawn from the code rule after the other header fields are set, and the
        // payable and deduction figures are computed at the end.
        DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(TCRET_YHS_TAX_ACCOUNT));

        summary.set("serialno", serialNo);//流水号
        summary.set("org", engineModel.getOrgId());
        summary.set("taxitem", yhsCardItem.getLong("taxitem"));
        String ruleEntityName = rule.getDataEntityType().getName();
        // Only the two listed rule kinds carry a sub tax item onto the summary; for the third it
        // stays unset.
        if (TCSD_RULE_CQZYSJ.equals(ruleEntityName) || TCSD_RULE_YSHTPZ.equals(ruleEntityName)) {
            summary.set("subtaxitem", rule.get("subtaxitem"));
        }
        summary.set("skssqq", DateUtils.stringToDate(engineModel.getStartDate()));
        summary.set("skssqz", DateUtils.stringToDate(engineModel.getEndDate()));
        summary.set("billstatus", "A");
        summary.set("declaretype", yhsCardItem.get("declaretype"));
        String remark = rule.getString("number") + "|" +rule.getString("name");
        summary.set("remark", remark);
        summary.set("datasource", "system");
        summary.set("createtime", new Date());
        summary.set("taxlimit", yhsCardItem.get("taxlimit"));
        summary.set(GATHERNUMBER, engineModel.getCustomValue(GATHERNUMBER));
        summary.set("taxoffice", engineModel.getCustomValue("taxoffice"));
        summary.set("paytype", "bdjn");
        String billno = CodeRuleServiceHelper.getNumber(TCRET_YHS_TAX_ACCOUNT, summary, null);//billno-按编码规则生成
        summary.set("billno", billno);

        DynamicObject taxitem = rule.getDynamicObject("taxitem");
        String number = taxitem.getString("number");
        String taxrate = taxitem.getString("taxrate");//taxrate-税率
        //产权转移书据等规则且税目为02001时，税率取规则子税目的值
        if ((TCSD_RULE_CQZYSJ.equals(ruleEntityName) || TCSD_RULE_YSHTPZ.equals(ruleEntityName)) && "02001".equals(number)) {
            DynamicObject subtaxitem = rule.getDynamicObject("subtaxitem");
            taxrate = subtaxitem.getString("value");
        }
        summary.set("taxrate", taxrate);
        summary.set("taxation", yhsCardItem.getBoolean("isverify") ? "hdzs" : "aqhz");//taxation-征收方式:hdzs是核定征收
        BigDecimal hdrate = yhsCardItem.getBigDecimal("hdrate");
        summary.set("verifyrate", hdrate);//verifyrate-核定税率
        // Stored rounded to two places half-up, so 1234.565 becomes 1234.57; the unrounded value
        // is still used in the check below.
        summary.set("calctaxamount", calctaxamount.setScale(2, BigDecimal.ROUND_HALF_UP));//calctaxamount-计税金额
        if (calctaxamount.compareTo(BigDecimal.ZERO) > 0 && calctaxnum.compareTo(BigDecimal.ZERO) == 0 ) {
            calctaxnum = new BigDecimal("1");
        }
        //vouchernum-凭证数量:计税金额大于0而凭证数量为0时按1计
        summary.set("vouchernum", calctaxnum );

        DynamicObject dynamicObject = null;
        //规则适用减免时取规则上的减免性质代码
        if (rule.getBoolean("suitable")) {
            dynamicObject = rule.getDynamicObject("deductioncode");
        }
        summary.set("deductioncode", dynamicObject);//deductioncode-减免性质代码
        YhsUtils.calcTzYnse(summary);
        YhsUtils.calcTzJmse(summary);
        return summary;
    }


    /**
     * Builds one detail row from a prepared amount map. The fetched amount is made positive when
     * the setting is absolute, converted by RuleEnginService.getAmount using direction, data type
     * and VAT rate, and scaled by jsbl for "gjqs" data. For example, a fetched -200 with absolute
     * on is stored as 200 before conversion.
     */
    public static DynamicObject createAccountDetailDynamicObjectDraft(String entity, Map<String, Object> amountMap, String serialNo, EngineModel engineModel, Date skssqq, Date skssqz, DynamicObject rule, DynamicObject ruleSetting) {
        DynamicObject detailDynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        String ruleEntityName = rule.getDataEntityType().getName();

        // Type code "1", "2" or "3" follows the rule entity name through ruleTypeMap.
        detailDynamicObject.set("type", ruleTypeMap.get(ruleEntityName));
        detailDynamicObject.set("org", engineModel.getOrgId());
        detailDynamicObject.set("ruleid", String.valueOf(rule.get("id")));
        //单据流水号 serialno
        detailDynamicObject.set("serialno", serialNo);
        detailDynamicObject.set("skssqq", skssqq);
        detailDynamicObject.set("skssqz", skssqz);
        // Built from the engine model's date strings, not from the skssqq and skssqz arguments.
        detailDynamicObject.set("taxperiod", composeTaxPeriod(engineModel.getStartDate(), engineModel.getEndDate()));
        detailDynamicObject.set("bizname", ruleSetting.get("bizname"));
        DynamicObject table = ruleSetting.getDynamicObject("table");
        detailDynamicObject.set("table", table);
        detailDynamicObject.set("filtercondition", ruleSetting.get("filtercondition"));

        detailDynamicObject.set("conditionjson", ruleSetting.getString("conditionjson"));
        detailDynamicObject.set("advancedconfjson", ruleSetting.getString("advancedconfjson"));

        DynamicObject amountfield = ruleSetting.getDynamicObject("amountfield");

        // The amount field is stored as its id, so the setting must have one.
        detailDynamicObject.set("amountfield", amountfield.getLong("id"));
        boolean absolute = ruleSetting.getBoolean("absolute");
        detailDynamicObject.set("absolute", absolute);

        detailDynamicObject.set("datatype", ruleSetting.get("datatype"));
        detailDynamicObject.set("datadirection", ruleSetting.get("datadirection"));
        BigDecimal fetchamount = (BigDecimal) amountMap.get("fetchamount");
        //如果是绝对值取值，则需要将取出的正负值无条件转换成正数处理
        fetchamount = absolute ? fetchamount.abs() : fetchamount;
        detailDynamicObject.set("fetchamount", fetchamount);

        String dataType = ruleSetting.getString("datatype");
        String dataDirection = ruleSetting.getString("datadirection");
        BigDecimal vatRate = ruleSetting.getBigDecimal("vatrate");
        BigDecimal jsbl = ruleSetting.containsProperty("jsbl") ? ruleSetting.getBigDecimal("jsbl") : null;
        BigDecimal amount = (BigDecimal) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleEnginService", "getAmount",
                new Object[]{fetchamount, dataDirection, dataType, vatRate});
        //勾稽抵减的数据需要按照一定比例进行折算
        if ("gjqs".equals(dataType) && jsbl != null) {
            amount = amount.multiply(jsbl);
        }
        detailDynamicObject.set("amount", amount);
        // Missing extras fall back to 0L for the account org and "" for the three business
        // dimension fields.
        detailDynamicObject.set("accountorg", amountMap.get("accountorg") != null ? amountMap.get("accountorg") : 0L);
        detailDynamicObject.set("bizdimensiontype", amountMap.get("bizdimensiontype") != null ? amountMap.get("bizdimensiontype") : "");
        detailDynamicObject.set("bizdimensionname", amountMap.get("bizdimensionname") != null ? amountMap.get("bizdimensionname") : "");
        detailDynamicObject.set("bizdimensionid", amountMap.get("bizdimensionid") != null ? amountMap.get("bizdimensionid") : "");

        return detailDynamicObject;
    }


    /**
     * 组装业务维度的详情台帐数据
     */
    public static DynamicObject createDimensionAccountDetailDynamicObject(String entity, DataSet amountMaps, String serialNo,
                                                                          EngineModel engineModel, Date skssqq, Date skssqz,
                                                                          DynamicObject rule, DynamicObject ruleSetting, Long dimensionId,
                                                                          String orgkey,Long dimensionplan) {
        // Reads the whole DataSet: fetchamount values are summed with nulls skipped, the account
        // org comes from the orgkey column of the first row, and the DataSet is closed afterwards.
        // Rows 100, null and -30 give 70; a null DataSet gives zero and account org 0L. The rest
        // mirrors createAccountDetailDynamicObjectDraft, adding business dimension and plan.
        Object accountorg = 0L;
        BigDecimal fetchamount = BigDecimal.ZERO;
        int count = 0;
        if (amountMaps != null) {

            while (amountMaps.hasNext()) {
                Row row = amountMaps.next();
                if (count == 0) {
                    accountorg = row.get(orgkey);
                }
                BigDecimal amount = row.getBigDecimal("fetchamount");
                if (amount != null) {
                    fetchamount = fetchamount.add(amount);
                }
                count++;
            }
            // Closed only after every row has been consumed.
            amountMaps.close();
        }
        DynamicObject detailDynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        String ruleEntityName = rule.getDataEntityType().getName();

        detailDynamicObject.set("type", ruleTypeMap.get(ruleEntityName));
        detailDynamicObject.set("org", engineModel.getOrgId());
        detailDynamicObject.set("ruleid", String.valueOf(rule.get("id")));
        //单据流水号 serialno
        detailDynamicObject.set("serialno", serialNo);
        detailDynamicObject.set("skssqq", skssqq);
        detailDynamicObject.set("skssqz", skssqz);
        detailDynamicObject.set("taxperiod", composeTaxPeriod(engineModel.getStartDate(), engineModel.getEndDate()));
        detailDynamicObject.set("bizname", ruleSetting.get("bizname"));
        DynamicObject table = ruleSetting.getDynamicObject("table");
        detailDynamicObject.set("table", table);
        detailDynamicObject.set("filtercondition", ruleSetting.get("filtercondition"));

        detailDynamicObject.set("conditionjson", ruleSetting.getString("conditionjson"));
        detailDynamicObject.set("advancedconfjson", ruleSetting.getString("advancedconfjson"));

        DynamicObject amountfield = ruleSetting.getDynamicObject("amountfield");

        detailDynamicObject.set("amountfield", amountfield.getLong("id"));
        boolean absolute = ruleSetting.getBoolean("absolute");
        detailDynamicObject.set("absolute", absolute);

        detailDynamicObject.set("datatype", ruleSetting.get("datatype"));
        detailDynamicObject.set("datadirection", ruleSetting.get("datadirection"));
        //如果是绝对值取值，则需要将取出的正负值无条件转换成正数处理
        fetchamount = absolute ? fetchamount.abs() : fetchamount;
        detailDynamicObject.set("fetchamount", fetchamount);

        String dataType = ruleSetting.getString("datatype");
        String dataDirection = ruleSetting.getString("datadirection");
        BigDecimal vatRate = ruleSetting.getBigDecimal("vatrate");
        BigDecimal jsbl = ruleSetting.containsProperty("jsbl") ? ruleSetting.getBigDecimal("jsbl") : null;
        BigDecimal amount = (BigDecimal) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleEnginService", "getAmount",
                new Object[]{fetchamount, dataDirection, dataType, vatRate});
        //勾稽抵减的数据需要按照一定比例进行折算
        if ("gjqs".equals(dataType) && jsbl != null) {
            amount = amount.multiply(jsbl);
        }
        detailDynamicObject.set("amount", amount);
        // Business dimension id and dimension plan are stored as passed, even when null.
        detailDynamicObject.set("busdimension", dimensionId);
        detailDynamicObject.set("busdimensionmap", dimensionplan);
        detailDynamicObject.set("accountorg", accountorg);
        return detailDynamicObject;
    }


    /**
     * 组装业务维度的详情台帐数据(复合取值规则所需)
     */
    public static DynamicObject createDimensionAccountDetailDynamicObject(String entity,
                                                                          String serialNo,
                                                                          EngineModel engineModel,
                                                                          Date skssqq, Date skssqz,
                                                                          DynamicObject rule, DynamicObject ruleSetting,
                                                                          Long dimensionId, Object accountorg,
                                                                          BigDecimal fetchamount,Long dimensionplan) {
        // Same detail layout as the DataSet overload, but the caller supplies the aggregated
        // fetched amount and account org, so nothing is read or closed here.
        DynamicObject detailDynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        String ruleEntityName = rule.getDataEntityType().getName();

        detailDynamicObject.set("type", ruleTypeMap.get(ruleEntityName));
        detailDynamicObject.set("org", engineModel.getOrgId());
        detailDynamicObject.set("ruleid", String.valueOf(rule.get("id")));
        //单据流水号 serialno
        detailDynamicObject.set("serialno", serialNo);
        detailDynamicObject.set("skssqq", skssqq);
        detailDynamicObject.set("skssqz", skssqz);
        detailDynamicObject.set("taxperiod", composeTaxPeriod(engineModel.getStartDate(), engineModel.getEndDate()));
        detailDynamicObject.set("bizname", ruleSetting.get("bizname"));
        DynamicObject table = ruleSetting.getDynamicObject("table");
        detailDynamicObject.set("table", table);
        detailDynamicObject.set("filtercondition", ruleSetting.get("filtercondition"));

        detailDynamicObject.set("conditionjson", ruleSetting.getString("conditionjson"));
        detailDynamicObject.set("advancedconfjson", ruleSetting.getString("advancedconfjson"));

        DynamicObject amountfield = ruleSetting.getDynamicObject("amountfield");

        detailDynamicObject.set("amountfield", amountfield.getLong("id"));
        boolean absolute = ruleSetting.getBoolean("absolute");
        detailDynamicObject.set("absolute", absolute);

        detailDynamicObject.set("datatype", ruleSetting.get("datatype"));
        detailDynamicObject.set("datadirection", ruleSetting.get("datadirection"));
        //如果是绝对值取值，则需要将取出的正负值无条件转换成正数处理
        fetchamount = absolute ? fetchamount.abs() : fetchamount;
        detailDynamicObject.set("fetchamount", fetchamount);

        String dataType = ruleSetting.getString("datatype");
        String dataDirection = ruleSetting.getString("datadirection");
        BigDecimal vatRate = ruleSetting.getBigDecimal("vatrate");
        BigDecimal jsbl = ruleSetting.containsProperty("jsbl") ? ruleSetting.getBigDecimal("jsbl") : null;
        BigDecimal amount = (BigDecimal) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleEnginService", "getAmount",
                new Object[]{fetchamount, dataDirection, dataType, vatRate});
        //勾稽抵减的数据需要按照一定比例进行折算
        if ("gjqs".equals(dataType) && jsbl != null) {
            amount = amount.multiply(jsbl);
        }
        detailDynamicObject.set("amount", amount);
        detailDynamicObject.set("busdimension", dimensionId);
        detailDynamicObject.set("busdimensionmap",dimensionplan);
        detailDynamicObject.set("accountorg", accountorg);
        return detailDynamicObject;
    }

    /**
     * 组装详情台帐数据
     * 按取值设置分录名称的后缀读取对应的取值字段
     */
    public static DynamicObject createAccountDetailDynamicObject(String entity, DataSet amountMaps, String serialNo,
                                                                 EngineModel engineModel, Date skssqq, Date skssqz,
                                                                 DynamicObject rule, DynamicObject ruleSetting, Long dimensionId,
                                                                 String orgkey,Long dimensionplan) {

        // The setting entry's name minus "entryentity" is the suffix for every field read, so
        // "entryentity1" reads "datatype1", "table1" and so on, while a plain "entryentity" reads
        // unsuffixed names. Suffix "1" also marks the detail's fetchtype as "count"; any other
        // suffix gives "amount".
        String suffix = ruleSetting.getDataEntityType().getName().replace("entryentity", "");
        String datatype = ruleSetting.getString("datatype" + suffix);
        Object accountorg = 0L;
        BigDecimal fetchamount = BigDecimal.ZERO;
        int count = 0;
        if (amountMaps != null) {
            while (amountMaps.hasNext()) {
                Row row = amountMaps.next();
                if (count == 0) {
                    // The account org is taken from the first row only.
                    accountorg = row.get(orgkey);
                }
                BigDecimal amount = row.getBigDecimal("fetchamount");
                if (amount != null) {
                    fetchamount = fetchamount.add(amount);
                }
                count++;
            }
            // For "zjjs" data the sum is replaced by the number of rows, including rows with a
            // null amount: four rows summing 500 give 4.
            if ("zjjs".equals(datatype)) {
                fetchamount = new BigDecimal(count);
            }
            amountMaps.close();
        }

        DynamicObject detailDynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        String ruleEntityName = rule.getDataEntityType().getName();

        detailDynamicObject.set("type", ruleTypeMap.get(ruleEntityName));
        detailDynamicObject.set("org", engineModel.getOrgId());
        detailDynamicObject.set("ruleid", String.valueOf(rule.get("id")));
        //单据流水号 serialno
        detailDynamicObject.set("serialno", serialNo);
        detailDynamicObject.set("skssqq", skssqq);
        detailDynamicObject.set("skssqz", skssqz);
        detailDynamicObject.set("taxperiod", composeTaxPeriod(engineModel.getStartDate(), engineModel.getEndDate()));
        detailDynamicObject.set("bizname", ruleSetting.get("bizname" + suffix));
        DynamicObject table = ruleSetting.getDynamicObject("table" + suffix);
        detailDynamicObject.set("table", table);
        detailDynamicObject.set("filtercondition", ruleSetting.get("filtercondition" + suffix));

        // Condition and advanced configuration JSON are copied only when the setting has those
        // suffixed properties.
        if (ruleSetting.containsProperty("conditionjson" + suffix)) {
            detailDynamicObject.set("conditionjson", ruleSetting.get("conditionjson" + suffix));
        }
        if (ruleSetting.containsProperty("advancedconfjson" + suffix)) {
            detailDynamicObject.set("advancedconfjson", ruleSetting.get("advancedconfjson" + suffix));
        }

        DynamicObject amountfield = ruleSetting.getDynamicObject("amountfield" + suffix);

        detailDynamicObject.set("amountfield", amountfield.getLong("id"));
        boolean absolute = ruleSetting.getBoolean("absolute" + suffix);
        detailDynamicObject.set("absolute", absolute);

        detailDynamicObject.set("datatype", ruleSetting.get("datatype" + suffix));
        detailDynamicObject.set("datadirection", ruleSetting.get("datadirection" + suffix));
        //如果是绝对值取值，则需要将取出的正负值无条件转换成正数处理
        fetchamount = absolute ? fetchamount.abs() : fetchamount;
        detailDynamicObject.set("fetchamount", fetchamount);

        String dataType = ruleSetting.getString("datatype" + suffix);
        String dataDirection = ruleSetting.getString("datadirection" + suffix);
        // Unlike the other builders, a missing VAT rate property yields null here instead of a
        // read of the field.
        BigDecimal vatRate = ruleSetting.containsProperty("vatrate" + suffix) ? ruleSetting.getBigDecimal("vatrate" + suffix) : null;
        BigDecimal jsbl = ruleSetting.containsProperty("jsbl" + suffix) ? ruleSetting.getBigDecimal("jsbl" + suffix) : null;

        BigDecimal amount = (BigDecimal) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleEnginService", "getAmount",
                new Object[]{fetchamount, dataDirection, dataType, vatRate});

        //勾稽抵减的数据需要按照一定比例进行折算
        if ("gjqs".equals(dataType) && jsbl != null) {
            amount = amount.multiply(jsbl);
        }
        detailDynamicObject.set("amount", amount);
        detailDynamicObject.set("busdimension", dimensionId);
        detailDynamicObject.set("busdimensionmap",dimensionplan);
        detailDynamicObject.set("accountorg", accountorg);
        // The fetch type follows the suffix, not the data type.
        detailDynamicObject.set("fetchtype", "1".equals(suffix) ? "count" : "amount");
        return detailDynamicObject;
    }

    /**
     * Expects date strings with the year in characters 0-4 and the month in characters 5-7, as in
     * yyyy-MM-dd. Matching months give the localized single-month form, and differing months give
     * the range form using the start year. Start month 01 and end month 03 produce year, "01-03"
     * and the month suffix.
     */
    private static String composeTaxPeriod(String startDate, String endDate) {
        String year = startDate.substring(0, 4);
        String startMonth = startDate.substring(5, 7);
        String endMonth = endDate.substring(5, 7);
        String taxPeriod;
        if (StringUtils.equals(startMonth, endMonth)) {
            taxPeriod = String.format(ResManager.loadKDString("%1$s年%2$s月",
                    "YhsAccountServiceHelper_1","taxc-tcret"),year, startMonth);
        } else {
            taxPeriod = String.format(ResManager.loadKDString("%1$s年%2$s-%3$s月",
                    "YhsAccountServiceHelper_2","taxc-tcret"),year, startMonth, endMonth);
        }
        return taxPeriod;
    }


}
