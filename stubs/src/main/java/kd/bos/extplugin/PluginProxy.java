// Stand-in for the host platform (kd.bos): an extension point. The extension plug-ins of a point
// are named in the bindings file (ext.<point>=classes); callReplace calls them instead of the
// default implementation, or the default one when the point has none.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.host.Metadata;

public class PluginProxy<T> {
    private final T defaultImpl;
    private final List<T> plugins;

    private PluginProxy(T defaultImpl, List<T> plugins) {
        this.defaultImpl = defaultImpl;
        this.plugins = plugins;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String point) {
        List<T> plugins = new ArrayList<>();
        for (String name : Metadata.classes("ext." + point)) {
            try {
                plugins.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("extension plug-in " + name, e);
            }
        }
        return new PluginProxy<>(defaultImpl, plugins);
    }

    /** Calls each extension plug-in (or the default implementation) and returns their results. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (plugins.isEmpty()) {
            if (defaultImpl != null) {
                results.add(call.apply(defaultImpl));
            }
            return results;
        }
        for (T p : plugins) {
            results.add(call.apply(p));
        }
        return results;
    }
}
