// Stand-in for the host platform (kd.bos): calls a business service by cloud, app and service
// name. Services are the stand-in's classes registered under "cloud.app.service"; the method is
// found by name and argument count and invoked on them. A service not registered in code is the class
// that the bindings file names for it (service.<cloud>.<app>.<service>=class).
package kd.bos.servicehelper;

import kd.bos.host.Metadata;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static void register(String cloud, String app, String service, Object impl) {
        SERVICES.put(cloud + "." + app + "." + service, impl);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object impl = SERVICES.get(cloud + "." + app + "." + service);
        String bound = impl == null ? Metadata.get("service." + cloud + "." + app + "." + service) : null;
        if (bound != null) {
            try {
                impl = Class.forName(bound).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("service " + bound, e);
            }
            register(cloud, app, service, impl);
        }
        if (impl == null) {
            throw new KDBizException("no service " + cloud + "." + app + "." + service);
        }
        for (Method m : impl.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return (T) m.invoke(impl, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(String.valueOf(e.getCause()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDBizException("no method " + method + " on " + service);
    }
}
