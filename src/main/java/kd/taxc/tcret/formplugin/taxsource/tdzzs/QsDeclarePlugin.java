/*
 * Runs a declaration report of template type "latqs", where the user picks a project in "tdzzsxm"
 * and a tax period. The page cache is the shared state: keys "taxsourceid", "sbbid", "sbbbillno",
 * "skssqq" and "skssqz" are written by the load, hyperlink and property-change handlers.
 * setRequestModel and queryNsrxx then read them back. The project picker is limited to records of
 * the selected tax organization. Once a project and both dates are set, the report id and bill
 * number are either reused from an existing "tcvat_nsrxx" record or newly generated, and the inner
 * page is shown for editing.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPlugin;
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.QsSkssqzListener;
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.QsXmListener;
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.SyOrgListener;

public class QsDeclarePlugin extends AbstractDeclareReportPlugin implements BeforeF7SelectListener {
    private static final String TCRET_TDZZS_QSSYXX = "tcret_tdzzs_qssyxx";
    /**
     * This one static list is shared by every instance. It is filled once in the static block and
     * handed to each instance in the constructor.
     */
    private static List<IControlListener> controlListeners = new ArrayList<>();

    static {
        controlListeners.add(new SyOrgListener());
        controlListeners.add(new QsXmListener());
        controlListeners.add(new QsSkssqzListener());
    }

    public QsDeclarePlugin() {
        setControlListeners(controlListeners);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin as the F7 listener on "tdzzsxm" is what routes project lookups
        // through beforeFSelect's organization filter.
        BasedataEdit contract = this.getControl("tdzzsxm");
        contract.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // When the caller passes a project, the fields and cache are prefilled and the declare
        // page opens straight away. The three values are cast to String, so the caller must pass
        // them as strings.
        if(customParams.containsKey("tdzzsxm")){
            getModel().setValue("tdzzsxm", customParams.get("tdzzsxm"));
            getModel().setValue("skssqq", customParams.get("skssqq"));
            getModel().setValue("skssqz", customParams.get("skssqz"));
            getPageCache().put("taxsourceid", (String) customParams.get("tdzzsxm"));
            getPageCache().put("skssqq", (String) customParams.get("skssqq"));
            getPageCache().put("skssqz", (String) customParams.get("skssqz"));
            openDeclarePage(false);
        }
    }

    /**
     * The map holds the project's id under "tdzzsxm" only when a project is selected; otherwise it
     * is empty.
     */
    public Map<String, Object> getExtendParams() {
        Map<String, Object> extendParams = new HashMap<>();
        DynamicObject xm = (DynamicObject) getModel().getValue("tdzzsxm");
        if(EmptyCheckUtils.isNotEmpty(xm)){
            extendParams.put("tdzzsxm", xm.getString("id"));
        }
        return extendParams;
    }

    public String getTemplateType() {
        return "latqs";
    }

    protected void setRequestModel(DeclareRequestModel requestModel) {
        // The cached taxsourceid is sent twice: once as a business value, and once in the extend
        // params together with the fixed taxsourcetype. If the cache lacks the key, both get null.
        requestModel.addBusinessValue("taxsourceid", getPageCache().get("taxsourceid"));
        Map<String, Object> extendParams = new HashMap<>();
        extendParams.put("taxsourcetype", "tdm_tdzzs_clearing_unit");
        extendParams.put("taxsourceid", getPageCache().get("taxsourceid"));
        requestModel.setExtendParams(extendParams);
    }

    /**
     * Loading from a hyperlink takes the project from the record's taxsourceid and caches it as a
     * string for setRequestModel.
     */
    protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
        Long taxsourceid = nsrxx.getLong("taxsourceid");
        getModel().setValue("tdzzsxm", taxsourceid);
        getPageCache().put("taxsourceid", String.valueOf(taxsourceid));
    }


    public boolean initModelValue(boolean orgChange, String orgId) {
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // A "bar_reset" click skips the base click handling; the reset itself runs after the
        // operation, through super.reset in afterDoOperation.
        if ("bar_reset".equals(key)) {
            return;
        }
        super.itemClick(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String key = afterDoOperationEventArgs.getOperateKey();
        if ("bar_reset".equals(key)) {
            super.reset();
        } else {
            super.afterDoOperation(afterDoOperationEventArgs);
        }
    }

    public void afterSaveSuccessNoTx() {

    }

    /**
     * Picking a project needs an organization first. Without one, a tip is shown and the lookup is
     * cancelled. Otherwise the list is filtered to records whose taxorg equals the organization
     * id. The cast assumes the F7 opens a list form.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if ("tdzzsxm".equals(evt.getProperty().getName())) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择税务组织", "QsDeclarePlugin_0", "taxc-tcret", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(new QFilter("taxorg", "=", org.getLong("id")));
        }
    }

    public void afterPropertyChanged(PropertyChangedArgs args, String changetype) {
        DynamicObject xm = (DynamicObject) getModel().getValue("tdzzsxm");
        Date skssqq = (Date) getModel().getValue("skssqq");
        Date skssqz = (Date) getModel().getValue("skssqz");
        // Nothing happens until project, start date and end date are all filled, so partial edits
        // trigger no lookup or id generation.
        if(xm == null || skssqq == null || skssqz == null){
            return;
        }
        QFilter q1 = new QFilter("taxsourceid", "=", xm.getLong("id"));
        QFilter q2 = new QFilter("type", "=", getTemplateType());
        // The lookup matches both project and template type "latqs". A match reuses its id and
        // bill number, so reopening the same project keeps one report.
        DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billno", new QFilter[]{q1, q2});
        Long sbbid;
        String billno;
        if (nsrxx == null) {
            sbbid = DeclareServiceHelper.generateSBBId(TCRET_TDZZS_QSSYXX);
            billno = DeclareServiceHelper.generateSBBNo(TCRET_TDZZS_QSSYXX);
        } else {
            sbbid = nsrxx.getLong("id");
            billno = nsrxx.getString("billno");
        }
        getModel().setValue("declarenumber", billno);
        getPageCache().put("sbbid", String.valueOf(sbbid));
        getPageCache().put("sbbbillno", billno);
        // Dates are cached as formatted strings because the page cache stores strings only.
        getPageCache().put("skssqq", DateUtils.format(skssqq));
        getPageCache().put("skssqz", DateUtils.format(skssqz));
        // The inner page is shown only after sbbid, the bill number and both dates are cached,
        // because it depends on those keys.
        showInnerPage(true, "edit");
    }

    /**
     * All four parameters are ignored; the record is looked up by the report id that
     * afterPropertyChanged cached under "sbbid".
     */
    protected DynamicObject queryNsrxx(String orgId, String templateType, String startdate, String enddate) {
        return YbnsrService.queryYbnsr(getPageCache().get("sbbid"));
    }
}
