// Stand-in for the host platform (kd.bos): a list of an entity opened through the stand-in host
// (a ListShowParameter naming the entity as its billFormId; its form id is bos_list unless given).
// Its plug-ins are those of its form (form.<formId>) and those the bindings file names for the
// entity's list (list.<entity>=classes). open() fires, in the host's order: preOpenForm,
// initialize, registerListener, afterCreateNewData, filterContainerInit (with the common filter
// columns list.<entity>.filters=fields, whose default values become the control filters),
// beforeBindData, then the list control "billlistap" reads its rows (setFilter,
// beforeCreateListDataProvider, packageData for each cell), then afterBindData. The rows are the
// entity's stored objects that meet the list parameter's filters, the control filters (one value
// "=", a date pair a range, more "in"; "" no limit), the current tree node
// (list.<entity>.group=field) and the plug-ins' filters. The user's acts: select rows (on
// getBillList()), setFilterValue and search, clickHyperLink, invokeOperation on the selected rows
// (importdata opens the import page bos_importentity),
// export, returnSelected for a picker, clickTreeNode and refreshNode for a tree list.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.listop.ExportList_expt;
import kd.bos.form.operate.listop.ImportData;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.form.operate.ViewFlowchart;

public class ListView extends FormView implements IListView {
    private static final List<String> DATA_OPERATIONS = Arrays.asList("submit", "unsubmit", "audit", "unaudit", "delete");
    private final ListShowParameter listParameter;
    private final BillList billList = new BillList();
    private final ControlFilters controlFilters = new ControlFilters();
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final TreeModel treeModel = new TreeModel();
    private final List<DynamicObject> exported = new ArrayList<>();
    private boolean filterContainerDone;

