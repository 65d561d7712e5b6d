// Stand-in for the shared tax module (kd.taxc.bdtaxr): rule-fetch defaults, written from the module's callers.
package kd.taxc.bdtaxr.common.constant;

public class RuleFetchConstant {
    /** Default taxation system: the China system, the same id as AccrualConstant.TAXSYSTEM_CHINA. */
    public static final Long DEFALUT_TAXSYSTEM = AccrualConstant.TAXSYSTEM_CHINA;
    /** Default tax area group: the same id as AccrualConstant.TAXAREAGROUP_CHINA. */
    public static final Long DEFALUT_TAXAREAGROUP = AccrualConstant.TAXAREAGROUP_CHINA;
}
