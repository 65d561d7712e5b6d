// Stand-in for the shared tax module (kd.taxc.bdtaxr): service result codes, written from the module's callers.
package kd.taxc.bdtaxr.common.errorcode;

import kd.taxc.bdtaxr.common.dto.TaxResult;

public enum TaxcErrorCode {
    /** The code a successful TaxResult carries. */
    TAXC_SUCCESS_CODE(TaxResult.SUCCESS_CODE);

    private final String code;

    TaxcErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
