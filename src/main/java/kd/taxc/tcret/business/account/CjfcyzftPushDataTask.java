/*
 * Runs as a scheduled task that takes the house-tax area-apportionment ledger records for one tax
 * period and pushes each one into house tax source data month by month. getFilters builds the
 * query from the optional job parameters, defaulting to the previous calendar month. execute then
 * loads the matching enabled ledgers, loads the referenced house basic-info records by id, and
 * checks each ledger against its house record. Only ledgers that pass every check go to
 * CjfcyzftConvertBusinessService.dataPushDownByMonth. Every skipped or failed ledger adds a line
 * to one message buffer, which is only logged at the end.
 */
package kd.taxc.tcret.business.account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.taxsource.fcs.CjfcyzftConvertBusinessService;

public class CjfcyzftPushDataTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(CjfcyzftPushDataTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        log.info("下推房产税源调度任务开始执行...");
        log.info("下推房产税源参数：{}", map);

        // Apart from the date and org choices, the filters also require a linked house number and
        // enable = "1", so disabled ledgers are never loaded.
        List<QFilter> filters = getFilters(map);

        //查询房产台账数据
        DynamicObject[] cjfcyzftCollection = BusinessDataServiceHelper.load("tcret_cjfcyzft_info",
                "id,billno,org,billstatus,enable,name,number,modifier,modifytime,housemanagement,startdate,enddate,adjustedvalue,adjustedrentvalue,adjustedcjjzvalue," +
                        "entryentity,entryentity.period,entryentity.cjjzassertvalue,entryentity.assertvalue",
                filters.toArray(new QFilter[filters.size()]));

        // With nothing to process, the task logs a count of 0 and ends before loading any house
        // data.
        if ((cjfcyzftCollection == null) || (cjfcyzftCollection.length == 0)) {
            log.info("下推房产税源-查询台账数据：{}", 0);
            return;
        }

        // Ids of the linked house records are gathered so they can be loaded in one batch and
        // looked up by id inside the loop.
        List<Long> numbers = Arrays.stream(cjfcyzftCollection).map(item -> item.getDynamicObject("number").getLong("id")).collect(Collectors.toList());
        //房源基本信息
        DynamicObject[] fcsCollection = BusinessDataServiceHelper.load(numbers.toArray(), EntityMetadataCache.getDataEntityType("tdm_fcs_basic_info"));
        Map<Long, DynamicObject> fcsmap = new HashMap<>(fcsCollection.length);
        for (DynamicObject obj : fcsCollection) {
            fcsmap.put(obj.getLong("id"), obj);
        }

        StringBuilder remindMsgBuilder = new StringBuilder();
        List<DynamicObject> updateDataList = new ArrayList<>();

        //逐个台账数据处理
        log.info("下推房产税源-台账条数：{}", cjfcyzftCollection.length);
        // Each ledger either goes to the push service or adds a reminder naming its billno; one
        // bad ledger never stops the rest.
        for (DynamicObject cjfcobj : cjfcyzftCollection) {

            String billno = cjfcobj.getString("billno");

            Date startdate = (Date) cjfcobj.get("startdate");
            Date enddate = (Date) cjfcobj.get("enddate");

            // Without both tax-period dates, no period check can be made, so the ledger is
            // reported and skipped.
            if (startdate == null || enddate == null) {
                remindMsgBuilder.append(String.format(ResManager.loadKDString("单据“%1$s”所属税期为空。",
                        "CjfcyzftPushDataTask_0", "taxc-tcret"), billno));
                continue;
            }

            DynamicObject object = cjfcobj.getDynamicObject("number");
            DynamicObject cjfchousemanagement = cjfcobj.getDynamicObject("housemanagement");
            Long key = object.getLong("id");
            DynamicObject fcsobj = fcsmap.get(key);
            Date acquiredate = (Date) fcsobj.get("acquiredate");
            Date changedate = (Date) fcsobj.get("changedate");
            DynamicObject fcshousemanagement = fcsobj.getDynamicObject("basedatafield");

            Date minDate = null;
            Date maxDate = null;
            //从价面积分摊分录
            DynamicObjectCollection cjmjCollection = cjfcobj.getDynamicObjectCollection("entryentity");
            if (cjmjCollection == null || cjmjCollection.isEmpty()) {
                remindMsgBuilder.append(String.format(ResManager.loadKDString("单据“%1$s”从价面积分摊分录为空。",
                        "CjfcyzftPushDataTask_1", "taxc-tcret"), billno));
                continue;
            } else {
                // Scans the apportionment entries for their earliest and latest period, starting
                // from the first entry's value.
                minDate = maxDate = cjmjCollection.get(0).getDate("period");
                for (DynamicObject obj : cjmjCollection) {
                    Date bgdate = obj.getDate("period");
                    if (bgdate.after(maxDate)) {
                        maxDate = bgdate;
                    }
                    if (bgdate.before(minDate)) {
                        minDate = bgdate;
                    }
                }
                // Both bounds move one month back before the house-date checks. For example,
                // entries whose latest period is month M+2 give a maxDate in month M+1.
                minDate = DateUtils.addMonth(minDate, -1);
                maxDate = DateUtils.addMonth(maxDate, -1);
            }

            //房产台账启用状态为启用
            boolean fttzDataEnbale = cjfcobj.get("enable").equals("1");

            // The ledger's house management record must be the same one (same id) that the house
            // basic info holds in basedatafield.
            boolean isSameHouseManagement = (cjfchousemanagement.getString("id").equals(fcshousemanagement.getString("id")));

            // The comparison works at month level, because both sides are reduced to "yyyy-MM"
            // first. The shifted earliest month must be strictly after the acquisition month. If
            // acquiredate is absent, the check fails.
            boolean checkStartDate1 = acquiredate != null && DateUtils.stringToDate(DateUtils.format(minDate, "yyyy-MM"), "yyyy-MM").after(DateUtils.stringToDate(DateUtils.format(acquiredate, "yyyy-MM"), "yyyy-MM"));
            // If the house has a change date, the shifted latest month must fall strictly before
            // that month. If there is no change date, the check passes.
            boolean checkStartDate2 = (changedate == null || DateUtils.stringToDate(DateUtils.format(maxDate, "yyyy-MM"), "yyyy-MM").before(DateUtils.stringToDate(DateUtils.format(changedate, "yyyy-MM"), "yyyy-MM")));
            boolean checkStartDate = checkStartDate1 && checkStartDate2;

            // All three conditions must hold. Otherwise a single "state mismatch" reminder is
            // added, without saying which condition failed.
            if (isSameHouseManagement && fttzDataEnbale && checkStartDate) {
                CjfcyzftConvertBusinessService.dataPushDownByMonth(fcsobj, cjfcobj, remindMsgBuilder, true, updateDataList);
            } else {
                remindMsgBuilder.append(String.format(ResManager.loadKDString("单据“%1$s”状态不一致，下推失败。",
                        "CjfcyzftPushDataTask_2", "taxc-tcret"), billno));
            }
        }
        // The collected reminders are only written to the log; the task does not return them or
        // raise them.
        log.info("下推房产税源-结果提示：{}", remindMsgBuilder.toString());
    }

    /**
     * 获取查询条件
     *
     * @param map 参数
     * @return 查询条件
     */
    private List<QFilter> getFilters(Map<String, Object> map) {
        // Both date parameters must be present and non-blank to be used. They widen to whole
        // months: startdate >= the first day of the start month, enddate <= the last day of the
        // end month. If only one is given, the previous-month default applies.
        List<QFilter> filters = new ArrayList<>();
        if (map != null && map.get("startdate") != null && map.get("enddate") != null) {
            String startdate = (String) map.get("startdate");
            String enddate = (String) map.get("enddate");
            if (StringUtil.isNotBlank(startdate) && StringUtil.isNotBlank(enddate)) {
                filters.add(new QFilter("startdate", ">=", DateUtils.getFirstDateOfMonth(DateUtils.stringToDate2(startdate))));
                filters.add(new QFilter("enddate", "<=", DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(enddate))));
            } else {
                setDefaultDateFilter(filters);
            }
        } else {
            setDefaultDateFilter(filters);
        }
        // The org filter is optional. It matches the org's number, not its id.
        if (map != null && map.get("orgnumber") != null) {
            String orgNumber = (String) map.get("orgnumber");
            if (StringUtil.isNotBlank(orgNumber)) {
                filters.add(new QFilter("org.number", "=", orgNumber));
            }
        }
        filters.add(new QFilter("number", "is not null", null));
        filters.add(new QFilter("enable", "=", "1"));
        return filters;
    }

    /**
     * The default window is the whole calendar month before the current date. It filters ledgers
     * whose own start and end dates lie inside that month.
     */
    private void setDefaultDateFilter(List<QFilter> filters) {
        Date now = new Date();
        Date lastDate = DateUtils.addMonth(now, -1);
        filters.add(new QFilter("startdate", ">=", DateUtils.getFirstDateOfMonth(lastDate)));
        filters.add(new QFilter("enddate", "<=", DateUtils.getLastDateOfMonth(lastDate)));
    }
}
