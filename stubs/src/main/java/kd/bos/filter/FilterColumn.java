// Stand-in for the host platform (kd.bos): a column of a list's filter area: the field it filters
// and the values it starts with.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValue(String defaultValue) {
        defaultValues = new ArrayList<>();
        defaultValues.add(defaultValue);
    }

    public void setDefaultValues(Object... defaultValues) {
        this.defaultValues = defaultValues == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(defaultValues));
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    @Override
    public String toString() {
        return fieldName + "=" + defaultValues;
    }
}
