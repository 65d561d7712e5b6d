// Stand-in for the host platform (kd.bos): the grid of an entry of a form (its key is the entry's
// key). It holds the selected rows (the focused row is the model's current row of the entry)
// and the listeners of its rows and link cells; clickRow, selectRows, hyperLinkClick and
// packageData are the user's acts and the showing of its cells, which fire them.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final List<CellStyle> cellStyles = new ArrayList<>();
    private int[] selectRows = new int[0];

    public IDataModel getModel() {
        return getView().getModel();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public EntryState getEntryState() {
        return new EntryState(getModel().getEntryCurrentRowIndex(getKey()));
    }

    /** Sets a property of a column, as "header" for its caption. */
    public void setColumnProperty(String fieldKey, String property, Object value) {
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    /** Selects rows and focuses the first, without firing events (as the host's own selection). */
    protected void select(int[] rows) {
        selectRows = rows.clone();
        if (rows.length > 0) {
            getModel().setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }

    /** Fires the change of the selected rows to the grid's listeners. */
    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        SelectRowsEvent e = new SelectRowsEvent(this, newRows, oldRows);
        for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
            l.selectRowsChange(e);
        }
    }

    /** The user selects rows: the selection changes and selectRowsChange is fired. */
    public void selectRows(int... rows) {
        List<Integer> old = toList(selectRows);
        select(rows);
        selectRowsChanged(toList(rows), old);
    }

    /** The user clicks a row: it becomes the focused and selected row; entryRowClick, then
     *  selectRowsChange when the selection changed. */
    public void clickRow(int row) {
        List<Integer> old = toList(selectRows);
        select(new int[] {row});
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(e);
        }
        if (!old.equals(toList(selectRows))) {
            selectRowsChanged(toList(selectRows), old);
        }
    }

    /** The user clicks the link of a cell of this grid. */
    public void hyperLinkClick(String fieldName, int row) {
        getModel().setEntryCurrentRowIndex(getKey(), row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(e);
        }
    }

    /** The grid shows its cells: one event per row and field of the entry, its source the field's
     *  control; returns the events with the texts and unlinked fields the listeners set. */
    public List<PackageDataEvent> packageData() {
        List<PackageDataEvent> events = new ArrayList<>();
        DynamicObjectCollection rows = getModel().getEntryEntity(getKey());
        IDataEntityProperty entry = getModel().getProperty(getKey());
        List<String> fields = new ArrayList<>();
        if (entry instanceof EntryProp) {
            for (IDataEntityProperty p : ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperties()) {
                fields.add(p.getName());
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            for (String field : fields) {
                PackageDataEvent e = new PackageDataEvent(getView().getControl(field), row, i, row.get(field));
                for (PackageDataListener l : new ArrayList<>(packageDataListeners)) {
                    l.packageData(e);
                }
                events.add(e);
            }
        }
        return events;
    }

    private static List<Integer> toList(int[] rows) {
        List<Integer> list = new ArrayList<>();
        for (int r : rows) {
            list.add(r);
        }
        return list;
    }

}
