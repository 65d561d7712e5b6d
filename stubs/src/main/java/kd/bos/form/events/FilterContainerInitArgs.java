// Stand-in for the host platform (kd.bos): the filter panel of a list being set up; plug-ins set
// the default values of its common filter columns.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns) {
        this.filterContainerInitEvent = new FilterContainerInitEvent(source, commonFilterColumns);
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return filterContainerInitEvent.getCommonFilterColumns();
    }
}
