// Stand-in for the host platform (kd.bos): a form opened through the stand-in host. open() builds
// the view with the plug-ins the bindings file names for the form and fires the host's opening
// events; the user's acts (setValue on the model, pickF7, answerConfirm, invokeOperation) fire
// theirs. What the plug-ins show is recorded and can be printed.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.host.Metadata;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    private static int pages;
    private final FormShowParameter parameter;
    private final String entityId;
    private final String pageId = "page" + (++pages);
    private final DataModel model;
    private final PageCache pageCache = new PageCache();
    private final FormViewPluginProxy proxy;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private ConfirmCallBackListener pendingConfirm;
    private IFormView parentView;
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        String entity = Metadata.get("form." + parameter.getFormId() + ".entity");
        this.entityId = entity != null ? entity : parameter.getFormId();
        this.model = new DataModel(entityId, e -> fire(p -> p.propertyChanged(e)));
        this.proxy = new FormViewPluginProxy(parameter.getFormId(), this);
    }

    /** Opens a form: registerListener, afterCreateNewData (a new bill), beforeBindData, afterBindData. */
    public static FormView open(FormShowParameter parameter) {
        FormView view = new FormView(parameter);
        EventObject e = new EventObject(view);
        view.fire(p -> p.registerListener(e));
        view.model.beginInit();
        view.fire(p -> p.afterCreateNewData(e));
        view.model.endInit();
        view.fire(p -> p.beforeBindData(e));
        view.fire(p -> p.afterBindData(e));
        return view;
    }

    private void fire(java.util.function.Consumer<kd.bos.form.plugin.IFormPlugin> event) {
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
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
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
        if (listener != null) {
            listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
        }
    }

    private String refEntity(String key) {
        DynamicObjectType type = model.getDataEntity().getDataEntityType();
        String ref = Metadata.refEntity(type, key);
        for (IDataEntityProperty p : type.getProperties()) {
            if (ref == null && Metadata.isEntry(type, p.getName())) {
                ref = Metadata.refEntity(Metadata.entryType(type, p.getName()), key);
            }
        }
        return ref;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            String type = Metadata.get("control." + parameter.getFormId() + "." + k);
            Control c;
            try {
                c = type != null ? (Control) Class.forName(type).getDeclaredConstructor().newInstance()
                        : refEntity(k) != null ? new BasedataEdit() : new Control();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("control " + type, e);
            }
            c.init(k, this);
            return c;
        });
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

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        messages.add("confirm: " + message);
        pendingConfirm = listener;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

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

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    /** The user runs an operation of the form (a toolbar button bound to it). */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = "save".equals(operateKey) ? new Save() : "submit".equals(operateKey) ? new Submit() : new Donothing();
        operate.setOperateKey(operateKey);
        operate.setEntityId(entityId);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = operate instanceof Donothing ? new OperationResult()
                : OperationServiceHelper.executeOperate(operateKey, entityId, new DynamicObject[] {model.getDataEntity()}, OperateOption.create());
        for (String error : result.getErrors()) {
            messages.add("error: " + error);
        }
        if ("save".equals(operateKey) && result.isSuccess()) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        closed = true;
    }
}
