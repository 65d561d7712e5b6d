// Stand-in for the shared tax module (kd.taxc.bdtaxr): object emptiness checks, written from the module's callers.
package kd.taxc.bdtaxr.common.utils;

public class ObjectUtils {

    public static boolean isEmpty(Object obj) {
        return kd.taxc.bdtaxr.common.util.EmptyCheckUtils.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
