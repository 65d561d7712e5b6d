// Stand-in for the shared tax module (kd.taxc.bdtaxr): the tax name shown for an app, written from
// the module's callers (the one app it names is "tcret").
package kd.taxc.bdtaxr.common.taxorg;

public class TaxNameUtil {
    /** "tcret" gives its tax name; any other app id is given back as it is. */
    public static String getTaxName(String appId) {
        return "tcret".equals(appId) ? "财产和行为税" : appId;
    }
}
