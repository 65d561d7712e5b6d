// Stand-in for the shared tax module (kd.taxc.bdtaxr): opens a saved declaration (a declaration
// main record: id, org, billno, templatetype, skssqq, skssqz) in the report page
// bdtaxr_declare_report, read only, in a new tab.
package kd.taxc.bdtaxr.formplugin.taxdeclare.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class MultiDeclarePageOpenHelper {
    private static final String REPORT_PAGE = "bdtaxr_declare_report";

    /** Nothing opens for a missing record. */
    public static void openDeclareSbb(IFormView view, Long templateId, DynamicObject declareMain, Map<String, Object> params) {
        if (declareMain == null) {
            return;
        }
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setId(declareMain.getLong("id"));
        requestModel.setOrgId(declareMain.getLong("org"));
        requestModel.setBillNo(declareMain.getString("billno"));
        requestModel.setTemplateType(declareMain.getString("templatetype"));
        requestModel.setSkssqq(DateUtils.format(declareMain.getDate("skssqq")));
        requestModel.setSkssqz(DateUtils.format(declareMain.getDate("skssqz")));
        requestModel.setOperation("read");
        requestModel.setRefresh(Boolean.FALSE);
        Map<String, Object> customParams = new HashMap<>();
        if (params != null) {
            customParams.putAll(params);
        }
        customParams.put("templateId", templateId);
        customParams.put("templatetype", requestModel.getTemplateType());
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(REPORT_PAGE);
        parameter.setCustomParams(customParams);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
