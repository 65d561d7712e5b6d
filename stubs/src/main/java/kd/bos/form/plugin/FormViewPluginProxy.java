// Stand-in for the host platform (kd.bos): the plug-ins of a view, in the order the bindings
// file names them, and the firing of the host's events to each of them.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.IFormView;
import kd.bos.host.Metadata;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugins = new ArrayList<>();

    public FormViewPluginProxy(String formId, IFormView view) {
        for (String name : Metadata.classes("form." + formId)) {
            try {
                IFormPlugin p = (IFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(view);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("form plug-in " + name, e);
            }
        }
    }

    public List<IFormPlugin> getPlugIns() {
        return plugins;
    }

    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : plugins) {
            event.accept(p);
        }
    }
}
