// Stand-in for the host platform (kd.bos): a form's data model. setValue turns an id set on a
// reference field into the referenced object and fires propertyChanged to the form's plug-ins
// when the value changes (not between beginInit and endInit). Fields of an entry are found
// through the bindings file (field.<entity>.<entry>.<field>).
package kd.bos.mvc.form;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.Metadata;
import kd.bos.host.Values;

public class DataModel implements IDataModel {
    private final DynamicObjectType type;
    private DynamicObject dataEntity;
    private final Consumer<PropertyChangedArgs> listener;
    private int init;

    public DataModel(String entity, Consumer<PropertyChangedArgs> listener) {
        this.type = new DynamicObjectType(entity);
        this.listener = listener;
        this.dataEntity = new DynamicObject(type);
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** The entry that holds a field, or null for a header field. */
    private String entryOf(String key) {
        for (IDataEntityProperty p : type.getProperties()) {
            if ("entry".equals(Metadata.field(type, p.getName()))
                    && Metadata.field(Metadata.entryType(type, p.getName()), key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, 0);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        if (target == null) {
            return;
        }
        Object old = target.get(key);
        if ("".equals(value) && Metadata.refEntity(target.getDataEntityType(), key) != null) {
            value = null;
        }
        target.set(key, value);
        Object now = target.get(key);
        if (init == 0 && !(old == null ? now == null : now != null && Values.same(old, now))) {
            listener.accept(new PropertyChangedArgs(new FieldProp(key),
                    new ChangeData[] {new ChangeData(target == dataEntity ? 0 : row, target, old, now)}));
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        dataEntity.getDynamicObjectCollection(entryKey).clear();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return dataEntity.getDynamicObjectCollection(entryKey).get(row);
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }
}
