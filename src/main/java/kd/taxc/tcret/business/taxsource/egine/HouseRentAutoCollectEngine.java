/*
 * Builds a new rent ledger row, for the engine's period, on each enabled house rental record of an
 * organization whose gather status is 0. It fills the row's rent income from rule-driven
 * accounting details and splits that income across tax periods. runEngine creates the shared lists
 * and concurrent maps, calSummaryAccountList fills them, and runEngine then saves the accounting
 * details before the updated rental records. For each record, every rule runs through
 * AccountDetailTask on the thread pool and is awaited before the next rule starts. findarea,
 * getTaxLimitNo and getMonthNo supply the carried-over area, the months per tax period and the
 * rounded lease length used in the split.
 */
package kd.taxc.tcret.business.taxsource.egine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.taxsource.HouseRentServiceHelper;
import kd.taxc.tcret.business.taxsource.task.AccountDetailTask;
import kd.taxc.tcret.common.utils.HouseRentEngineUtils;

/**
 * @Description 房产出租台账自动归集引擎
 **/
public class HouseRentAutoCollectEngine implements IEngine<EngineModel> {

    private static final String TDM_HOUSE_RENTAL_INFO = "tdm_house_rental_info";
    private static final String TCRET_ZJCJ_ACCDET = "tcret_zjcj_accdet";
    private static final String MONTH = "month";
    private static final String SEASON = "season";
    private static final String YEAR = "year";
    private static final String HALF_YEAR = "halfyear";
    /**
     * Months covered by one tax period for each fcsbyhirelimit code; DEFAULT_VALUE 0 marks a
     * missing or unknown code.
     */
    private static final int MONTH_VALUE = 1;
    private static final int SEASON_VALUE = 3;
    private static final int YEAR_VALUE = 12;
    private static final int HALF_YEAR_VALUE = 6;
    private static final int DEFAULT_VALUE = 0;
    /**
     * Day-difference thresholds past which getMonthNo rounds the month count up or down by one.
     */
    private static final int HALF_MONTH_VALUE = 15;
    private static final int MINUS_HALF_MONTH_VALUE = -15;
    private static Log logger = LogFactory.getLog(HouseRentAutoCollectEngine.class);

    @Override
    public void deleteData(EngineModel model) {

    }

