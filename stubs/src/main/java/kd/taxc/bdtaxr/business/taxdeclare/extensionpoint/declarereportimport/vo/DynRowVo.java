// Stand-in for the shared tax module (kd.taxc.bdtaxr): how many rows a dynamic row block of an
// imported sheet has.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.vo;

import java.io.Serializable;

public class DynRowVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int startRow;
    private final String dynRowKey;
    private final int rowSize;

    public DynRowVo(int startRow, String dynRowKey, int rowSize) {
        this.startRow = startRow;
        this.dynRowKey = dynRowKey;
        this.rowSize = rowSize;
    }
}
