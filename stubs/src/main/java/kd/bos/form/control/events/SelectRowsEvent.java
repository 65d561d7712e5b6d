// Stand-in for the host platform (kd.bos): the selected rows of an entry grid have changed.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class SelectRowsEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Integer> newRows;
    private final List<Integer> oldRows;

    public SelectRowsEvent(Object source, List<Integer> newRows, List<Integer> oldRows) {
        super(source);
        this.newRows = newRows != null ? newRows : new ArrayList<>();
        this.oldRows = oldRows != null ? oldRows : new ArrayList<>();
    }

    public List<Integer> getNewRows() {
        return newRows;
    }
}
