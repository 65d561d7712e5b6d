/*
 * Runs a multi-step declaration home form: on creation it resolves the organisation, tax office
 * and declare month, from the row named by a sbbid parameter or from menu parameters, checks the
 * organisation, then creates or loads a declaration main record and opens the current step's child
 * form in the tabcontent container through showInnerTbPage. The page cache is the shared state:
 * orgid, taxoffice, declaremonth, sbbid, focuspage, status, OperationStatus, declarepageid,
 * ywjsfa, draft and dtswpw are written by the event handlers and read by later steps. Step buttons
 * and toolbar items move between steps, recalculate, cancel, save through the child page's
 * TaxDeclarePlugin by reflection, or run submit and audit operations. An edit mutex on the sbbid
 * record is taken before editing and released on save, cancel or page release.
 */
package kd.taxc.tcret.formplugin.pbtdeclare;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.business.serviceImpl.mutex.MutexServiceImpl;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.datasynchronize.DataSynchronizeMQSender;
import kd.taxc.bdtaxr.common.mq.datasynchronize.SynchronizeParam;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.declare.DeclareItemServiceHelper;
import kd.taxc.tcret.business.declare.TcretDeclareMainHelper;
import kd.taxc.tcret.business.draft.DraftDateService;
import kd.taxc.tcret.business.draft.DraftWriteBackService;
import kd.taxc.tcret.business.taxsource.TdsTaxSourceServiceHelper;
import kd.taxc.tcret.business.taxsource.writeback.TaxSourceWriteBackService;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

/**
 * 财产和行为税申报主界面
 */
