// Stand-in for the host platform (kd.bos): listens to clicks on link cells.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
