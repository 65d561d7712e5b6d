// Stand-in for the shared tax module (kd.taxc.bdtaxr): base tax category ids, written from the module's callers.
package kd.taxc.bdtaxr.common.constant;

/** Same ids as DeclareTaxType. */
public class BaseTaxCategory {
    public static final Long FCS = 7L;
    public static final Long YHS = 8L;
    public static final Long CZTDSYS = 9L;
    public static final Long SZYS = 22L;
}
