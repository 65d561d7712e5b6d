// Stand-in for the host platform (kd.bos): the list control of a list page or of a form. bindData()
// reads its rows as the host does: the setFilter listeners add filters, the data-provider
// listeners may hand their own provider, the provider reads the rows (by default the stored
// objects of its entity that its own filter, the filters of the list page around it and the
// listeners' filters accept), packageData is fired for each cell, then the afterBindData
// listeners. The entity is the list page's, or for a list on a form the bindings file's
// control.<formId>.<key>.entity; the columns are list.<entity>.columns (fields, comma-separated)
// or else each row's own fields. A row's bill number is its "billno", its main org its "org".
// selectRows/selectAll/clickRow are also the user's acts; what the list shows can be read back.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.Metadata;
import kd.bos.host.Values;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private String billFormId;
    private QFilter filter;
    private Supplier<List<QFilter>> listFilters = Collections::emptyList;
    private final List<Consumer<SetFilterEvent>> setFilterListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<AfterBindDataListener> afterBindDataListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final List<Consumer<ListRowSelectAllEvent>> selectAllListeners = new ArrayList<>();
    private DynamicObjectCollection rows;
    private final List<Map<String, Object>> texts = new ArrayList<>();
    private final List<Integer> selected = new ArrayList<>();
    private int focus = -1;
    private final List<CellStyle> cellStyles = new ArrayList<>();

    /** The entity listed: the one set, else the bindings' control.<formId>.<key>.entity. */
    public String getBillFormId() {
        if (billFormId == null && getView() != null) {
            billFormId = Metadata.get("control." + getView().getFormShowParameter().getFormId() + "." + getKey() + ".entity");
        }
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The control's own filter, applied to every read of its rows. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** The filters of the list page around the control, read at each bind (the stand-in's wiring). */
    public void setListFilters(Supplier<List<QFilter>> listFilters) {
        this.listFilters = listFilters;
    }

    public IDataModel getModel() {
        return getView().getModel();
    }

    public void addSetFilterListener(Consumer<SetFilterEvent> listener) {
        setFilterListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addAfterBindDataListener(AfterBindDataListener listener) {
        afterBindDataListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public void addListRowSelectAllListeners(Consumer<ListRowSelectAllEvent> listener) {
        selectAllListeners.add(listener);
    }

    /** Reads the rows again (see the top of this file); the selection and cell styles are cleared. */
    public void bindData() {
        List<QFilter> filters = new ArrayList<>();
        if (filter != null) {
            filters.add(filter);
        }
        filters.addAll(listFilters.get());
        SetFilterEvent setFilter = new SetFilterEvent(this, new ArrayList<QFilter>());
        for (Consumer<SetFilterEvent> l : new ArrayList<>(setFilterListeners)) {
            l.accept(setFilter);
        }
        filters.addAll(setFilter.getQFilters());
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (CreateListDataProviderListener l : new ArrayList<>(providerListeners)) {
            l.createListDataProvider(args);
        }
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        provider.setEntityId(getBillFormId());
        provider.setFilters(filters);
        rows = provider.getData(0, Integer.MAX_VALUE);
        selected.clear();
        focus = -1;
        cellStyles.clear();
        packageData();
        EventObject e = new EventObject(this);
        for (AfterBindDataListener l : new ArrayList<>(afterBindDataListeners)) {
            l.afterBindData(e);
        }
    }

    private void packageData() {
        texts.clear();
        String columns = Metadata.get("list." + getBillFormId() + ".columns");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            List<String> keys = new ArrayList<>();
            if (columns != null) {
                for (String c : columns.split(",")) {
                    keys.add(c.trim());
                }
            } else {
                for (Map.Entry<String, Object> v : row.values().entrySet()) {
                    if (!(v.getValue() instanceof DynamicObjectCollection)) {
                        keys.add(v.getKey());
                    }
                }
            }
            Map<String, Object> shown = new LinkedHashMap<>();
            for (String key : keys) {
                Object value = row.get(key);
                PackageDataEvent e = new PackageDataEvent(new AbstractColumnDesc(key) {
                }, row, i, value instanceof DynamicObject ? ((DynamicObject) value).get("name") : value);
                for (PackageDataListener l : new ArrayList<>(packageDataListeners)) {
                    l.packageData(e);
                }
                shown.put(key, e.getFormatValue());
            }
            texts.add(shown);
        }
    }

    private void ensureBound() {
        if (rows == null) {
            bindData();
        }
    }

    public void refresh() {
        bindData();
    }

    /** The number of rows the list reads now. */
    public int queryBillDataCount() {
        ensureBound();
        return rows.size();
    }

    /** The rows as read (whole stored objects unless a provider gave others). */
    public DynamicObjectCollection getRows() {
        ensureBound();
        return rows;
    }

    /** What a cell shows after packageData, or null. */
    public Object getCellValue(int row, String key) {
        ensureBound();
        return row < texts.size() ? texts.get(row).get(key) : null;
    }

    private ListSelectedRow rowInfo(int i) {
        DynamicObject row = rows.get(i);
        ListSelectedRow info = new ListSelectedRow(row.getPkValue());
        info.setRowKey(i);
        info.setBillNo(row.getString("billno"));
        info.setMainOrgId(Values.toLong(row.get("org")));
        return info;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ensureBound();
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int i : selected) {
            c.add(rowInfo(i));
        }
        return c;
    }

    /** The row last clicked or selected, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        ensureBound();
        return focus >= 0 && focus < rows.size() ? rowInfo(focus) : null;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ensureBound();
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            c.add(rowInfo(i));
        }
        return c;
    }

    /** Selects rows, as a plug-in does (no event is fired). */
    public void selectRows(int[] rows) {
        ensureBound();
        selected.clear();
        for (int r : rows) {
            if (r >= 0 && r < this.rows.size() && !selected.contains(r)) {
                selected.add(r);
            }
        }
        focus = selected.isEmpty() ? -1 : selected.get(0);
    }

    /** The user selects rows: the selection changes and selectRowsChange is fired. */
    public void userSelectRows(int... rows) {
        List<Integer> old = new ArrayList<>(selected);
        selectRows(rows);
        SelectRowsEvent e = new SelectRowsEvent(this, new ArrayList<>(selected), old);
        for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
            l.selectRowsChange(e);
        }
    }

    /** The user clicks a row: it becomes the only selected row and the current one. */
    public void clickRow(int row) {
        userSelectRows(row);
    }

    /** The user selects all rows: the select-all listeners, then selectRowsChange. */
    public void selectAll() {
        ensureBound();
        for (Consumer<ListRowSelectAllEvent> l : new ArrayList<>(selectAllListeners)) {
            l.accept(new ListRowSelectAllEvent(this));
        }
        int[] all = new int[rows.size()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        userSelectRows(all);
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }
}
