// Stand-in for the host platform (kd.bos): base of operation validators. An object given an
// error is left out of the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private final List<Object[]> errors = new ArrayList<>();

    public abstract void validate();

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

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        errors.add(new Object[] {entity, message});
    }

    public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
        errors.add(new Object[] {entity, message});
    }

    /** Pairs of (ExtendedDataEntity, message) this validator gave. */
    public List<Object[]> getErrors() {
        return errors;
    }
}
