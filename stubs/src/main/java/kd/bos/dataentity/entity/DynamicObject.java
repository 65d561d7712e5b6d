// Stand-in for the host platform (kd.bos): a schemaless data object. Values sit in a map under
// their field names; a dotted path (org.number, entryentity.taxamount) is read through referenced
// objects. Typed getters give the host's defaults for a field never set.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;
import kd.bos.host.Values;

public class DynamicObject extends DataEntityBase {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    /** An object of no declared type. */
    public DynamicObject() {
        this(new DynamicObjectType("dynamicobject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** The stand-in's own view of the values, in the order they were set. */
    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || Metadata.field(type, name) != null;
    }

    public Object get(String name) {
        if (values.get(name) == null && "boolean".equals(Metadata.field(type, name))) {
            // A boolean field holds false until it is set.
            return Boolean.FALSE;
        }
        if (values.get(name) == null && "text".equals(Metadata.field(type, name))) {
            // A text field holds an empty text until it is set.
            return "";
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.endsWith("_id") && values.get(name.substring(0, name.length() - 3)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(name.substring(0, name.length() - 3))).getPkValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            return null;
        }
        if (Metadata.isEntry(type, name) || Metadata.mulRefEntity(type, name) != null) {
            return getDynamicObjectCollection(name);
        }
        return null;
    }

    /**
     * Sets a field. On a multi-basedata field the value may be null, ids, referenced objects or
     * rows (an array or a collection): it becomes one row per object, with fbasedataid and fbasedataid_id.
     */
    public void set(String name, Object value) {
        String mulRef = Metadata.mulRefEntity(type, name);
        if (mulRef != null) {
            value = toMulBasedata(name, mulRef, value);
        } else if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection(Metadata.entryType(type, name), this);
            rows.addAll((DynamicObjectCollection) value);
            value = rows;
        } else if (value != null && !(value instanceof DynamicObject) && Metadata.refEntity(type, name) != null) {
            value = Metadata.reference(type, name, value);
        } else if (value instanceof String && "date".equals(Metadata.field(type, name))) {
            value = Values.toDate(value);
        } else if ((value instanceof String || value instanceof Number) && !(value instanceof java.math.BigDecimal)
                && "decimal".equals(Metadata.field(type, name))) {
            // A decimal field holds a BigDecimal whatever it is given.
            value = value.toString().trim().isEmpty() ? null : new java.math.BigDecimal(value.toString().trim());
        } else if (name.endsWith("_id") && Metadata.refEntity(type, name.substring(0, name.length() - 3)) != null) {
            // Setting a reference's id field sets the reference itself.
            String ref = name.substring(0, name.length() - 3);
            values.put(ref, value == null || Values.toLong(value) == 0L ? null : Metadata.reference(type, ref, value));
            return;
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Date ? Values.format((Date) v) : v.toString();
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = Values.toDecimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v != null && !(v instanceof DynamicObject) && Metadata.refEntity(type, name) != null) {
            v = Metadata.reference(type, name, v);
        }
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v == null && name.indexOf('.') > 0) {
            v = get(name);
        }
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        String mulRef = Metadata.mulRefEntity(type, name);
        DynamicObjectCollection rows = mulRef != null ? toMulBasedata(name, mulRef, null)
                : new DynamicObjectCollection(Metadata.entryType(type, name), this);
        values.put(name, rows);
        return rows;
    }

    private MulBasedataDynamicObjectCollection toMulBasedata(String name, String entity, Object value) {
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(Metadata.entryType(type, name), this);
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value == null ? Collections.emptyList() : Collections.singletonList(value);
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).values().containsKey("fbasedataid")) {
                item = ((DynamicObject) item).values().get("fbasedataid");
            }
            if (item == null) {
                continue;
            }
            DynamicObject ref = item instanceof DynamicObject ? (DynamicObject) item : Metadata.referenceTo(entity, item);
            DynamicObject row = rows.addNew();
            row.values().put("fbasedataid", ref);
            row.values().put("fbasedataid_id", ref.getPkValue());
        }
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
