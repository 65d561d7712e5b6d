// Stand-in for the host platform (kd.bos): the view of a list: the entity it lists and the values
// chosen in its filter area.
package kd.bos.list;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ControlFilters getControlFilters();
}
