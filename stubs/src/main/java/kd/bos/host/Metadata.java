// Stand-in host (kd.bos) internals: the host's form metadata in its plainest form, read from the
// module's bindings file (bindings.properties on the class path):
//   form.<formId>=plug-in classes          op.<entity>.<operation>=operation plug-in classes
//   field.<entity>[.<entry>].<field>=basedata:<entity> | mulbasedata:<entity> | entry | flex | date
//       | combo[:value=name;value=name...] | decimal | long | boolean | text, with a trailing "!" for a must-input field
//   control.<formId>.<key>=control class (for controls that are not fields)
//   default.<entity>.<field>=the value a new bill's header field starts with
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;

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

    /** The field's spec without its must-input mark, or null for a field the bindings do not declare. */
    public static String field(DynamicObjectType type, String name) {
        String spec = type == null ? null : BINDINGS.getProperty("field." + type.getMetaKey() + "." + name);
        return spec != null && spec.endsWith("!") ? spec.substring(0, spec.length() - 1) : spec;
    }

    /** The entity that a multi-basedata field's rows reference, or null for any other field. */
    public static String mulRefEntity(DynamicObjectType type, String name) {
        String spec = field(type, name);
        return spec != null && spec.startsWith("mulbasedata:") ? spec.substring(12) : null;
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
        return referenceTo(refEntity(owner, name), id);
    }

    /** The stored object of the entity with this id, else a bare one that holds only the id. */
    public static DynamicObject referenceTo(String entity, Object id) {
        Object key = id instanceof String && Values.isNumber((String) id) ? Long.valueOf(((String) id).trim()) : id;
        DynamicObject found = Store.get(entity, key);
        if (found == null) {
            found = new DynamicObject(new DynamicObjectType(entity));
            found.set("id", key);
        }
        return found;
    }

    /** Gives a new object's header fields the default values the bindings name for its entity. */
    public static void setDefaults(DynamicObject obj) {
        String prefix = "default." + obj.getDataEntityType().getName() + ".";
        for (String key : BINDINGS.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                obj.set(key.substring(prefix.length()), BINDINGS.getProperty(key));
            }
        }
    }

    public static DataEntityPropertyCollection properties(DynamicObjectType type) {
        DataEntityPropertyCollection props = new DataEntityPropertyCollection();
        String prefix = "field." + type.getMetaKey() + ".";
        for (String key : BINDINGS.stringPropertyNames()) {
            if (!key.startsWith(prefix) || key.substring(prefix.length()).contains(".")) {
                continue;
            }
            String name = key.substring(prefix.length());
            String spec = field(type, name);
            FieldProp prop;
            if (spec.startsWith("basedata:")) {
                prop = new BasedataProp(name, spec.substring(9));
            } else if (spec.startsWith("mulbasedata:")) {
                prop = new MulBasedataProp(name, spec.substring(12));
            } else if ("entry".equals(spec)) {
                prop = new EntryProp(name, entryType(type, name));
            } else if ("flex".equals(spec)) {
                prop = new FlexProp(name);
            } else if ("date".equals(spec)) {
                prop = new DateProp(name);
            } else if (spec.startsWith("combo")) {
                ComboProp combo = new ComboProp(name);
                if (spec.startsWith("combo:")) {
                    for (String item : spec.substring(6).split(";")) {
                        int eq = item.indexOf('=');
                        if (eq > 0) {
                            combo.getComboItems().add(new ValueMapItem(item.substring(0, eq).trim(), new LocaleString(item.substring(eq + 1).trim())));
                        }
                    }
                }
                prop = combo;
            } else if ("decimal".equals(spec)) {
                prop = new FieldProp(name, java.math.BigDecimal.class);
            } else if ("long".equals(spec)) {
                prop = new FieldProp(name, Long.class);
            } else if ("boolean".equals(spec)) {
                prop = new FieldProp(name, Boolean.class);
            } else {
                prop = new FieldProp(name);
            }
            prop.setMustInput(BINDINGS.getProperty(key).endsWith("!"));
            props.add(prop);
        }
        return props;
    }
}
