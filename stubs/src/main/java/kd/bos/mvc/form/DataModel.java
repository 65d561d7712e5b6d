// Stand-in for the host platform (kd.bos): a form's data model. setValue turns an id set on a
// reference field into the referenced object and fires propertyChanged to the form's plug-ins
// when the value changes (not between beginInit and endInit); adding entry rows fires
// afterAddRow. The rows of each entry are numbered from 1 in seq (new, added, deleted around and
// loaded rows). Fields of an entry are found through the bindings file
// (field.<entity>.<entry>.<field>); getValue without a row reads the entry's current row, and an
// unset decimal or boolean field reads as 0 or false.
package kd.bos.mvc.form;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.Metadata;
import kd.bos.host.Values;

public class DataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Consumer<PropertyChangedArgs> listener;
    private final Consumer<AfterAddRowEventArgs> addRowListener;
    private final Map<String, IDataEntityProperty> properties = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new LinkedHashMap<>();
    private boolean dataChanged;
    private int init;

    public DataModel(String entity, Consumer<PropertyChangedArgs> listener) {
        this(entity, listener, e -> {
        });
    }

    public DataModel(String entity, Consumer<PropertyChangedArgs> listener, Consumer<AfterAddRowEventArgs> addRowListener) {
        this.type = new MainEntityType(entity);
        this.listener = listener;
        this.addRowListener = addRowListener;
        this.dataEntity = new DynamicObject(type);
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        type.getProperties().stream().filter(p -> Metadata.isEntry(type, p.getName())).forEach(p -> seq(p.getName()));
    }

    private void seq(String entryKey) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    /** The entry that holds a field, or null for a header field. */
    public String entryOf(String key) {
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
        String entry = entryOf(key);
        return getValue(key, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        Object value = target == null ? null : target.get(key);
        if (value == null && target != null) {
            // the host's decimal and check box fields hold their defaults, 0 and false, when unset
            Class<?> type = getProperty(key).getPropertyType();
            if (type == java.math.BigDecimal.class) {
                return java.math.BigDecimal.ZERO;
            }
            if (type == Boolean.class) {
                return Boolean.FALSE;
            }
        }
        return value;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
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
            dataChanged = true;
            listener.accept(new PropertyChangedArgs(getProperty(key),
                    new ChangeData[] {new ChangeData(target == dataEntity ? 0 : row, target, old, now)}));
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry flag is ignored here and the whole object comes back either way, while the
     * host's model brings the entry rows into the object only when it is true.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The field's property as the bindings file declares it (header, entry, or an entry's field);
     *  a plain field for one it does not declare. The same object every time. */
    @Override
    public IDataEntityProperty getProperty(String key) {
        return properties.computeIfAbsent(key, k -> {
            IDataEntityProperty p = type.getProperties().get(k);
            String entry = p == null ? entryOf(k) : null;
            if (entry != null) {
                p = Metadata.entryType(type, entry).getProperties().get(k);
            }
            return p != null ? p : new FieldProp(k);
        });
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        dataEntity.getDynamicObjectCollection(entryKey).clear();
        currentRows.remove(entryKey);
        changed();
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
            }
        }
        seq(entryKey);
        currentRows.remove(entryKey);
        changed();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    /** Adds rows at the end of the entry, makes the last the current row and fires afterAddRow. */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        int[] added = new int[count];
        RowDataEntity[] rowData = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            added[i] = rows.size() - 1;
            rowData[i] = new RowDataEntity(added[i], row);
        }
        seq(entryKey);
        if (count > 0) {
            currentRows.put(entryKey, added[count - 1]);
            changed();
            addRowListener.accept(new AfterAddRowEventArgs(this, entryKey, rowData));
        }
        return added;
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
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row != null ? row : 0;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public Object getContextVariable(String name) {
        return contextVariables.get(name);
    }

    @Override
    public void putContextVariable(String name, Object value) {
        contextVariables.put(name, value);
    }

    private void changed() {
        if (init == 0) {
            dataChanged = true;
        }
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
