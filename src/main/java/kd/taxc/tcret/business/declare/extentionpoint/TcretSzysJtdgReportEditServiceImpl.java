/*
 * Drives the edit form of the szys group accrual draft report. When the form opens, or the period
 * or org changes, it finds the org's accrual plan for the period start and snaps the start and end
 * to that plan's cycle. It then either reuses the bill number of a saved declare main or checks
 * the org's tax config and builds a new one, and asks the page helper to load report data. The
 * form model is the shared state: org, skssqq, skssqz, accrualplan, accountorg and number are read
 * and written by several methods. The page cache keeps the bill number under both billno and
 * number. On save, the accrual plan, period end and accounting org go into the request's extend
 * params.
 */
package kd.taxc.tcret.business.declare.extentionpoint;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.impl.DefaultUnifiedDeclareReportEditService;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.edit.DeclarePageHelper;
import kd.taxc.tcret.business.org.OrgGroupService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TcretSzysJtdgReportEditServiceImpl extends DefaultUnifiedDeclareReportEditService {
    public static final String ORG = "org";
    public static final String TAXATION_SYS = "taxationsys";
    public static final String TAX_CATEGORY = "taxcategory";
    public static final String TAX_AREA_GROUP = "taxareagroup";
    public static final String TAXSYSTEM = "taxsystem";
    public static final String PAPERS_STATUS = "billstatus";
    public static final String NUMBER = "number";
    public static final String ID = "id";
    public static final String BILLNO = "billno";
    public static String TAX_LIMIT = "";
    public static final String ENTRY_ENTITY = "entryentity";
    public static final String ACCRUALPLAN = "accrualplan";
    public static final String ACCRUALDATE = "accrualdate";
    public static final String YEAR = "year";
    public static final String HALFYEAR = "halfyear";
    public static final String SEASON = "season";
    public static final String MONTH = "month";
    public static final String ACCOUNTORG = "accountorg";

    /**
     * Null until getDeclarePageHelper first runs, so it is always read through that getter, which
     * binds it to this plugin's view.
     */
    private DeclarePageHelper declarePageHelper = null;

    private IDataModel getModel() {
        return this.getView().getModel();
    }

    /**
     * An org already on the form wins over orgId, because orgId is written only when org is empty.
     */
    @Override
    public void initPeriod(String orgId, Map<String, Object> customParams) {
        DynamicObject taxMain = OrgGroupService.loadTaxMainByOrgId(orgId);
        DynamicObject taxoffice = taxMain == null ? null : taxMain.getDynamicObject("taxoffice");
        if (this.getModel().getValue(ORG) == null) {
            this.getModel().setValue(ORG, orgId);
        }

        // An empty start is first defaulted to day 1 of last month, so a new form passes; a start
        // not on day 1 shows an error and halts all further setup.
        if (!validSkssqq())
            return;

        // 初始化申报期起止
        initStartAndEndDate(false,orgId);

        // Read only after initStartAndEndDate, because that call may have replaced both dates with
        // the bounds of the plan's cycle, and the number must be built from those bounds.
        Date skssqq = (Date) this.getView().getModel().getValue("skssqq");
        Date skssqz = (Date) this.getView().getModel().getValue("skssqz");

        this.setBillNumber(DateUtils.format(skssqq), DateUtils.format(skssqz));
        // Runs after org is set, since doSetAccountOrg does nothing while org is empty.
        doSetAccountOrg();
        this.getView().getModel().setValue(TAXATION_SYS, 1L);
        this.getView().getModel().setValue(TAX_CATEGORY, BaseTaxCategory.SZYS);
        this.getView().getModel().setValue(TAX_AREA_GROUP, 1447701736327336960L);
        // accountorg was just written by doSetAccountOrg; it is shown and refreshed so the derived
        // value appears.
        this.getView().setVisible(true,ACCOUNTORG);
        this.getView().updateView(ACCOUNTORG);
    }


    /**
     * Reacts to the org and the two period dates. A change to either date re-validates the start
     * and re-snaps the period. Only a change to skssqq or org then goes on to the declare main
     * lookup, the number and the data reload.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e, String name) {
        ChangeData change = e.getChangeSet()[0];
        if (name.equals("skssqq")|| name.equals("skssqz")) {
            if (!validSkssqq())
                return;

            // Nothing more is done here while org is unset.
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null)
                return;
            // 初始化申报期起止
            initStartAndEndDate(false,org.getString("id"));

        }
        // A change to skssqz alone ends after the snap above, so it never rebuilds the number or
        // reloads data.
        if (name.equals("skssqq")|| name.equals("org")) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null)
                return;
            if (name.equals("org")) {
                // 组织切换
                initStartAndEndDate(true,org.getString("id"));
                doSetAccountOrg();
            }
            DynamicObject taxationSys = (DynamicObject) this.getModel().getValue(TAXATION_SYS);
            DynamicObject taxType = (DynamicObject) this.getModel().getValue(TAX_CATEGORY);
            DynamicObject taxAreaGroup = (DynamicObject) this.getModel().getValue(TAX_AREA_GROUP);
            Date startDate = (Date) this.getModel().getValue("skssqq");
            Date endDate = (Date) this.getModel().getValue("skssqz");
            long orgId = org == null ? 0 : org.getLong("id");
            // 是否需要重新生成单号
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tpo_declare_main_tsd", ID, new QFilter[]{setDefaultQfilter()});
            // True only when no saved record matched; it both gates the new number and is passed
            // on to loadData.
            Boolean isNeedRefresh = dynamicObject == null ? Boolean.TRUE:Boolean.FALSE;
            if (startDate == null || endDate == null)
                return;
            if (dynamicObject == null) {
                // Drops the number cached for the previous org or period; setBillNumber below puts
                // the new one back.
                this.getPageCache().remove(BILLNO);
            }
            if (isNeedRefresh) {
                // 校验组织税务配置
                checkOrgTaxConfig(String.valueOf(orgId),DateUtils.format(startDate),DateUtils.format(endDate));
                setBillNumber(DateUtils.format(startDate), DateUtils.format(endDate));
            }
            // Of these names, only skssqq and org can reach this point, given the enclosing
            // condition.
            if (name.equals("skssqq") || name.equals("org") || name.equals("accountorg")) {
                getDeclarePageHelper().loadData(orgId, startDate, endDate,
                        true, isNeedRefresh);
            }
        }
    }





    @Override
    public void afterPropertyChanged(PropertyChangedArgs e, String name) {


    }


    /**
     * Filters declare main rows on the org id (0 when org is not a DynamicObject), both period
     * dates, the template type, and the page helper's own query params. A null date becomes an
     * equals-null condition. Each date is run through DateUtils format and parse before it is
     * compared.
     */
    protected QFilter setDefaultQfilter() {
        QFilter declareMainQueryParams = getDeclarePageHelper().getDeclareMainQueryParams();
        return new QFilter("org", "=",
                        (this.getModel().getValue("org") instanceof DynamicObject)
                                ? ((DynamicObject) this.getModel().getValue("org")).getLong("id") : 0l)
                .and("skssqq", "=", this.getModel().getValue("skssqq") == null ? null
                        : DateUtils.stringToDate(DateUtils.format((Date)this.getModel().getValue("skssqq"))))
                .and("skssqz", "=", this.getModel().getValue("skssqz") == null ? null
                        : DateUtils.stringToDate(DateUtils.format((Date)this.getModel().getValue("skssqz"))))
                .and("templatetype", "=", getTemplateType())
                .and(declareMainQueryParams);
    }

    /**
     * One helper per plugin instance, created on demand from the current view.
     */
    public DeclarePageHelper getDeclarePageHelper() {
        if (declarePageHelper == null) {
            declarePageHelper = new DeclarePageHelper(this.getView());
        }
        return declarePageHelper;
    }

    /**
     * The result is checkOrgTaxConfig on the model's org and period, formatted as yyyy-MM-dd
     * strings; org must be set, since its id is read directly.
     */
    public Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {

        Date skssqq = (Date) this.getView().getModel().getValue("skssqq");
        Date skssqz = (Date) this.getView().getModel().getValue("skssqz");
        DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");

        return checkOrgTaxConfig(org.getString("id"),DateUtils.format(skssqq,"yyyy-MM-dd"),DateUtils.format(skssqz,"yyyy-MM-dd"));
    }



    /**
     * Returns true only when the start falls on day 1. For example, a start on the 15th shows the
     * error and returns false, while an empty start is first set to day 1 of the previous month
     * and so passes.
     */
    private Boolean validSkssqq() {
        Date skssqq = (Date) this.getView().getModel().getValue("skssqq");
        if (skssqq == null) {
            Date now = new Date();
            skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(now, -1));
            this.getView().getModel().setValue("skssqq", skssqq);
        }
        int day = DateUtils.getDayOfDate(skssqq);
        if (day != 1) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("“所属期起”只能选择每月1号。",
                            "TcretSzysJtdgReportEditServiceImpl_2",
                            "taxc-tcret", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 初始化系统申报期时间
     *
     * @param orgChange
     */
    protected void initStartAndEndDate(boolean orgChange,String orgId) {
        // Queries the szys share plans for this org with skssqq as both ends of the range. orgId
        // must parse as a long. Only the first returned row is looked at.
        Date skssqq = (Date) getView().getModel().getValue("skssqq");
        //查询覆盖所属期起的计提方案
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                Lists.newArrayList(Long.valueOf(orgId)),
                AccrualListEnum.getBaseTaxIdByCategory("szys"),
                AccrualConstant.TAXSYSTEM_CHINA,
                skssqq,
                skssqq).getData();
        // No row, or a first row whose rule enable flag is "0", shows the error and leaves both
        // dates and accrualplan unchanged.
        if (dynamicObjectCollection.size() == 0 || dynamicObjectCollection.get(0).getString("ruleentity.rule.enable").equals("0")) {
            getView().showErrorNotification(ResManager.loadKDString("当前组织无可用计提方案。",
                    "AccrualDraftFormPlugin_4", "taxc-tcret", new Object[0]));
            return;
        } else {
            // The rule object itself becomes accrualplan, and its cycle string decides how
            // doSetTaxPeriod widens the period.
            getModel().setValue("accrualplan",dynamicObjectCollection.get(0).get("ruleentity.rule"));
            getView().updateView("accrualplan");
            String accrualCycle = dynamicObjectCollection.get(0).getString("ruleentity.rule.cycle");
            if (!doSetTaxPeriod(accrualCycle, true, skssqq)) {
                return;
            }
        }
    }


    /**
     * Copies billno and the three ids from the incoming params into the form; a missing key gives
     * an empty number or a null id. The four fields are then hidden, and the map is returned as
     * received.
     */
    @Override
    public Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        String number = customParams.containsKey("billno") ? customParams.get("billno").toString() : "";
        String taxtionsysId = customParams.containsKey("taxsystemid") ? customParams.get("taxsystemid").toString() : null;
        String taxtypeid = customParams.containsKey("taxtypeid") ? customParams.get("taxtypeid").toString() : null;
        String taxareagroupid = customParams.containsKey("taxareagroupid") ? customParams.get("taxareagroupid").toString() : null;

        this.getView().getModel().setValue(NUMBER, number);//单号
        this.getView().getModel().setValue(TAXATION_SYS, taxtionsysId);
        this.getView().getModel().setValue(TAX_CATEGORY, taxtypeid);
        this.getView().getModel().setValue(TAX_AREA_GROUP, taxareagroupid);
        this.getView().setVisible(Boolean.FALSE, NUMBER,
                TAXATION_SYS, TAX_CATEGORY, TAX_AREA_GROUP);

        return customParams;
    }

    @Override
    public Map<String, String> getMainTableExtendParams() {
        // Every value is read with getString from the data entity, so ids and the period end
        // travel as strings; accrualdate is the period end.
        HashMap<String, String> mainTableParams = new HashMap<>(4);
        mainTableParams.put(ACCRUALPLAN, this.getView().getModel().getDataEntity().getString("accrualplan.id"));
        mainTableParams.put(ACCRUALDATE, this.getView().getModel().getDataEntity().getString("skssqz"));
        mainTableParams.put(ACCOUNTORG, this.getView().getModel().getDataEntity().getString("accountorg.id"));
        // A fixed purpose code sent with every draft saved from this form.
        mainTableParams.put("draftpurpose", "sjjt");
        return mainTableParams;
    }


    /**
     * Adds the main-table params to whatever extend params the request already has, so keys with
     * the same name are overwritten by this form's values.
     */
    @Override
    public DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        Map<String, Object> extendParams = requestModel.getExtendParams();
        if (extendParams == null) {
            // Covers a request that arrives without extend params, so putAll has a map to write
            // into.
            extendParams = new HashMap<>(1);
        }
        extendParams.putAll(getMainTableExtendParams());
        requestModel.setExtendParams(extendParams);
        // The taxation system id comes from the data entity's reference field, not from the
        // request.
        Long taxationsysId = this.getView().getModel().getDataEntity().getLong(TAXATION_SYS + ".id");
        requestModel.setTaxationsys(taxationsysId);
        return requestModel;
    }

    /**
     * This template type keys the declare main filter, the bill number lookup and new bill numbers
     * alike.
     */
    @Override
    public String getTemplateType() {
        return "tcret_szysjtdg";
    }

    @Override
    public String[] getTaxLimits() {
        // org must be set here, because its id is read without a null check.
        String orgId = ((DynamicObject) this.getModel().getValue("org")).getString("id");
        DynamicObject taxMain = OrgGroupService.loadTaxMainByOrgId(orgId);
        DynamicObject szysCard = OrgGroupService.getSzysCard(taxMain);
        String taxLimit = "";
        if (szysCard != null) {
            String deadline = szysCard.getString("deadline");
            // Deadline codes map aysb to month, ajsb to season and ansb to year; any other code
            // gives null. Without a szys card an empty value is returned.
            taxLimit = taxLimitMapping.get(deadline);
        }
        return new String[]{taxLimit};
    }

    /**
     * The values are the same cycle strings that doSetTaxPeriod switches on.
     */
    private static final Map<String, String> taxLimitMapping = new HashMap<String, String>() {{
        put("aysb", MONTH);
        put("ajsb", SEASON);
        put("ansb", YEAR);
    }};

    /**
     * Does nothing without an org id or with either date string empty. A found declare main
     * supplies its billno; otherwise DeclareUtils builds one from the org, the parsed dates and
     * the template type.
     */
    public void setBillNumber(String skssqq, String sksqz) {
        long orgId = this.getModel().getValue("org") == null ? 0 : ((DynamicObject) this.getModel().getValue("org")).getLong("id");
        if (orgId == 0L || StringUtils.isEmpty(skssqq) || StringUtils.isEmpty(sksqz))
            return;
        // The extra query params passed here come from getDeclareMainQueryParams.
        DynamicObject declareMain = YbnsrServiceHelper.queryMultiDeclareMain("tpo_declare_main_tsd", orgId, getTemplateType(),
                skssqq, sksqz, getDeclareMainQueryParams());
        String number;
        if (declareMain != null) {
            number = declareMain.getString(BILLNO);
        } else {
            number = DeclareUtils.getBillNo(String.valueOf(orgId), DateUtils.stringToDate(skssqq), DateUtils.stringToDate(sksqz), getTemplateType());
        }
        // Written to the data entity, then refreshed on the view, and cached under both keys so
        // either key reads the same number.
        this.getModel().getDataEntity().set(NUMBER, number);
        this.getView().updateView(NUMBER);
        this.getView().getPageCache().put(BILLNO, number);
        this.getView().getPageCache().put(NUMBER, number);
    }

    @Override
    public boolean isDefaultOrg() {
        return Boolean.FALSE;
    }


    //校验汇总方案下的税务组织状态以及是否存在可用的计提方案
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        // A null orgid or skssqz skips every check and passes. Otherwise it runs two checks in
        // order: first the org's szys summary plan members, then an available accrual plan. Either
        // failure shows an error and returns false.
        if (orgid != null && skssqz != null) {

            String registertype = "";
            DynamicObject taxMain = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgid)).getData();
            registertype = taxMain != null ? taxMain.getString("registertype.longnumber") : "";
            // Summary plan rows for the org at the period end; each row carries orgrow.orgid,
            // levelname and declare.
            DynamicObjectCollection orgGroupList = OrgGroupService.getOrgGroupDynamicObjects(orgid, skssqz, "szys", "2");
            if (orgGroupList.size() > 0) {
                Optional<DynamicObject> first = orgGroupList.stream().filter(s -> "2".equals(s.get("declare"))).findFirst();
                //找到子机构
                DynamicObjectCollection bastaxTaxorgList = QueryServiceHelper.query("bastax_taxorg", "status,org.name as name,org.id as id",
                        new QFilter[]{new QFilter("id", "in", orgGroupList.stream().map(s -> s.get("orgrow.orgid")).collect(Collectors.toList())), new QFilter("status", "=", "0")});
                //所有第三级机构
                List<Long> thirdOrgs = orgGroupList.stream().filter(e -> "3".equals(e.getString("levelname"))).map(s -> s.getLong("orgrow.orgid")).collect(Collectors.toList());
                // bastaxTaxorgList holds the plan's member orgs whose tax org status is 0, matched
                // by id against each row's orgrow.orgid.
                if (CollectionUtils.isNotEmpty(bastaxTaxorgList)) {
                    // If any such org is not third-level, the error names every org in the list,
                    // not only the non-third-level ones, and the check fails.
                    Optional<DynamicObject> exists = bastaxTaxorgList.stream().filter(e -> !thirdOrgs.contains(e.getLong("id"))).findFirst();
                    if (exists.isPresent()) {
                        StringBuilder builder = new StringBuilder(ResManager.loadKDString("存在", "SzysSbjmmxbPlugin_1", "taxc-tcret", new Object[0]));
                        for (DynamicObject object : bastaxTaxorgList) {
                            builder.append(String.format(ResManager.loadKDString("【%s】", "SzysSbjmmxbPlugin_2", "taxc-tcret", new Object[0]), object.getString("name")));
                        }
                        builder.append(ResManager.loadKDString("组织为禁用的税务组织，保存失败，请先前往“基础设置>税务组织管理>汇总方案”进行修改，再同步更新“分支机构税款分摊因素台账”。", "SzysSbjmmxbPlugin_3", "taxc-tcret", new Object[0]));
                        this.getView().showErrorNotification(builder.toString());
                        return false;
                    } else {
                        // When every such org is third-level, only a tip is shown and the check
                        // goes on to the plan query.
                        this.getView().showTipNotification(ResManager.loadKDString("当前汇总方案下的三级税务组织状态存在更新变动，建议维护“汇总方案”，并核实“分支机构税款分摊因素台账”的数据准确性。", "SzysSbjmmxbPlugin_4", "taxc-tcret", new Object[0]));
                    }
                }
            }
            // This query takes the model's skssqq and skssqz, not the string arguments, and, as in
            // initStartAndEndDate, only the first row's rule is tested.
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                    Lists.newArrayList(Long.valueOf(orgid)),
                    AccrualListEnum.getBaseTaxIdByCategory("szys"),
                    AccrualConstant.TAXSYSTEM_CHINA,
                    getModel().getDataEntity().getDate("skssqq"),
                    getModel().getDataEntity().getDate("skssqz")).getData();
            if (dynamicObjectCollection.size() == 0 || dynamicObjectCollection.get(0).getString("ruleentity.rule.enable").equals("0")) {
                getView().showErrorNotification(ResManager.loadKDString("当前组织无可用计提方案。",
                        "AccrualDraftFormPlugin_4", "taxc-tcret", new Object[0]));
                return false;

            }
            // Reached only when both checks pass; tip notifications do not affect the result.
            return true;
        }

        return true;
    }


    //按照计提方案周期设置所属期起止
    private Boolean doSetTaxPeriod(String cycle, Boolean needCheckSkssqq, Date skssqq) {
        // Widens skssqq to the span of the plan cycle, using the DateUtils first and last date of
        // that month, season, half year or year. A null org or start, or any other cycle value,
        // leaves the dates alone and returns false.
        DynamicObject taxOrg = (DynamicObject) getModel().getValue("org");
        if (taxOrg != null && skssqq != null) {

            Long orgId = Long.valueOf(taxOrg.getLong("id"));
            Date startDate = null;
            Date endDate = null;
            // The case labels are the month, season, year and halfyear constants, so the plan's
            // cycle must equal one of those strings exactly.
            switch (cycle) {

                case MONTH:
                    startDate = DateUtils.getFirstDateOfMonth(skssqq);
                    endDate = DateUtils.getLastDateOfMonth2(skssqq);
                    break;
                case SEASON:
                    startDate = DateUtils.getFirstDateOfSeason(skssqq);
                    endDate = DateUtils.getLastDateOfSeason2(skssqq);
                    break;
                case YEAR:
                    startDate = DateUtils.getFirstDateOfYear(skssqq);
                    endDate = DateUtils.getLastDateOfYear(skssqq);
                    break;
                case HALFYEAR:
                    startDate = DateUtils.getFirstDateOfHalfYear(skssqq);
                    endDate = DateUtils.getLastDateOfHalfYear(skssqq);
                    break;
                default:
                    break;
            }
            if (startDate == null || endDate == null) {
                return false;
            }
            // Both bounds go through setValue, so later reads of skssqq and skssqz, as in
            // initPeriod, see the snapped period.
            this.getModel().setValue("skssqq",startDate);
            this.getModel().setValue("skssqz",endDate);
            return true;
        }

        return false;
    }

    private void doSetAccountOrg() {
        // The org's id, or null when no org is chosen.
        Long taxOrg = Optional.ofNullable((DynamicObject) this.getModel().getValue("org")).map(s -> s.getLong("id")).orElse(null);
        if (taxOrg == null) {
            return;
        }
        // Whatever id the relation helper returns, null included, is written into accountorg.
        Long orgRelation = (Long) OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(taxOrg).getData();
        this.getModel().setValue("accountorg", orgRelation);
    }

    /**
     * The permitted org list is built from this plugin's own view, and OrgCheckUtil settles the
     * default org from orgid and that list.
     */
    @Override
    public Long getCustomOrg(Map<String, Object> customParams, Long orgid, Long userId, IFormView view) {
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        Long orgidNew = OrgCheckUtil.setDefaultOrg(this.getView(), orgid, col);
        return orgidNew;
    }

    /**
     * 查询申报主表已存在方法
     */
    private QFilter getDeclareMainQueryParams() {
        // setBillNumber passes this null as the extra filter of its declare main query.
        return null;
    }


}
