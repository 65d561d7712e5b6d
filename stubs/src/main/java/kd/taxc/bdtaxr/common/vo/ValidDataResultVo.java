// Stand-in for the shared tax module (kd.taxc.bdtaxr): result of a validation or a status change, written from the module's callers.
package kd.taxc.bdtaxr.common.vo;

import java.io.Serializable;

/** A failure may carry data (e.g. the host's OperationResult of the failed operation). */
public class ValidDataResultVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean success;
    private String message;
    private Object data;

    public ValidDataResultVo() {
    }

    public ValidDataResultVo(Boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static ValidDataResultVo success() {
        return new ValidDataResultVo(Boolean.TRUE, null, null);
    }

    public static ValidDataResultVo fail(String message) {
        return new ValidDataResultVo(Boolean.FALSE, message, null);
    }

    public static ValidDataResultVo fail(String message, Object data) {
        return new ValidDataResultVo(Boolean.FALSE, message, data);
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
