// Stand-in for the host platform (kd.bos): the outcome of an operation: the ids it went through
// for, the validators' and plug-ins' messages, and whether the form shows its message.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<IOperateInfo> errorInfos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The messages of the error infos, one a line. */
    public List<String> getErrors() {
        return errors;
    }

    /** Adds a message; it does not change success by itself. */
    public void addErrorInfo(IOperateInfo info) {
        errorInfos.add(info);
        errors.add(info.getMessage());
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errorInfos;
    }

    @Override
    public String toString() {
        return (success ? "success " : "failed ") + successPkIds + (message != null ? " " + message : "") + (errors.isEmpty() ? "" : " " + errors);
    }
}
