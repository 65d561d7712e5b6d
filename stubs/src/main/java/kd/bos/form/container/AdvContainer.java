// Stand-in for the host platform (kd.bos): a collapsible panel of a form.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class AdvContainer extends Control {
    private boolean collapse;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }
}
