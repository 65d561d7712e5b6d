// Stand-in for the shared tax module (kd.taxc.bdtaxr): opens forms, bills and lists from a view through the host stand-in's IFormView.showForm, written from the module's callers.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * The custom params are copied into the shown form's parameter (null means none). When a plug-in
 * is given, it gets the form's close callback with the form id as the action id.
 */
public class PageShowCommon {

    private static final String LIST_FORM = "bos_list";

    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> customParams,
            IFormPlugin plugin) {
        showForm(OperationStatus.ADDNEW, showType, formId, view, customParams, plugin);
    }

    public static void showForm(OperationStatus status, ShowType showType, String formId, IFormView view,
            Map<String, Object> customParams, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(status);
        show(parameter, showType, view, customParams, plugin);
    }

    /** As above; the stand-in view does not render, so the style (the dialog's size) is not kept. */
    public static void showForm(OperationStatus status, ShowType showType, StyleCss styleCss, String formId,
            IFormView view, Map<String, Object> customParams, IFormPlugin plugin) {
        showForm(status, showType, formId, view, customParams, plugin);
    }

    /** Opens the bill of the entity with that id, or a new one when pkId is null. */
    public static void showBill(ShowType showType, String formId, Object pkId, IFormView view,
            Map<String, Object> customParams, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(pkId == null ? OperationStatus.ADDNEW : status);
        show(parameter, showType, view, customParams, null);
    }

    /** Opens the list of billFormId in the standard list form. */
    public static void showBillList(ShowType showType, String billFormId, IFormView view, Map<String, Object> customParams) {
        showBillList(LIST_FORM, showType, billFormId, view, customParams, null);
    }

    /** Opens the list of billFormId in the list form formId (e.g. a tree list), with a caption when not blank. */
    public static void showBillList(String formId, ShowType showType, String billFormId, IFormView view,
            Map<String, Object> customParams, String caption) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(billFormId);
        if (caption != null && !caption.trim().isEmpty()) {
            parameter.setCaption(caption);
        }
        show(parameter, showType, view, customParams, null);
    }

    private static void show(FormShowParameter parameter, ShowType showType, IFormView view,
            Map<String, Object> customParams, IFormPlugin plugin) {
        parameter.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        if (plugin != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, parameter.getFormId()));
        }
        view.showForm(parameter);
    }
}
