// Stand-in for the host platform (kd.bos): an entity type, a name and the fields that the
// bindings file declares for it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.host.Metadata;

public class DynamicObjectType {
    private final String name;
    private final String metaKey;

    public DynamicObjectType(String name) {
        this(name, name);
    }

    /** A type whose fields are declared under another key, as an entry's are under entity.entry. */
    public DynamicObjectType(String name, String metaKey) {
        this.name = name;
        this.metaKey = metaKey;
    }

    /** The key under which the bindings file declares this type's fields. */
    public String getMetaKey() {
        return metaKey;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return Metadata.properties(this);
    }

    public IDataEntityProperty getProperty(String name) {
        return getProperties().get(name);
    }
}
