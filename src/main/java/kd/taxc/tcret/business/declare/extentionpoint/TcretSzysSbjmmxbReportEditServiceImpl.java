/*
 * Backs the edit form of a declaration report for one tax organisation. It fills in the org, tax
 * category and tax authority, derives the tax period from the deadline on the org's tax card, and
 * reuses or generates the bill number for that period. getTaxLimits feeds initStartAndEndDate,
 * which calls setBillNumber, so the org must be on the model before the dates are built. The tax
 * authority on the model filters both bill lookups and is copied into the request parameters.
 * Status checks hide editing of submitted reports and warn about disabled organisations in a
 * summary plan.
 */
package kd.taxc.tcret.business.declare.extentionpoint;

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
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.impl.DefaultUnifiedDeclareReportEditService;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.org.OrgGroupService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TcretSzysSbjmmxbReportEditServiceImpl extends DefaultUnifiedDeclareReportEditService {

    public static final String ORG = "org";
    public static final String NUMBER = "number";
    public static final String ID = "id";
    public static final String BILLNO = "billno";
    private static final String TAXAUTHORITY = "taxauthority";

    /**
     * Maps the deadline code stored on the tax card to the period kind that initStartAndEndDate
     * switches on; an unmapped code yields null.
     */
    private static final Map<String, String> taxLimitMapping = new HashMap<String, String>(){{
        put("aysb","month");
        put("ajsb","season");
        put("ansb","year");
    }};

    private IDataModel getModel(){
        return this.getView().getModel();
    }

    /**
     * Runs when the form opens. A missing tax main only raises a notification, and the form
     * continues with an empty tax authority. The org is written before the dates because
     * initStartAndEndDate reads it through getTaxLimits and setBillNumber; an org already on the
     * model is kept. The system, category and area fields get fixed values and are hidden.
     */
    @Override
    public void initPeriod(String orgId, Map<String, Object> customParams) {
        DynamicObject taxMain = OrgGroupService.loadTaxMainByOrgId(orgId);
        if (taxMain == null) {
            getView().showErrorNotification(ResManager.loadKDString("当前税务组织尚未启用水资源税税种卡片，请前往“基础设置>税务组织管理>纳税主体信息”中启用税种卡片。", "WaterSourceSaveOp_21", "taxc-tcret"));
        }
        DynamicObject taxoffice = taxMain == null ? null : (DynamicObject) taxMain.getDynamicObject("taxoffice");
        if (getModel().getValue("org") == null) {
            getModel().setValue("org",orgId);
        }
        initStartAndEndDate(false);
        this.getView().getModel().setValue("taxationsys", 1L);
        this.getView().getModel().setValue("taxcategory", BaseTaxCategory.SZYS);
        this.getView().getModel().setValue("taxareagroup", 1447701736327336960L);
        this.getView().getModel().setValue(TAXAUTHORITY, taxoffice);
        this.getView().setVisible(false, NUMBER, "taxationsys", "taxcategory", "taxareagroup");
    }

    @Override
    protected void initStartAndEndDate(boolean orgChange) {
        Date skssqq = null,skssqz = null;
        String taxLimit = StringUtils.defaultString(this.getTaxLimits()[0]);
        switch (taxLimit){
            case "year":
                skssqq = DateUtils.getFirstDateOfYear(DateUtils.addYear(new Date(),-1));
                skssqz =  DateUtils.getLastDateOfYear(skssqq);
                break;
            case "halfyear":
                skssqq = DateUtils.getFirstDateOfHalfYear(DateUtils.addMonth(new Date(), -6));
                skssqz =  DateUtils.getLastDateOfHalfYear(skssqq);
                break;
            case "season":
                skssqq = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(new Date(), -3));
                skssqz =  DateUtils.getLastDateOfSeason(skssqq);
                break;
            default:
                skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
                skssqz =  DateUtils.getLastDateOfMonth(skssqq);
                break;
        }
        this.getView().getModel().setValue("skssqq", skssqq);
        this.getView().getModel().setValue("skssqz", skssqz);
        setBillNumber(DateUtils.format(skssqq),DateUtils.format(skssqz));
    }

    @Override
    public Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        String number = customParams.containsKey("billno") ? customParams.get("billno").toString() : "";
        String taxtionsysId = customParams.containsKey("taxsystemid") ? customParams.get("taxsystemid").toString() : null;
        String taxtypeid = customParams.containsKey("taxtypeid") ? customParams.get("taxtypeid").toString() : null;
        String taxareagroupid = customParams.containsKey("taxareagroupid") ? customParams.get("taxareagroupid").toString() : null;
        String taxauthority = customParams.containsKey(TAXAUTHORITY) ? customParams.get(TAXAUTHORITY).toString() : null;
        this.getView().getModel().setValue(NUMBER, number);
        this.getView().getModel().setValue("taxationsys", taxtionsysId);
        this.getView().getModel().setValue("taxcategory", taxtypeid);
        this.getView().getModel().setValue("taxareagroup", taxareagroupid);
        this.getView().getModel().setValue(TAXAUTHORITY, taxauthority);
        this.getView().setVisible(false, NUMBER, "taxationsys", "taxcategory", "taxareagroup");
        return customParams;
    }

    @Override
    public Map<String, String> getMainTableExtendParams() {
        HashMap<String, String> mainTableParams = new HashMap<>(4);
        if(getModel().getValue(TAXAUTHORITY) == null){
            return mainTableParams;
        }
        mainTableParams.put(TAXAUTHORITY, ((DynamicObject) getModel().getValue(TAXAUTHORITY)).getString(ID));
        mainTableParams.put("taxorganaddress", ((DynamicObject) getModel().getValue(TAXAUTHORITY)).getString("taxorganaddress"));
        return mainTableParams;
    }

    @Override
    public DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        Map<String, Object> extendParams = requestModel.getExtendParams();
        if (extendParams == null) {
            extendParams = new HashMap<String, Object>((1));
        }
        extendParams.putAll(this.getMainTableExtendParams());
        requestModel.setExtendParams(extendParams);
        final Long taxationsysId = (Long) this.getView().getModel().getDataEntity().getLong("taxationsys.id");
        requestModel.setTaxationsys(taxationsysId);
        return requestModel;
    }

    @Override
    public String getTemplateType() {
        return "tcret_szyssbjmmxb";
    }

    /**
     * Always returns one element. No org gives "month", and an org whose tax card is missing gives
     * "". A card deadline outside the mapping gives null, which initStartAndEndDate turns into "".
     */
    @Override
    public String[] getTaxLimits() {
        String taxLimit = "";
        if(getModel().getValue(ORG) == null){
            return new String[]{taxLimitMapping.get("aysb")};
        }
        String orgId = ((DynamicObject) getModel().getValue(ORG)).getString(ID);
        DynamicObject taxMain = OrgGroupService.loadTaxMainByOrgId(orgId);
        DynamicObject szysCard = OrgGroupService.getSzysCard(taxMain);
        if(szysCard != null){
            String  deadline = szysCard.getString("deadline");
            taxLimit = taxLimitMapping.get(deadline);
        }
        return new String[]{taxLimit};
    }

    @Override
    public void setBillNumber(String skssqq,String sksqz){
        long orgId = getModel().getValue(ORG) == null ? 0 :((DynamicObject) getModel().getValue(ORG)).getLong("id");
        if(orgId == 0 || StringUtils.isEmpty(skssqq) || StringUtils.isEmpty(sksqz)){
            return;
        }
        String number = null;
        DynamicObject declareMain = YbnsrServiceHelper.queryMultiDeclareMain("tpo_declare_main_tsd", orgId, getTemplateType(), skssqq, sksqz,getDeclareMainQueryParams());
        if(declareMain != null){
            number = declareMain.getString("billno");
        }else {
            number = DeclareUtils.getBillNo(String.valueOf(orgId), DateUtils.stringToDate(skssqq), DateUtils.stringToDate(sksqz),getTemplateType());
        }
        getModel().getDataEntity().set(NUMBER,number);
        this.getView().updateView(NUMBER);
        this.getView().getPageCache().put(BILLNO,number);
        this.getView().getPageCache().put(NUMBER,number);
    }

    @Override
    public boolean isDefaultOrg(){
        return Boolean.FALSE;
    }

    @Override
    public Long getCustomOrg(Map<String, Object> customParams, Long orgid, Long userId, IFormView view) {
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        Long orgidNew = OrgCheckUtil.setDefaultOrg(this.getView(), orgid, col);
        return orgidNew;
    }

    /**
     * 校验
     */
    @Override
    public boolean checkNcpOrgConfig(Long orgid){
        Date skssqq = (Date) this.getView().getModel().getValue("skssqq");
        Date skssqz = (Date) this.getView().getModel().getValue("skssqz");
        return !checkOrgTaxConfig(String.valueOf(orgid), DateUtils.format(skssqq,"yyyy-MM-dd"), DateUtils.format(skssqz,"yyyy-MM-dd"));
    }

    /**
     * 校验汇总方案下的税务组织状态，存在禁用的非三级税务组织时提示错误并返回 false
     */
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz){
        // Skips the whole check, returning true, when the org or the period end is null.
        if(orgid != null && skssqz != null ){
            DynamicObject taxMain = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgid)).getData();
            String registertypeNumber = taxMain != null ? taxMain.getString("registertype.longnumber") : "";
            // Loads the summary plan members valid at the period end; nothing further happens when
            // the plan is empty.
            DynamicObjectCollection orgGroupList = OrgGroupService.getOrgGroupDynamicObjects(orgid, skssqz, "qysds", "2");
            if(orgGroupList.size()>0){
                orgGroupList.stream().filter(s->"2".equals(s.get("declare"))).findFirst();
                // Finds which plan members are disabled taxation orgs, matched on their org ids.
                DynamicObjectCollection bastaxTaxorgList = QueryServiceHelper.query("bastax_taxorg", "status,org.name as name,org.id as id",new QFilter[]{
                        new QFilter("id", "in", orgGroupList.stream().map(s->s.get("orgrow.orgid")).collect(Collectors.toList())),
                        new QFilter("status", "=", "0")
                });
                // Third-level members are exempt. If every disabled org is third level, only a tip
                // is shown and the method still returns true.
                List<Long> thirdOrgs = orgGroupList.stream().filter(e -> "3".equals(e.getString("levelname"))).map(s -> s.getLong("orgrow.orgid")).collect(Collectors.toList());
                if(CollectionUtils.isNotEmpty(bastaxTaxorgList)){
                    Optional<DynamicObject> exists = bastaxTaxorgList.stream().filter(e -> !thirdOrgs.contains(e.getLong("id"))).findFirst();
                    if(exists.isPresent()){
                        StringBuilder builder = new StringBuilder(ResManager.loadKDString("存在", "SzysSbjmmxbPlugin_1", "taxc-tcret", new Object[0]));
                        // The error lists the names of all disabled orgs found, each wrapped in
                        // the bracket format.
                        for (DynamicObject object : bastaxTaxorgList) {
                            builder.append(String.format(ResManager.loadKDString("【%s】", "SzysSbjmmxbPlugin_2", "taxc-tcret", new Object[0]), object.getString("name")));
                        }
                        builder.append(ResManager.loadKDString("组织为禁用的税务组织，保存失败，请先前往“基础设置>税务组织管理>汇总方案”进行修改，再同步更新“分支机构税款分摊因素台账”。", "SzysSbjmmxbPlugin_3", "taxc-tcret", new Object[0]));
                        this.getView().showErrorNotification(builder.toString());
                        return false;
                    }else {
                        this.getView().showTipNotification(ResManager.loadKDString("当前汇总方案下的三级税务组织状态存在更新变动，建议维护“汇总方案”，并核实“分支机构税款分摊因素台账”的数据准确性。", "SzysSbjmmxbPlugin_4", "taxc-tcret", new Object[0]));
                    }
                }
            }
        }
        return true;
    }

    private QFilter getDeclareMainQueryParams(){
        // Filters declare mains by tax authority id, using 0 when none is chosen, so the same org
        // and period under different authorities match different records.
        Long taxauthority = getView().getModel().getValue(TAXAUTHORITY) == null ? 0 : ((DynamicObject) getView().getModel().getValue(TAXAUTHORITY)).getLong(ID);
        return new QFilter("taxauthority","=",taxauthority);
    }

    @Override
    public void setExtendsControlsByBillstatus(String billstatus) {
        long orgId = getView().getModel().getValue(ORG) == null ? 0 : ((DynamicObject)getView().getModel().getValue(ORG)).getLong("id");
        Date skssqq = (Date)getView().getModel().getValue("skssqq");
        Date skssqz = (Date)getView().getModel().getValue("skssqz");
        if(orgId != 0 && skssqq != null && skssqz != null) {
            DynamicObject dynamicObject = YbnsrService.queryMultiDeclareMain("tcret_szys_sbjmmx_list", orgId, this.getTemplateType(), DateUtils.format(skssqq), DateUtils.format(skssqz),getDeclareMainQueryParams());
            if (dynamicObject != null) {
                String sbbStatus = dynamicObject.getString("sbbid.billstatus");
                if ("B".equals(sbbStatus)|| "C".equals(sbbStatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("该单据的“申报表单据状态”为“已提交/已审核”，不允许编辑。", "TcretSzysSbjmmxbReportEditServiceImpl_1", "taxc-tcret", new Object[0]));
                    this.getView().setVisible(false, new String[]{"edit"});
                }
            }

        }
    }

}
