// Stand-in for the host platform (kd.bos): the values chosen in a list's filter area, by field
// (e.g. "org.id" -> ["100001"]); an empty string stands for "no limit".
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    /** The values chosen for a field; an empty list when none. */
    public List<Object> getFilter(String fieldName) {
        List<Object> values = filters.get(fieldName);
        return values == null ? new ArrayList<>() : values;
    }

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, new ArrayList<>(values));
    }

    public Map<String, List<Object>> getFilters() {
        return filters;
    }

    @Override
    public String toString() {
        return filters.toString();
    }
}
