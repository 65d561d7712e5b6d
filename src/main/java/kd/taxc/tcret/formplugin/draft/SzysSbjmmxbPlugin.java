/*
 * Drives a tax declaration draft form: new records get a fixed taxation system, tax category and
 * area group, and period dates are snapped to a whole month, quarter or year based on the
 * organization's deadline card. Edits to the period start, the organization or the tax authority
 * reload the declaration page through a lazily created DeclarePageHelper. setDefaultQfilter
 * combines the current org, period and template type with the helper's own filter to find an
 * existing declaration main record. If that record is missing, the reload is forced and the cached
 * bill number is cleared. Before the page opens, beforeOpenDeclarePage runs a check on the org
 * group's disabled tax organizations.
 */
package kd.taxc.tcret.formplugin.draft;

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
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.UnifiedDeclareReportEditFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.UnifiedDeclareReportEditService;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.edit.DeclarePageHelper;
import kd.taxc.tcret.business.org.OrgGroupService;

import org.apache.commons.collections.CollectionUtils;

public class SzysSbjmmxbPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Page-cache key; while its value is "true", edits to either period date are kept as entered
     * instead of being snapped to a full period.
     */
    public static final String INIT_START_AND_END_DATE = "initStartAndEndDate";
    protected static final String ORG_SEL = "org";
    public static final String ID = "id";

    // 菜单标识
    private static final String SUBMIT_KEY = "submit", UNSUBMIT_KEY = "unsubmit", AUDIT_KEY = "audit", UNAUDIT_KEY = "unaudit";
    private static final String ORG = "org";
    private DeclarePageHelper declarePageHelper = null;

    public static final String TAXATION_SYS = "taxationsys", TAX_CATEGORY = "taxcategory", TAX_AREA_GROUP= "taxareagroup" ;
    public static final String TPO_DECLARE_MAIN_TSD = "tpo_declare_main_tsd";

    /**
     * Translates the deadline codes read from the tax card into the period names getDateRange
     * accepts; a code not in this map yields null.
     */
    private static final Map<String, String> taxLimitMapping = new HashMap<String, String>() {{
        put("aysb", "month");
        put("ajsb", "season");
        put("ansb", "year");
    }};

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // New drafts start with these header values already in the model, before any user edit.
        this.getModel().setValue(TAXATION_SYS, 1L);
        this.getModel().setValue(TAX_CATEGORY, BaseTaxCategory.SZYS);
        this.getModel().setValue(TAX_AREA_GROUP, 1447701736327336960L);
    }

    /**
     * Returns null without querying when any argument is blank; otherwise looks up taxpayer data
     * for the current template type with an empty extra-parameter map.
     */
    private DynamicObject queryNsrxx(String orgId, String startdate, String enddate) {

        if (StringUtils.isBlank(orgId) || StringUtils.isBlank(startdate) || StringUtils.isBlank(enddate))
            return null;

        return YbnsrService.queryYbnsr(orgId, getTemplateType(), startdate, enddate, Collections.emptyMap());
    }

    public UnifiedDeclareReportEditService getUnifiedDeclareReportEditService() {
        return UnifiedDeclareReportEditFactory.getInstance(getView());
    }

    /**
     * Built on first use and then reused, so every caller in this form shares one helper bound to
     * the current view.
     */
    public DeclarePageHelper getDeclarePageHelper() {
        if (declarePageHelper == null) {
            declarePageHelper = new DeclarePageHelper(getView());
        }
        return declarePageHelper;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Only the first change entry is read, so on a multi-row change the first row's new value
        // drives the date snapping.
        String name = e.getProperty().getName();

        ChangeData change = e.getChangeSet()[0];

        if (name.equals("skssqq") || name.equals("skssqz")) {
            String initStartAndEndDate = (String)getPageCache().get(INIT_START_AND_END_DATE);
            if (!"true".equals(initStartAndEndDate)) {
                Date newValue = (Date) change.getNewValue();
                if (newValue != null) {
                    // Both ends are rewritten from whichever date was edited. With a season limit,
                    // a day in a quarter's middle month sets the start to that quarter's first day
                    // and the end to its last. If the limit is unmapped, the empty range map sets
                    // both fields to null.
                    Map<String, Date> dateRange = getDateRange(getTaxLimits()[0], newValue);
                    this.getModel().setValue("skssqq", dateRange.get("startdate"));
                    this.getModel().setValue("skssqz", dateRange.get("enddate"));
                }
            }
        }
        // A change to skssqz alone stops after snapping; only start-date, org and authority edits
        // reach the reload below.
        if (name.equals("skssqq") || name.equals("org")||"taxauthority".equals(name)) {
            super.propertyChanged(e);
            // 组织改变，如果主税务机关为空带出
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // The authority is taken from the org's tax main record whenever the org changes, but
            // on an authority edit only when the field was cleared.
            if(org != null && (name.equals("org")||(("taxauthority".equals(name)) && this.getModel().getValue(name)==null))) {
                DynamicObject taxMain = OrgGroupService.loadTaxMainByOrgId(org.getString("id"));
                DynamicObject taxoffice = taxMain.getDynamicObject("taxoffice");
                this.getView().getModel().setValue("taxauthority", taxoffice);
            }
            Date startDate = (Date)this.getModel().getValue("skssqq");
            Date endDate = (Date)this.getModel().getValue("skssqz");
            // With no org selected, id 0 is passed to the loader.
            long orgId = org == null ? 0 : org.getLong("id");
            // Checks for an existing declaration main record for the current org, period and
            // template, loading only its id.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(TPO_DECLARE_MAIN_TSD, ID ,new QFilter[]{this.setDefaultQfilter()});
            Boolean isNeedRefresh = dynamicObject == null ? true : false;
            // Nothing is loaded until both period ends are set.
            if ( startDate == null || endDate == null) {
            	return;
            }
			// When no matching record exists, the cached bill number is removed before the fresh
			// load.
			if((dynamicObject == null)) {
				this.getPageCache().remove("billno");
			}

            getDeclarePageHelper().loadData(orgId, startDate, endDate, true, isNeedRefresh);
        }
    }
    
    protected QFilter setDefaultQfilter() {
    	QFilter declareMainQueryParams = getDeclarePageHelper().getDeclareMainQueryParams();
		// If org is not a DynamicObject, 0 is used. Each date is formatted and parsed back through
		// DateUtils, so the filter compares the reparsed value rather than the model's Date
		// object. The helper's filter is ANDed last.
		QFilter qFilter = new QFilter(ORG, "=", this.getModel().getValue(ORG) instanceof DynamicObject ? ((DynamicObject)(this.getModel().getValue(ORG))).getLong(ID) : 0L)
                .and("skssqq", "=", this.getModel().getValue("skssqq") == null ? null : DateUtils.stringToDate(DateUtils.format((Date)this.getModel().getValue("skssqq"))))
                .and("skssqz", "=", this.getModel().getValue("skssqz") == null ? null : DateUtils.stringToDate(DateUtils.format((Date)this.getModel().getValue("skssqz"))))
                .and("templatetype", "=", getTemplateType())
				.and(declareMainQueryParams);
		return qFilter;
    }

    public String getTemplateType() {
        String templateType = getUnifiedDeclareReportEditService().getTemplateType();
        
        return templateType;
    }

    /**
     * Always returns a one-element array. With no org the limit is "month". With an org but no tax
     * card it is "", and with an unknown deadline code it is null; either makes getDateRange
     * return an empty map.
     */
    public String[] getTaxLimits() {
        if (this.getModel().getValue(ORG) == null) {
            return new String[]{taxLimitMapping.get("aysb")};
        }
        // 申报期限处理
        String taxLimit = "";
        String orgId = ((DynamicObject) this.getModel().getValue(ORG)).getString("id");
        DynamicObject taxMain = OrgGroupService.loadTaxMainByOrgId(orgId);
        DynamicObject szysCard = OrgGroupService.getSzysCard(taxMain);
        if (szysCard != null) {
            String deadline = szysCard.getString("deadline");
            taxLimit = taxLimitMapping.get(deadline);
        }
        return new String[]{taxLimit};
    }

    /**
     * Joins the four parts with underscores, e.g. org "100", dates "a" and "b" and template "c"
     * give "100_a_b_c".
     */
    protected String getUniKey(String orgId, String skssqq, String skssqz, String templateType) {
        return String.format("%1s_%2s_%3s_%4s", orgId, skssqq, skssqz, templateType);
    }

    /**
     * Empty handler, so F7 selections on this form are not filtered here.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    /**
     * A false result stops the declaration page from opening.
     */
    public boolean beforeOpenDeclarePage(String orgid, String skssqq, String skssqz) {
        return checkOrgTaxConfig(orgid, skssqq, skssqz);
    }

    /**
     * 校验汇总方案下的税务组织是否存在禁用状态
     */
    private boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz){
        // With a null org or end date every check is skipped and opening is allowed.
        if(orgid != null && skssqz != null){
            DynamicObject taxMain = (DynamicObject)TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgid)).getData();
            String registertypeNumber = taxMain != null ? taxMain.getString("registertype.longnumber") : "";
            // Loads the org group members as of the period end date, using the fixed codes passed
            // here.
            DynamicObjectCollection orgGroupList = OrgGroupService.getOrgGroupDynamicObjects(orgid, skssqz, "qysds", "2");
            if(orgGroupList.size() > 0){
                orgGroupList.stream().filter(s -> "2".equals(s.get("declare"))).findFirst();
                // Looks up the members' tax organizations whose status is "0"; the messages below
                // treat these as disabled.
                DynamicObjectCollection bastaxTaxorgList = QueryServiceHelper.query("bastax_taxorg",
                        "status,org.name as name,org.id as id",
                        new QFilter[]{new QFilter("id","in",orgGroupList.stream().map(s -> s.get("orgrow.orgid")).collect(Collectors.toList())),
                                new QFilter("status","=","0")});
                // Ids of third-level members; disabled organizations among these only trigger a
                // warning.
                List<Long> thirdOrgs = orgGroupList.stream().filter(e -> "3".equals(e.getString("levelname")))
                        .map(s -> s.getLong("orgrow.orgid")).collect(Collectors.toList());
                if(CollectionUtils.isNotEmpty(bastaxTaxorgList)){
                    // Any disabled organization outside the third level blocks opening. The error
                    // then lists every disabled organization, including third-level ones.
                    Optional<DynamicObject> exists = bastaxTaxorgList.stream().filter(e -> !thirdOrgs.contains(e.getLong("id"))).findFirst();
                    if (exists.isPresent()) {
                        StringBuilder builder = new StringBuilder(ResManager.loadKDString("存在", "SzysSbjmmxbPlugin_1", "taxc-tcret", new Object[0]));
                        for (DynamicObject object : bastaxTaxorgList) {
                            builder.append(String.format(ResManager.loadKDString("【%s】", "SzysSbjmmxbPlugin_2", "taxc-tcret", new Object[0]), object.getString("name")));
                        }
                        builder.append(ResManager.loadKDString("组织为禁用的税务组织，保存失败，请先前往“基础设置>税务组织管理>汇总方案”进行修改，再同步更新“分支机构税款分摊因素台账”。", "SzysSbjmmxbPlugin_3", "taxc-tcret", new Object[0]));
                        this.getView().showErrorNotification(builder.toString());
                        return false;
                    }
                    // Reached only when every disabled organization is third-level: the user is
                    // warned, but the method still returns true.
                    this.getView().showTipNotification(ResManager.loadKDString("当前汇总方案下的三级税务组织状态存在更新变动，建议维护“汇总方案”，并核实“分支机构税款分摊因素台账”的数据准确性。", "SzysSbjmmxbPlugin_4", "taxc-tcret", new Object[0]));
                }
            }
        }
        return true;
    }

    /**
     * A null or unrecognised limit returns an empty map. Only the quarter end is passed through
     * DateUtils.trunc.
     */
    public static Map<String, Date> getDateRange(String limit, Date now) {
        Map<String, Date> result = new HashMap<>(16);
        if ("month".equals(limit)) {
            result.put("startdate", DateUtils.getFirstDateOfMonth(now));
            result.put("enddate", DateUtils.getLastDateOfMonth1(now));
        } else if ("season".equals(limit)) {
            result.put("startdate", DateUtils.getFirstDateOfSeason(now));
            result.put("enddate", DateUtils.trunc(DateUtils.getLastDateOfSeason(now)));
        } else if ("year".equals(limit)) {
            result.put("startdate", DateUtils.getFirstDateOfYear(now));
            result.put("enddate", DateUtils.getLastDateOfYear(now));
        }
        return result;
    }

}
