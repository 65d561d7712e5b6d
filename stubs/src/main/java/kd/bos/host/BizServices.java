// Stand-in host (kd.bos) internals: the business services the host starts, by "cloud.app.service"
// name, that DispatchServiceHelper calls when nothing was registered under that name.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BizServices {
    private static final Map<String, String> CLASSES = new HashMap<>();
    private static final Map<String, Object> STARTED = new ConcurrentHashMap<>();

    static {
        CLASSES.put("taxc.bdtaxr.RuleEnginService", "kd.taxc.bdtaxr.business.ruleengine.RuleEnginService");
    }

    private BizServices() {
    }

    /** The service started under this name, or null when the host has none. */
    public static Object find(String name) {
        String type = CLASSES.get(name);
        if (type == null) {
            return null;
        }
        return STARTED.computeIfAbsent(name, k -> {
            try {
                return Class.forName(type).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("service " + type, e);
            }
        });
    }
}
