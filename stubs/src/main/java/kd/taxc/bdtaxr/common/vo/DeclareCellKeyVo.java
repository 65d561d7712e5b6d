// Stand-in for the shared tax module (kd.taxc.bdtaxr): the members a declaration cell key is made of, written from the module's callers.
package kd.taxc.bdtaxr.common.vo;

import java.io.Serializable;

public class DeclareCellKeyVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tableMember;
    private String rowMember;
    private String colMember;

    public void setTableMember(String tableMember) {
        this.tableMember = tableMember;
    }

    public void setRowMember(String rowMember) {
        this.rowMember = rowMember;
    }

    /** The column member (the field) of the cell. */
    public String getColMember() {
        return colMember;
    }

    public void setColMember(String colMember) {
        this.colMember = colMember;
    }
}
