// Stand-in for the host platform (kd.bos): listens to changes of the selected rows of a grid.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    default void selectRowsChange(SelectRowsEvent evt) {
    }
}
