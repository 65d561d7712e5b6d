// Stand-in for the shared tax module (kd.taxc.bdtaxr): tax constants, written from the module's callers.
package kd.taxc.bdtaxr.common.constant;

public class TaxConstant {
    /** Periodic tax limits, shortest first. */
    public static final String[] TAX_LIMITS = {"month", "season", "halfyear", "year"};
}
