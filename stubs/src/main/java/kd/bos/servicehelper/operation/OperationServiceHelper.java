// Stand-in for the host platform (kd.bos): runs an operation on objects of an entity: the
// operation plug-ins bound to entity.operation in the bindings file (onPreparePropertys,
// onAddValidators; a validator class listed there is one of its validators), their validators, then beforeExecuteOperationTransaction,
// beginOperationTransaction, the operation itself against the in-memory store (save, delete,
// submit, unsubmit, audit, unaudit, enable, disable; a bill, an entity with a billno field, saved
// without a number gets one by its coding rule; any other key, or one that
// optype.<entity>.<operation> in the bindings file types as kd.bos.entity.operate.Donothing, does no
// more than its plug-ins),
// endOperationTransaction and afterExecuteOperationTransaction. Objects that a validator gives an
// error are left out; a business exception (KDException) of a step ends the operation as failed
// with its message.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDException;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operation, String entity, Object[] pks) {
        return executeOperate(operation, entity, pks, OperateOption.create());
    }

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
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (String name : Metadata.classes("op." + entity + "." + operation)) {
            try {
                Object bound = Class.forName(name).getDeclaredConstructor().newInstance();
                if (bound instanceof AbstractValidator) {
                    // a validator that the operation's metadata lists runs as one of its validators
                    validators.addValidator((AbstractValidator) bound);
                    continue;
                }
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) bound;
                p.init(operation, option, result);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation plug-in " + name, e);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(validators);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[objects.length];
        for (int i = 0; i < objects.length; i++) {
            extended[i] = new ExtendedDataEntity(objects[i], i);
        }
        Set<Integer> failed = new LinkedHashSet<>();
        for (AbstractValidator v : validators.getValidators()) {
            v.setDataEntities(extended);
            v.setOperateKey(operation);
            v.setOption(option);
            prepare.getFieldKeys().addAll(v.preparePropertys());
            v.validate();
            for (ValidationErrorInfo info : v.getErrorInfos()) {
                result.addErrorInfo(info);
                if (info.getLevel() != ErrorLevel.Warning) {
                    failed.add(info.getDataEntityIndex());
                }
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            if (!failed.contains(i)) {
                passed.add(objects[i]);
            }
        }
        if (!failed.isEmpty()) {
            result.setSuccess(false);
            if (passed.isEmpty()) {
                return result;
            }
        }
        try {
            BeforeOperationArgs before = new BeforeOperationArgs(operation, passed.toArray(new DynamicObject[0]));
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(before);
            }
            if (before.isCancel()) {
                result.setSuccess(false);
                return result;
            }
            DynamicObject[] targets = before.getDataEntities();
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(new BeginOperationTransactionArgs(operation, targets));
            }
            // Each object is written to the in-memory store as act reaches it. It stays written if
            // a later object or plug-in step throws KDException. The platform runs these
            // operations inside a database transaction, so such a failure rolls them back.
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
        } catch (KDException e) {
            result.getSuccessPkIds().clear();
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            result.getErrors().add(e.getMessage());
        }
        return result;
    }

    private static void act(String operation, String entity, DynamicObject o) {
        String type = Metadata.get("optype." + entity + "." + operation);
        if (type != null && Donothing.class.getName().equals(type.trim())) {
            return;
        }
        switch (operation) {
            case "save":
                if (o.containsProperty("billno") && (o.getString("billno") == null || o.getString("billno").isEmpty())) {
                    o.set("billno", CodeRuleServiceHelper.getNumber(entity, o, null));
                }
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
            case "enable":
            case "disable":
                o.set("enable", "enable".equals(operation) ? "1" : "0");
                Store.save(o);
                break;
            case "unsubmit":
            case "unaudit":
                o.set("billstatus", "A");
                Store.save(o);
                break;
            default:
                break;
        }
    }
}
