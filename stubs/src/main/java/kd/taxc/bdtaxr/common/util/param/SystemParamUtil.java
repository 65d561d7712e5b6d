// Stand-in for the shared tax module (kd.taxc.bdtaxr): app parameters per org; reads entity app_parameter (app, org, one field per parameter key, e.g. zerodeclare, prepay) from the host stand-in's store.
package kd.taxc.bdtaxr.common.util.param;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

/**
 * An org's parameters are the app_parameter row of that app and org; a row of the app with no
 * org holds the defaults for orgs that have no row of their own. A parameter never set is null
 * (false as a flag).
 */
public class SystemParamUtil {

    private static final String ENTITY = "app_parameter";

    /** The parameter as a flag: "1", "true" or a non-zero number is on. */
    public static boolean getZeroDeclareParameter(String app, String key, Long orgId) {
        return Values.toBoolean(getAppParameter(app, key, orgId));
    }

    /** Org id -> the parameter's value (null when not set), for each of the orgs. */
    public static Map<Long, Object> getAppParameterBatch(String app, String key, List<Long> orgIds) {
        Map<Long, Object> values = new HashMap<>();
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                values.put(orgId, getAppParameter(app, key, orgId));
            }
        }
        return values;
    }

    private static Object getAppParameter(String app, String key, Long orgId) {
        DynamicObject row = null;
        DynamicObject defaults = null;
        for (DynamicObject r : Store.find(ENTITY, new QFilter("app", "=", app))) {
            long org = Values.toLong(r.get("org"));
            if (orgId != null && org == orgId) {
                row = r;
            } else if (org == 0L) {
                defaults = r;
            }
        }
        DynamicObject found = row != null ? row : defaults;
        return found == null ? null : found.get(key);
    }
}
