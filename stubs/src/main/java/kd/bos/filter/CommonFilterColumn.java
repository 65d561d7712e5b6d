// Stand-in for the host platform (kd.bos): a column of the common (always shown) part of a list's
// filter area.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}
