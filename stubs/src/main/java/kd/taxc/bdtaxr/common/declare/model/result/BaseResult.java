// Stand-in for the shared tax module (kd.taxc.bdtaxr): the result of a declaration service call:
// a code (200 ok, 500 failed), a message and data.
package kd.taxc.bdtaxr.common.declare.model.result;

import java.io.Serializable;

public class BaseResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final int SUCCESS = 200;
    public static final int FAIL = 500;

    private int code;
    private String message;
    private T data;

    public BaseResult() {
    }

    public BaseResult(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> BaseResult<T> ok() {
        return new BaseResult<>(SUCCESS, "", null);
    }

    public static <T> BaseResult<T> ok(T data) {
        return new BaseResult<>(SUCCESS, "", data);
    }

    public static <T> BaseResult<T> fail(String message) {
        return new BaseResult<>(FAIL, message, null);
    }

    public static <T> BaseResult<T> fail(String message, T data) {
        return new BaseResult<>(FAIL, message, data);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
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
