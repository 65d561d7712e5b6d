// Stand-in for the host platform (kd.bos): an entity type (a bill, a base data or one of their
// entries) whose fields are those the bindings file declares for it.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public EntityType(String name) {
        super(name);
    }

    public EntityType(String name, String metaKey) {
        super(name, metaKey);
    }

    /** Every field of this type and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                all.putAll(new EntityType(item.getName(), item.getMetaKey()).getAllFields());
            } else {
                all.put(p.getName(), p);
            }
        }
        return all;
    }
}
