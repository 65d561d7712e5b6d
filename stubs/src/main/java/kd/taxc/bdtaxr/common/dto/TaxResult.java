// Stand-in for the shared tax module (kd.taxc.bdtaxr): service call result, written from the module's callers.
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;

public class TaxResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String SUCCESS_CODE = "200";
    public static final String FAIL_CODE = "500";

    private boolean success;
    private String code;
    private String message;
    private T data;

    public TaxResult() {
    }

    /** A successful result carrying data. */
    public TaxResult(T data) {
        this.success = true;
        this.code = SUCCESS_CODE;
        this.data = data;
    }

    public static <T> TaxResult<T> success(T data) {
        return new TaxResult<>(data);
    }

    public static <T> TaxResult<T> fail(String message) {
        return fail(FAIL_CODE, message);
    }

    public static <T> TaxResult<T> fail(String code, String message) {
        TaxResult<T> result = new TaxResult<>();
        result.setCode(code);
        result.setMessage(message);
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