    @Override
    public void runEngine(EngineModel engineModel) {
        try {
            logger.info("开始执行房产出租台账引擎");
            long start = System.currentTimeMillis();
            List<DynamicObject> summaryList = new ArrayList<>();
            List<DynamicObject> summaryAccountingList = new ArrayList<>();

            // Concurrent maps, because they are handed to every AccountDetailTask, and those tasks
            // run on pool threads.
            Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();
            Map<String, String> dataMap = new ConcurrentHashMap<>();
            calSummaryAccountList(summaryList, summaryAccountingList, errorMap, dataMap, engineModel);
            // Both lists are saved only after every record has been processed, so a failure inside
            // the loop leaves neither list saved; accounting details are saved before the rental
            // records.
            SaveServiceHelper.save(summaryAccountingList.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(summaryList.toArray(new DynamicObject[0]));
            logger.info("结束执行房产出租台账引擎，耗时：" + (System.currentTimeMillis() - start));
        } catch (Exception e) {
            // Checked and unchecked exceptions alike are rethrown unchecked, keeping the message
            // and cause.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void calSummaryAccountList(List<DynamicObject> summaryList, List<DynamicObject> summaryAccountingList, Map<String, Map<String, Object>> errorMap, Map<String, String> dataMap, EngineModel engineModel) throws Exception {
        Date startdate = DateUtils.stringToDate(engineModel.getStartDate());
        Date enddate = DateUtils.stringToDate(engineModel.getEndDate());
        // A non-numeric org id throws NumberFormatException here, which runEngine wraps.
        QFilter q1 = new QFilter("org", "=", Long.parseLong(engineModel.getOrgId()));
        QFilter q2 = new QFilter("enable", "=", "1");
        QFilter q3 = null;
        // q3 stays null unless a non-empty taxauthority is supplied, so the authority filter is
        // applied only when one is given.
        if (EmptyCheckUtils.isNotEmpty(engineModel.getCustom().get("taxauthority"))) {
            q3 = new QFilter("taxauthority", "=", engineModel.getCustom().get("taxauthority"));
        }
        // Limit -1 fetches every matching key; the same key list drives both the load and the rule
        // lookup.
        List<Object> houseRentalIds = QueryServiceHelper.queryPrimaryKeys(TDM_HOUSE_RENTAL_INFO, new QFilter[]{q1, q2, q3}, null, -1);
        DynamicObject[] summarys = BusinessDataServiceHelper.load(houseRentalIds.toArray(), MetadataServiceHelper.getDataEntityType(TDM_HOUSE_RENTAL_INFO));
        Map<Long, List<DynamicObject>> ruleMap = HouseRentServiceHelper.fetchRules(houseRentalIds, Long.parseLong(engineModel.getOrgId()));
        for (int i = 0; i < summarys.length; i++) {
            DynamicObject summary = summarys[i];
            Long fcsRentalId = summary.getLong("id");
            // Only status 0 adds an entry row; records with any other status are neither changed
            // nor added to summaryList, so they are not saved.
            int gatherStatus = HouseRentServiceHelper.getGatherStatus(ruleMap, fcsRentalId, startdate, enddate);
            if (gatherStatus == 0) {
                //一套房产仅生成一笔台账
                long rentid = DBUtils.getLongId("t_tdm_house_rental_entity");
                DynamicObjectCollection rententryentityCollection = summary.getDynamicObjectCollection("rententryentity");
                // The row is appended to the loaded record's rententryentity, so saving the record
                // in runEngine persists it under the pre-allocated id.
                DynamicObject rententryentity = rententryentityCollection.addNew();
                rententryentity.set("id", rentid);
                rententryentity.set("modifiername", RequestContext.get().getCurrUserId());
                rententryentity.set("modifydatetime", new Date());
                // The area carries over from the latest ledger row ending by the start date, or
                // "0" when there is none.
                rententryentity.set("hirearea", findarea(fcsRentalId, DateUtils.stringToDate(engineModel.getStartDate())));
                rententryentity.set("startdate", startdate);
                rententryentity.set("enddate", enddate);
                //添加操作日志
                String operateName = ResManager.loadKDString("确定", "HouseRentAutoCollectEngine_0", "taxc-tdm-formplugin");
                String operateDescription = String.format(ResManager.loadKDString("属期%1$s至%2$s，“房产编号”%3$s，“租赁项目编号”%4$s租金采集成功。", "HouseRentAutoCollectEngine_1", "taxc-tdm-formplugin"), DateUtils.format(startdate), DateUtils.format(enddate), summary.getString("number"), summary.getString("leasecontractno"));
                OperatorDialogUtils.operateDialog("ccxws", "tcret_house_autocollect", operateName, operateDescription);
                rententryentity.set("houserentalinfo", fcsRentalId);
                rententryentity.set("accountorg", Long.valueOf(engineModel.getOrgId()));

                //更新租金收入
                List<DynamicObject> rules = ruleMap.get(summary.getLong("id"));
                // Each rule's task is submitted and its futures awaited before the next rule, so
                // rules run one after another. Their details join the list runEngine saves, and
                // their amounts add onto rentincome, mirrored into rentalincome.
                for (DynamicObject rule : rules) {
                    AccountDetailTask ruleSettingTask = new AccountDetailTask(dataMap, errorMap, rule, engineModel, (DynamicObjectCollection) rule.get("entryentity"), fcsRentalId.toString(), TCRET_ZJCJ_ACCDET, String.valueOf(rentid), rule.getDataEntityType().getName(), null, DeclareTaxType.FCS.getBaseTaxId(), null);
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                    List<DynamicObject> accountingList = EngineTask.getFutureList(futures);
                    summaryAccountingList.addAll(accountingList);
                    BigDecimal amount = getAccountingAmount(accountingList);
                    BigDecimal sumAmount = rententryentity.getBigDecimal("rentincome").add(amount);
                    rententryentity.set("rentincome", sumAmount);
                    rententryentity.set("rentalincome", sumAmount);
                }
                BigDecimal rentincome = rententryentity.getBigDecimal("rentincome");
                String limit = summary.getString("fcsbyhirelimit");
                int taxLimitNo = getTaxLimitNo(limit);
                int monthNo = getMonthNo(startdate, enddate);
                BigDecimal eachincome = BigDecimal.ZERO;
                // eachincome stays zero when income is not positive or the limit code is missing
                // or unknown (taxLimitNo 0).
                if (rentincome.compareTo(BigDecimal.ZERO) > 0 && taxLimitNo > 0) {
                    eachincome = HouseRentEngineUtils.getEachIncome(rentincome, monthNo, taxLimitNo);
                }
                rententryentity.set("rentmonth", monthNo);
                rententryentity.set("eachrentincome", eachincome);
                DynamicObjectCollection subentryentityCollection = rententryentity.getDynamicObjectCollection("subentryentity");
                List<String> allSkssq = HouseRentEngineUtils.getAllSkssq(limit, startdate, enddate);
                // With a single tax period, the row gets the whole rentincome.
                if (allSkssq.size() == 1) {
                    DynamicObject dynamicObject = subentryentityCollection.addNew();
                    dynamicObject.set("skperiod", allSkssq.get(0));
                    dynamicObject.set("rental", rentincome);
                } else if (allSkssq.size() == 2) {
                    DynamicObject dynamicObject = subentryentityCollection.addNew();
                    BigDecimal firstPeriodMonth = BigDecimal.valueOf(HouseRentEngineUtils.getFirstMonthNum(limit, startdate));
                    BigDecimal firstPeriodAmount = BigDecimalUtil.divideObject(rentincome.multiply(firstPeriodMonth), monthNo, 2) == null ? BigDecimal.ZERO : BigDecimalUtil.divideObject(rentincome.multiply(firstPeriodMonth), monthNo, 2);
                    dynamicObject.set("skperiod", allSkssq.get(0));
                    dynamicObject.set("rental", firstPeriodAmount);
                    dynamicObject = subentryentityCollection.addNew();
                    dynamicObject.set("skperiod", allSkssq.get(1));
                    dynamicObject.set("rental", rentincome.subtract(firstPeriodAmount));
                } else {
                    // Three or more periods: middle rows get eachincome; an empty period list adds
                    // no rows at all.
                    for (int row = 0; row < allSkssq.size(); row++) {
                        DynamicObject dynamicObject = subentryentityCollection.addNew();
                        BigDecimal eachIncome;
                        // The last row absorbs rounding. It gets rentincome minus eachincome for
                        // the n−2 middle rows, minus the first-period amount. Example: 1200 with
                        // n=5, first 200.00 and eachincome 300 gives 1200−900−200 = 100.
                        if (row == allSkssq.size() - 1) {
                            //首期租金
                            BigDecimal firstPeriodMonth = BigDecimal.valueOf(HouseRentEngineUtils.getFirstMonthNum(limit, startdate));
                            BigDecimal firstPeriodAmount = BigDecimalUtil.divideObject(rentincome.multiply(firstPeriodMonth), monthNo, 2) == null ? BigDecimal.ZERO : BigDecimalUtil.divideObject(rentincome.multiply(firstPeriodMonth), monthNo, 2);
                            //末期租金
                            if (eachincome != null) {
                                BigDecimal lastPeriodAmount = BigDecimalUtil.subtractObject(BigDecimalUtil.subtractObject(rentincome, eachincome.multiply(new BigDecimal(allSkssq.size() - 2))), firstPeriodAmount);
                                eachIncome = lastPeriodAmount;
                            } else {
                                eachIncome = BigDecimal.ZERO;
                            }
                            ((DynamicObject) subentryentityCollection.get(0)).set("rental", firstPeriodAmount);
                        } else {
                            eachIncome = eachincome;
                        }
                        dynamicObject.set("skperiod", allSkssq.get(row));
                        dynamicObject.set("rental", eachIncome);
                    }
                }
                summaryList.add(summary);
            }
        }
    }

    /**
     * 获取开始日期之前最近一期台账的出租面积，无则返回"0"
     */
    private String findarea(Long id, Date startdate) {
        // The comparison is inclusive, so a row ending exactly on the start date counts; the
        // descending enddate sort with limit 1 picks the latest such row.
        QFilter dateFilter = new QFilter("rententryentity.enddate", "<=", startdate);
        QFilter pkFilter = new QFilter("id", "=", id);
        DynamicObjectCollection object = QueryServiceHelper.query(TDM_HOUSE_RENTAL_INFO, "rententryentity.hirearea,rententryentity.startdate,rententryentity.enddate", new QFilter[]{dateFilter, pkFilter}, "rententryentity.enddate desc", 1);
        if (null == object || object.isEmpty()) {
            return "0";
        } else {
            return object.get(0).getString("rententryentity.hirearea");
        }
    }

    /**
     * 计算出租收入总金额
     */
    private BigDecimal getAccountingAmount(List<DynamicObject> accountingList) {
        // An empty list yields zero.
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject i : accountingList) {
            totalAmount = totalAmount.add(i.getBigDecimal("amount"));
        }
        return totalAmount;
    }

    private int getTaxLimitNo(Object taxLimit) {
        if (null == taxLimit) {
            return DEFAULT_VALUE;
        }
        // Codes are matched exactly and case-sensitively; anything else yields 0.
        switch ((String) taxLimit) {
            case MONTH:
                return MONTH_VALUE;
            case SEASON:
                return SEASON_VALUE;
            case YEAR:
                return YEAR_VALUE;
            case HALF_YEAR:
                return HALF_YEAR_VALUE;
            default:
                return DEFAULT_VALUE;
        }
    }

    /**
     * 统计租赁月数
     */
    private int getMonthNo(Date start, Date end) {
        // The day-of-month difference rounds the month count: more than 15 days adds a month, less
        // than −15 removes one. Example: start on day 1 and end on day 31 eleven months later
        // gives 11 + 1 = 12. Start on day 16 and end on day 15 of the next month gives 1 + 0 = 1.
        int dateNo = HouseRentEngineUtils.getLocalDate(end).getDayOfMonth() - HouseRentEngineUtils.getLocalDate(start).getDayOfMonth();
        if (dateNo > HALF_MONTH_VALUE) {
            dateNo = 1;
        } else if (dateNo < MINUS_HALF_MONTH_VALUE) {
            dateNo = -1;
        } else {
            dateNo = 0;
        }
        int monthNo = (DateUtils.getYearOfDate(end) - DateUtils.getYearOfDate(start)) * 12 + (DateUtils.getMonthOfDate(end) - DateUtils.getMonthOfDate(start)) + dateNo;
        // An end before the start gives a negative count, which is clamped to 0.
        if (monthNo >= 0) {
            return monthNo;
        }
        return 0;
    }
}
