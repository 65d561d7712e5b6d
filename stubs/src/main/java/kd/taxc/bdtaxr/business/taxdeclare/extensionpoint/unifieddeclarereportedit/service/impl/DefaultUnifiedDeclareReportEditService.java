// Stand-in for the shared tax module (kd.taxc.bdtaxr): the default behaviour of the unified
// declaration edit page, which a template's own service overrides. It acts on the page's view.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.UnifiedDeclareReportEditService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DefaultUnifiedDeclareReportEditService implements UnifiedDeclareReportEditService {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    /** A new page: the org (when the page has none) and the previous full period. */
    public void initPeriod(String orgId, Map<String, Object> customParams) {
        if (orgId != null && view.getModel().getValue("org") == null) {
            view.getModel().setValue("org", orgId);
        }
        initStartAndEndDate(false);
    }

    /** The previous full period of the first tax limit (month, season, halfyear, year), and its bill number. */
    protected void initStartAndEndDate(boolean orgChange) {
        String[] limits = getTaxLimits();
        String limit = limits == null || limits.length == 0 || limits[0] == null ? "month" : limits[0];
        Date now = new Date();
        Date start;
        Date end;
        switch (limit) {
            case "year":
                start = DateUtils.getFirstDateOfYear(DateUtils.addYear(now, -1));
                end = DateUtils.getLastDateOfYear(start);
                break;
            case "halfyear":
                start = DateUtils.getFirstDateOfHalfYear(DateUtils.addMonth(now, -6));
                end = DateUtils.getLastDateOfHalfYear(start);
                break;
            case "season":
                start = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(now, -3));
                end = DateUtils.getLastDateOfSeason(start);
                break;
            default:
                start = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(now, -1));
                end = DateUtils.getLastDateOfMonth(start);
                break;
        }
        view.getModel().setValue("skssqq", start);
        view.getModel().setValue("skssqz", end);
        setBillNumber(DateUtils.format(start), DateUtils.format(end));
    }

    /** The page's opening parameters, as given. */
    public Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        return customParams;
    }

    /** Extra header values the declaration's main record is told apart by; none by default. */
    @Override
    public Map<String, String> getMainTableExtendParams() {
        return new HashMap<>(4);
    }

    /** Adds the header values to the request's extend params. */
    @Override
    public DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        Map<String, Object> extendParams = requestModel.getExtendParams();
        if (extendParams == null) {
            extendParams = new HashMap<>(4);
        }
        extendParams.putAll(getMainTableExtendParams());
        requestModel.setExtendParams(extendParams);
        return requestModel;
    }

    /** The template type the page was opened with (custom parameter "templatetype"). */
    @Override
    public String getTemplateType() {
        Object type = view.getFormShowParameter().getCustomParams().get("templatetype");
        return type == null ? null : String.valueOf(type);
    }

    @Override
    public String[] getTaxLimits() {
        return new String[] {"month"};
    }

    /** Keeps the number the page has, else gives it a new one (field "number", cache "billno"). */
    public void setBillNumber(String skssqq, String skssqz) {
        Object org = view.getModel().getValue("org");
        if (!(org instanceof DynamicObject) || skssqq == null || skssqq.isEmpty() || skssqz == null || skssqz.isEmpty()) {
            return;
        }
        String number = getPageCache().get("billno");
        if (number == null || number.isEmpty()) {
            number = DeclareServiceHelper.generateSBBNo(getTemplateType());
        }
        view.getModel().setValue("number", number);
        getPageCache().put("billno", number);
    }

    /** Whether the page opens with the user's default org. */
    public boolean isDefaultOrg() {
        return true;
    }

    /** The org the page opens with when isDefaultOrg is false; the given one by default. */
    public Long getCustomOrg(Map<String, Object> customParams, Long orgid, Long userId, IFormView view) {
        return orgid;
    }

    /** True when the org's configuration forbids the declaration; nothing forbids it by default. */
    public boolean checkNcpOrgConfig(Long orgid) {
        return false;
    }

    /** Controls shown by the declaration's bill status; nothing changes by default. */
    @Override
    public void setExtendsControlsByBillstatus(String billstatus) {
    }

    public void beforePropertyChanged(PropertyChangedArgs e, String name) {
    }

    public void afterPropertyChanged(PropertyChangedArgs e, String name) {
    }
}
