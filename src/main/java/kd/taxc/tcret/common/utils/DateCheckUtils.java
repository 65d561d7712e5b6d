/*
 * Validates a tax period. The start must be the first of a month, the end the last day of its
 * month, and the start not after the end; optionally the span must be a whole quarter or year per
 * DateUtils.getTaxLimit2. checkDateThrowException holds the rules and reports failure with a
 * localized KDBizException. The checkDate overloads show that message as an error notification on
 * the view and return false, and the two-argument form always requires a whole quarter or year.
 */
package kd.taxc.tcret.common.utils;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 
 * <p>时间校验工具</p>
 */
public class DateCheckUtils {
    /**
     * 校验时间
     * @param skssqq 起
     * @param skssqz 止
     * @param view 视图
     * @return
     */
    public static boolean checkDate(Date skssqq, Date skssqz, IFormView view) {
        return checkDate(true, skssqq, skssqz, view);
    }

    /**
     * 校验时间，可选是否校验是整季度、整年度
     * @param checkTaxLimit 是否校验整季度、整年度
     * @param skssqq 起
     * @param skssqz 止
     * @param view 视图
     * @return
     */
    public static boolean checkDate(boolean checkTaxLimit, Date skssqq, Date skssqz, IFormView view) {
        try {
            return checkDateThrowException(checkTaxLimit, skssqq, skssqz);
        } catch (KDBizException e) {
            view.showErrorNotification(e.getMessage());
            return false;
        }
    }

    public static boolean checkDateThrowException(boolean checkTaxLimit, Date skssqq, Date skssqz) throws KDBizException {
        // A missing start or end returns false without an exception, so checkDate shows no message
        // in that case.
        if (skssqq == null || skssqz == null) return false;
        int dayOfDate = DateUtils.getDayOfDate(skssqq);
        if (dayOfDate != 1) {
            throw new KDBizException(ResManager.loadKDString("“税款所属期起”必须是月初。", "DateCheckUtils_0", "taxc-tcret", new Object[0]));
        }
        // The end passes only if its day-of-month equals that of its month's last day, so February
        // 28th in a leap year is rejected.
        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(skssqz);
        int dayOfDate1 = DateUtils.getDayOfDate(lastDateOfMonth);
        int dayOfDate2 = DateUtils.getDayOfDate(skssqz);
        if (dayOfDate1 != dayOfDate2) {
            throw new KDBizException(ResManager.loadKDString("“税款所属期止”必须是月末。", "DateCheckUtils_1", "taxc-tcret", new Object[0]));
        }
        if (skssqq.after(skssqz)) {
            throw new KDBizException(ResManager.loadKDString("“所属期起”不能大于“所属期止”。", "DateCheckUtils_2", "taxc-tcret", new Object[0]));
        }
        if (checkTaxLimit) {
            String taxLimit = DateUtils.getTaxLimit2(skssqq, skssqz);
            if (!StringUtil.equals("season", taxLimit) && !StringUtil.equals("year", taxLimit)) {
                throw new KDBizException(ResManager.loadKDString("税款所属期起/止，必须是整季度、整年度。", "DateCheckUtils_3", "taxc-tcret", new Object[0]));
            }
        }
        return true;
    }

    /**
     * True only for months 1 and 7, the first month of each half year.
     */
    public static boolean isFirstMonthWithinYear(Date date){
        int monthOfDate = DateUtils.getMonthOfDate(date);
        return Arrays.asList(1, 7).contains(monthOfDate);
    }

    /**
     * 税款所属时间只能为 半年度填报  每年6月 、每年 12月
     * @return 是否为6月或12月
     */
    public static boolean isInPeriodParamWithinHalfYear(Date date){
        int monthOfDate = DateUtils.getMonthOfDate(date);
        return Arrays.asList(6, 12).contains(monthOfDate);
    }
}
