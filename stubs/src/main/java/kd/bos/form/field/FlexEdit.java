// Stand-in for the host platform (kd.bos): the editor of a flex (dimension) field; its picker's
// listeners are registered as a reference field's are.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class FlexEdit extends BasedataEdit {
    public void registerBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addBeforeF7SelectListener(listener);
    }
}