public class PbtDeclareHomePlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(PbtDeclareHomePlugin.class);

    // 页面
    protected static final String FOCUS_PAGE = "focuspage";

    // 按钮
    private static final String STEP_1 = "step1";
    private static final String STEP_2 = "step2";
    private static final String STEP_3 = "step3";
    private static final String TOOL_BAR = "toolbarap";
    /**
     * Second toolbar whose item clicks registerListener subscribes alongside toolbarap, so its
     * items also reach itemClick and beforeItemClick.
     */
    protected static String TOOL_BAR_DECLARE = "toolbarapdeclare";

    private static final String DECLARE_MONTH = "declaremonth";
    private static final String DECLARE_NUMBER = "declarenumber";
    private static final String CHANGE_TYPE_PROPERTY = "propertyChanged";
    private static final String CHANGE_TYPE_CLICK = "click";
    // 是否从新打开申报表
    private static final String NEED_REFRESH = "need_refresh";
    private static final String ISXXWLQY = "isxxwlqy";
    private static final String DETAIL_DECLARE = "detaildeclare";
    private static final String TRANSREGIONAL = "transregional";
    /**
     * Compared with the MessageBoxClosedEvent result value in the isxxwlqy branch of
     * confirmCallBack, not with the MessageBoxResult enum used by the other branches.
     */
    private static final String BTN_YES = "Yes";

    protected static final String ORGID_KEY = "orgid";
    // 税务机关
    protected static final String TAXOFFICE = "taxoffice";
    /**
     * Step keys are numeric strings, and next and forward do arithmetic on them by parsing them as
     * ints, e.g. "1" plus one gives "2". Page 1 is the step whose child model supplies isxxwlqy,
     * transregional and the entryentity rows.
     */
    private static final String PAGE_1 = "1";
    private static final String ID = "id";
    protected static final String RECALC_KEY = "recalc";
    protected static final String READ_ONLY = "readonly";
    protected static final String CONTENT_TAB = "tabcontent";
    /**
     * Value of the ywjsfa cache key that selects the draft engine in runEngine; any other value,
     * including the empty string lastOrNextStep caches by default, selects the plain engine.
     */
    protected static final String YWJSFA_ENBALE = "1";

    /**
     * Step-to-page-type map, replaced in initialize() by TaxStepsConstant.getPbt(); its size is
     * passed to every child page as totalsteps.
     */
    private Map<String, DeclarePageType> declarePageMap = new HashMap<String, DeclarePageType>();

    // 按钮显示隐藏相关
    private Map<String, List<String>> btnMap = new HashMap<String, List<String>>() {{
        // Entries are keyed by focus page and operation status name, e.g. "2-EDIT", and list the
        // toolbar items for that state; the map is passed with the current page and status to
        // PbtDeclareUtil.setBtnVisible. Only pages 1 and 2 have entries.
        put("1-VIEW", Arrays.asList("bar_edit", "bar_selectsbb","bar_close"));
        put("1-EDIT", Arrays.asList("bar_reset", "bar_cancel","bar_close"));
        put("2-VIEW", Arrays.asList("bar_edit", "bar_selectsbb", "bar_viewsource", "bar_submit", "bar_audit", "bar_unaudit", "bar_refresh","bar_close"));
        put("2-EDIT", Arrays.asList("bar_save", "bar_reset", "bar_viewsource", "bar_cancel","bar_close"));
    }};

    @Override
    public void registerListener(EventObject e) {
        // Step buttons step1 to step3 are handled in click(); items of both toolbars go first
        // through beforeItemClick (mutex handling) and then itemClick.
        this.addClickListeners(STEP_1, STEP_2, STEP_3);
        this.addItemClickListeners(TOOL_BAR,TOOL_BAR_DECLARE);
    }

    @Override
    public void initialize() {
        // Runs before afterCreateNewData, so the step map is ready when the loaders light steps
        // and open the first page.
        declarePageMap = TaxStepsConstant.getPbt();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both loaders write the resolved orgid, taxoffice and declaremonth back into this same
        // custom params map, which propertyChanged also updates later.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 从征管台账/首页超链接打开字段会带sbbid
        if (customParams.get("sbbid") != null) {
            // Caching the given sbbid means showInnerTbPage opens that existing declaration
            // instead of newSbb creating a new one.
            this.getPageCache().put("sbbid", String.valueOf(customParams.get("sbbid")));
            loadFromHyperLinkClick(customParams);
        } else {
            loadFromMenuClick(customParams);
        }
    }

    /**
     * 从征管台账/首页超链接打开界面
     */
    private void loadFromHyperLinkClick(Map<String, Object> customParams) {

        // 如果是从超链接打开，则直接进入办税界面
        Object sbbid = customParams.get("sbbid");
        // sbbid may arrive as a String or already as a number; a string is parsed to Long so the
        // id filter compares numerically, e.g. "123" becomes 123L.
        if (sbbid instanceof String) {
            sbbid = Long.parseLong(String.valueOf(sbbid));
        }
        // The tcvat_nsrxx row with this id supplies billno, org, taxauthority and declaredate; its
        // result is used directly, so the id is expected to exist.
        DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "org, billno,taxauthority, declaredate", new QFilter[]{new QFilter(ID, "=", sbbid)});
        String billno = nsrxx.getString("billno");
        this.getModel().setValue(DECLARE_NUMBER, billno);
        this.getPageCache().put(DECLARE_NUMBER, billno);

        String orgid = nsrxx.getString("org");
        this.getModel().setValue(ORGID_KEY, orgid);
        this.getPageCache().put(ORGID_KEY, orgid);
        customParams.put(ORGID_KEY, orgid);
        // The zero-declare parameter chooses between OrgCheckUtil.zeroDeclareCheck and the
        // ordinary OrgCheckUtil.check. A true result from either stops loading: step 1 is lit with
        // status "0" and the page-1 VIEW buttons are set, but no child page is opened and no tax
        // office or month is cached.
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", Long.parseLong(orgid));
        boolean hasLicense = false;
        if(zeroDeclare){
            // allowzero 零申报
            if (OrgCheckUtil.zeroDeclareCheck(this.getView(), orgid, "tcret", null)) {
                PbtDeclareUtil.lightenForStatus(declarePageMap, PAGE_1, "0", this.getView(), this.getPageCache());
                PbtDeclareUtil.setBtnVisible(this.getView(), btnMap, PAGE_1, OperationStatus.VIEW);
                return;
            }
            // The license check runs only on the zero-declare path; on the ordinary path
            // hasLicense keeps its false default.
            hasLicense = LicenseCheckServiceHelper.check(orgid,null,"tcret");
        }else {
            if (OrgCheckUtil.check(this.getView(), orgid, "tcret", null)) {
                PbtDeclareUtil.lightenForStatus(declarePageMap, PAGE_1, "0", this.getView(), this.getPageCache());
                PbtDeclareUtil.setBtnVisible(this.getView(), btnMap, PAGE_1, OperationStatus.VIEW);
                return;
            }
        }
        // Cache values are strings, so the boolean flags are stored as the text "true" or "false".
        this.getPageCache().put("zerodeclare", zeroDeclare ? "true":"false");
        this.getPageCache().put("haslicense", hasLicense ? "false":"true");

        String taxOfficeId = nsrxx.getString("taxauthority");
        this.getModel().setValue(TAXOFFICE, taxOfficeId);
        this.getPageCache().put(TAXOFFICE, taxOfficeId);
        customParams.put(TAXOFFICE, taxOfficeId);

        // The declare date is cached in yyyy-MM-dd form, the format isInvalidInput,
        // createCustomParams and the month filters read back; e.g. a date becomes a ten-character
        // string like "yyyy-MM-dd".
        Date declaremonth = nsrxx.getDate("declaredate");
        this.getModel().setValue(DECLARE_MONTH, declaremonth);
        this.getPageCache().put(DECLARE_MONTH, DateUtils.format(declaremonth, "yyyy-MM-dd"));
        customParams.put(DECLARE_MONTH, this.getPageCache().get(DECLARE_MONTH));
        // 超链接打开必然是有符合的所属期
        showInnerTbPage(PAGE_1, orgid);
    }

    /**
     * 从征管菜单打开界面
     */
    private void loadFromMenuClick(Map<String, Object> customParams) {
        // 初始化界面，如果上级界面没有传所属期，则默认所属期为当前日期
        String declaredate = (String) customParams.get(DECLARE_MONTH);
        // A month given by the caller is cached through initDeclareMonth and is already in
        // customParams; otherwise the current date is used and the cached month is copied back
        // into customParams.
        if(declaredate!=null){
            PbtDeclareUtil.initDeclareMonth(DateUtils.stringToDate(declaredate), this.getModel(), this.getPageCache());
        }else{
            PbtDeclareUtil.initDeclareMonth(new Date(), this.getModel(), this.getPageCache());
            customParams.put(DECLARE_MONTH,this.getPageCache().get(DECLARE_MONTH));
        }
        // The caller's orgid wins; otherwise PbtDeclareUtil.getOrgId picks one from the view. Null
        // from both stops loading with no org cached, so isInvalidInput then rejects every later
        // toolbar, step and operation action.
        String orgid = null != customParams.get(ORGID_KEY) ? String.valueOf(customParams.get(ORGID_KEY)) : PbtDeclareUtil.getOrgId(this.getView());
        if (null == orgid) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础资料进行配置或联系管理员。", "PbtDeclareHomePlugin_14", "taxc-tcret"));
            return;
        }
        // Same organisation check as the hyperlink path, except that after passing it the
        // zerodeclare and haslicense flags are also copied into customParams.
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", Long.parseLong(orgid));
        boolean hasLicense = false;
        if(zeroDeclare){
            // allowzero 零申报
            if (OrgCheckUtil.zeroDeclareCheck(this.getView(), orgid, "tcret", null)) {
                PbtDeclareUtil.lightenForStatus(declarePageMap, PAGE_1, "0", this.getView(), this.getPageCache());
                PbtDeclareUtil.setBtnVisible(this.getView(), btnMap, PAGE_1, OperationStatus.VIEW);
                return;
            }
            hasLicense = LicenseCheckServiceHelper.check(orgid,null,"tcret");
        }else {
            if (OrgCheckUtil.check(this.getView(), orgid, "tcret", null)) {
                PbtDeclareUtil.lightenForStatus(declarePageMap, PAGE_1, "0", this.getView(), this.getPageCache());
                PbtDeclareUtil.setBtnVisible(this.getView(), btnMap, PAGE_1, OperationStatus.VIEW);
                return;
            }
        }
        this.getPageCache().put("zerodeclare", zeroDeclare ? "true":"false");
        customParams.put("zerodeclare", zeroDeclare ? "true":"false");
        this.getPageCache().put("haslicense", hasLicense ? "false":"true");
        customParams.put("haslicense", hasLicense ? "false":"true");
        this.getModel().setValue(ORGID_KEY, orgid);
        this.getPageCache().put(ORGID_KEY, orgid);
        customParams.put(ORGID_KEY, orgid);

        // A tax office passed by the caller wins; otherwise it is looked up from the organisation
        // through PbtDeclareUtil.queryTaxOffice.
        String taxOfficeId = customParams.get(TAXOFFICE) !=null ? (String)customParams.get(TAXOFFICE) : PbtDeclareUtil.queryTaxOffice(orgid);
        this.getModel().setValue(TAXOFFICE, taxOfficeId);
        this.getPageCache().put(TAXOFFICE, taxOfficeId);
        customParams.put(TAXOFFICE, taxOfficeId);
        // 任务生成且尚无一户式申报表时，按一户式申报项目新建申报表，否则新建空申报表
        String declaremonth = this.getPageCache().get(DECLARE_MONTH);
        String taxoffice = this.getPageCache().get(TAXOFFICE);
        // Existing declarations for this org, office and month; together with generatefrom they
        // decide between a pre-filled and an empty new declaration.
        List<Long> sbbIds = TcretDeclareMainHelper.queryYhsSbbIds(orgid, taxoffice, declaremonth);
        String generatefrom = (String) customParams.get("generatefrom");
        // Only a non-empty generatefrom with no existing declaration pre-fills: the declare items
        // are filtered to taxtype yhsaq or yhsac and seed the new main record. For example items
        // yhsaq, hbsaq and yhsac seed it with the two yhs rows. Every other case goes to newSbb()
        // and starts empty.
        if (EmptyCheckUtils.isNotEmpty(generatefrom) && EmptyCheckUtils.isEmpty(sbbIds)) {
            DynamicObjectCollection resultCollection = DeclareItemServiceHelper.queryList(customParams);
            List<DynamicObject> yhsItems = resultCollection.stream().filter(d -> "yhsaq".equals(d.getString("taxtype")) || "yhsac".equals(d.getString("taxtype"))).collect(Collectors.toList());
            DynamicObject dynamicObject = PbtDeclareUtil.createTcretDeclareMain(declaremonth, taxoffice, yhsItems, this.getPageCache().get(ORGID_KEY), PAGE_1);
            String sbbid = dynamicObject.getString("sbbid");
            this.getPageCache().put("sbbid", sbbid);
            // Status "1" marks step 1 as reached; click() allows jumps only to steps not above
            // this value.
            this.getPageCache().put("status", "1");
            this.getModel().setValue(DECLARE_NUMBER, dynamicObject.getString("billno"));
            this.getPageCache().put(DECLARE_NUMBER, dynamicObject.getString("billno"));
            // New declarations start in EDIT, which showInnerTbPage, runEngine and lastOrNextStep
            // read from the cache.
            this.getPageCache().put("OperationStatus", OperationStatus.EDIT.name());
            showInnerTbPage(PAGE_1, this.getPageCache().get(ORGID_KEY));
        } else {
            newSbb();
        }
    }

    /**
     * 新增申报表
     */
    private void newSbb() {
        // Creates an empty main record for the cached month, office and org, caches its sbbid and
        // billno, sets status "1" and EDIT, and opens step 1. propertyChanged calls it after month
        // and office changes, so each such change starts a new declaration.
        String declaremonth = this.getPageCache().get(DECLARE_MONTH);
        String taxoffice = this.getPageCache().get(TAXOFFICE);
        DynamicObject dynamicObject = PbtDeclareUtil.createTcretDeclareMain(declaremonth, taxoffice, new DynamicObjectCollection(), this.getPageCache().get(ORGID_KEY), PAGE_1);
        String sbbid = dynamicObject.getString("sbbid");
        this.getPageCache().put("sbbid", sbbid);
        this.getPageCache().put("status", "1");
        this.getModel().setValue(DECLARE_NUMBER, dynamicObject.getString("billno"));
        this.getPageCache().put(DECLARE_NUMBER, dynamicObject.getString("billno"));
        this.getPageCache().put("OperationStatus", OperationStatus.EDIT.name());
        showInnerTbPage(PAGE_1, this.getPageCache().get(ORGID_KEY));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String name = e.getProperty().getName();
        // Only the first entry of the change set is examined; a null entry ends handling without
        // touching the cache.
        ChangeData changeData = e.getChangeSet()[0];
        if (null == changeData) {
            return;
        }
        Object newValue = changeData.getNewValue();
        // Any change of org, month or office resets the reached-step marker to 1 before the
        // branch-specific handling.
        this.getPageCache().put("status", "1");

        switch (name) {
            case ORGID_KEY:

                // Clearing the org empties the cached orgid, which makes isInvalidInput reject
                // later actions until an org is chosen.
                DynamicObject newOrg = (DynamicObject) changeData.getNewValue();
                if (null == newOrg) {
                    this.getPageCache().put(ORGID_KEY, null);
                    return;
                }
                String neworgid = newOrg.getString("id");
                String appid = this.getView().getFormShowParameter().getAppId();

                // When the new org fails its check, the model is set back to the cached previous
                // org, which raises propertyChanged again with that org; with no previous org
                // nothing is restored and the cache keeps null.
                boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", Long.parseLong(neworgid));
                boolean hasLicense = false;
                if(zeroDeclare){
                    // allowzero 零申报
                    if (OrgCheckUtil.zeroDeclareCheck(this.getView(), neworgid, "tcret", null)) {
                        if (null == this.getPageCache().get(ORGID_KEY)) {
                            return;
                        }
                        // 更新为老的税务组织
                        this.getModel().setValue(ORGID_KEY, this.getPageCache().get(ORGID_KEY));
                        return;
                    }
                    // selectSbb marks a real org switch, meaning the new id differs from the
                    // cached one; it is consumed below when the tax office stays the same.
                    if(!neworgid.equals(this.getPageCache().get(ORGID_KEY))){
                        this.getPageCache().put("selectSbb","true");
                    }
                    this.getPageCache().put(ORGID_KEY, neworgid);
                    hasLicense = LicenseCheckServiceHelper.check(neworgid,null,"tcret");
                }else {
                    if (OrgCheckUtil.check(this.getView(), neworgid, appid, null)) {
                        if (null == this.getPageCache().get(ORGID_KEY)) {
                            return;
                        }
                        // 更新为老的税务组织
                        this.getModel().setValue(ORGID_KEY, this.getPageCache().get(ORGID_KEY));
                        return;
                    }
                    if(!neworgid.equals(this.getPageCache().get(ORGID_KEY))){
                        this.getPageCache().put("selectSbb","true");
                    }
                    this.getPageCache().put(ORGID_KEY, neworgid);
                }
                this.getPageCache().put("zerodeclare", zeroDeclare ? "true":"false");
                this.getPageCache().put("haslicense", hasLicense ? "false":"true");
                // 更改组织会相应地更改税务机关
                String newTaxOffice = PbtDeclareUtil.queryTaxOffice(neworgid);
                // A real org switch that keeps the same tax office creates the new declaration
                // right here. Otherwise taxoffice is set on the model, and the TAXOFFICE branch
                // below creates it. Example: moving between two orgs that share office 100 calls
                // newSbb() here; moving to an org with office 200 goes through the TAXOFFICE
                // branch.
                String oldTaxOffice = this.getPageCache().get(TAXOFFICE);
                // 如果更改的税务机关与原来的税务机关一样，则不触发税务机关的更改
                if (newTaxOffice.equals(oldTaxOffice) && this.getPageCache().get("selectSbb")!=null) {
                    this.getPageCache().remove("selectSbb");
                    newSbb();
                    return;
                }
                this.getModel().setValue(TAXOFFICE, newTaxOffice);
                return;
            case DECLARE_MONTH:
                // A cleared month falls back to the current date instead of leaving the cached
                // month empty.
                if (null == newValue) {
                    PbtDeclareUtil.initDeclareMonth(new Date(), this.getModel(), this.getPageCache());
                    return;
                }
                // Months before a fixed cutoff are rejected and the model is reset to the cached
                // month. The string comparison works because both sides are yyyy-MM-dd text, which
                // sorts in date order.
                if (DateUtils.format((Date) this.getModel().getValue(DECLARE_MONTH), "yyyy-MM-dd").compareTo("2021-06-01") < 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("财产和行为税纳税申报从2021年6月1日开始执行。", "PbtDeclareHomePlugin_13", "taxc-tcret"));
                    this.getModel().setValue(DECLARE_MONTH, this.getPageCache().get(DECLARE_MONTH));
                    return;
                }
                // An accepted month is cached and copied into customParams before newSbb() creates
                // a declaration for it.
                this.getPageCache().put(DECLARE_MONTH, DateUtils.format((Date) this.getModel().getValue(DECLARE_MONTH), "yyyy-MM-dd"));
                customParams.put(DECLARE_MONTH, this.getPageCache().get(DECLARE_MONTH));
                newSbb();
                break;
            case TAXOFFICE:
                // Clearing the office caches null, so isInvalidInput blocks further actions until
                // an office is chosen again.
                if (null == newValue) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务机关”。", "PbtDeclareHomePlugin_9", "taxc-tcret"));
                    this.getPageCache().put(TAXOFFICE, null);
                    return;
                }
                // The new value is read back from the model as a DynamicObject and only its id is
                // cached and passed on.
                DynamicObject taxoffice = (DynamicObject) this.getModel().getValue(TAXOFFICE);
                this.getPageCache().put(TAXOFFICE, taxoffice.getString("id"));
                customParams.put(TAXOFFICE, taxoffice.getString("id"));
                newSbb();
                break;

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Every toolbar action first requires a cached focus page, org, tax office and month.
        if (isInvalidInput()) {
            return;
        }

        String key = evt.getItemKey();
        // Except for bar_selectsbb, which is how a declaration is chosen, each item needs a cached
        // sbbid.
        if (!"bar_selectsbb".equals(key) && StringUtil.isBlank(this.getPageCache().get("sbbid"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择申报表。", "PbtDeclareHomePlugin_15", "taxc-tcret"));
            return;
        }
        // 申报导航操作校验是否启用税务组织
        if (Objects.equals("next", key) || Objects.equals("bar_save", key)) {
            // next and bar_save also require the selected org to be valid tax main data; with no
            // org in the model this check is skipped.
            DynamicObject org = (DynamicObject) getModel().getValue("orgid");
            if (org != null) {
                if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "PbtDeclareHomePlugin_30", "taxc-tcret"));
                    return;
                }
            }
        }
        switch (key) {
            case "next":
            case "forward":
                lastOrNextStep(key);
                break;
            case "bar_refresh":
                // Reopens the current step with the current cache state and operation status.
                showInnerTbPage(this.getPageCache().get(FOCUS_PAGE), this.getPageCache().get(ORGID_KEY));
                break;
            case "bar_reset":
                recale();
                break;
            case "bar_cancel":
                // Unsaved changes are detected per step: page 1 asks the child model's
                // data-changed flag, other pages count entries in the updata_cellid map of the
                // child page cache, where any entry counts as a change.
                String focuspage = this.getPageCache().get(FOCUS_PAGE);
                IFormView childPage = this.getView().getView(this.getPageCache().get("declarepageid"));
                // 判断数据是否有改动
                boolean dataChanged;
                if(PAGE_1.equals(focuspage)){
                    dataChanged = childPage.getModel().getDataChanged();
                }else{
                    IPageCache childPageCache = childPage.getPageCache();
                    Map updateMap = TreeUtils.getCache(childPageCache, "updata_cellid",Map.class);
                    dataChanged = updateMap!=null && updateMap.size() >0;
                }
                // With changes, the confirm uses callback id bar_cancel and confirmCallBack does
                // the discard when Yes is chosen; without changes the cancel happens at once
                // below.
                if (dataChanged) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_cancel", this);
                    Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "PbtDeclareHomePlugin_16", "taxc-tcret"));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("退出编辑", "PbtDeclareHomePlugin_17", "taxc-tcret"));
                    MessageBoxOptions options = MessageBoxOptions.OKCancel;
                    this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "PbtDeclareHomePlugin_18", "taxc-tcret"), "", options,
                            ConfirmTypes.Save, confirmCallBacks, btnNameMaps);

                } else {
                    // Cancel returns to VIEW, cancels pending formulas, and reopens the current
                    // step if a tcret_declare_main row exists for sbbid, otherwise step 1.
                    this.getPageCache().put("OperationStatus", OperationStatus.VIEW.name());
                    FormulaService.cancel(this.getPageCache());
                    long sbbid = Long.parseLong(this.getPageCache().get("sbbid"));
                    boolean exists = QueryServiceHelper.exists("tcret_declare_main", new QFilter[]{new QFilter("sbbid", "=", sbbid)});
                    showInnerTbPage(exists ? focuspage : PAGE_1,this.getPageCache().get(ORGID_KEY));
                }
                break;
            case "bar_selectsbb":
                selectSbb(CHANGE_TYPE_CLICK);
                break;
            case "bar_viewsource":
                viewSource();
                break;
            default:
                break;
        }

    }
    /**
     * 打印申报表
     */
    private void print() {
        // Opens bdtaxr_declare_print modally with the template id for ccxws and the cached sbbid;
        // reached through the print operation in afterDoOperation.
        Map<String, Object> params = new HashMap<>();
        FormShowParameter showParameter = new FormShowParameter();
        params.put("templateId", TemplateUtils.getTemplateIdByType("ccxws"));
        params.put("sbbid", this.getPageCache().get("sbbid"));
        params.put("templateType", "ccxws");
        showParameter.setFormId("bdtaxr_declare_print");
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(params);
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Form operations are cancelled by the same input checks that guard clicks, so
        // afterDoOperation never runs with a missing org, office or month.
        if (isInvalidInput()) {
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            case "edit":
                // After edit, the operation is recorded through OperatorDialogUtils with the bill
                // number; with no sbbid cached nothing else happens.
                String operateName = ResManager.loadKDString("编辑", "PbtDeclareHomePlugin_33", "taxc-tcret");
                String operateDescription = String.format(ResManager.loadKDString("编号为“%s”的申报表，编辑成功。", "PbtDeclareHomePlugin_29",
                                "taxc-tcret"),
                        this.getModel().getValue(DECLARE_NUMBER));
                OperatorDialogUtils.operateDialog("ccxws", "tcret_pbt_declare_home", operateName,
                        operateDescription);

                if(StringUtil.isBlank(this.getPageCache().get("sbbid"))) {
                    return;
                }
                // The source temporary entity for ccxws is saved before the status flips to EDIT
                // and the step reopens; the bar_cancel discard path removes it with
                // deleteSourceTpEntity for the same sbbid.
                SourceOperateHelper.saveSourceTemporaryEntity("ccxws", this.getPageCache().get("sbbid"));
                this.getPageCache().put("OperationStatus",OperationStatus.EDIT.name());
                showInnerTbPage(this.getPageCache().get(FOCUS_PAGE),this.getPageCache().get(ORGID_KEY));
                break;
            case "save":
                LocaleString saveMsg = new LocaleString(
                        ResManager.loadKDString("数据保存中，请稍等（3S）。", "PbtDeclareHomePlugin_3", "taxc-tcret"));
                // A three-second loading message is shown before save() runs.
                this.getView().showLoading(saveMsg, 3000);
                save();
                break;
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                // All four status operations share submit(), which passes the key straight through
                // as the operation to execute.
                submit(key);
                break;
            case "print":
                print();
                break;
            default:
                break;
        }
    }

    private void viewSource() {
        // Opens tcret_pbt_taxdata_tab modally at 960 by 580 pixels in the cached operation status,
        // or VIEW when none is cached, passing org, office, sbbid (0 when blank), ywjsfa and draft
        // from the cache.
        String taxlimit = this.getPageCache().get("taxlimit");
        Map<String,Object> customParams = new HashMap<>();
        customParams.put("orgid",this.getPageCache().get(ORGID_KEY));
        customParams.put("taxauthority",this.getPageCache().get(TAXOFFICE));
        String statusStr = this.getPageCache().get("OperationStatus");
        OperationStatus operationStatus = statusStr == null ? OperationStatus.VIEW : OperationStatus.valueOf(statusStr);
        String sbbid = this.getPageCache().get("sbbid");
        customParams.put("sbbid", EmptyCheckUtils.isEmpty(sbbid) ? 0L : Long.parseLong(sbbid));
        customParams.put("btn_visible", true);
        //判断业务接收方案的标志
        customParams.put("ywjsfa",this.getPageCache().get("ywjsfa"));
        customParams.put("draft",this.getPageCache().get("draft"));//存的草稿储存信息
        // The declare month is passed only when showInnerTbPage has cached taxlimit "single" while
        // opening step 2.
        if ("single".equals(taxlimit)) {
            customParams.put("declaremonth", this.getModel().getValue(DECLARE_MONTH));
        }
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        PageShowCommon.showForm(operationStatus, ShowType.Modal, styleCss, "tcret_pbt_taxdata_tab", this.getView(), customParams, this);
    }

    /**
     * 选择申报表
     *
     * @param changetype changetype
     */
    private void selectSbb(String changetype) {

        // Lists the declaration ids for the cached org, office and month and opens
        // tcret_pbt_selectsbb with them and the change type; closedCallBack handles what it
        // returns.
        if (isInvalidInput()) {
            return;
        }
        Map<String, Object> customParams = new HashMap<String, Object>();
        IPageCache pageCache = this.getPageCache();

        String declaremonth = pageCache.get(DECLARE_MONTH);
        String orgid = pageCache.get(ORGID_KEY);
        String taxoffice = pageCache.get(TAXOFFICE);
        List<Long> sbbids = TcretDeclareMainHelper.querySbbIds(orgid, taxoffice, declaremonth);
        customParams.put("sbbids", sbbids);
        customParams.put("changetype", changetype);

        PageShowCommon.showForm(ShowType.Modal, "tcret_pbt_selectsbb", this.getView(), customParams, this);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        String orgId = this.getPageCache().get("orgid");

        // status defaults to "0", which allows no jump, since every step number is at least 1.
        // With status "2", step1 and step2 open but step3 does not.
        String status = null == this.getPageCache().get("status") ? "0" : this.getPageCache().get("status");

        if (isInvalidInput()) {
            return;
        }

        // The step number is the key without the "step" prefix, e.g. step3 gives "3"; clicking the
        // step already shown does nothing.
        if (key.startsWith("step")) {
            String step = key.replace("step", "");
            String focuspage = this.getPageCache().get(FOCUS_PAGE);
            if (step.equals(focuspage)) {
                return;
            }

            // 只能跳转到已到达的步骤
            if (Integer.parseInt(status) >= Integer.parseInt(step)) {
                showInnerTbPage(step, orgId);
            }
        }
    }

    private void lastOrNextStep(String step) {

        if (isInvalidInput()) {
            return;
        }

        // next validates the current step and advances one; forward steps back one with no checks;
        // both end in showInnerTbPage.
        String focusPage = this.getPageCache().get(FOCUS_PAGE);
        String orgId = this.getPageCache().get(ORGID_KEY);
        String taxOffice = this.getPageCache().get(TAXOFFICE);
        String sbbid = this.getPageCache().get("sbbid");
        String isxxwlqy = "";

        String declaremonth = this.getPageCache().get(DECLARE_MONTH);
        String newFocusPage;
        if ("next".equals(step)) {

            // Leaving page 1 copies isxxwlqy, detaildeclare and transregional from the child model
            // into the cache, so createCustomParams and step 2's request model pass them on.
            if (focusPage.equals(PAGE_1)) {
                IDataModel model = this.getView().getView(this.getPageCache().get("declarepageid")).getModel();
                isxxwlqy = (String) model.getValue(ISXXWLQY);
                this.getPageCache().put(ISXXWLQY, isxxwlqy);
                this.getPageCache().put(DETAIL_DECLARE, (String) model.getValue(DETAIL_DECLARE));
                // 校验所选所属期与企业登记时间
                if (!PbtDeclareUtil.verifyRegistertime(orgId, declaremonth)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前确认申报的“所属税期”不得早于“企业登记时间”。", "PbtDeclareHomePlugin_24", "taxc-tcret"));
                    return;
                }
                // After the registration-time check, an empty transregional choice also blocks
                // leaving page 1.
                String transregional = (String) model.getValue(TRANSREGIONAL);
                this.getPageCache().put(TRANSREGIONAL, transregional);
                if (EmptyCheckUtils.isEmpty(transregional)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写”跨区域申报“。", "PbtDeclareHomePlugin_42", "taxc-tcret"));
                    return;
                }

            }
            // The target page is the current one plus one, e.g. "1" becomes "2"; the shown child
            // page's entryentity must have at least one row to go on.
            newFocusPage = String.valueOf(Integer.parseInt(focusPage) + 1);
            IDataModel model = this.getView().getView(this.getPageCache().get("declarepageid")).getModel();
            DynamicObjectCollection declareItemCollection = (DynamicObjectCollection) model.getEntryEntity("entryentity");
            String transregional = (String) model.getValue(TRANSREGIONAL);
            if (0 == declareItemCollection.size()) {
                this.getView().showErrorNotification(ResManager.loadKDString("本期无申报事项。", "PbtDeclareHomePlugin_0", "taxc-tcret"));
                return;
            }
            // 获取申报项目对应的草稿税种
            List<String> taxTypeList = DraftDateService.getTaxTypesByDeclareItemCollection(declareItemCollection);
            // Tax types of the rows are mapped to draft tax types, cached as JSON under
            // draftTaxTypeList.
            List<String> draftTaxTypeList =DraftDateService.getDraftTaxTypes(taxTypeList);
            //业务接收方案标记
            this.getPageCache().put("draftTaxTypeList", SerializationUtils.toJsonString(draftTaxTypeList));
            // getNoYwjsfaList gives tax types for the org. While editing: if it is non-empty but
            // shorter than taxTypeList, the names are shown and the step stops; if empty, draft
            // sources are checked and ywjsfa becomes "1". Example: three tax types with one
            // returned stops here; all three returned continues with ywjsfa empty.
            List<String> noYwjsfaList = DraftDateService.getNoYwjsfaList(Long.valueOf(orgId),declareItemCollection);
            //打开引用界面标记，查看界面不能选择，所以只能是编辑界面
            String status = this.getPageCache().get("OperationStatus");
            // A missing status counts as VIEW, so viewing skips both checks and caches ywjsfa
            // empty.
            if (StringUtil.isBlank(status)) {
                status = OperationStatus.VIEW.name();
            }
            String ywjsfa = "";
            // Only EDIT reaches either branch, since the reference screens cannot be chosen in
            // view mode.
            if(!CollectionUtils.isEmpty(noYwjsfaList) && noYwjsfaList.size() != taxTypeList.size()
                    && OperationStatus.EDIT.name().equals(status)){
                showErrorMsg(noYwjsfaList,declareItemCollection);
                return;
            }else if(CollectionUtils.isEmpty(noYwjsfaList)
                    && OperationStatus.EDIT.name().equals(status)){
                // 校验草稿源数据
                BaseResult baseResult = DraftDateService.checkDraftSourceInfo(Long.valueOf(orgId),isxxwlqy, DateUtils.stringToDate2(declaremonth),Long.valueOf(taxOffice),declareItemCollection);
                // checkDraftSourceInfo returns a Boolean as its data; false shows its message and
                // stays on the current page.
                if(!(Boolean) baseResult.getData()){
                    this.getView().showErrorNotification(baseResult.getMessage());
                    return;
                }
                ywjsfa = YWJSFA_ENBALE;
            }
            this.getPageCache().put("ywjsfa",ywjsfa);

            //业务接收方案结束

            List<String> taxtypeList = declareItemCollection != null ? declareItemCollection.stream().map(s -> s.getString("taxtype")).collect(Collectors.toList()) : new ArrayList<>();
            // Cross-region validation gets every row's taxtype and the transregional value read
            // from the current child model, not the cached one.
            BaseResult transregionalResult = TdsTaxSourceServiceHelper.checkTransregional(orgId, taxOffice, declaremonth, transregional, taxtypeList);
            if (!(Boolean) transregionalResult.getData()) {
                this.getView().showErrorNotification(transregionalResult.getMessage());
                return;
            }

            // 未填写“小型微利企业”时弹窗确认是否继续
            if (!checkBeforeNextStep(orgId, newFocusPage, declareItemCollection, isxxwlqy)) {
                return;
            }

            // 执行表单计算逻辑，明细栏要到纳税申报表才需要执行引擎去进行计算
            runEngine(focusPage, orgId);
        } else {
            newFocusPage = String.valueOf(Integer.parseInt(focusPage) - 1);
        }
        // The new page opens only after runEngine, and after checkBeforeNextStep may have raised
        // the stored status to the new page.
        showInnerTbPage(newFocusPage, orgId);
    }

    private void showErrorMsg(List<String> noYwjsfaList, DynamicObjectCollection declareItemCollection) {
        // Each tax type is matched against every row, and the combo item name for that taxtype
        // value is added, so names are joined with "、" in the order of the tax type list.
        List<String> noYwjsfaNameList = new ArrayList<>(noYwjsfaList.size());
        if(!CollectionUtils.isEmpty(noYwjsfaList)){
            for(String noYwjsfa : noYwjsfaList){
                for(DynamicObject obj : declareItemCollection){
                    if(noYwjsfa.equals(obj.get("taxtype"))){
                        noYwjsfaNameList.add(((ComboProp) obj.getDynamicObjectType().getProperty("taxtype")).getItemByName(noYwjsfa));
                    }
                }
            }
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("选择“申报项目：%s”对应的业务“计税方案”不一致，请重新选择“申报项目”。", "PbtDeclareHomePlugin_36", "taxc-tcret"),Joiner.on("、").
                    join(noYwjsfaNameList)));
        }
    }

    private void setYwjsfaDraftCache(String ywjsfa, Map<String, DynamicObject[]> draftDynamicObjectMap) {
        // Caches ywjsfa and, when it is "1", a JSON map from each key to the comma-joined ids of
        // its drafts, e.g. drafts 5 and 9 give "5,9"; a null or empty array gives an empty string.
        this.getPageCache().put("ywjsfa", ywjsfa);
        if (YWJSFA_ENBALE.equals(ywjsfa)) {

            Map<String, String> draftMap = new HashMap<>(16);
            for (Map.Entry<String, DynamicObject[]> entry : draftDynamicObjectMap.entrySet()) {
                //每一个申报项目下多有的草稿id
                DynamicObject[] values = entry.getValue();
                List<String> ids = new ArrayList<>(16);
                if (values != null && values.length > 0) {
                    for (DynamicObject obj : values) {
                        ids.add(obj.getString("id"));
                    }
                }
                draftMap.put(entry.getKey(), Joiner.on(",").join(ids));
            }
            this.getPageCache().put("draft", SerializationUtils.toJsonString(draftMap));
        }
    }


    private void runEngine(String focusPage, String orgId) {

        // The engine runs only in EDIT; in VIEW the child data is shown without any recalculation.
        String status = this.getPageCache().get("OperationStatus");
        OperationStatus operationStatus = OperationStatus.valueOf(StringUtil.isNotBlank(status)?status:"VIEW");
        if (operationStatus == OperationStatus.EDIT) {
            Map<String, Object> customParams = createCustomParams(focusPage, orgId);
            customParams.put("declarenumber", this.getPageCache().get(DECLARE_NUMBER));

            String pageid = this.getPageCache().get("declarepageid");
            IDataModel model = this.getView().getView(pageid).getModel();
            String ywjsfa = this.getPageCache().get("ywjsfa");
            //编辑界面才可以进来，原逻辑不变
            if(YWJSFA_ENBALE.equals(ywjsfa)) {
                // With ywjsfa "1" the draft engine runs and its map of draft ids is cached as JSON
                // under draft, which save() later hands to writeBack.
                Map<String, List<Long>> draftIdMap = PbtDeclareUtil.runDraftEngine(model.getEntryEntity("entryentity"), customParams);
                this.getPageCache().put("draft",SerializationUtils.toJsonString(draftIdMap));
            }else{
                // Otherwise the plain engine runs on the child page's entryentity with the shared
                // parameters plus declarenumber.
                PbtDeclareUtil.runEngine(model.getEntryEntity("entryentity"), customParams);
                DynamicObjectCollection entryentity = (DynamicObjectCollection)model.getEntryEntity("entryentity");
                if(!CollectionUtils.isEmpty(entryentity)){
                    // dtswpw becomes "hbsaq" when any row has that taxtype, else "0"; save()
                    // checks it to decide on the air-water tax source write-back. An empty
                    // entryentity leaves the cached value unchanged.
                    String dtswpw = entryentity.stream().map(s -> s.getString("taxtype")) //  获取taxtype值
                            .filter(type -> "hbsaq".equals(type))      //  过滤出值为hbsaq的元素
                            .findFirst()                                //  获取第一个匹配元素
                            .orElse("0");                               //  若无则返回默认值
                    this.getPageCache().put("dtswpw",dtswpw);
                }
            }
        }
    }


    private boolean isInvalidInput() {

        // Checks run in order: focus page and org, then tax office, then month, showing only the
        // first one missing; an office of "0" counts as missing.
        String focusPage = this.getPageCache().get(FOCUS_PAGE);
        String orgId = this.getPageCache().get(ORGID_KEY);
        if (focusPage == null || orgId == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "PbtDeclareHomePlugin_4", "taxc-tcret"));
            return true;
        } else {
            // 判断税务机关为不为0
            String taxoffice = this.getPageCache().get(TAXOFFICE);
            if ("0".equals(taxoffice) || null == taxoffice) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务机关”。", "PbtDeclareHomePlugin_9", "taxc-tcret"));
                return true;
            } else {
                String declareMonth = this.getPageCache().get(DECLARE_MONTH);
                if (null == declareMonth) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择申报日期。", "PbtDeclareHomePlugin_10", "taxc-tcret"));
                    return true;
                }
            }
            return false;
        }
    }

    public void recale() {
        // Only asks for confirmation with callback id recalc; the recalc branch of confirmCallBack
        // does the clearing.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(RECALC_KEY, this);
        Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "PbtDeclareHomePlugin_5", "taxc-tcret"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "PbtDeclareHomePlugin_6", "taxc-tcret"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("“重新计算”将导致原有纳税申报数据被清空且重新计算，是否要执行此操作？", "PbtDeclareHomePlugin_7", "taxc-tcret");
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // Discard after bar_cancel: back to VIEW, formulas cancelled, the ccxws temporary source
        // data for sbbid deleted, and the current step reopened.
        if ("bar_cancel".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            this.getPageCache().put("OperationStatus",OperationStatus.VIEW.name());
            FormulaService.cancel(this.getPageCache());
            String orgId = this.getPageCache().get(ORGID_KEY);
            //删除同一业务主键下的业务引入数据、逻辑引入数据、计算结果，重新走引入、计算引擎流程。
            EngineModel deleteModel = new EngineModel(orgId,null,null);
            Long sbbid = Long.parseLong(this.getPageCache().get("sbbid"));
            deleteModel.addCustom("sbbid",sbbid);
            deleteModel.addCustom("OperationStatus",OperationStatus.EDIT);
            SourceOperateHelper.deleteSourceTpEntity("ccxws",sbbid);
            showInnerTbPage(this.getPageCache().get(FOCUS_PAGE), this.getPageCache().get(ORGID_KEY));
        }
        // Recalculation needs a cached org; it deletes the temporary source data for sbbid,
        // including tcret_declare_main_tp, before resetting the main record.
        if ("recalc".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            String orgId = this.getPageCache().get(ORGID_KEY);
            if (orgId == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "PbtDeclareHomePlugin_4", "taxc-tcret"));
                return;
            }
            //删除同一业务主键下的业务引入数据、逻辑引入数据、计算结果，重新走引入、计算引擎流程。
            EngineModel deleteModel = new EngineModel(orgId,null,null);
            Long sbbid = Long.parseLong(this.getPageCache().get("sbbid"));
            deleteModel.addCustom("sbbid",sbbid);
            deleteModel.addCustom("OperationStatus",OperationStatus.EDIT);
            SourceOperateHelper.deleteSourceTpEntity("ccxws",sbbid, "tcret_declare_main_tp");
            // 更新申报主表的状态为1且清空明细
            DynamicObject tcretMain = QueryServiceHelper.queryOne("tcret_declare_main_tp","id", new QFilter[]{new QFilter("sbbid", "=", sbbid)});
            // In a required transaction the temporary main record gets status "1" and an emptied
            // entryentity; an exception is logged and marks the transaction for rollback. The page
            // then reopens at step 1 in EDIT.
            if(tcretMain!=null){
                try (TXHandle h = TX.required()) {
                    try{
                        DynamicObject object = BusinessDataServiceHelper.loadSingle(tcretMain.getLong("id"),"tcret_declare_main_tp");
                        object.set("status", "1");
                        object.set("entryentity",null);
                        SaveServiceHelper.save(new DynamicObject[]{object});
                    }catch(Exception exception){
                        LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(exception));
                        h.markRollback();
                    }
                }
            }
            this.getPageCache().put("OperationStatus",OperationStatus.EDIT.name());
            showInnerTbPage(PAGE_1, orgId);
        }
        // Yes on the isxxwlqy confirm resumes the next step that checkBeforeNextStep interrupted:
        // the engine runs for the current page and the following one opens, e.g. "1" to "2".
        if (ISXXWLQY.equals(callBackId) && BTN_YES.equals(e.getResultValue())) {
            String orgId = this.getPageCache().get(ORGID_KEY);
            String focusPage = this.getPageCache().get(FOCUS_PAGE);
            String newFocusPage = String.valueOf(Integer.parseInt(focusPage) + 1);
            runEngine(focusPage, orgId);
            showInnerTbPage(newFocusPage, orgId);
        }
    }

    private boolean checkBeforeNextStep(String orgId, String newFocusPage, DynamicObjectCollection declareItemCollection, String isxxwlqy) {

        // An empty isxxwlqy in EDIT shows the confirm and returns false so the caller stops; in
        // VIEW the empty value is ignored.
        if (null == isxxwlqy || isxxwlqy.isEmpty()) {
            String status = this.getPageCache().get("OperationStatus");
            if (StringUtil.isBlank(status)) {
                status = OperationStatus.VIEW.name();
            }
            OperationStatus operationStatus = OperationStatus.valueOf(status);
            // 如果是编辑状态
            if (OperationStatus.EDIT.equals(operationStatus)) {
                showConfirmTips();
                return false;
            }
        }

        // sbbid defaults to 0 and the entity follows the operation status mapping; the record is
        // expected to exist since its status is read directly.
        Long sbbid = Long.valueOf(null == this.getPageCache().get("sbbid") ? "0" : this.getPageCache().get("sbbid"));
        String operationStatus = this.getPageCache().get("OperationStatus");
        String entityName = EntityMappingUtils.getEntityName(operationStatus == null ? OperationStatus.VIEW : OperationStatus.valueOf(operationStatus), "tcret_declare_main");
        DynamicObject declareMain = QueryServiceHelper.queryOne(entityName , "status", new QFilter[]{new QFilter("sbbid", "=", sbbid)});
        // The stored status only moves forward: with stored 2 and new page 2 nothing is written;
        // with new page 3 updateDeclareMain stores 3 together with the current rows.
        if (Integer.parseInt(newFocusPage) > declareMain.getInt("status")) {
            Map<String, Object> custom = new HashMap<>();
            custom.put("status", newFocusPage);
            PbtDeclareUtil.updateDeclareMain(sbbid, declareItemCollection, orgId, custom);
        }
        return true;
    }


    private void showConfirmTips() {
        // Callback id isxxwlqy routes the answer to the branch of confirmCallBack that continues
        // the step.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ISXXWLQY, this);
        Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "PbtDeclareHomePlugin_5", "taxc-tcret"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "PbtDeclareHomePlugin_6", "taxc-tcret"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String title = ResManager.loadKDString("是否要继续下一步？", "PbtDeclareHomePlugin_28", "taxc-tcret");
        String msg = ResManager.loadKDString("“小型微利企业”不勾选则不能享受六税两费优惠政策。", "PbtDeclareHomePlugin_27", "taxc-tcret");
        this.getView().showConfirm(title, msg, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * 在内部tab页打开具体的纳税申报表填报页面
     *
     * @param focuspage 焦点页
     */
    public boolean showInnerTbPage(String focuspage, String orgId) {
        // Builds the child form for the focus page in the cached operation status, VIEW when none
        // is cached, adds the shared parameters plus readonly, and opens it inside tabcontent.
        String status = this.getPageCache().get("OperationStatus");
        if (StringUtil.isBlank(status)) {
            status = OperationStatus.VIEW.name();
        }
        OperationStatus operationStatus = OperationStatus.valueOf(status);
        FormShowParameter param = PbtDeclareUtil.createShowParameter(declarePageMap, focuspage, operationStatus);
        Map<String, Object> customParams = createCustomParams(focuspage, orgId);
        // readonly comes from whether the declaration is submitted or audited; when true, bar_edit
        // is hidden after the toolbar is set below.
        boolean readonly = PbtDeclareUtil.isSubmitOrAudit(this.getPageCache(), this.getView());
        customParams.put(READ_ONLY, readonly);
        // 后续要取控件时要用到
        customParams.put("declarepageid", param.getPageId());
        // A null sbbid becomes 0 in the step-2 request id and in the main record query below.
        String sbbid = this.getPageCache().get("sbbid");
        // Opening step 1 always asks save() to refresh.
        if (PAGE_1.equals(focuspage)) {
            this.getPageCache().put(NEED_REFRESH, "true");
        } else if ("2".equals(focuspage)) {
            this.getPageCache().put(NEED_REFRESH, Boolean.toString("EDIT".equals(operationStatus.name())));
            // Step 2 gets a serialized DeclareRequestModel: id, org, billno, ccxws template, the
            // skssqq and skssqz period, read or edit mode, and the cached month, sbbid, isxxwlqy,
            // detaildeclare and transregional.
            DeclareRequestModel requestModel = new DeclareRequestModel();
            requestModel.setId(Long.parseLong(null == sbbid ? "0" : sbbid));
            requestModel.setOrgId(Long.parseLong(orgId));
            requestModel.setBillNo(this.getPageCache().get(DECLARE_NUMBER));
            requestModel.setTemplateType("ccxws");
            Map<String, String> map = getSkssq(operationStatus);
            // An empty period map means the main record for sbbid is gone; nothing is opened and
            // false is returned.
            if (map.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据已经被删除", "PbtDeclareHomePlugin_22", "taxc-tcret"));
                return false;
            }
            requestModel.setSkssqq(map.get("skssqq"));
            requestModel.setSkssqz(map.get("skssqz"));
            requestModel.setOperation(operationStatus == OperationStatus.VIEW ? "read" : "edit");
            // 暂存需要刷新
            String forwardPage = this.getPageCache().get(FOCUS_PAGE);
            // Refresh is requested only in EDIT with the cached focus page "1", e.g. moving next
            // from step 1 while editing.
            requestModel.setRefresh(status.equals(OperationStatus.EDIT.name()) && PAGE_1.equals(forwardPage));
            requestModel.addBusinessValue(DECLARE_MONTH, this.getPageCache().get(DECLARE_MONTH));
            requestModel.addBusinessValue("sbbid", sbbid);
            requestModel.addBusinessValue(ISXXWLQY, this.getPageCache().get(ISXXWLQY));
            requestModel.addBusinessValue(DETAIL_DECLARE, this.getPageCache().get(DETAIL_DECLARE));
            requestModel.addBusinessValue(TRANSREGIONAL, this.getPageCache().get(TRANSREGIONAL));
            Map<String, Object> extendParams = new HashMap<>();
            extendParams.put("taxauthority", this.getPageCache().get(TAXOFFICE));
            extendParams.put("declaredate", this.getPageCache().get(DECLARE_MONTH));
            requestModel.setExtendParams(extendParams);
            customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
            // taxlimit derived from the period is cached; viewSource passes the month only when it
            // is "single".
            this.getPageCache().put("taxlimit", DateUtils.getTaxLimit(DateUtils.stringToDate(map.get("skssqq")),
                    DateUtils.stringToDate(map.get("skssqz"))));
        }
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        String pageid = param.getPageId();
        // Other methods reach the open child view through this cached page id.
        this.getPageCache().put("declarepageid", pageid);
        String entityName = EntityMappingUtils.getEntityName(operationStatus, "tcret_declare_main");
        // Lit steps come from the main record's status when one exists for sbbid, else from the
        // focus page itself; e.g. a record with status "3" opened at page 1 passes "3" to
        // lightenForStatus.
        DynamicObject tcretMain = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{new QFilter("sbbid", "=", Long.valueOf(null == sbbid ? "0" : sbbid))});
        // 申报主表不存在时由焦点页决定亮起的步骤，否则取申报主表的status字段值
        DynamicObject declareMain = null;
        if (tcretMain != null) {
            declareMain = QueryServiceHelper.queryOne(entityName, "status", new QFilter[]{new QFilter("id", "=", tcretMain.getLong("id"))});
        }
        PbtDeclareUtil.lightenForStatus(declarePageMap, focuspage, null == declareMain ? focuspage : declareMain.getString("status"), this.getView(), this.getPageCache());
        PbtDeclareUtil.setBtnVisible(this.getView(), btnMap, focuspage, operationStatus);
        // readonly was put into the map as a Boolean above, so the cast cannot meet a missing
        // value.
        if ((boolean) customParams.get(READ_ONLY)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_edit"});
        }
        this.getView().showForm(param);
        return true;

    }

    private Map<String, Object> createCustomParams(String focuspage, String orgId) {
        // Parameters shared by every child page and by runEngine; all values come from the cache,
        // so anything not yet cached is passed as null.
        Map<String, Object> customParams = new HashMap<String, Object>();
        customParams.put(ORGID_KEY, orgId);
        customParams.put(TAXOFFICE, this.getPageCache().get(TAXOFFICE));
        customParams.put(ISXXWLQY, this.getPageCache().get(ISXXWLQY));
        customParams.put(DETAIL_DECLARE, this.getPageCache().get(DETAIL_DECLARE));
        customParams.put(TRANSREGIONAL, this.getPageCache().get(TRANSREGIONAL));
        customParams.put(DECLARE_MONTH, this.getPageCache().get(DECLARE_MONTH));
        customParams.put("rootPageId", this.getView().getPageId());
        customParams.put("totalsteps", declarePageMap.size());
        customParams.put(FOCUS_PAGE, focuspage);
        customParams.put("sbbid", this.getPageCache().get("sbbid"));
        return customParams;
    }

    private Map<String, String> getSkssq(OperationStatus operationStatus) {
        // 查询申报主表以获取所属期
        QFilter filter = new QFilter("sbbid", "=", Long.parseLong(this.getPageCache().get("sbbid")));
        // Reads the period fields of every entry of the main record for the cached sbbid, in the
        // entity chosen for the status; getSkssqzMap reduces them and callers treat an empty map
        // as deleted. The cached sbbid must parse as a number.
        DynamicObjectCollection declareQueryCollection = QueryServiceHelper.query(EntityMappingUtils.getEntityName(operationStatus, "tcret_declare_main"), "id, entryentity.taxtype as taxtype, entryentity.skssqq as skssqq, entryentity.skssqz as skssqz, entryentity.taxlimit as taxlimit, entryentity.taxstatus as taxstatus,billstatus, status", new QFilter[]{filter});
        return PbtDeclareUtil.getSkssqzMap(declareQueryCollection);
    }

    /**
     * 保存申报表数据
     */
    public void save() {
        // Without a cached sbbid nothing happens; otherwise the save is refused when the
        // tcvat_nsrxx bill status is anything but "A", while a missing nsrxx row does not block
        // it.
        String sbbid = this.getPageCache().get("sbbid");
        if (EmptyCheckUtils.isNotEmpty(sbbid)) {
            DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "billno,billstatus", new QFilter[]{new QFilter(ID, "=", Long.parseLong(sbbid))});
            if (nsrxx != null && !"A".equals(nsrxx.getString("billstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，申报表已提交或者已审核。", "PbtDeclareHomePlugin_23", "taxc-tcret"));
                return;
            }

            String pageid = this.getPageCache().get("declarepageid");
            IFormView childView = this.getView().getView(pageid);
            // The save itself belongs to the child page: the first plugin whose name ends in
            // TaxDeclarePlugin is found, and its public saveClick(IPageCache, DeclareRequestModel)
            // is called by reflection with the child page cache. With no such plugin nothing is
            // saved and the page stays as it is.
            FormViewPluginProxy pluginProxy = (FormViewPluginProxy) childView.getService(FormViewPluginProxy.class);
            IPageCache childPageCache = (IPageCache) childView.getService(IPageCache.class);
            List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
            IFormPlugin taxDeclarePlugin = null;
            for (IFormPlugin plugin : pluginList) {
                String name = plugin.getPluginName();
                if (name.endsWith("TaxDeclarePlugin")) {
                    taxDeclarePlugin = plugin;
                    break;
                }
            }

            if (taxDeclarePlugin != null) {
                Class<?> pluginClass = taxDeclarePlugin.getClass();
                DeclareRequestModel declareRequestModel = new DeclareRequestModel();
                // The call runs in a new transaction; any exception, including reflection
                // failures, is logged, reported to the user and marks the transaction for
                // rollback.
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class, DeclareRequestModel.class);
                        String orgId = this.getPageCache().get("orgid");
                        declareRequestModel.setId(Long.parseLong(sbbid));
                        declareRequestModel.setOrgId(Long.parseLong(orgId));
                        declareRequestModel.setTemplateType("ccxws");
                        // The refresh flag is true only if NEED_REFRESH holds "true", which
                        // showInnerTbPage sets for step 1 and for step 2 in EDIT.
                        declareRequestModel.setRefresh(Boolean.TRUE.toString().equals(this.getPageCache().get(NEED_REFRESH)));
                        declareRequestModel.setOperation("edit");
                        Map<String, String> map = getSkssq(OperationStatus.EDIT);
                        if (map.size() == 0) {
                            this.getView().showErrorNotification(ResManager.loadKDString("数据已经被删除", "PbtDeclareHomePlugin_22", "taxc-tcret"));
                            return;
                        }
                        declareRequestModel.setSkssqq(map.get("skssqq"));
                        declareRequestModel.setSkssqz(map.get("skssqz"));

                        BaseResult resultMap = (BaseResult) saveClick.invoke(taxDeclarePlugin, childPageCache, declareRequestModel);
                        // Any result code other than 500 counts as success; then NEED_REFRESH is
                        // cleared and the write-backs run, while a 500 shows its message and
                        // returns.
                        if (500 != resultMap.getCode()) {
                            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "PbtDeclareHomePlugin_21", "taxc-tcret"));
                            this.getPageCache().remove(NEED_REFRESH);

                            // 回写草稿表，hbsaq申报时推动税源进行数据回写
                            nsrxx = nsrxx != null ? nsrxx : QueryServiceHelper.queryOne("tcvat_nsrxx", "billno,billstatus", new QFilter[]{new QFilter(ID, "=", Long.parseLong(sbbid))});
                            // Drafts cached under draft are written back with declare status
                            // editing and bill status A; hbsaq in dtswpw also triggers the tax
                            // source write-back.
                            writeBack(this.getPageCache().get("draft"), Long.parseLong(sbbid), nsrxx == null ? "": nsrxx.getString("billno"),"editing","A");
                            if("hbsaq".equals(this.getPageCache().get("dtswpw"))){
                                String taxOffice = this.getPageCache().get(TAXOFFICE);
                                TaxSourceWriteBackService.writeBackAirWaterSource(declareRequestModel,Long.parseLong(sbbid),taxOffice);
                            }
                        } else {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败，原因：%s。", "PbtDeclareHomePlugin_34", "taxc-tcret"), resultMap.getMessage()));
                            return;
                        }
                    } catch (Exception exception) {
                        LOGGER.error("save error:", exception);
                        this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "PbtDeclareHomePlugin_8", "taxc-tcret"));
                        h.markRollback();
                    }
                }
                // 发送申报数据同步消息
                DataSynchronizeMQSender.sendMessage(new SynchronizeParam(declareRequestModel.getId(), "ccxws", declareRequestModel.getOrgId()));

                // The sync message is sent after the transaction block unless a return inside it
                // left the method; then, with an org cached, the page goes back to VIEW on the
                // current step.
                if (this.getPageCache().get(ORGID_KEY) != null) {
                    // 保存后切换回查看状态
                    this.getPageCache().put("OperationStatus", OperationStatus.VIEW.name());
                    showInnerTbPage(this.getPageCache().get(FOCUS_PAGE), this.getPageCache().get(ORGID_KEY));
                }
            }
        }
    }


    /**
     * 根据申报单据回写草稿表
     */
    private void writeBack(String draftMapStr, Long declareReportId, String declarenumber, String declarestatus, String declarebillstatus) {
        // Draft map is the JSON cached under draft by runEngine; a blank value skips the
        // write-back.
        Map<String, List<Long>> draftMap = null;
        if (StringUtil.isNotBlank(draftMapStr)) {
            draftMap = (Map<String, List<Long>>) SerializationUtils.fromJsonString(draftMapStr, Map.class);
        }
        if (draftMap == null) {
            return;
        }
        // 反写
        DraftWriteBackService.writeBackDeclareReportInfo(draftMap, declareReportId, declarenumber, declarestatus, declarebillstatus);
    }

    private void submit(String operationKey) {
        // Loads the declaration for the cached sbbid through YbnsrService and executes the key on
        // tcret_query_report for its id.
        DynamicObject declare = YbnsrService.queryYbnsr(this.getPageCache().get("sbbid"));
        if (declare != null) {
            String sbbid = declare.getString("id");
            // 执行提交操作  提交、撤回、审核、反审核
            OperationResult operationResult = OperationServiceHelper.executeOperate(operationKey, "tcret_query_report", new Long[]{Long.valueOf(Long.parseLong(sbbid))});
            if (operationResult.isSuccess()) {
                // After success bar_edit is shown only after unsubmit or unaudit and hidden after
                // submit or audit; a failure shows the operation result.
                this.getView().setVisible("unsubmit".equals(operationKey) || "unaudit".equals(operationKey), new String[]{"bar_edit"});
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "PbtDeclareHomePlugin_35", "taxc-tcret"));
            } else {
                this.getView().showOperationResult(operationResult);
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("申报表未生成或已被删除, 请重新生成。", "PbtDeclareHomePlugin_31", "taxc-tcret"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Handles only the tcret_pbt_selectsbb result: no key with change type propertyChanged
        // clears sbbid and shows step 1; newsbb and btnok are handled below.
        if ("tcret_pbt_selectsbb".equals(e.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            Object key = returnData.get("key");
            // No key with any other change type, such as click from bar_selectsbb, leaves the page
            // unchanged.
            if (key == null) {
                Object changetype = returnData.get("changetype");
                if (CHANGE_TYPE_PROPERTY.equals(changetype)) {
                    this.getPageCache().remove("sbbid");
                    showInnerTbPage(PAGE_1, this.getPageCache().get(ORGID_KEY));
                }
            } else if ("newsbb".equals(key)) {
                // newsbb creates an empty declaration just as newSbb() does and opens it at step 1
                // in EDIT.
                String declaremonth = this.getPageCache().get(DECLARE_MONTH);
                String taxoffice = this.getPageCache().get(TAXOFFICE);
                DynamicObject dynamicObject = PbtDeclareUtil.createTcretDeclareMain(declaremonth, taxoffice, new DynamicObjectCollection(), this.getPageCache().get(ORGID_KEY), PAGE_1);
                String sbbid = dynamicObject.getString("sbbid");
                this.getPageCache().put("sbbid", sbbid);
                this.getPageCache().put("status", "1");
                this.getModel().setValue(DECLARE_NUMBER, dynamicObject.getString("billno"));
                this.getPageCache().put(DECLARE_NUMBER, dynamicObject.getString("billno"));
                this.getPageCache().put("OperationStatus", OperationStatus.EDIT.name());
                showInnerTbPage(PAGE_1, this.getPageCache().get(ORGID_KEY));
            } else if ("btnok".equals(key)) {
                // btnok loads the selected tcret_declare_main row by primary key; its sbbid and
                // billno become the current declaration, opened at step 1 in VIEW.
                ListSelectedRow listSelectedRow = (ListSelectedRow) returnData.get("data");
                DynamicObject object = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), "tcret_declare_main");
                String sbbid = object.getString("sbbid");
                String billno = object.getString("billno");
                this.getModel().setValue(DECLARE_NUMBER, billno);
                this.getPageCache().put(DECLARE_NUMBER, billno);
                this.getPageCache().put("sbbid", sbbid);
                this.getPageCache().put("OperationStatus",OperationStatus.VIEW.name());
                showInnerTbPage(PAGE_1, this.getPageCache().get(ORGID_KEY));
            }
        }
    }
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // bar_edit tries to take the declare_edit mutex on the tcvat_nsrxx record for sbbid, and
        // taking it lets the edit proceed.
        String key = evt.getItemKey();
        String entityname = getModel().getDataEntityType().getName();
        String entity = "tcvat_nsrxx";
        String sbbid = getPageCache().get("sbbid");
        if ("bar_edit".equals(key)) {
            if (StringUtils.isNotBlank(entity)) {
                try {
                    MutexServiceImpl mutexService = new MutexServiceImpl();
                    Map<String, String> customparam = new HashMap<>();
                    customparam.put("dataObjId", sbbid);
                    customparam.put("entityKey", entity);
                    customparam.put("operationKey", "edit");
                    customparam.put("groupId", "declare_edit");
                    mutexService.setMutexLockInfo(customparam);
                    boolean isSuccessLock = mutexService.setMutexLock();
                    LOGGER.info("DynamicEntity:{},Entity:{} lock : {}", entityname, entity, isSuccessLock);
                    // If the lock is held, the holder's name is shown and the click cancelled; no
                    // holder row, or an exception, which is only logged, lets the click go on.
                    if (isSuccessLock) {
                        return;
                    }
                    DynamicObject dynamicObject = MutexServiceImpl.getMutexData(new QFilter("objectid", "=", sbbid));
                    if (dynamicObject == null) {
                        return;
                    }
                    String user = dynamicObject.getString("user.name");
                    getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。", "PbtDeclareHomePlugin_32", "taxc-tcret"), user));
                    evt.setCancel(true);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage());
                }
            }
        } else if (Sets.newHashSet("bar_submit", "bar_unsubmit", "bar_audit", "bar_unaudit").contains(key)) {
            // Status operations are cancelled when the mutex for sbbid is held by a different
            // user; no holder, or the current user, lets them run.
            DynamicObject dynamicObject = MutexServiceImpl.getMutexData(new QFilter("objectid", "=", sbbid));
            if (dynamicObject != null){
                if (!dynamicObject.get("user.id").equals(RequestContext.get().getCurrUserId())) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。","PbtDeclareHomePlugin_32","taxc-tcret"),dynamicObject.get("user.name")));
                    evt.setCancel(true);
                }
            }
        } else if ("bar_save".equals(key)||"bar_cancel".equals(key)){
            // Save and cancel release the current user's edit lock here, before itemClick handles
            // them, so the lock is freed even when the save later fails.
            MutexServiceImpl.releaseMutexLock(sbbid,"edit",RequestContext.get().getCurrUserId());
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // Closing the page releases the current user's edit lock for the cached sbbid, which
        // covers leaving without save or cancel.
        String sbbid = getPageCache().get("sbbid");
        if (StringUtils.isNotBlank(sbbid)) {
            MutexServiceImpl.releaseMutexLock(sbbid, "edit", RequestContext.get().getCurrUserId());
        }
    }
}
