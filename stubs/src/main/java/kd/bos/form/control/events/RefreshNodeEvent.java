// Stand-in for the host platform (kd.bos): a node of a tree list is to be refreshed.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RefreshNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    /**
     * Unlike the platform's event, which returns the node id through getNodeId, this stub has no
     * getter, so the id cannot be read back.
     */
    private final Object nodeId;

    public RefreshNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }
}
