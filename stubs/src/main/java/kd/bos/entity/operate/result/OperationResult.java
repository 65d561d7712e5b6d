// Stand-in for the host platform (kd.bos): the outcome of an operation: the ids it went through
// for and the validators' messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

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

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The validators' messages, one a line. */
    public List<String> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return (success ? "success " : "failed ") + successPkIds + (message != null ? " " + message : "") + (errors.isEmpty() ? "" : " " + errors);
    }
}
