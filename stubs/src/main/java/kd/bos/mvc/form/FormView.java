// Stand-in for the host platform (kd.bos): a form opened through the stand-in host. open() builds
// the view with the plug-ins the bindings file names for the form and fires the host's opening
// events: preOpenForm (may cancel), initialize, registerListener, then afterCreateNewData for a
// new bill (whose main org field, form.<formId>.mainorg=field, first takes the current org) or loadData/afterLoadData for a stored one (a BillShowParameter with a pk id), then
// beforeBindData and afterBindData. The user's acts fire theirs: setValue on the model, click,
// itemClick, hyperLinkClick, selectTab, clickRow, selectRows, pickF7, answerConfirm,
// invokeOperation, close. A form shown by a plug-in is recorded; openShownForm or getView(pageId)
// opens it as a child whose parent is this view (a list as kd.bos.mvc.list.ListView, when that
// has a static open(parameter)), and its close brings closedCallBack to the parent's plug-in
// named in its CloseCallBack. What the plug-ins show is recorded and can be read.
// An operation's class comes from optype.<formId>.<operation>=class in the bindings file, else
// from its key (save, submit, importdata, exportlist; unsubmit, audit, unaudit and delete run on
// the data; any other key is a Donothing, which runs the operation plug-ins bound to
// op.<entity>.<key> when there are any).
package kd.bos.mvc.form;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.listop.ExportList_expt;
import kd.bos.form.operate.listop.ImportData;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();
    private static final List<String> DATA_OPERATIONS = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete");
    private final FormShowParameter parameter;
    private final String entityId;
    private final String pageId;
    private final DataModel model;
    private final PageCache pageCache = new PageCache();
    private final FormViewPluginProxy proxy;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private ConfirmCallBackListener pendingConfirm;
    private String pendingConfirmValue;
    private IFormView parentView;
    private Object returnToParentData;
    private boolean closed;
    private boolean closing;

    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        String entity = Metadata.get("form." + parameter.getFormId() + ".entity");
        this.entityId = entity != null ? entity : parameter.getFormId();
        this.pageId = parameter.getPageId();
        this.parentView = parameter.getParentPageId() != null ? VIEWS.get(parameter.getParentPageId()) : null;
        this.model = new DataModel(entityId, e -> fire(p -> p.propertyChanged(e)), e -> fire(p -> p.afterAddRow(e)));
        this.proxy = new FormViewPluginProxy(parameter.getFormId(), this);
    }

    /** Opens a form (see the top of this file); a form whose opening a plug-in cancelled comes back
     *  closed, with the cancel message. */
    public static FormView open(FormShowParameter parameter) {
        FormView view = new FormView(parameter);
        view.fireOpen();
        return view;
    }

    /** Fires the opening events of this view and registers it under its page id. */
    protected void fireOpen() {
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            closed = true;
            messages.add("cancel: " + pre.getCancelMessage());
            if (parentView instanceof FormView) {
                ((FormView) parentView).messages.add("cancel: " + pre.getCancelMessage());
            }
            return;
        }
        VIEWS.put(pageId, this);
        EventObject e = new EventObject(this);
        fire(IFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        model.beginInit();
        if (pk != null) {
            LoadDataEventArgs load = new LoadDataEventArgs(this);
            fire(p -> p.loadData(load));
            if (!load.isCancel()) {
                DynamicObject stored = Store.get(entityId, pk);
                if (stored != null) {
                    model.setDataEntity(stored);
                } else {
                    messages.add("error: " + entityId + " " + pk + " does not exist");
                }
            }
            if (parameter.getStatus() == OperationStatus.ADDNEW) {
                parameter.setStatus(OperationStatus.EDIT);
            }
            fire(p -> p.afterLoadData(e));
        } else {
            Metadata.setDefaults(model.getDataEntity());
            String mainOrg = Metadata.get("form." + parameter.getFormId() + ".mainorg");
            if (mainOrg != null && kd.bos.context.RequestContext.get() != null) {
                model.setValue(mainOrg, kd.bos.context.RequestContext.get().getOrgId());
            }
            fire(p -> p.afterCreateNewData(e));
        }
        model.endInit();
        model.setDataChanged(false);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    private void fire(Consumer<IFormPlugin> event) {
        proxy.fire(event);
    }

    public FormViewPluginProxy getPluginProxy() {
        return proxy;
    }

    /** What the plug-ins showed: notifications, messages and confirms, in order. */
    public List<String> getMessages() {
        return messages;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public Object getReturnData() {
        return returnToParentData;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    /** Opens a form as a child of this view, as the host does for a form a plug-in shows. */
    public FormView openForm(FormShowParameter child) {
        FormView open = VIEWS.get(child.getPageId());
        if (open != null) {
            return open;
        }
        if (child.getParentPageId() == null) {
            child.setParentPageId(pageId);
        }
        serializeCollections(child);
        // The host hands custom params to the new page as JSON: data objects arrive as JSON objects.
        for (Map.Entry<String, Object> p : child.getCustomParams().entrySet()) {
            if (p.getValue() instanceof java.util.Collection && !(p.getValue() instanceof com.alibaba.fastjson.JSONArray)
                    && !(p.getValue() instanceof kd.bos.dataentity.entity.DynamicObjectCollection)) {
                com.alibaba.fastjson.JSONArray json = new com.alibaba.fastjson.JSONArray();
                for (Object o : (java.util.Collection<?>) p.getValue()) {
                    json.add(com.alibaba.fastjson.JSON.toJSON(o instanceof DynamicObject ? Store.toMap((DynamicObject) o) : o));
                }
                p.setValue(json);
            }
        }
        Method listOpen = listOpener(child);
        if (listOpen != null) {
            try {
                return (FormView) listOpen.invoke(null, child);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("list " + child.getFormId(), e);
            }
        }
        FormView view = new FormView(child);
        if (view.parentView == null) {
            view.setParentView(this);
        }
        view.fireOpen();
        return view;
    }

    /** The host hands a shown form its parameters through JSON: an entry collection passed as a
     *  custom parameter reaches the child as a JSON array of the rows' values (a reference as its id). */
    private static void serializeCollections(FormShowParameter child) {
        Map<String, Object> params = child.getCustomParams();
        if (params == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                com.alibaba.fastjson.JSONArray rows = new com.alibaba.fastjson.JSONArray();
                for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) entry.getValue()) {
                    com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
                    row.values().forEach((k, v) -> json.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
                    rows.add(json);
                }
                entry.setValue(rows);
            }
        }
    }

    /** A list's parameter opens as a list view: the static open(parameter) of
     *  kd.bos.mvc.list.ListView when there is one. */
    private static Method listOpener(FormShowParameter child) {
        if (!"kd.bos.list.ListShowParameter".equals(child.getClass().getName())) {
            return null;
        }
        try {
            for (Method m : Class.forName("kd.bos.mvc.list.ListView").getMethods()) {
                if ("open".equals(m.getName()) && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(child) && FormView.class.isAssignableFrom(m.getReturnType())) {
                    return m;
                }
            }
        } catch (ClassNotFoundException e) {
            return null;
        }
        return null;
    }

    /** Opens the form of this id that a plug-in showed last; null if none was shown. */
    public FormView openShownForm(String formId) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            if (formId.equals(shownForms.get(i).getFormId())) {
                return openForm(shownForms.get(i));
            }
        }
        return null;
    }

    /** The user opens the picker of a reference field; returns what it would list. */
    public List<DynamicObject> pickF7(String key, int row) {
        String ref = refEntity(key);
        BasedataEdit edit = getControl(key);
        return edit.pick(ref, row);
    }

    /** The user answers the open confirm box. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (listener != null && listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result, pendingConfirmValue));
        }
    }

    /** The user clicks a button (or another control) of the form. */
    public void click(String key) {
        getControl(key).click();
    }

    /** The user clicks an item of a toolbar. */
    public void itemClick(String toolbarKey, String itemKey) {
        itemClick(toolbarKey, itemKey, null);
    }

    /** The user clicks an item of a toolbar bound to an operation, which runs after the click
     *  unless a listener cancelled it. */
    public OperationResult itemClick(String toolbarKey, String itemKey, String operationKey) {
        boolean done = getControl(toolbarKey).itemClick(itemKey, operationKey);
        return done && operationKey != null ? invokeOperation(operationKey) : null;
    }

    /** The user clicks the link of a cell of an entry field. */
    public void hyperLinkClick(String fieldName, int row) {
        String entry = model.entryOf(fieldName);
        hyperLinkClick(entry != null ? entry : fieldName, fieldName, row);
    }

    /** The user clicks the link of a cell of a grid. */
    public void hyperLinkClick(String gridKey, String fieldName, int row) {
        EntryGrid grid = getControl(gridKey);
        grid.hyperLinkClick(fieldName, row);
    }

    /** The user chooses a page of a tab control. */
    public void selectTab(String tabKey, String pageKey) {
        Tab tab = getControl(tabKey);
        tab.select(pageKey);
    }

    /** The user clicks a row of an entry grid or card entry. */
    public void clickRow(String entryKey, int row) {
        EntryGrid grid = getControl(entryKey);
        grid.clickRow(row);
    }

    /** The user selects rows of an entry grid or card entry. */
    public void selectRows(String entryKey, int... rows) {
        EntryGrid grid = getControl(entryKey);
        grid.selectRows(rows);
    }

    /** The entity a header or entry field (single or multiple reference) refers to, or null. */
    private String refEntity(String key) {
        DynamicObjectType type = model.getDataEntity().getDataEntityType();
        String ref = refEntity(type, key);
        for (IDataEntityProperty p : type.getProperties()) {
            if (ref == null && Metadata.isEntry(type, p.getName())) {
                ref = refEntity(Metadata.entryType(type, p.getName()), key);
            }
        }
        return ref;
    }

    private static String refEntity(DynamicObjectType type, String key) {
        String ref = Metadata.refEntity(type, key);
        return ref != null ? ref : Metadata.mulRefEntity(type, key);
    }

    /** The bindings' spec of a header or entry field, or null. */
    private String fieldSpec(String key) {
        DynamicObjectType type = model.getDataEntityType();
        String spec = Metadata.field(type, key);
        String entry = spec == null ? model.entryOf(key) : null;
        return entry != null ? Metadata.field(Metadata.entryType(type, entry), key) : spec;
    }

    private Control newControl(String key) {
        String spec = fieldSpec(key);
        if (spec == null) {
            return new Control();
        } else if (spec.startsWith("basedata:")) {
            return new BasedataEdit();
        } else if (spec.startsWith("mulbasedata:")) {
            return new MulBasedataEdit();
        } else if (spec.startsWith("combo")) {
            return new ComboEdit();
        }
        switch (spec) {
            case "entry":
                return new EntryGrid();
            case "flex":
                return new FlexEdit();
            case "date":
                return new DateEdit();
            case "decimal":
                return new DecimalEdit();
            case "text":
                return new TextEdit();
            default:
                return new FieldEdit();
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** The control of this key: the class the bindings file names (control.<formId>.<key>), else
     *  the editor of the field's kind, else a plain control. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            String type = Metadata.get("control." + parameter.getFormId() + "." + key);
            try {
                c = type != null ? (Control) Class.forName(type).getDeclaredConstructor().newInstance() : newControl(key);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("control " + type, e);
            }
            c.init(key, this);
            controls.put(key, c);
        }
        return (T) c;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    /** An open view of the session, or a form this view showed, opened now as the host would have. */
    @Override
    public IFormView getView(String pageId) {
        if (pageId == null) {
            return null;
        }
        FormView view = VIEWS.get(pageId);
        if (view == null) {
            for (FormShowParameter p : shownForms) {
                if (p.getPageId().equals(pageId)) {
                    return openForm(p);
                }
            }
        }
        return view;
    }

    /** The view's plug-in proxy, page cache or model; null for any other service. */
    @Override
    public <T> T getService(Class<T> serviceType) {
        for (Object service : new Object[] {proxy, pageCache, model}) {
            if (serviceType.isInstance(service)) {
                return serviceType.cast(service);
            }
        }
        return null;
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    /**
     * The delay is ignored here and the tip is only recorded, while the host keeps the tip on
     * screen for that many milliseconds.
     */
    @Override
    public void showTipNotification(String message, int delay) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    /** A field tip is not drawn. */
    @Override
    public void showFieldTip(FieldTip fieldTip) {
    }

    @Override
    public void showLoading(LocaleString message, int delay) {
        messages.add("loading: " + message);
    }

    /** Shows an operation's errors, or its message when it succeeded. */
    @Override
    public void showOperationResult(OperationResult result) {
        for (String error : result.getErrors()) {
            messages.add("error: " + error);
        }
        if (result.getMessage() != null && result.isShowMessage() && result.getErrors().isEmpty()) {
            messages.add((result.isSuccess() ? "success: " : "error: ") + result.getMessage());
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, "", options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, types, listener, buttonNames, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        messages.add("confirm: " + message);
        pendingConfirm = listener;
        pendingConfirmValue = customValue;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(pageId);
        }
        // the host sends the parameter to the new page: its custom params are the page's own from here on
        parameter.setCustomParams(new HashMap<>(parameter.getCustomParams()));
        shownForms.add(parameter);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        parameter.setCaption(title == null ? null : title.toString());
    }

    /**
     * Nothing happens here, while the host sends the new properties of the control to the client.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            this.visible.put(k, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            this.enabled.put(k, enable);
        }
    }

    /** Enables or locks fields of one entry row; read back with isEnabled("key#row"). */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            this.enabled.put(k + "#" + row, enable);
        }
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    /**
     * All three updateView overloads do nothing here, since there is no client; the host pushes
     * the model's current values to the client's controls.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    /**
     * Nothing happens here, while the host sends the given view's pending actions to the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** The user runs an operation of the form (a toolbar button bound to it): beforeDoOperation
     *  (may cancel: null comes back), the operation on the form's data (save, submit, unsubmit,
     *  audit, unaudit, delete; refresh reloads the stored object), then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = newOperate(operateKey);
        operate.setOperateKey(operateKey);
        operate.setEntityId(entityId);
        operate.setOption(option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = new OperationResult();
        boolean bound = !Metadata.classes("op." + entityId + "." + operateKey).isEmpty();
        if ((DATA_OPERATIONS.contains(operateKey) || bound) && !(operate instanceof Donothing && !bound)) {
            result = OperationServiceHelper.executeOperate(operateKey, operate.getEntityId(), new DynamicObject[] {model.getDataEntity()}, option);
            for (String error : result.getErrors()) {
                messages.add("error: " + error);
            }
            if (result.isSuccess()) {
                model.setDataChanged(false);
                if ("save".equals(operateKey) || "submit".equals(operateKey)) {
                    parameter.setStatus(OperationStatus.EDIT);
                }
            }
        } else if ("refresh".equals(operateKey)) {
            refresh();
        }
        OperationResult done = result;
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, done)));
        return result;
    }

    protected FormOperate newOperate(String operateKey) {
        String type = Metadata.get("optype." + parameter.getFormId() + "." + operateKey);
        if (type != null) {
            try {
                return (FormOperate) Class.forName(type).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation " + type, e);
            }
        }
        switch (operateKey) {
            case "save":
                return new Save();
            case "submit":
                return new Submit();
            case "importdata":
                return new ImportData();
            case "exportlist":
                return new ExportList_expt();
            default:
                return otherOperate(operateKey);
        }
    }

    /** The operation of a key that no binding and no case above names. */
    protected FormOperate otherOperate(String operateKey) {
        return DATA_OPERATIONS.contains(operateKey) ? new FormOperate() : new Donothing();
    }

    /** Reloads the stored object (afterLoadData), then binds again. */
    private void refresh() {
        EventObject e = new EventObject(this);
        Object pk = model.getDataEntity().getPkValue();
        DynamicObject stored = pk == null ? null : Store.get(entityId, pk);
        if (stored != null) {
            model.beginInit();
            model.setDataEntity(stored);
            fire(p -> p.afterLoadData(e));
            model.endInit();
            model.setDataChanged(false);
        }
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    @Override
    public void returnDataToParent(Object data) {
        returnToParentData = data;
    }

    @Override
    public void setReturnData(Object data) {
        returnToParentData = data;
    }

    /** Closes the form: beforeClosed (may cancel), pageRelease, then closedCallBack with the
     *  returned data to the parent's plug-in named in the form's CloseCallBack. */
    @Override
    public void close() {
        if (closed || closing) {
            return;
        }
        closing = true;
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        try {
            fire(p -> p.beforeClosed(before));
        } finally {
            closing = false;
        }
        if (before.isCancel()) {
            return;
        }
        closed = true;
        VIEWS.remove(pageId);
        EventObject e = new EventObject(this);
        fire(p -> p.pageRelease(e));
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack == null || parentView == null) {
            return;
        }
        IFormPlugin target = callBack.getPlugin();
        FormViewPluginProxy parentPlugins = parentView.getService(FormViewPluginProxy.class);
        if (target == null && parentPlugins != null) {
            for (IFormPlugin p : parentPlugins.getPlugIns()) {
                if (p.getClass().getName().equals(callBack.getClassName())) {
                    target = p;
                    break;
                }
            }
        }
        if (target != null) {
            target.closedCallBack(new ClosedCallBackEvent(parentView, callBack.getActionId(), returnToParentData));
        }
    }
}
