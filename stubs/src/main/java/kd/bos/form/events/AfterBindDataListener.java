// Stand-in for the host platform (kd.bos): listens to a control having bound its data.
package kd.bos.form.events;

import java.util.EventObject;

public interface AfterBindDataListener {
    void afterBindData(EventObject e);
}
