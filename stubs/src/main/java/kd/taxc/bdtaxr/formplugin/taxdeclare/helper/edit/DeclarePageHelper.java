// Stand-in for the shared tax module (kd.taxc.bdtaxr): loads the declaration report into a unified
// edit page. Reads the declaration main records (tpo_declare_main_tsd: org, skssqq, skssqz,
// templatetype, taxauthority, billno, billstatus) and shows the report page (bdtaxr_declare_report,
// in container "flexcontent") with the request in its "declareRequestData" parameter.
package kd.taxc.bdtaxr.formplugin.taxdeclare.helper.edit;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.UnifiedDeclareReportEditFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.UnifiedDeclareReportEditService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclarePageHelper {
    private static final String MAIN = "tpo_declare_main_tsd";
    private static final String REPORT_PAGE = "bdtaxr_declare_report";
    private final IFormView view;

    public DeclarePageHelper(IFormView view) {
        this.view = view;
    }

    /** What tells declarations of the same org and period apart: the tax authority, when the template's service gives one. */
    public QFilter getDeclareMainQueryParams() {
        QFilter filter = new QFilter("1", "=", "1");
        String taxauthority = UnifiedDeclareReportEditFactory.getInstance(view).getMainTableExtendParams().get("taxauthority");
        if (taxauthority != null && !taxauthority.isEmpty()) {
            filter.and(new QFilter("taxauthority", "=", Long.valueOf(taxauthority)));
        }
        return filter;
    }

    /**
     * Shows the report of the org and period: the existing declaration (its id and number), else a
     * new id and the number in the page cache; edit or read; refresh asks the report to fetch its
     * data again. The declaration's bill status is handed to the template's service.
     */
    public void loadData(long orgId, Date startDate, Date endDate, boolean edit, boolean refresh) {
        UnifiedDeclareReportEditService service = UnifiedDeclareReportEditFactory.getInstance(view);
        String templateType = service.getTemplateType();
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("skssqq", "=", DateUtils.trunc(startDate)))
                .and(new QFilter("skssqz", "=", DateUtils.trunc(endDate))).and(new QFilter("templatetype", "=", templateType))
                .and(getDeclareMainQueryParams());
        DynamicObject main = QueryServiceHelper.queryOne(MAIN, "id,billno,billstatus", new QFilter[] {filter});
        Long id;
        String billno;
        if (main != null) {
            id = main.getLong("id");
            billno = main.getString("billno");
        } else {
            id = DeclareServiceHelper.generateSBBId(MAIN);
            billno = view.getPageCache().get("billno");
        }
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setId(id);
        requestModel.setOrgId(orgId);
        requestModel.setBillNo(billno);
        requestModel.setTemplateType(templateType);
        requestModel.setSkssqq(DateUtils.format(startDate));
        requestModel.setSkssqz(DateUtils.format(endDate));
        requestModel.setOperation(edit ? "edit" : "read");
        requestModel.setRefresh(refresh);
        requestModel = service.setRequestModel(requestModel);
        view.getPageCache().put("sbbid", String.valueOf(id));

        Map<String, Object> params = new HashMap<>();
        params.put("templatetype", templateType);
        params.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(REPORT_PAGE);
        parameter.setCustomParams(params);
        parameter.setStatus(edit ? OperationStatus.EDIT : OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("flexcontent");
        view.showForm(parameter);
        if (main != null) {
            service.setExtendsControlsByBillstatus(main.getString("billstatus"));
        }
    }
}
