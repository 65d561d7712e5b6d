/*
 * Writes a house-cost allocation ledger onto its house property tax source as monthly change rows,
 * then either saves the source at once or leaves the save to the caller. dataPushDownByMonth first
 * checks the ledger rows and collects them by month, then writes one change row per month, reusing
 * any row that findChangeRow finds for that month. Every outcome, success or skip, is reported by
 * appending localized text to msg, which the caller shows.
 */
package kd.taxc.tcret.business.taxsource.fcs;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 从价房产原值分摊台账（tcret_cjfcyzft_info）按月下推房产税源（tdm_fcs_basic_info）。
 * <p>
 * Each allocation row of the ledger (entryentity: period, assertvalue = 房产原值, cjjzassertvalue =
 * 从价计征房产原值) becomes one change row of the house source (bgentryentity): the change is dated
 * the last day of the month before the period, so that it takes effect from the period's month on
 * (a change counts from the month after its date, which is also why CjfcyzftPushDataTask moves the
 * periods back one month before comparing them with the source's acquisition and change months).
 * The change row carries bgassertvalue = 房产原值 and bghireassertvalue = 房产原值 − 从价计征房产原值,
 * so that the price-based basis (assertvalue − hireassertvalue) × taxratio of the declaration and
 * accrual calculations equals the allocated value of that month.
 * <p>
 * A month that already has a change row is updated in place, so pushing the same ledger again
 * changes nothing. Several allocation rows of the same month: the last one read wins.
 */
public class CjfcyzftConvertBusinessService {

    private static final Log log = LogFactory.getLog(CjfcyzftConvertBusinessService.class);

    private static final String BG_ENTRY = "bgentryentity";

    /**
     * 按月下推
     *
     * @param fcsBasicInfo 房产税源（完整对象，含变更分录）
     * @param ledger       从价房产原值分摊台账（含分摊分录）
     * @param msg          提示信息，逐条追加
     * @param fromTask     true: called by the scheduled task, which saves nothing itself, so the
     *                     changed source is saved here at once; false: the caller saves the
     *                     sources collected in updateList
     * @param updateList   changed house sources are added here (once each)
     * @return whether any month was pushed (and, from the task, saved)
     */
    public static boolean dataPushDownByMonth(DynamicObject fcsBasicInfo, DynamicObject ledger, StringBuilder msg,
                                              boolean fromTask, List<DynamicObject> updateList) {
        String billno = ledger.getString("billno");
        // Without a source nothing else is read or changed, and nothing is added to updateList.
        if (fcsBasicInfo == null) {
            msg.append(String.format(ResManager.loadKDString("单据“%1$s”未找到对应的房产税源，下推失败。",
                    "CjfcyzftConvertBusinessService_0", "taxc-tcret", new Object[0]), billno));
            return false;
        }

        // Month "yyyy-MM" -> allocation row, in month order.
        Map<String, DynamicObject> monthRows = new TreeMap<>();
        DynamicObjectCollection entries = ledger.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            Date period = entry.getDate("period");
            // A row without a period is reported with its 1-based row number and skipped; the
            // other rows still go ahead.
            if (period == null) {
                msg.append(String.format(ResManager.loadKDString("单据“%1$s”第%2$s行所属期间为空，未下推。",
                        "CjfcyzftConvertBusinessService_1", "taxc-tcret", new Object[0]), billno, i + 1));
                continue;
            }
            // Missing amounts count as zero, so a row with both amounts empty becomes a change of
            // zero.
            BigDecimal assertValue = nvl(entry.getBigDecimal("assertvalue"));
            BigDecimal cjjzAssertValue = nvl(entry.getBigDecimal("cjjzassertvalue"));
            // A row whose price-based part exceeds the total is skipped; e.g. 1000 and 1200 would
            // leave a rent part of -200.
            if (cjjzAssertValue.compareTo(assertValue) > 0) {
                msg.append(String.format(ResManager.loadKDString("单据“%1$s”%2$s的从价计征房产原值大于房产原值，未下推。",
                        "CjfcyzftConvertBusinessService_2", "taxc-tcret", new Object[0]), billno,
                        DateUtils.format(period, "yyyy-MM")));
                continue;
            }
            monthRows.put(DateUtils.format(period, "yyyy-MM"), entry);
        }
        // Every row skipped: the source is left as loaded, nothing is saved, and the messages
        // already appended give the reasons.
        if (monthRows.isEmpty()) {
            return false;
        }

        DynamicObjectCollection bgEntries = fcsBasicInfo.getDynamicObjectCollection(BG_ENTRY);
        for (DynamicObject entry : monthRows.values()) {
            Date period = entry.getDate("period");
            // The change is dated the last day of the previous month and so applies from the
            // period's own month.
            Date bgdate = DateUtils.trunc(DateUtils.getLastDateOfMonth1(DateUtils.addMonth(period, -1)));
            BigDecimal assertValue = nvl(entry.getBigDecimal("assertvalue"));
            BigDecimal cjjzAssertValue = nvl(entry.getBigDecimal("cjjzassertvalue"));

            // Matching is by month, not exact date, so any change row already dated in month M-1,
            // one entered by hand included, is overwritten.
            DynamicObject bgRow = findChangeRow(bgEntries, bgdate);
            if (bgRow == null) {
                bgRow = bgEntries.addNew();
            }
            bgRow.set("bgdate", bgdate);
            bgRow.set("bgassertvalue", assertValue);
            // E.g. 1000 total and 600 price-based give 400 here, and the price-based basis 1000 −
            // 400 is 600 again.
            bgRow.set("bghireassertvalue", assertValue.subtract(cjjzAssertValue));
        }

        // A null updateList is allowed; the contains check keeps a source pushed by several
        // ledgers in the list once.
        if (updateList != null && !updateList.contains(fcsBasicInfo)) {
            updateList.add(fcsBasicInfo);
        }
        String houseNumber = fcsBasicInfo.getString("number");
        // Only the task path saves here; otherwise the changes live on fcsBasicInfo until the
        // caller saves updateList.
        if (fromTask) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{fcsBasicInfo});
            } catch (Exception e) {
                log.error("下推房产税源保存失败，单据：" + billno, e);
                msg.append(String.format(ResManager.loadKDString("单据“%1$s”下推房产税源“%2$s”保存失败：%3$s",
                        "CjfcyzftConvertBusinessService_3", "taxc-tcret", new Object[0]), billno, houseNumber,
                        e.getMessage()));
                // On a failed save the edited change rows stay on the in-memory source, and the
                // source stays in updateList.
                return false;
            }
        }
        // The count is the number of distinct months written, not the number of ledger rows.
        msg.append(String.format(ResManager.loadKDString("单据“%1$s”已下推房产税源“%2$s”，共%3$s个月。",
                "CjfcyzftConvertBusinessService_4", "taxc-tcret", new Object[0]), billno, houseNumber,
                monthRows.size()));
        return true;
    }

    /**
     * The change row of the same month as bgdate, or null.
     */
    private static DynamicObject findChangeRow(DynamicObjectCollection bgEntries, Date bgdate) {
        String month = DateUtils.format(bgdate, "yyyy-MM");
        for (DynamicObject row : bgEntries) {
            Date date = row.getDate("bgdate");
            // Rows without a date never match; the first row of the month is returned, so with
            // several rows in one month only that first one is updated.
            if (date != null && month.equals(DateUtils.format(date, "yyyy-MM"))) {
                return row;
            }
        }
        return null;
    }

    private static BigDecimal nvl(BigDecimal value) {
        // Lets empty amounts act as zero in the comparison and the subtraction.
        return value == null ? BigDecimal.ZERO : value;
    }
}
