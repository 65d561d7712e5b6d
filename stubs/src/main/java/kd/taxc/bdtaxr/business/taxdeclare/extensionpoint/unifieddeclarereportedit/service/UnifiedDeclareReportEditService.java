// Stand-in for the shared tax module (kd.taxc.bdtaxr): extension point of the unified declaration
// edit page, per report template: what the page asks of it.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service;

import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public interface UnifiedDeclareReportEditService {
    String getTemplateType();

    String[] getTaxLimits();

    Map<String, String> getMainTableExtendParams();

    DeclareRequestModel setRequestModel(DeclareRequestModel requestModel);

    void setExtendsControlsByBillstatus(String billstatus);
}
