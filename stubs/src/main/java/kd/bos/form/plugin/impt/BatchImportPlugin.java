// Stand-in for the host platform (kd.bos): base of batch import plug-ins. run() is the stand-in
// host's import of an entity: it takes the plug-ins the bindings file names for the entity's
// import (import.<entity>=classes: one BatchImportPlugin subclass, any IImportPlugin), passes each
// bill through the IImportPlugins, then the batch plug-in's beforeSave and save. The base save
// turns each bill left into a data object (a reference is looked up in the store by the property
// its "importprop" names, else by number, code, name or id; a bill lacking a field the bindings mark
// must-input is refused) and runs the entity's save operation on them; bills that fail are logged
// against the row they start at.
package kd.bos.form.plugin.impt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BatchImportPlugin {
    private static final String[] KEYS = {"number", "code", "name", "id"};
    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    /**
     * Imports the given bills (one JSON object each) into the entity through the plug-ins bound to
     * its import, and returns the log. A bill spans as many rows of the file as its longest entry.
     */
    public static ImportLogger run(String billFormId, List<JSONObject> bills) {
        BatchImportPlugin batch = null;
        List<IImportPlugin> rowPlugins = new ArrayList<>();
        for (String name : Metadata.classes("import." + billFormId)) {
            Object p;
            try {
                p = Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("import plug-in " + name, e);
            }
            if (p instanceof BatchImportPlugin) {
                batch = (BatchImportPlugin) p;
            }
            if (p instanceof IImportPlugin) {
                rowPlugins.add((IImportPlugin) p);
            }
        }
        if (batch == null) {
            batch = new BatchImportPlugin();
        }
        batch.billFormId = billFormId;
        ImportLogger logger = new ImportLogger();
        List<ImportBillData> billdatas = new ArrayList<>();
        int row = 1;
        for (JSONObject bill : bills) {
            int span = 1;
            for (Object v : bill.values()) {
                if (v instanceof JSONArray) {
                    span = Math.max(span, ((JSONArray) v).size());
                }
            }
            ImportBillData data = new ImportBillData(bill, row);
            row += span;
            if (passesRowPlugins(rowPlugins, data, logger)) {
                billdatas.add(data);
            }
        }
        batch.beforeSave(billdatas, logger);
        batch.save(billdatas, logger);
        return logger;
    }

    private static boolean passesRowPlugins(List<IImportPlugin> plugins, ImportBillData data, ImportLogger logger) {
        for (IImportPlugin p : plugins) {
            List<ImportLogger.ImportLog> logs = new ArrayList<>();
            p.importData(data.getData(), new HashMap<String, Object>(), logs);
            if (!logs.isEmpty()) {
                for (ImportLogger.ImportLog log : logs) {
                    logger.log(data.getStartIndex(), log.getMessage()).fail();
                }
                return false;
            }
        }
        return true;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        Map<DynamicObject, ImportBillData> objects = new LinkedHashMap<>();
        for (ImportBillData data : rowdatas) {
            try {
                objects.put(toObject(new DynamicObjectType(billFormId), data.getData()), data);
            } catch (IllegalArgumentException e) {
                logger.log(data.getStartIndex(), e.getMessage()).fail();
            }
        }
        if (objects.isEmpty()) {
            return ApiResult.success(new ArrayList<Object>());
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", billFormId,
                objects.keySet().toArray(new DynamicObject[0]), OperateOption.create());
        for (Map.Entry<DynamicObject, ImportBillData> e : objects.entrySet()) {
            Object pk = e.getKey().getPkValue();
            if (pk == null || !result.getSuccessPkIds().contains(pk)) {
                logger.log(e.getValue().getStartIndex(), String.join("; ", result.getErrors())).fail();
            }
        }
        return ApiResult.success(result.getSuccessPkIds());
    }

    private static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && ((FieldProp) p).isMustInput() && json.get(p.getName()) == null) {
                throw new IllegalArgumentException(p.getName() + ": must be entered");
            }
        }
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object item : (JSONArray) v) {
                    rows.add(toObject(rows.getDynamicObjectType(), (JSONObject) item));
                }
            } else if (v instanceof JSONObject) {
                obj.set(key, reference(type, key, (JSONObject) v));
            } else if (v != null && "decimal".equals(Metadata.field(type, key))) {
                obj.set(key, new BigDecimal(v.toString().trim()));
            } else {
                obj.set(key, v);
            }
        }
        return obj;
    }

    private static DynamicObject reference(DynamicObjectType owner, String key, JSONObject json) {
        String entity = Metadata.refEntity(owner, key);
        if (entity == null) {
            return toObject(new DynamicObjectType(key), json);
        }
        String prop = json.getString("importprop");
        if (prop == null) {
            for (String k : KEYS) {
                if (json.get(k) != null) {
                    prop = k;
                    break;
                }
            }
        }
        if (prop == null || json.get(prop) == null) {
            return null;
        }
        List<DynamicObject> found = Store.find(entity, new QFilter(prop, "=", json.get(prop)));
        if (found.isEmpty()) {
            throw new IllegalArgumentException(key + ": " + prop + " " + json.get(prop) + " not found");
        }
        return found.get(0);
    }
}
