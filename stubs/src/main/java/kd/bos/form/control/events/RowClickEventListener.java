// Stand-in for the host platform (kd.bos): listens to row clicks of an entry grid or card entry.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
