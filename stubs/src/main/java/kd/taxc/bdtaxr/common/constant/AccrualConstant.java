// Stand-in for the shared tax module (kd.taxc.bdtaxr): accrual constants, written from the module's callers.
package kd.taxc.bdtaxr.common.constant;

public class AccrualConstant {
    /** Id of the China taxation system (the module also writes 1L for it). */
    public static final Long TAXSYSTEM_CHINA = 1L;
    /** Id of the China tax area group; a placeholder value. */
    public static final Long TAXAREAGROUP_CHINA = 2L;
}
