// Stand-in for the shared tax module (kd.taxc.bdtaxr): rows of one dynamic-row block, written from the module's callers.
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DynamicRowModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dynRowNo;
    private List<Map<String, String>> rowList = new ArrayList<>();

    public String getDynRowNo() {
        return dynRowNo;
    }

    public void setDynRowNo(String dynRowNo) {
        this.dynRowNo = dynRowNo;
    }

    public List<Map<String, String>> getRowList() {
        return rowList;
    }

    public void setRowList(List<Map<String, String>> rowList) {
        this.rowList = rowList;
    }
}
