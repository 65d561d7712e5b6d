// Stand-in for the shared tax module (kd.taxc.bdtaxr): string helpers (utils package), written from the module's callers.
package kd.taxc.bdtaxr.common.utils.string;

public class StringUtil {

    public static boolean isBlank(CharSequence cs) {
        return kd.taxc.bdtaxr.common.util.string.StringUtil.isBlank(cs);
    }

    public static boolean isNotBlank(CharSequence cs) {
        return !isBlank(cs);
    }
}
