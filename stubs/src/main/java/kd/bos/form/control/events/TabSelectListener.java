// Stand-in for the host platform (kd.bos): listens to the choice of a page of a tab control.
package kd.bos.form.control.events;

public interface TabSelectListener {
    default void tabSelected(TabSelectEvent evt) {
    }
}
