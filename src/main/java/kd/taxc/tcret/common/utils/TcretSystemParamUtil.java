/*
 * Reads four boolean parameters of the tcret app for one organisation. Each public getter passes
 * its own key to getFlag, which reads the value through SystemParamUtil with the app id tcret. The
 * class holds only key constants and keeps no state.
 */
package kd.taxc.tcret.common.utils;

import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

/**
 * 财产和行为税应用参数
 * <p>
 * Per-org parameters of the tcret app, read through the shared SystemParamUtil. Each getter gives
 * a non-null flag (a parameter never set reads as false), because the callers unbox the result.
 */
public class TcretSystemParamUtil {

    /**
     * App id passed with every key, so all four flags are read from the tcret app's parameters.
     */
    private static final String APP_ID = "tcret";

    /**
     * 零申报
     */
    public static final String ZERO_DECLARE = "zerodeclare";
    /**
     * 明细申报
     */
    public static final String DETAIL_DECLARE = "detaildeclare";
    /**
     * 税源变更当月生效
     */
    public static final String CHANGE_EFFECT_CURRENT_MONTH = "changeeffectcurrentmonth";
    /**
     * 税金计提在属期内计提（否：属期结束后计提）
     */
    public static final String IN_TAX_PERIOD_JT = "intaxperiodjt";

    private TcretSystemParamUtil() {
    }

    /**
     * 是否零申报
     */
    public static Boolean getZeroDeclare(Long orgId) {
        return getFlag(ZERO_DECLARE, orgId);
    }

    /**
     * 是否明细申报
     */
    public static Boolean getDetailDeclare(Long orgId) {
        return getFlag(DETAIL_DECLARE, orgId);
    }

    /**
     * 税源变更是否当月生效（否：次月生效）
     */
    public static Boolean getChangeEffectCurrentMonth(Long orgId) {
        return getFlag(CHANGE_EFFECT_CURRENT_MONTH, orgId);
    }

    /**
     * 是否在属期内计提（否：属期结束后计提）
     */
    public static Boolean getInTaxPeriodJT(Long orgId) {
        return getFlag(IN_TAX_PERIOD_JT, orgId);
    }

    private static Boolean getFlag(String key, Long orgId) {
        // Every key goes through the same SystemParamUtil call, getZeroDeclareParameter, with only
        // the key and org changing, and the value is wrapped by Boolean.valueOf.
        return Boolean.valueOf(SystemParamUtil.getZeroDeclareParameter(APP_ID, key, orgId));
    }
}
