// Stand-in for the shared tax module (kd.taxc.bdtaxr): serial-number generator, written from the module's callers.
package kd.taxc.bdtaxr.common.util;

public class UUID {

    /** A random UUID as 32 hex characters without dashes. */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
