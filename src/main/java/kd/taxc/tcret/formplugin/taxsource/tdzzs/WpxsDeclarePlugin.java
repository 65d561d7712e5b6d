/*
 * Drives a land-VAT declaration form for one tax-source project (tdzzsxm). Once the project and
 * both period dates are set, afterPropertyChanged looks up an existing tcvat_nsrxx record for that
 * project, the latwp template and that period. If it finds one, the form opens read-only; if not,
 * it generates a new declaration id and bill number and opens in edit mode with refresh. The page
 * cache carries taxsourceid, sbbid, the bill number and the period strings between handlers. On an
 * edit refresh, setRequestModel runs the fetch engine inside a transaction, and closing the view
 * deletes template data for a new declaration that was never stored.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs;

import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPlugin;
import kd.taxc.tcret.business.taxsource.tdzzs.TdzzsTaxSourceService;
import kd.taxc.tcret.common.utils.EngineUtils;
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.SyOrgListener;
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.SySkssqzListener;
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.XmListener;

public class WpxsDeclarePlugin extends AbstractDeclareReportPlugin implements BeforeF7SelectListener {

    private static Log LOGGER = LogFactory.getLog(WpxsDeclarePlugin.class);

    private final static String TDM_TDZZS_WPXSSWDJ = "tdm_tdzzs_wpxsswdj";

    /**
     * Shared by every instance and filled once by the static block; the constructor hands this
     * same list to the base class.
     */
    private static List<IControlListener> controlListeners = new ArrayList<>();
    static {
        controlListeners.add(new SyOrgListener());
        controlListeners.add(new XmListener());
        controlListeners.add(new SySkssqzListener());
    }
    public WpxsDeclarePlugin() {
        super.setControlListeners(controlListeners);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin so that beforeF7Select can limit the project list to the chosen
        // tax organization.
        BasedataEdit contract = getControl("tdzzsxm");
        contract.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // When the form is opened with a project in its parameters, the fields and the page cache
        // are filled from those parameters and the declaration page is opened straight away, so
        // nothing has to be picked by hand.
        if (customParams.containsKey("tdzzsxm")) {
            this.getModel().setValue("tdzzsxm", customParams.get("tdzzsxm"));
            this.getModel().setValue("skssqq", customParams.get("skssqq"));
            this.getModel().setValue("skssqz", customParams.get("skssqz"));
            this.getPageCache().put("taxsourceid", (String) customParams.get("tdzzsxm"));
            this.getPageCache().put("skssqq", (String) customParams.get("skssqq"));
            this.getPageCache().put("skssqz", (String) customParams.get("skssqz"));
            openDeclarePage(false);
        }
    }

    @Override
    public Map<String, Object> getExtendParams() {
        Map<String, Object> extendParams = new HashMap<>();
        // Returns an empty map when no project is selected.
        DynamicObject xm = (DynamicObject)getModel().getValue("tdzzsxm");
        if(EmptyCheckUtils.isNotEmpty(xm)) {
            extendParams.put("tdzzsxm", xm.getString("id"));
        }
        return extendParams;
    }

    @Override
    public String getTemplateType() {
        return "latwp";
    }

    @Override
    protected String[] getTaxLimits() {
        // The tax limit is the project's paymentdeadline, returned as a one-element array; without
        // a project the base class decides.
        DynamicObject xm = (DynamicObject)getModel().getValue("tdzzsxm");
        if(xm != null) {
            String taxlimit = xm.getString("paymentdeadline");
            return new String[] {taxlimit};
        }
        return super.getTaxLimits();
    }

    @Override
    protected void setRequestModel(DeclareRequestModel requestModel) {

        // The cached project id is sent under both keys, so setRequestModel needs taxsourceid to
        // be in the page cache beforehand.
        requestModel.addBusinessValue("taxsourceid", getPageCache().get("taxsourceid"));
        requestModel.addBusinessValue("latprojectid", getPageCache().get("taxsourceid"));
        Map<String, Object> extendParams = new HashMap<>();
        extendParams.put("taxsourceid", getPageCache().get("taxsourceid"));
        extendParams.put("taxsourcetype", "tdm_tdzzs_clearing_unit");
        requestModel.setExtendParams(extendParams);
        String operation = requestModel.getOperation();
        Boolean refresh = requestModel.getRefresh();
        // Only a new declaration (edit with refresh, as afterPropertyChanged sets it when no
        // record exists) triggers fetching; read mode and plain edits skip it.
        if(refresh && "edit".equals(operation)) {
            runFetchEngine(requestModel, extendParams);
        }
    }

    private void runFetchEngine(DeclareRequestModel requestModel, Map<String, Object> extendParams) {
        // Joins or opens a transaction. Any exception marks it for rollback, is logged and
        // rethrown, and the handle is closed in every case.
        TXHandle txHandle = TX.required();
        try {
            // The engine gets the org id and period strings, plus custom values: the org relations
            // valid in that period, the project id parsed from the cached taxsourceid as yjxm, and
            // the declaration id as a string.
            EngineModel engineModel = new EngineModel(requestModel.getOrgId().toString(), requestModel.getSkssqq(),requestModel.getSkssqz());
            engineModel.getCustom().put("FromClass", "TdzzsWpAutoCollectEngine");
            List<Long> orgids = Longs.asList(requestModel.getOrgId());
            Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgids, DateUtils.stringToDate2(requestModel.getSkssqq()), DateUtils.stringToDate2(requestModel.getSkssqz()));
            engineModel.addCustom("OrgRelationMap",orgRelationMap);
            engineModel.addCustom("yjxm", Long.parseLong((String) extendParams.get("taxsourceid")));
            String sbbid = String.valueOf(requestModel.getId());
            engineModel.addCustom("sbbid", sbbid);
            EngineUtils.execute(Collections.singletonList(engineModel));
        } catch (Exception ex) {
            txHandle.markRollback();
            LOGGER.error("runFetchEngine error", ex);
            throw ex;
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }

    @Override
    protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
        // Caches the project id as a string so that setRequestModel can read it later.
        Long taxsourceid = nsrxx.getLong("taxsourceid");
        getModel().setValue("tdzzsxm", taxsourceid);
        getPageCache().put("taxsourceid", String.valueOf(taxsourceid));
    }


    @Override
    public boolean initModelValue(boolean orgChange, String orgId) {
        // Returns false for every orgChange and orgId.
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        String key = evt.getItemKey();
        // A bar_reset click does not reach the base handler; the reset is done in afterDoOperation
        // through super.reset() instead.
        if("bar_reset".equals(key)) return;
        super.itemClick(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String key = afterDoOperationEventArgs.getOperateKey();
        if("bar_reset".equals(key)) super.reset();
        else super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public boolean checkBeforeSave(BeforeDoOperationEventArgs args) {
        // The save check runs only after the base check has passed. Any non-empty message from
        // checkOfWpsySave for the org and project ids is shown as an error, and the save is
        // refused.
        boolean b = super.checkBeforeSave(args);
        String key = ((Donothing) args.getSource()).getOperateKey();
        if ("save".equals(key) && b) {
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            DynamicObject xm = (DynamicObject)getModel().getValue("tdzzsxm");
            String msg = TdzzsTaxSourceService.checkOfWpsySave(org.getLong("id"), xm.getLong("id"));
            boolean success = EmptyCheckUtils.isEmpty(msg);
            if (!success) {
                this.getView().showErrorNotification(msg);
            }
            return success;
        }
        return b;
    }

    @Override
    protected void closeView() {
        // Template data is cleaned up before the base class closes the view.
        deleteDiscardTempData();

        super.closeView();
    }


    /**
    * @Description:  设置F7过滤
    */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // With no tax organization chosen, the picker is cancelled with a tip; otherwise it lists
        // only projects whose taxorg equals the chosen org id.
        if ("tdzzsxm".equals(evt.getProperty().getName())) {
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            if(org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织", "WpxsDeclarePlugin_0", "taxc-tcret"));
                evt.setCancel(true);
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(new QFilter("taxorg", "=", org.getLong("id")));//拼装过滤条件
        }
    }


    private void deleteDiscardTempData() {
        // Applies only in edit mode with a cached sbbid. If no tcvat_nsrxx row has that id, the
        // declaration was never stored, so the latwp template entities for that id are deleted.
        String operationStatus = (String)getPageCache().get("operation");
        String sbbid =  getPageCache().get("sbbid");
        if("edit".equals(operationStatus) && EmptyCheckUtils.isNotEmpty(sbbid)) {
            boolean exists = QueryServiceHelper.exists("tcvat_nsrxx", Long.parseLong(sbbid));
            if(!exists) {
                SourceOperateHelper.deleteSourceTpEntity(this.getTemplateType(), EmptyCheckUtils.isEmpty(sbbid) ? null : Long.parseLong(sbbid));
            }
        }
    }

    @Override
    public void afterPropertyChanged(PropertyChangedArgs args, String changetype) {
        String name = args.getProperty().getName();
        // A change to skssqq alone never reloads. Any other property change, including skssqz,
        // reloads when the project and both dates are set.
        if("skssqq".equals(name)) return;
        DynamicObject xm = (DynamicObject)getModel().getValue("tdzzsxm");
        Date skssqq = (Date) getModel().getValue("skssqq");
        Date skssqz = (Date) getModel().getValue("skssqz");

        if(xm != null && skssqq!= null && skssqz != null) {
            String operationStatus = "read";
            boolean refresh = false;
            // Matches on the exact project, the latwp type and both period dates.
            QFilter q1 = new QFilter("taxsourceid", "=", xm.getLong("id"));
            QFilter q2 = new QFilter("type", "=", "latwp");
            QFilter q3 = new QFilter("skssqq", "=", skssqq);
            QFilter q4 = new QFilter("skssqz", "=", skssqz);
            DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billno", new QFilter[]{q1, q2, q3, q4});

            Long sbbid;
            String billno;
            // With no stored record, a new id and bill number are generated for
            // TDM_TDZZS_WPXSSWDJ, and the page opens in edit mode with refresh. Otherwise the
            // stored id and bill number are reused in read mode without refresh.
            if (nsrxx == null) {
                operationStatus = "edit";
                refresh = true;
                sbbid = DeclareServiceHelper.generateSBBId(TDM_TDZZS_WPXSSWDJ);
                billno = DeclareServiceHelper.generateSBBNo(TDM_TDZZS_WPXSSWDJ);
            } else {
                sbbid = nsrxx.getLong("id");
                billno = nsrxx.getString("billno");
            }

            getModel().setValue("declarenumber", billno);
            // deleteDiscardTempData and queryNsrxx read these cached values.
            getPageCache().put("sbbid", String.valueOf(sbbid));
            getPageCache().put("sbbbillno", billno);
            getPageCache().put("skssqq", DateUtils.format(skssqq));
            getPageCache().put("skssqz", DateUtils.format(skssqz));

            showInnerPage(refresh, operationStatus);
        }
    }

    @Override
    protected DynamicObject queryNsrxx(String orgId, String templateType, String startdate, String enddate) {
        return YbnsrService.queryYbnsr(getPageCache().get("sbbid"));
    }
}
