// Stand-in for the shared tax module (kd.taxc.bdtaxr): the reply of the declaration report service,
// read back from JSON; an empty error message means success.
package kd.taxc.bdtaxr.common.declare.model.response;

import java.io.Serializable;

public class DeclareResponseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