    public ListView(ListShowParameter parameter) {
        super(parameter);
        this.listParameter = parameter;
        List<IFormPlugin> plugins = getPluginProxy().getPlugIns();
        for (String name : Metadata.classes("list." + getBillFormId())) {
            try {
                IFormPlugin p = (IFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("list plug-in " + name, e);
            }
        }
        plugins.add(0, new ListHost());
        // The list's main toolbar brings its item clicks to every list plug-in.
        kd.bos.form.control.Control toolbar = getControl("toolbarap");
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                toolbar.addItemClickListener((AbstractListPlugin) p);
            }
        }
        String filters = Metadata.get("list." + getBillFormId() + ".filters");
        if (filters != null) {
            for (String f : filters.split(",")) {
                if (!f.trim().isEmpty()) {
                    commonFilterColumns.add(new CommonFilterColumn(f.trim()));
                }
            }
        }
        billList.init("billlistap", this);
        billList.setBillFormId(getBillFormId());
        billList.setListFilters(this::listFilters);
        billList.addSetFilterListener(e -> fireList(p -> p.setFilter(e)));
        billList.addCreateListDataProviderListener(args -> fireList(p -> p.beforeCreateListDataProvider(args)));
        billList.addPackageDataListener(e -> fire(p -> {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).packageData(e);
            }
        }));
    }

    /** Opens a list (see the top of this file). */
    public static ListView open(ListShowParameter parameter) {
        if (parameter.getFormId() == null) {
            parameter.setFormId("bos_list");
        }
        ListView view = new ListView(parameter);
        view.fireOpen();
        return view;
    }

    /** Hides FormView.open: a list's parameter opens as a list, any other as a form. */
    public static FormView open(FormShowParameter parameter) {
        return parameter instanceof ListShowParameter ? open((ListShowParameter) parameter) : FormView.open(parameter);
    }

    /** The host's own first plug-in: it sets up the filter area before the plug-ins' beforeBindData
     *  and reads the list's rows before their afterBindData. */
    private final class ListHost extends AbstractFormPlugin {
        @Override
        public void beforeBindData(EventObject e) {
            if (!filterContainerDone) {
                filterContainerDone = true;
                FilterContainerInitArgs args = new FilterContainerInitArgs(ListView.this, commonFilterColumns);
                fireList(p -> p.filterContainerInit(args));
                for (FilterColumn c : commonFilterColumns) {
                    controlFilters.setFilter(c.getFieldName(), c.getDefaultValues().isEmpty() ? Arrays.<Object>asList("") : c.getDefaultValues());
                }
            }
        }

        @Override
        public void afterBindData(EventObject e) {
            billList.bindData();
        }
    }

    private void fire(Consumer<IFormPlugin> event) {
        getPluginProxy().fire(event);
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** The filters around the list control: the list parameter's, the control filters', the tree node's. */
    private List<QFilter> listFilters() {
        List<QFilter> filters = new ArrayList<>(listParameter.getListFilterParameter().toList());
        filters.addAll(controlQFilters());
        String group = Metadata.get("list." + getBillFormId() + ".group");
        Object node = treeModel.getCurrentNodeId();
        if (group != null && node != null && !node.equals(treeModel.getRoot().getId())) {
            filters.add(new QFilter(group, "=", node));
        }
        return filters;
    }

    private List<QFilter> controlQFilters() {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, List<Object>> f : controlFilters.getFilters().entrySet()) {
            List<Object> values = new ArrayList<>();
            for (Object v : f.getValue()) {
                if (v != null && !"".equals(v)) {
                    values.add(v);
                }
            }
            String field = f.getKey();
            if (field.endsWith(".name") && !values.isEmpty() && values.stream().allMatch(v -> String.valueOf(v).trim().matches("-?\\d+"))) {
                // a common filter on a reference's name holds the ids of the picked objects
                field = field.substring(0, field.length() - ".name".length()) + ".id";
                values.replaceAll(v -> Values.toLong(v));
            }
            if (values.size() == 1) {
                filters.add(new QFilter(field, "=", values.get(0)));
            } else if (values.size() == 2 && isDate(values.get(0)) && isDate(values.get(1))) {
                filters.add(new QFilter(field, ">=", Values.toDate(values.get(0))));
                filters.add(new QFilter(field, "<=", Values.toDate(values.get(1))));
            } else if (!values.isEmpty()) {
                filters.add(new QFilter(field, "in", values));
            }
        }
        return filters;
    }

    private static boolean isDate(Object v) {
        return v instanceof Date || Values.isDateText(v);
    }

    @Override
    public String getBillFormId() {
        return listParameter.getBillFormId();
    }

    /** The entity listed. */
    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public TreeModel getTreeModel() {
        return treeModel;
    }

    public BillList getBillList() {
        return billList;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return "billlistap".equals(key) ? (T) billList : super.getControl(key);
    }

    /** The user sets the values of a filter field (nothing is read until search()). */
    public void setFilterValue(String fieldName, Object... values) {
        controlFilters.setFilter(fieldName, Arrays.asList(values));
    }

    /** The user clicks search in the filter area: filterContainerSearchClick, then the rows are read again. */
    public void search() {
        ListFilterParameter parameter = new ListFilterParameter();
        parameter.setQFilters(controlQFilters());
        List<Long> orgs = new ArrayList<>();
        for (String field : new String[] {"org.id", "org"}) {
            for (Object v : controlFilters.getFilter(field)) {
                if (v != null && !"".equals(v)) {
                    orgs.add(Values.toLong(v));
                }
            }
        }
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, parameter, orgs);
        fireList(p -> p.filterContainerSearchClick(args));
        billList.bindData();
    }

    /** The user clicks the link of a cell: billListHyperLinkClick, then, unless cancelled, the bill
     *  opens (recorded as a shown form). */
    public void clickHyperLink(int row, String fieldName) {
        billList.clickRow(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, fieldName, row));
        fireList(p -> p.billListHyperLinkClick(args));
        ListSelectedRow info = billList.getCurrentSelectedRowInfo();
        if (!args.isCancel() && info != null) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(info.getPrimaryKeyValue());
            bill.setStatus(OperationStatus.EDIT);
            showForm(bill);
        }
    }

    /** The user confirms a picker list: the selected rows go back to the parent, and the list closes. */
    public void returnSelected() {
        returnDataToParent(billList.getSelectedRows());
        close();
    }

    /** The user expands a node of the tree: refreshNode to the tree plug-ins. */
    public void refreshNode(String nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(this, nodeId);
        fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).refreshNode(e);
            }
        });
    }

    /** The user clicks a node of the tree: it becomes current and the rows are read again. */
    public void clickTreeNode(String nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        billList.bindData();
    }

    /** The user exports the selected rows (all rows when none is selected): afterQueryOfExport. */
    public List<DynamicObject> export() {
        return invokeOperation("exportlist") == null ? null : exported;
    }

    /** The user runs an operation of the list on the selected rows: beforeDoOperation (with the
     *  selected rows; may cancel: null comes back), the operation on the stored objects (submit,
     *  unsubmit, audit, unaudit, delete, or a key with operation plug-ins bound that is not a
     *  Donothing; export writes the rows), afterDoOperation, then the rows are read again. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = newOperate(operateKey);
        operate.setOperateKey(operateKey);
        operate.setEntityId(getBillFormId());
        operate.setOption(option);
        ListSelectedRowCollection selected = billList.getSelectedRows();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = new OperationResult();
        String entity = operate.getEntityId();
        boolean data = (DATA_OPERATIONS.contains(operateKey) || !Metadata.classes("op." + entity + "." + operateKey).isEmpty())
                && !(operate instanceof Donothing || operate instanceof ImportData || operate instanceof ExportList_expt || operate instanceof ViewFlowchart);
        if (operate instanceof ExportList_expt) {
            export(entity, selected);
        } else if (operate instanceof ImportData) {
            // the import opens the host's import page for the list's entity
            FormShowParameter importPage = new FormShowParameter();
            importPage.setFormId("bos_importentity");
            importPage.setCustomParam("BillFormId", entity);
            showForm(importPage);
        } else if (data) {
            result = OperationServiceHelper.executeOperate(operateKey, entity, selected.getPrimaryKeyValues(), option);
            for (String error : result.getErrors()) {
                showErrorNotification(error);
            }
        } else if (operate instanceof Donothing) {
            // An operation that does nothing succeeds on each selected row.
            result.getSuccessPkIds().addAll(Arrays.asList(selected.getPrimaryKeyValues()));
        }
        OperationResult done = result;
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, done)));
        if (data || "refresh".equals(operateKey)) {
            billList.bindData();
        }
        return result;
    }

    private void export(String entity, ListSelectedRowCollection selected) {
        List<DynamicObject> objects = new ArrayList<>();
        if (selected.isEmpty()) {
            for (DynamicObject row : billList.getRows()) {
                selected.add(new ListSelectedRow(row.getPkValue()));
            }
        }
        for (Object pk : selected.getPrimaryKeyValues()) {
            DynamicObject o = Store.get(entity, pk);
            if (o != null) {
                objects.add(o);
            }
        }
        AfterQueryOfExportEvent e = new AfterQueryOfExportEvent(this, objects.toArray(new DynamicObject[0]));
        fireList(p -> p.afterQueryOfExport(e));
        exported.clear();
        exported.addAll(Arrays.asList(e.getQueryValues()));
    }

    /** Save, submit, import and export as a form's; view-flowchart besides. */
    @Override
    protected FormOperate otherOperate(String operateKey) {
        return "viewflowchart".equals(operateKey) ? new ViewFlowchart() : super.otherOperate(operateKey);
    }
}
