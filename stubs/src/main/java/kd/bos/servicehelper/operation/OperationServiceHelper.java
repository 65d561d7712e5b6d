// Stand-in for the host platform (kd.bos): runs an operation on objects of an entity: the
// operation plug-ins bound to entity.operation in the bindings file, their validators, then the
// operation itself against the in-memory store (save, delete, submit, audit, unaudit; any other
// key does no more than its plug-ins).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operation, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.get(entity, pk);
            if (o != null) {
                objects.add(o);
            }
        }
        return executeOperate(operation, entity, objects.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : Metadata.classes("op." + entity + "." + operation)) {
            try {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
                p.init(operation, option);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation plug-in " + name, e);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
            p.onAddValidators(validators);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[objects.length];
        for (int i = 0; i < objects.length; i++) {
            extended[i] = new ExtendedDataEntity(objects[i], i);
        }
        Set<DynamicObject> failed = new LinkedHashSet<>();
        for (AbstractValidator v : validators.getValidators()) {
            v.setDataEntities(extended);
            v.setOperateKey(operation);
            v.validate();
            for (Object[] error : v.getErrors()) {
                failed.add(((ExtendedDataEntity) error[0]).getDataEntity());
                result.getErrors().add(String.valueOf(error[1]));
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject o : objects) {
            if (!failed.contains(o)) {
                passed.add(o);
            }
        }
        DynamicObject[] targets = passed.toArray(new DynamicObject[0]);
        BeforeOperationArgs before = new BeforeOperationArgs(operation, targets);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        targets = before.getDataEntities();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beginOperationTransaction(new BeginOperationTransactionArgs(operation, targets));
        }
        for (DynamicObject o : targets) {
            act(operation, entity, o);
            result.getSuccessPkIds().add(o.getPkValue());
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.endOperationTransaction(new EndOperationTransactionArgs(operation, targets));
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(new AfterOperationArgs(operation, targets));
        }
        result.setSuccess(failed.isEmpty());
        return result;
    }

    private static void act(String operation, String entity, DynamicObject o) {
        switch (operation) {
            case "save":
                Store.save(o);
                break;
            case "delete":
                Store.delete(entity, o.getPkValue());
                break;
            case "submit":
                o.set("billstatus", "B");
                Store.save(o);
                break;
            case "audit":
                o.set("billstatus", "C");
                Store.save(o);
                break;
            case "unaudit":
                o.set("billstatus", "A");
                Store.save(o);
                break;
            default:
                break;
        }
    }
}
