// Stand-in for the shared tax module (kd.taxc.bdtaxr): base of the declaration forms of one report
// template. The form holds org, skssqq and skssqz; it hands every field change to its listeners,
// shows the report page (bdtaxr_declare_report, in container "flexcontent") for the declaration of
// the org and period, and on save writes the declaration record (tcvat_nsrxx: id, billno, org,
// type = template type, skssqq, skssqz, taxsourceid, billstatus, declarestatus, paystatus).
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public abstract class AbstractDeclareReportPlugin extends AbstractFormPlugin implements IDeclareHandler {
    private static final String NSRXX = "tcvat_nsrxx";
    private static final String REPORT_PAGE = "bdtaxr_declare_report";
    private List<IControlListener> controlListeners = new ArrayList<>();

    public void setControlListeners(List<IControlListener> controlListeners) {
        this.controlListeners = controlListeners == null ? new ArrayList<>() : controlListeners;
    }

    public abstract String getTemplateType();

    /**
     * Opened on a declaration (parameter "sbbid"): that declaration, read only. Otherwise the org
     * of the parameter "orgid" (else the current org) and initModelValue's defaults.
     */
    @Override
    public void afterCreateNewData(java.util.EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object sbbid = params.get("sbbid");
        if (sbbid != null && !String.valueOf(sbbid).isEmpty()) {
            DynamicObject nsrxx = BusinessDataServiceHelper.loadSingle(Long.valueOf(String.valueOf(sbbid)), NSRXX);
            if (nsrxx != null) {
                getModel().setValue("org", nsrxx.get("org"));
                getModel().setValue("skssqq", nsrxx.getDate("skssqq"));
                getModel().setValue("skssqz", nsrxx.getDate("skssqz"));
                getModel().setValue("declarenumber", nsrxx.getString("billno"));
                cacheDeclaration(nsrxx.getLong("id"), nsrxx.getString("billno"), nsrxx.getDate("skssqq"), nsrxx.getDate("skssqz"));
                doInLoadFromHyperLinkClick(nsrxx);
                showInnerPage(false, "read");
                return;
            }
        }
        Object org = params.get("orgid");
        String orgId = org != null ? String.valueOf(org) : String.valueOf(RequestContext.get().getOrgId());
        initModelValue(false, orgId);
    }

    /** Every field change goes to each listener, which may go on to afterPropertyChanged. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        for (IControlListener listener : controlListeners) {
            listener.propertyChanged(e, this, getView(), getPageCache(), getModel());
        }
    }

    /** With org and period set: the declaration of that org and period is opened. */
    @Override
    public void afterPropertyChanged(PropertyChangedArgs args, String changetype) {
        openDeclarePage(true);
    }

    /**
     * Opens the declaration of the form's org and period: the saved one read only, else a new id
     * and number in edit (refresh is then always asked). Nothing happens while org or period is
     * missing.
     */
    protected void openDeclarePage(boolean refresh) {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        Date skssqq = (Date) getModel().getValue("skssqq");
        Date skssqz = (Date) getModel().getValue("skssqz");
        if (org == null || skssqq == null || skssqz == null) {
            return;
        }
        DynamicObject nsrxx = queryNsrxx(org.getString("id"), getTemplateType(), DateUtils.format(skssqq), DateUtils.format(skssqz));
        if (nsrxx != null) {
            cacheDeclaration(nsrxx.getLong("id"), nsrxx.getString("billno"), skssqq, skssqz);
            getModel().setValue("declarenumber", nsrxx.getString("billno"));
            showInnerPage(refresh, "read");
        } else {
            Long sbbid = DeclareServiceHelper.generateSBBId(NSRXX);
            String billno = DeclareServiceHelper.generateSBBNo(NSRXX);
            cacheDeclaration(sbbid, billno, skssqq, skssqz);
            getModel().setValue("declarenumber", billno);
            showInnerPage(true, "edit");
        }
    }

    private void cacheDeclaration(Long sbbid, String billno, Date skssqq, Date skssqz) {
        getPageCache().put("sbbid", String.valueOf(sbbid));
        getPageCache().put("sbbbillno", billno);
        getPageCache().put("skssqq", DateUtils.format(skssqq));
        getPageCache().put("skssqz", DateUtils.format(skssqz));
    }

    /** The request for the report page of the cached declaration, with this form's additions. */
    private DeclareRequestModel buildRequestModel(boolean refresh, String operation) {
        DeclareRequestModel requestModel = new DeclareRequestModel();
        String sbbid = getPageCache().get("sbbid");
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        requestModel.setId(sbbid == null || sbbid.isEmpty() ? 0L : Long.parseLong(sbbid));
        requestModel.setOrgId(org == null ? 0L : org.getLong("id"));
        requestModel.setBillNo(getPageCache().get("sbbbillno"));
        requestModel.setTemplateType(getTemplateType());
        requestModel.setSkssqq(getPageCache().get("skssqq"));
        requestModel.setSkssqz(getPageCache().get("skssqz"));
        requestModel.setOperation(operation);
        requestModel.setRefresh(refresh);
        requestModel.setExtendParams(new HashMap<>(getExtendParams()));
        setRequestModel(requestModel);
        return requestModel;
    }

    /** Shows the report page of the cached declaration, in "edit" or "read". */
    protected void showInnerPage(boolean refresh, String operation) {
        getPageCache().put("operation", operation);
        DeclareRequestModel requestModel = buildRequestModel(refresh, operation);
        Map<String, Object> params = new HashMap<>();
        params.put("templatetype", getTemplateType());
        params.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(REPORT_PAGE);
        parameter.setCustomParams(params);
        parameter.setStatus("edit".equals(operation) ? OperationStatus.EDIT : OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("flexcontent");
        getView().showForm(parameter);
    }

    /** bar_edit: the report in edit; bar_close: the form closes. */
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("bar_edit".equals(key) && getPageCache().get("sbbid") != null) {
            showInnerPage(false, "edit");
        } else if ("bar_close".equals(key)) {
            closeView();
        }
    }

    /** A save that checkBeforeSave refuses is cancelled. */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate && "save".equals(((AbstractOperate) args.getSource()).getOperateKey())
                && !checkBeforeSave(args)) {
            args.setCancel(true);
        }
    }

    /** A save needs org, period and a declaration opened. */
    public boolean checkBeforeSave(BeforeDoOperationEventArgs args) {
        if (getModel().getValue("org") == null || getModel().getValue("skssqq") == null || getModel().getValue("skssqz") == null
                || getPageCache().get("sbbid") == null) {
            getView().showErrorNotification("请先选择税务组织和所属税期。");
            return false;
        }
        return true;
    }

    /** After a successful save: the declaration record is written and the report shown read only. */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("save".equals(args.getOperateKey()) && (args.getOperationResult() == null || args.getOperationResult().isSuccess())
                && getPageCache().get("sbbid") != null) {
            saveDeclaration();
            afterSaveSuccessNoTx();
            showInnerPage(false, "read");
        }
    }

    private void saveDeclaration() {
        DeclareRequestModel requestModel = buildRequestModel(false, "edit");
        DynamicObject nsrxx = BusinessDataServiceHelper.loadSingle(requestModel.getId(), NSRXX);
        if (nsrxx == null) {
            nsrxx = BusinessDataServiceHelper.newDynamicObject(NSRXX);
            nsrxx.set("id", requestModel.getId());
            nsrxx.set("billstatus", "A");
            nsrxx.set("declarestatus", "editing");
            nsrxx.set("paystatus", "unpaid");
        }
        nsrxx.set("billno", requestModel.getBillNo());
        nsrxx.set("org", getModel().getValue("org"));
        nsrxx.set("type", getTemplateType());
        nsrxx.set("skssqq", DateUtils.stringToDate(requestModel.getSkssqq()));
        nsrxx.set("skssqz", DateUtils.stringToDate(requestModel.getSkssqz()));
        Object taxsourceid = requestModel.getBusinessValue().get("taxsourceid");
        if (taxsourceid != null && !String.valueOf(taxsourceid).isEmpty()) {
            nsrxx.set("taxsourceid", Long.valueOf(String.valueOf(taxsourceid)));
        }
        SaveServiceHelper.save(new DynamicObject[] {nsrxx});
    }

    /** Runs after the declaration is saved, outside its transaction; nothing by default. */
    protected void afterSaveSuccessNoTx() {
    }

    /** Drops the declaration's staged source data and shows the report again in edit, fetching anew. */
    protected void reset() {
        String sbbid = getPageCache().get("sbbid");
        if (sbbid == null || sbbid.isEmpty()) {
            return;
        }
        SourceOperateHelper.deleteSourceTpEntity(getTemplateType(), Long.parseLong(sbbid));
        showInnerPage(true, "edit");
    }

    protected void closeView() {
        getView().close();
    }

    /** Extra parameters of the report request; none by default. */
    public Map<String, Object> getExtendParams() {
        return new HashMap<>();
    }

    protected String[] getTaxLimits() {
        return new String[] {"month"};
    }

    /** The form's own additions to the report request; none by default. */
    protected void setRequestModel(DeclareRequestModel requestModel) {
    }

    /** Fills the form's own fields from a declaration opened by its id; nothing by default. */
    protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
    }

    /**
     * Defaults of a new form: the org (when it has none) and the previous month. Returns whether
     * it set them.
     */
    public boolean initModelValue(boolean orgChange, String orgId) {
        if (orgId == null || "0".equals(orgId)) {
            return false;
        }
        if (getModel().getValue("org") == null) {
            getModel().setValue("org", Long.valueOf(orgId));
        }
        Date start = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
        getModel().setValue("skssqq", start);
        getModel().setValue("skssqz", DateUtils.getLastDateOfMonth(start));
        return true;
    }

    /** The saved declaration of the org, template and period (tcvat_nsrxx), or null. */
    protected DynamicObject queryNsrxx(String orgId, String templateType, String startdate, String enddate) {
        if (orgId == null || startdate == null || enddate == null) {
            return null;
        }
        QFilter filter = new QFilter("org", "=", Long.valueOf(orgId)).and(new QFilter("type", "=", templateType))
                .and(new QFilter("skssqq", "=", DateUtils.stringToDate(startdate)))
                .and(new QFilter("skssqz", "=", DateUtils.stringToDate(enddate)));
        return QueryServiceHelper.queryOne(NSRXX, "id,billno,billstatus,taxsourceid", new QFilter[] {filter});
    }
}
