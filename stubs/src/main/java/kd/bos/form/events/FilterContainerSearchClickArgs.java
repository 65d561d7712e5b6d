// Stand-in for the host platform (kd.bos): the search of a list's filter panel was clicked, with
// the filters and the main orgs chosen.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListFilterParameter;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final ListFilterParameter filterParameter;
    private final List<Long> selectMainOrgIds;

    public FilterContainerSearchClickArgs(Object source, ListFilterParameter filterParameter, List<Long> selectMainOrgIds) {
        super(source);
        this.filterParameter = filterParameter;
        this.selectMainOrgIds = selectMainOrgIds != null ? selectMainOrgIds : new ArrayList<>();
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public List<Long> getSelectMainOrgIds() {
        return selectMainOrgIds;
    }
}
