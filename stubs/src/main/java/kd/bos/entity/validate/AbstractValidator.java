// Stand-in for the host platform (kd.bos): base of operation validators. An object given an
// error or a fatal error is left out of the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private OperateOption option = OperateOption.create();
    private final List<Object[]> errors = new ArrayList<>();
    private final List<ValidationErrorInfo> errorInfos = new ArrayList<>();

    public abstract void validate();

    /** The fields this validator needs loaded; the host adds them to the operation's fields. */
    public Set<String> preparePropertys() {
        return new LinkedHashSet<>();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option == null ? OperateOption.create() : option;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        add(entity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
        add(entity, message, ErrorLevel.FatalError);
    }

    private void add(ExtendedDataEntity entity, String message, ErrorLevel level) {
        errors.add(new Object[] {entity, message});
        errorInfos.add(new ValidationErrorInfo("", entity.getBillPkId(), entity.getDataEntityIndex(), -1,
                getClass().getName(), "", message, level));
    }

    /** Pairs of (ExtendedDataEntity, message) this validator gave. */
    public List<Object[]> getErrors() {
        return errors;
    }

    /** The same messages as the operation's result lists them. */
    public List<ValidationErrorInfo> getErrorInfos() {
        return errorInfos;
    }
}
