// Stand-in host (kd.bos) internals: the host's form metadata in its plainest form, read from the
// module's bindings file (bindings.properties on the class path):
//   form.<formId>=plug-in classes          op.<entity>.<operation>=operation plug-in classes
//   field.<entity>[.<entry>].<field>=basedata:<entity> | entry | flex | date | combo | decimal | text
//   control.<formId>.<key>=control class (for controls that are not fields)
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;

public final class Metadata {
    private static final Properties BINDINGS = new Properties();

    static {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("bindings.properties")) {
            if (in != null) {
                BINDINGS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Metadata() {
    }

    public static String get(String key) {
        return BINDINGS.getProperty(key);
    }

    public static List<String> classes(String key) {
        List<String> names = new ArrayList<>();
        String v = BINDINGS.getProperty(key);
        if (v != null) {
            for (String s : v.split(",")) {
                if (!s.trim().isEmpty()) {
                    names.add(s.trim());
                }
            }
        }
        return names;
    }

    public static String field(DynamicObjectType type, String name) {
        return type == null ? null : BINDINGS.getProperty("field." + type.getMetaKey() + "." + name);
    }

    public static boolean isEntry(DynamicObjectType type, String name) {
        return "entry".equals(field(type, name));
    }

    public static String refEntity(DynamicObjectType type, String name) {
        String spec = field(type, name);
        return spec != null && spec.startsWith("basedata:") ? spec.substring(9) : null;
    }

    public static DynamicObjectType entryType(DynamicObjectType owner, String name) {
        return new DynamicObjectType(name, owner == null ? name : owner.getMetaKey() + "." + name);
    }

    /** The referenced object for an id set on a basedata field: the stored one, else a bare one. */
    public static DynamicObject reference(DynamicObjectType owner, String name, Object id) {
        String entity = refEntity(owner, name);
        Object key = id instanceof String && Values.isNumber((String) id) ? Long.valueOf(((String) id).trim()) : id;
        DynamicObject found = Store.get(entity, key);
        if (found == null) {
            found = new DynamicObject(new DynamicObjectType(entity));
            found.set("id", key);
        }
        return found;
    }

    public static DataEntityPropertyCollection properties(DynamicObjectType type) {
        DataEntityPropertyCollection props = new DataEntityPropertyCollection();
        String prefix = "field." + type.getMetaKey() + ".";
        for (String key : BINDINGS.stringPropertyNames()) {
            if (!key.startsWith(prefix) || key.substring(prefix.length()).contains(".")) {
                continue;
            }
            String name = key.substring(prefix.length());
            String spec = BINDINGS.getProperty(key);
            if (spec.startsWith("basedata:")) {
                props.add(new BasedataProp(name, spec.substring(9)));
            } else if ("entry".equals(spec)) {
                props.add(new EntryProp(name, entryType(type, name)));
            } else if ("flex".equals(spec)) {
                props.add(new FlexProp(name));
            } else if ("date".equals(spec)) {
                props.add(new DateProp(name));
            } else if ("combo".equals(spec)) {
                props.add(new ComboProp(name));
            } else {
                props.add(new FieldProp(name));
            }
        }
        return props;
    }
}
