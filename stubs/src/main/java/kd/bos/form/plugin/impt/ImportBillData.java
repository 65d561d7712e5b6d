// Stand-in for the host platform (kd.bos): one bill of an import as read from the file: its data as
// JSON (a field's value, a nested object naming a reference, an array of rows for an entry) and
// the row of the file it starts at.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;

    public ImportBillData(JSONObject data, int startIndex) {
        this.data = data;
        this.startIndex = startIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    @Override
    public String toString() {
        return "row " + startIndex + " " + data;
    }
}
