// Stand-in for the host platform (kd.bos): the editor of a reference field. pick() opens its
// picker as a user would: the listeners add filters, and the objects the picker would list
// come back.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends TextEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** Opens the picker for the given row; null when a listener cancels it. */
    public List<DynamicObject> pick(String refEntity, int row) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(refEntity);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, new BasedataProp(getKey(), refEntity), row, parameter);
        for (BeforeF7SelectListener l : listeners) {
            l.beforeF7Select(event);
        }
        List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
        filters.addAll(parameter.getListFilterParameter().toList());
        return event.isCancel() ? null : Store.find(parameter.getBillFormId(), filters.toArray(new QFilter[0]));
    }
}
