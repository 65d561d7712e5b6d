/*
 * Drives an accrual draft form. New data gets preset taxation system, tax category and area group
 * values. After each listed operation and after data binding, the code reads the draft header row
 * from tpo_declare_main_tsd by the form's number and sets toolbar buttons from that row's
 * billstatus and generatebusinessdoc. The checkjtd operation reloads the draft from
 * tcret_fcs_accrual_draft and opens a provision-tax list in a new tab when a business document was
 * generated. Other members serve declaration-page logic: tax-limit lookup, query filters, unique
 * keys, period date ranges, and a tax organization check run before a declaration page opens.
 */
package kd.taxc.tcret.formplugin.draft;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.UnifiedDeclareReportEditFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.UnifiedDeclareReportEditService;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.edit.DeclarePageHelper;
import kd.taxc.tcret.business.org.OrgGroupService;
import kd.taxc.tcret.common.constant.TcretAccrualConstant;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class SzysJtdgPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, TcretAccrualConstant {
    public static final String INIT_START_AND_END_DATE = "initStartAndEndDate";
    protected static final String ORG_SEL = "org";
    public static final String ID = "id";
    private static final String SUBMIT_KEY = "submit";
    private static final String UNSUBMIT_KEY = "unsubmit";
    private static final String AUDIT_KEY = "audit";
    private static final String UNAUDIT_KEY = "unaudit";
    private static final String ORG = "org";
    /**
     * Starts null and is built on the first getDeclarePageHelper call. Later calls on this plugin
     * instance reuse it.
     */
    private DeclarePageHelper declarePageHelper = null;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // These presets are written only for newly created data, so loaded records keep their
        // stored values.
        getModel().setValue(TAXATION_SYS, 1L);
        getModel().setValue(TAX_CATEGORY, BaseTaxCategory.SZYS);
        getModel().setValue(TAX_AREA_GROUP, 1447701736327336960L);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        if (StringUtil.equalsIgnoreCase(operateKey, "newjtd") || StringUtil.equalsIgnoreCase(operateKey, "deletejtd")) {
            // Adding or deleting an accrual changes what the form shows, so the whole view is
            // refreshed. The switch below also recomputes the buttons for these two keys.
            getView().updateView();
        } else if (StringUtil.equalsIgnoreCase(operateKey, "checkjtd")) {
            String entityId = "tcret_fcs_accrual_draft";
            List<Object> ids = evt.getOperationResult().getSuccessPkIds();
            // Runs only when the operation succeeded for at least one primary key. A failed or
            // empty result does nothing, and shows no message.
            if (ObjectUtils.isNotEmpty(ids)) {
                // The draft is matched on billno equal to the form's number field, which is the
                // same key queryAccrualByNum uses.
                QFilter qFilter = new QFilter("billno", "=", getModel().getValue("number"));
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityId,
                        "billno,org.id ,taxsystem.id,drafttype,generatebusinessdoc", qFilter.toArray());
                // The list opens only when the reloaded draft says a business document was
                // generated. Otherwise an error notification is shown.
                if (dynamicObject.getBoolean("generatebusinessdoc")){
                    openProvistonBillPage(dynamicObject.getString("org.id"), dynamicObject.getString("taxsystem.id"), dynamicObject.getString("billno"));
                }else {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前数据未生成计提单", "SzysJtdgPlugin_0", "taxc-tcret", new Object[0]));
                }
            }
        }
        // This switch runs after the if-chain for every operation. Keys not listed here leave the
        // buttons unchanged, and since the matched cases fall through to an empty default, no
        // break is needed.
        switch (operateKey) {
            case SUBMIT_KEY:
            case UNSUBMIT_KEY:
            case AUDIT_KEY:
            case UNAUDIT_KEY:
            case "save":
            case "newjtd":
            case "deletejtd":
                // Button state comes from the stored row, not the in-memory model, so it reflects
                // what the operation just persisted.
                setBtnStatus(this.queryAccrualByNum(this.getModel().getDataEntity().getString("number")), "szys");
            default:
        }
    }
    /**
     * Opens the provision-tax list as a main-page new tab. The custom params carry the draft's
     * bill number, org id and tax system so the list page can filter by them. The tax type numbers
     * are a fixed comma-separated set.
     */
    private void openProvistonBillPage(String orgId,String taxsystem,String draftBillNo) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("itp_proviston_taxes");
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> hashMap = Maps.newHashMap();
        hashMap.put("isFromDraft", "true");
        hashMap.put("entitynumber", draftBillNo);
        hashMap.put("orgId", orgId);
        hashMap.put("taxsystem", taxsystem);
        hashMap.put("taxtype.number", "007,008,009,011,018,022");
        listShowParameter.setCustomParams(hashMap);
        getView().showForm(listShowParameter);
    }

    /**
     * With no stored row, submit is shown and newjtd and audit are hidden. Statuses A, B and C
     * each set their own mix of visibility and enablement. A non-null row with any other status
     * changes nothing. The draftType argument does not affect the result.
     */
    private void setBtnStatus(DynamicObject dynamicObject, String draftType) {
        if (dynamicObject != null) {
            String billstatus = dynamicObject.getString("billstatus");
            if ("A".equals(billstatus)) {
                getView().setVisible(Boolean.TRUE, new String[]{"bar_submit", "save", "recal"});
                getView().setVisible(Boolean.FALSE, new String[]{"bar_audit", "newjtd"});
                getView().setEnable(Boolean.FALSE, new String[]{"bar_unsubmit"});
                getView().setEnable(Boolean.TRUE, new String[]{"bar_submit"});
                // Even at status A, a row whose id is 0 has its submit button hidden again after
                // being shown.
                if (dynamicObject.getLong("id") == 0L) {
                    getView().setVisible(Boolean.FALSE, new String[]{"bar_submit"});
                }
            }

            if ("B".equals(billstatus)) {
                getView().setVisible(Boolean.TRUE, new String[]{"bar_submit", "bar_audit"});
                getView().setVisible(Boolean.FALSE, new String[]{"save", "recal", "newjtd"});
                getView().setEnable(Boolean.FALSE, new String[]{"bar_submit", "bar_unaudit"});
                getView().setEnable(Boolean.TRUE, new String[]{"bar_unsubmit", "bar_audit"});
            }
            if("C".equals(billstatus)){
                // The flag is compared as the string "false". If the property is absent, or holds
                // anything else, the else branch runs: newjtd is shown but disabled, and checkjtd
                // and deletejtd are enabled.
                if (dynamicObject.containsProperty("generatebusinessdoc") && dynamicObject.getString("generatebusinessdoc").equals("false")) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"newjtd", "bar_audit"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"save", "recal"});
                    this.getView().setEnable(Boolean.TRUE, new String[]{"newjtd", "bar_unaudit"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"checkjtd", "deletejtd", "bar_audit"});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"newjtd"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"bar_audit"});
                    this.getView().setEnable(Boolean.TRUE, new String[]{"checkjtd", "deletejtd"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"newjtd"});
                }

                // At status C submit is hidden in both branches.
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit"});
            }
        } else {
            // No stored row for this number yet, so only submit is offered and unsubmit is
            // disabled.
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"newjtd", "bar_audit"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"bar_unsubmit"});
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // Uses the same lookup as afterDoOperation, so the first display matches the state shown
        // after operations.
        setBtnStatus(this.queryAccrualByNum(this.getModel().getDataEntity().getString("number")), "szys");
    }

    private DynamicObject queryNsrxx(String orgId, String startdate, String enddate) {
        // Returns null if any of the three arguments is blank. Otherwise it delegates to
        // YbnsrService with the current template type and an empty parameter map.
        if (StringUtils.isBlank(orgId) || StringUtils.isBlank(startdate) || StringUtils.isBlank(enddate)) {
            return null;
        } else {
            return YbnsrService.queryYbnsr(orgId, getTemplateType(), startdate, enddate, Collections.emptyMap());
        }
    }

    /**
     * 获取统一填报实现类
     */
    public UnifiedDeclareReportEditService getUnifiedDeclareReportEditService() {
        // Not cached, so each call asks the factory again for the current view.
        return UnifiedDeclareReportEditFactory.getInstance(this.getView());
    }

    /**
     * 获取界面助手类
     */
    public DeclarePageHelper getDeclarePageHelper() {
        if (declarePageHelper == null) {
            declarePageHelper = new DeclarePageHelper(this.getView());
        }
        return declarePageHelper;
    }

    /**
     * 设置默认查询条件，若子类特殊需求，可重写
     */
    protected QFilter setDefaultQfilter() {
        QFilter declareMainQueryParams = getDeclarePageHelper().getDeclareMainQueryParams();
        // The org id is taken from the org field when it holds a DynamicObject, and 0 is used
        // otherwise. Each period date is passed through DateUtils.format and stringToDate, and a
        // null date becomes a null comparison value. Template type and the helper's main query
        // params are then ANDed on.
        return new QFilter(ORG, "=", this.getModel().getValue(ORG) instanceof DynamicObject ? ((DynamicObject) this.getModel().getValue(ORG)).getLong("id") : 0L).and("skssqq", "=", this.getModel().getValue("skssqq") == null ? null : DateUtils.stringToDate(DateUtils.format((Date) this.getModel().getValue("skssqq")))).and("skssqz", "=", this.getModel().getValue("skssqz") == null ? null : DateUtils.stringToDate(DateUtils.format((Date) this.getModel().getValue("skssqz")))).and("templatetype", "=", this.getTemplateType()).and(declareMainQueryParams);
    }

    /**
     * 返回当前的填报类型
     */
    public String getTemplateType() {
        return getUnifiedDeclareReportEditService().getTemplateType();
    }

    public static final String TAXATION_SYS = "taxationsys";
    public static final String TAX_CATEGORY = "taxcategory";
    public static final String TAX_AREA_GROUP = "taxareagroup";

    public static final String TPO_DECLARE_MAIN_TSD = "tpo_declare_main_tsd";


    /**
     * 获取申报期限
     */
    public String[] getTaxLimits() {
        // Requires the org field to be set. A null value fails on getString before any lookup
        // happens.
        String orgId = ((DynamicObject) this.getModel().getValue(ORG)).getString("id");
        DynamicObject taxMain = OrgGroupService.loadTaxMainByOrgId(orgId);
        DynamicObject szysCard = OrgGroupService.getSzysCard(taxMain);
        String taxLimit = "";
        if (szysCard != null) {
            String deadline = szysCard.getString("deadline");
            // When no card is found, an empty limit is returned. A deadline outside the mapping
            // gives null. For example, "ajsb" maps to "season".
            taxLimit = taxLimitMapping.get(deadline);
        }
        // Always a one-element array. It holds "" when no card is found and null for an unmapped
        // deadline.
        return new String[]{taxLimit};
    }

    public static String TAX_LIMIT = "";

    /**
     * Maps deadline codes to the period names that getDateRange accepts. For example, "aysb"
     * becomes "month", which gives the first and last day of the current month.
     */
    private static final Map<String, String> taxLimitMapping = new HashMap<String, String>() {{
        put("aysb", "month");
        put("ajsb", "season");
        put("ansb", "year");
    }};

    protected String getUniKey(String orgId, String skssqq, String skssqz, String templateType) {
        // "%1s" is a minimum width of 1, not a positional index, so arguments print in order and
        // unpadded. For example, ("100","s","e","t") gives "100_s_e_t", and a null argument prints
        // as "null".
        return String.format("%1s_%2s_%3s_%4s", orgId, skssqq, skssqz, templateType);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    public boolean beforeOpenDeclarePage(String orgid, String skssqq, String skssqz) {
        // A true result lets the declaration page open. False means an error notification has
        // already been shown.
        return checkOrgTaxConfig(orgid, skssqq, skssqz);
    }

    /**
     * 校验汇总方案下的税务组织状态
     */
    private boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        // Without an org id or an end date the check is skipped and opening is allowed.
        if (orgid == null || skssqz == null) {
            return true;
        }
        DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgid)).getData();
        String registertypeNumber = taxMain != null ? taxMain.getString("registertype.longnumber") : "";
        // Loads the summary-scheme group rows for this org as of the end date. Their orgrow.orgid
        // values drive the next query.
        DynamicObjectCollection orgGroupList = OrgGroupService
                .getOrgGroupDynamicObjects(orgid, skssqz,
                        "qysds", "2");
        if (orgGroupList.size() > 0) {
            orgGroupList.stream().filter(s -> "2".equals(s.get("declare"))).findFirst();
            // Selects group member tax organizations whose status equals "0", returning their name
            // and id.
            DynamicObjectCollection bastaxTaxorgList = QueryServiceHelper
                    .query("bastax_taxorg", "status,org.name as name,org.id as id",
                            new QFilter[]{
                                    new QFilter("id", "in",
                                            orgGroupList.stream().map(s -> s.get("orgrow.orgid")).collect(Collectors.toList())),
                                    new QFilter("status", "=", "0")
                            });
            // Collects the org ids of group rows at level "3", which the matched organizations are
            // compared against.
            List<Long> thirdOrgs = orgGroupList.stream().filter(e -> "3".equals(e.getString("levelname"))).map(s -> s.getLong("orgrow.orgid")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(bastaxTaxorgList)) {
                // If any matched organization is outside the level-3 set, the error lists every
                // matched organization, not only those outside the set, and returns false. For
                // example, with A at level 3 and B at level 2 both matched, the message names A
                // and B. If all matched organizations are level 3, only a tip is shown and the
                // check still passes.
                Optional<DynamicObject> exists = bastaxTaxorgList.stream().filter(e -> !thirdOrgs.contains(e.getLong("id"))).findFirst();
                if (exists.isPresent()) {
                    StringBuilder builder = new StringBuilder(ResManager.loadKDString("存在", "SzysSbjmmxbPlugin_1", "taxc-tcret", new Object[0]));
                    for (DynamicObject object : bastaxTaxorgList) {
                        builder.append(String.format(ResManager.loadKDString("【%s】", "SzysSbjmmxbPlugin_2", "taxc-tcret", new Object[0]), object.getString("name")));
                    }
                    builder.append(ResManager.loadKDString("组织为禁用的税务组织，保存失败，请先前往“基础设置>税务组织管理>汇总方案”进行修改，再同步更新“分支机构税款分摊因素台账”。", "SzysSbjmmxbPlugin_3", "taxc-tcret", new Object[0]));
                    getView().showErrorNotification(builder.toString());
                    return false;
                } else {
                    getView().showTipNotification(ResManager.loadKDString("当前汇总方案下的三级税务组织状态存在更新变动，建议维护“汇总方案”，并核实“分支机构税款分摊因素台账”的数据准确性。", "SzysSbjmmxbPlugin_4", "taxc-tcret", new Object[0]));
                }
            }
        }
        // Reached when there are no group rows, no matched organizations, or only the tip case.
        // All of these allow opening.
        return true;
    }

    public static Map<String, Date> getDateRange(String limit, Date now) {
        // Keys are "startdate" and "enddate". An unknown or null limit, such as the null
        // getTaxLimits gives for an unmapped deadline, returns an empty map.
        Map<String, Date> result = new HashMap<>(16);
        if ("month".equals(limit)) {
            result.put("startdate", DateUtils.getFirstDateOfMonth(now));
            result.put("enddate", DateUtils.getLastDateOfMonth1(now));
        } else if ("season".equals(limit)) {
            result.put("startdate", DateUtils.getFirstDateOfSeason(now));
            // Only the season end date is passed through trunc. The other branches use the
            // DateUtils results as they are.
            result.put("enddate", DateUtils.trunc(DateUtils.getLastDateOfSeason(now)));
        } else if ("year".equals(limit)) {
            result.put("startdate", DateUtils.getFirstDateOfYear(now));
            result.put("enddate", DateUtils.getLastDateOfYear(now));
        }
        return result;
    }
    private DynamicObject queryAccrualByNum(String billno) {
        // Reads only the fields setBtnStatus needs. When it yields null, setBtnStatus takes its
        // null branch.
        return QueryServiceHelper.queryOne("tpo_declare_main_tsd", "id,billstatus,generatebusinessdoc",
                new QFilter[]{new QFilter("billno","=",billno)});
    }
}
