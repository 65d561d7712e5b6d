// Stand-in for the host platform (kd.bos): base of operation plug-ins, with the steps the
// operation host calls in order. operationResult is the result the operation hands back.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option = OperateOption.create();
    private String operationKey;
    protected OperationResult operationResult = new OperationResult();

    public void init(String operationKey, OperateOption option) {
        this.operationKey = operationKey;
        this.option = option == null ? OperateOption.create() : option;
    }

    public void init(String operationKey, OperateOption option, OperationResult result) {
        init(operationKey, option);
        this.operationResult = result;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
