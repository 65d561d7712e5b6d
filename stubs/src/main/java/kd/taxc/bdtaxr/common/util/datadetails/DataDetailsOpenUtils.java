// Stand-in for the shared tax module (kd.taxc.bdtaxr): opens the page listing the source rows behind a fetched amount, through the host stand-in's IFormView.showForm, written from the module's callers.
package kd.taxc.bdtaxr.common.util.datadetails;

import java.util.Date;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class DataDetailsOpenUtils {

    /** The form that lists the details; a plain id. */
    private static final String DETAILS_FORM = "bdtaxr_data_details";

    /**
     * Opens the details form as a dialog (or in a new tab when modal is false), passing every
     * argument as a custom param: taxcategory, orgid, accountorgid, skssqq, skssqz, tableid,
     * amountfield, conditionjson, advancedconfjson, serialno and, for non-null businessParams,
     * each of its entries.
     */
    public static void openDataDetailsPage(boolean modal, Long taxCategory, Long orgId, Long accountOrgId, Date skssqq,
            Date skssqz, Long tableId, String amountField, String conditionJson, String advancedConfJson, String serialNo,
            IFormView view, Map<String, Object> businessParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(DETAILS_FORM);
        parameter.getOpenStyle().setShowType(modal ? ShowType.Modal : ShowType.MainNewTabPage);
        Map<String, Object> params = parameter.getCustomParams();
        params.put("taxcategory", taxCategory);
        params.put("orgid", orgId);
        params.put("accountorgid", accountOrgId);
        params.put("skssqq", skssqq);
        params.put("skssqz", skssqz);
        params.put("tableid", tableId);
        params.put("amountfield", amountField);
        params.put("conditionjson", conditionJson);
        params.put("advancedconfjson", advancedConfJson);
        params.put("serialno", serialNo);
        if (businessParams != null) {
            params.putAll(businessParams);
        }
        view.showForm(parameter);
    }
}
