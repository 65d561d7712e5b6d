// Stand-in for the host platform (kd.bos): calls a business service by cloud, app and service
// name. Services are the stand-in's classes registered under "cloud.app.service", else the class
// kd.<cloud>.<app>.mservice.<service> when the stand-in has one (each in its own file); the method
// is found by name and argument count and invoked on them.
package kd.bos.servicehelper;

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
        if (impl == null) {
            try {
                impl = Class.forName("kd." + cloud + "." + app + ".mservice." + service).getDeclaredConstructor().newInstance();
                SERVICES.putIfAbsent(cloud + "." + app + "." + service, impl);
            } catch (ReflectiveOperationException e) {
                impl = null;
            }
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
