// Stand-in for the host platform (kd.bos): reads the rows a list shows: the whole stored objects of
// its entity that all its filters accept, in id order, a page at a time. Plug-ins subclass it to
// change or replace the rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters = new ArrayList<>();

    /** The list's entity and filters, set by the list before it reads. */
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    /** The rows from start, at most limit of them (all when limit is negative). */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityId), null);
        if (entityId == null) {
            return rows;
        }
        List<DynamicObject> found = Store.find(entityId, filters.toArray(new QFilter[0]));
        for (int i = Math.max(start, 0); i < found.size() && (limit < 0 || rows.size() < limit); i++) {
            rows.add(found.get(i));
        }
        return rows;
    }
}
