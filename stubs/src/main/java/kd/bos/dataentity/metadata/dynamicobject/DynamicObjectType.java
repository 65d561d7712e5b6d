// Stand-in for the host platform (kd.bos): an entity type, a name and the fields that the
// bindings file declares for it (a query's rows: the selected columns).
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.host.Metadata;

public class DynamicObjectType implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String metaKey;
    private transient DataEntityPropertyCollection properties;

    public DynamicObjectType(String name) {
        this(name, name);
    }

    /** A type whose fields are declared under another key, as an entry's are under entity.entry. */
    public DynamicObjectType(String name, String metaKey) {
        this.name = name;
        this.metaKey = metaKey;
    }

    /** A type whose fields are the given ones, as a query's rows have the selected columns. */
    public DynamicObjectType(String name, DataEntityPropertyCollection properties) {
        this(name, name);
        this.properties = properties;
    }

    /** The key under which the bindings file declares this type's fields. */
    public String getMetaKey() {
        return metaKey;
    }

    public String getName() {
        return name;
    }

    /** The declared fields; one set per type object, so a field's flags set on it stay set. */
    public DataEntityPropertyCollection getProperties() {
        if (properties == null) {
            properties = Metadata.properties(this);
        }
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return getProperties().get(name);
    }
}
