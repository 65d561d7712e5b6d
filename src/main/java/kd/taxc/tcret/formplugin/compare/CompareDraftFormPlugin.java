/*
 * Drives a tax comparison draft form: it fills the header (tax organisation, frequency, period),
 * then either reopens the saved draft for that organisation, draft type and period or computes
 * fresh comparison rows. New forms take values from the show parameters, add defaults, pick a
 * permitted organisation and a period, then call loadData, which runs two license checks before
 * querying or calculating. Changes to organisation, frequency or period dates reset the period and
 * switch the form to the matching draft through showBill. Save and Submit are cancelled when there
 * are no detail rows or the organisation fails the tax main check, and toolbar buttons follow the
 * draft's billstatus.
 */
package kd.taxc.tcret.formplugin.compare;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcret.business.compare.CompareCalcService;
import kd.taxc.tcret.business.compare.CompareCalcServiceFactory;
import kd.taxc.tcret.business.compare.CompareServiceHelper;
import kd.taxc.tcret.common.constant.TcretAccrualConstant;
import kd.taxc.tcret.common.enums.CompareListEnum;
import kd.taxc.tcret.common.utils.CompareUtils;

/**
 * Implements BeforeF7SelectListener so that registerListener can attach this instance to the org
 * field and limit which organisations can be picked.
 */
public class CompareDraftFormPlugin extends AbstractLicenseCheckFormPlugin implements TcretAccrualConstant, BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(CompareDraftFormPlugin.class);

    /**
     * Custom show parameters copied into the model on new data, in this order; org comes first so
     * later fields and loadData can rely on it.
     */
    private List<String> paramKeys = Arrays.asList("org", "frequency", "skssqq", "skssqz");

    /**
     * 计算比对明细
     */
    private void doCalcCompareDetails() {
        // The draft is taken together with its entry rows, because the calculation service fills
        // the entry collection on this same object.
        DynamicObject compareDraftObj = getModel().getDataEntity(true);
        DynamicObjectCollection detailList = compareDraftObj.getDynamicObjectCollection("entryentity");
        // Old rows are removed first; without this a recalculation would add the new rows after
        // the previous result.
        detailList.clear();
        long start = System.currentTimeMillis();

        // The calculation service is chosen by the drafttype field, so each draft type can have
        // its own calculation logic.
        CompareCalcService service = CompareCalcServiceFactory.getService(getCompareDraftType());
        service.doCalcCompareDetails(compareDraftObj);

        long end = System.currentTimeMillis();
        logger.info("计算比对底稿明细成功，耗时：" + (end - start));
        // Rows were written straight into the data entity rather than through setValue, so the
        // whole view is refreshed to show them.
        getView().updateView();
    }


    @Override
    public void registerListener(EventObject e) {
        // Only the org field gets the F7 listener; beforeF7Select also checks the property name.
        BasedataEdit base = (BasedataEdit) this.getView().getControl("org");
        base.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "org":
                doTaxOrgChanged(e);
                break;
            case "frequency":
                // Header fields have a single change set entry, so index 0 holds the new
                // frequency; true forces the period to be recalculated even when dates are already
                // set.
                String newfrequency = (String) e.getChangeSet()[0].getNewValue();
                doSetTaxPeriod(newfrequency, true);
                break;
            case "skssqq":
            case "skssqz":
                Date newValue = (Date) e.getChangeSet()[0].getNewValue();
                String frequency = (String) this.getModel().getValue("frequency");
                if (newValue != null && frequency != null) {
                    // Snaps the chosen date to its whole period, e.g. picking a date in mid-month
                    // with a monthly frequency should give the first and last day of that month.
                    Map<String, Date> skssqzMap = DateUtils.getPeriodByTaxLimit(newValue, frequency);
                    if (EmptyCheckUtils.isNotEmpty(skssqzMap)) {
                        // beginInit/endInit stop these two writes from raising propertyChanged
                        // again, which would otherwise re-enter this case for skssqq and skssqz.
                        this.getModel().beginInit();
                        this.getModel().setValue("skssqq", skssqzMap.get("startDate"));
                        this.getModel().setValue("skssqz", skssqzMap.get("endDate"));
                        this.getModel().endInit();
                    }
                }
                // Runs even when the date was cleared or no frequency is set; in that case it
                // still clears the detail rows.
                doAccrualDateChanged(frequency);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        for (String paramKey : paramKeys) {
            // Only non-null parameters are copied, so a caller can prefill any subset of the
            // header.
            if (params.get(paramKey) != null) {
                getModel().setValue(paramKey, params.get(paramKey));
            }
        }
        // Base fields must be set before loadData, which returns early without an organisation and
        // both period dates.
        doSetBaseField();
        loadData();
    }

    public void afterBindData(EventObject e) {
        setBtnStatus(getModel().getDataEntity(), getCompareDraftType());
        // When opened with the isFormViewFlow parameter, the main toolbar is hidden.
        if (getView().getFormShowParameter().getCustomParams().get("isFormViewFlow") != null) {
            getView().setVisible(false, "tbmain");
        }
        // Runs after every bind, because the dimension fields depend on the current organisation
        // and period.
        setDimensionField();
    }

    //设置经营维度
    private void setDimensionField() {
        //获取税务组织
        DynamicObject taxorg = (DynamicObject) getModel().getValue("org");
        if (taxorg != null) {
            //查询当前组织、税种在所属期内的计提共享方案
            TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper
                .queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(taxorg.getLong("id")),
                    ((DynamicObject) getModel().getValue("taxtype")).getLong("id"),
                    AccrualConstant.TAXSYSTEM_CHINA,
                    (Date) getModel().getDataEntity().getDate("skssqq"),
                    (Date) getModel().getDataEntity().getDate("skssqz"));
            if (EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                // Only the first returned share plan decides whether dimension fields show.
                DynamicObject entry = taxResult.getData().get(0);
                boolean isdimprovision = entry.getBoolean("ruleentity.rule.isdimprovision");
                String provisiondimension = entry.getString("ruleentity.rule.provisiondimension");
                // Dimension provision needs both the flag and businessdimension in the dimension
                // string; the tcret_compare_yhs entity shows busdimension, every other entity
                // shows the type and name pair.
                if (isdimprovision && provisiondimension.contains("businessdimension")) {
                    String entityName = getEntityName();
                    if ("tcret_compare_yhs".equals(entityName)) {
                        getView().setVisible(Boolean.FALSE, "bizdimensiontype", "bizdimensionname");
                        getView().setVisible(Boolean.TRUE, "busdimension");
                    } else {
                        getView().setVisible(Boolean.TRUE, "bizdimensiontype", "bizdimensionname");
                        getView().setVisible(Boolean.FALSE, "busdimension");
                    }
                } else {
                    getView().setVisible(Boolean.FALSE, "bizdimensiontype", "bizdimensionname", "busdimension");
                }
            } else {
                // bizdimensionid is hidden only when no plan is found or no organisation is set;
                // the other branches leave it as it is.
                getView().setVisible(Boolean.FALSE, "bizdimensiontype", "bizdimensionname", "bizdimensionid", "busdimension");
            }
        } else {
            getView().setVisible(Boolean.FALSE, "bizdimensiontype", "bizdimensionname", "bizdimensionid", "busdimension");
        }
    }
    /**
     * 设置底稿基础字段
     */
    private void doSetBaseField() {
        //税务组织
        if (getModel().getValue("org") == null) {
            // Permitted organisations are fetched only when no organisation came from the show
            // parameters.
            HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
            doSetTaxOrg(hasPermOrgs);
        }
        doSetDefaultValue();
        doSetAccrualItem();
    }

    //设置默认数据
    private void doSetDefaultValue() {
        //税制
        getModel().setValue("taxsystem", AccrualConstant.TAXSYSTEM_CHINA);
        //地区组
        getModel().setValue("taxareagroup", AccrualConstant.TAXAREAGROUP_CHINA);
        //未设置
        getModel().setValue("accountsettype", "");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if ("org".equals(beforeF7SelectEvent.getProperty().getName())) {
            HasPermOrgResult permOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
            // The id filter is added only when the user lacks permission on all organisations;
            // OrgUtils adds its own conditions in either case.
            if (EmptyCheckUtils.isNotEmpty(permOrgResult) && !permOrgResult.hasAllOrgPerm()) {
                List<Long> orgList = permOrgResult.getHasPermOrgs();
                List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
                customQFilters.add(new QFilter("id", "in", orgList));
            }
            OrgUtils.addFilterByConditionBeforeF7Select(beforeF7SelectEvent, this.getView(), null, null, null);
        }

    }

    /**
     * 设置默认税务组织
     *
     * @param hasPermOrgs 有权限的组织
     */
    private void doSetTaxOrg(HasPermOrgResult hasPermOrgs) {
        //Load all the tax organization
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);

        // Picks a default from the permitted list, with the request context's organisation as the
        // preferred choice.
        Long orgid = OrgCheckUtil.setDefaultOrg(getView(), RequestContext.get().getOrgId(), col);
        if (orgid != null) {
            // The form id comes from the show parameters; a result of 1 is treated as granted.
            int permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    orgid,
                    "tcret",
                    (String) getView().getFormShowParameter().getCustomParams().get("formId"),
                    "47156aff000000ac");
            if (permission == 1) {
                getModel().setValue("org", orgid);
            } else {
                //the default org doesn't have the right to create the new Data,so remove it out.
                hasPermOrgs.getHasPermOrgs().remove(orgid);
                doSetTaxOrg(hasPermOrgs);
            }

        }

    }

    /**
     * 设置计提项目
     */
    private void doSetAccrualItem() {
        if (getModel().getValue("org") == null) {
            return;
        }
        String frequency = (String) getModel().getValue("frequency");
        // false keeps any period dates already supplied, for example from the show parameters.
        doSetTaxPeriod(frequency, false);
    }

    /**
     * 设置所属期起 所属期止
     */
    private void doSetTaxPeriod(String frequency, boolean reSetSkssqqz) {
        DynamicObject taxOrg = (DynamicObject) getModel().getValue("org");
        if (taxOrg == null) {
            return;
        }
        Object skssqq = getModel().getValue("skssqq");
        Object skssqz = getModel().getValue("skssqz");
        // Without a forced reset, the period is filled only when at least one of the two dates is
        // missing.
        if (!reSetSkssqqz && skssqq != null && skssqz != null) {
            return;
        }
        Date now = new Date();
        // The period is derived from today's date and the frequency; an empty result leaves both
        // dates unchanged.
        Map<String, Date> skssqzMap = DateUtils.getPrePeriodByTaxLimit(now, frequency);
        if (EmptyCheckUtils.isNotEmpty(skssqzMap)) {
            this.getModel().setValue("skssqq", skssqzMap.get("startDate"));
            this.getModel().setValue("skssqz", skssqzMap.get("endDate"));
        }
    }


    // 加载数据
    private void loadData() {
        DynamicObject taxOrg = (DynamicObject) getModel().getValue("org");
        Date skssqq = (Date) getModel().getValue("skssqq");
        Date skssqz = (Date) getModel().getValue("skssqz");
        if (taxOrg == null || skssqq == null || skssqz == null) {
            // Any incomplete key field leaves the draft without rows instead of calculating on
            // partial input.
            getModel().deleteEntryData("entryentity");
            return;
        }

        Long orgId = taxOrg.getLong("id");
        String category = CompareListEnum.getTaxCategoryByDraftType(getCompareDraftType());
        // A true result means the license check failed; the method then stops and leaves the form
        // as it is.
        boolean isNotPass = OrgCheckUtil.withoutLicenseCheck(getView(), String.valueOf(orgId), "tcret", category);

        if (isNotPass) {
            return;
        }
        // A second license check, against tcdrs, must also pass before any draft is loaded or
        // calculated.
        boolean hasNoDraftLicense = OrgCheckUtil.draftLicenseCheck(getView(), "", "tcdrs", "");
        if (hasNoDraftLicense) {
            return;
        }
        DynamicObject compareDraftObject = CompareServiceHelper.queryCompareDraft(taxOrg.getLong("id"), getCompareDraftType(), skssqq, skssqz);
        // Buttons follow the stored draft; a null draft hides newjtd.
        setBtnStatus(compareDraftObject, getCompareDraftType());
        if (compareDraftObject != null) {
            Long pkId = compareDraftObject.getLong("id");
            Map<String, Object> customParams = new HashMap<>(4);
            customParams.put("org", compareDraftObject.getDynamicObject("org").get("id"));
            customParams.put("skssqq", skssqq);
            customParams.put("skssqz", skssqz);
            customParams.put("drafttype", getCompareDraftType());
            // An existing draft replaces this form in edit mode, using the organisation stored on
            // that draft.
            PageShowCommon.showBill(ShowType.InCurrentForm, getEntityName(), pkId, getView(), customParams, OperationStatus.EDIT);
        } else {
            // No saved draft for this organisation, type and period, so rows are calculated into
            // the new form.
            doCalcCompareDetails();
        }
    }


    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        DynamicObject taxorg = (DynamicObject) getModel().getValue("org");
        DynamicObject dataEntity = getModel().getDataEntity();
        String draftType = getCompareDraftType();

        // Recalculation repeats the license checks from loadData and only calculates when the
        // period fits the frequency.
        if ("recal".equals(operateKey)) {
            Long orgId = taxorg.getLong("id");
            String category = CompareListEnum.getTaxCategoryByDraftType(draftType);
            boolean isNotPass = OrgCheckUtil.withoutLicenseCheck(getView(), String.valueOf(orgId), "tcret", category);
            if (isNotPass) return;
            boolean hasNoDraftLicense = OrgCheckUtil.draftLicenseCheck(getView(), "", "tcdrs", "");
            if (hasNoDraftLicense) return;
            String frequency = (String) getModel().getValue("frequency");
            if (checkPeriod(frequency)) {
                doCalcCompareDetails();
            }
        } else if ("checkjtd".equals(operateKey)) {
            CompareUtils.openProvistonBillPage(getView(), dataEntity);
        } else if ("viewjt".equals(operateKey)) {
            CompareUtils.openAccrualListPage(getView(), dataEntity);
        } else if ("viewsbb".equals(operateKey)) {
            CompareUtils.openTcretDeclareListPage(getView(), dataEntity);
        } else if ("viewjnd".equals(operateKey)) {
            CompareUtils.openPayRecordListPage(getView(), dataEntity);
        }
        // Button state is refreshed after every operation, since operations such as audit can
        // change billstatus.
        setBtnStatus(getModel().getDataEntity(), draftType);
    }


    /**
     * 处理计提日期改变
     *
     * @param frequency 申报频率
     */
    private void doAccrualDateChanged(String frequency) {
        // Rows are cleared before validation, so an invalid period leaves the detail empty.
        getModel().deleteEntryData("entryentity");
        DynamicObject taxOrg = (DynamicObject) getModel().getValue("org");
        if (taxOrg != null) {
            Boolean result = checkPeriod(frequency);
            if (result) {
                // Switches to the saved or a new draft for the adjusted period.
                showBill();
            }
        }
    }

    /**
     * 显示底稿单
     */
    private void showBill() {
        DynamicObject taxOrg = (DynamicObject) getModel().getValue("org");
        Date skssqq = (Date) getModel().getValue("skssqq");
        Date skssqz = (Date) getModel().getValue("skssqz");
        if (taxOrg == null || skssqq == null || skssqz == null) {
            return;
        }
        DynamicObject compareDraftObject = CompareServiceHelper.queryCompareDraft(taxOrg.getLong("id"), getCompareDraftType(), skssqq, skssqz);
        Long pkId = null;
        // With no saved draft, a new bill is opened with a null primary key; a found draft opens
        // in edit mode.
        OperationStatus operationStatus = OperationStatus.ADDNEW;
        Map<String, Object> customParams = new HashMap<>();
        if (compareDraftObject != null) {
            pkId = compareDraftObject.getLong("id");
            operationStatus = OperationStatus.EDIT;
        }
        customParams.put("org", taxOrg.getLong("id"));
        // Unlike loadData, frequency is also passed, so the opened form keeps the user's
        // selection.
        customParams.put("frequency", getModel().getValue("frequency"));
        customParams.put("skssqq", skssqq);
        customParams.put("skssqz", skssqz);
        customParams.put("drafttype", getCompareDraftType());
        PageShowCommon.showBill(ShowType.InCurrentForm, getEntityName(), pkId, getView(), customParams, operationStatus);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Save || args.getSource() instanceof Submit) {
            // Every row gets updaco set to "1" before saving or submitting.
            for (int i = 0; i < getModel().getEntryEntity("entryentity").size(); i++) {
                getModel().setValue("updaco", "1", i);
            }
            // Both checks can cancel; when both fail, both notifications are shown.
            if (CollectionUtils.isEmpty(getModel().getEntryEntity("entryentity"))) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("“比对明细”不能为空。", "CompareDraftFormPlugin_0", "taxc-tcret", new Object[0]));
            }
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org != null) {
                // Only an organisation that passes the tax main check may be saved or submitted.
                if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "CompareDraftFormPlugin_1", "taxc-tcret", new Object[0]));
                    args.setCancel(true);
                }
            }


        }
    }

    /**
     * 处理税务组织改变
     *
     * @param e 属性改变事件
     */
    private void doTaxOrgChanged(PropertyChangedArgs e) {
        // Fills the period only when it is missing, then opens the draft for the new organisation.
        doSetAccrualItem();
        showBill();
    }

    /**
     * 获取单据标识
     *
     * @return 单据标识
     */
    protected String getEntityName() {
        // The entity id of the current view decides which bill showBill opens and which dimension
        // fields show.
        return getView().getEntityId();
    }

    /**
     * 获取底稿类型
     *
     * @return 底稿类型
     */
    protected String getCompareDraftType() {
        // Draft type comes from the drafttype field, which new forms receive from the show
        // parameters.
        return (String) getModel().getValue("drafttype");
    }

    /**
     * 校验区间和频率是否合规
     *
     * @return 是否合规
     */
    protected Boolean checkPeriod(String frequency) {
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        // Both dates are read as they are, even when null; DateUtils decides whether the range
        // fits the frequency.
        return DateUtils.validDateRange(frequency, startDate, endDate);
    }


    private void setBtnStatus(DynamicObject dynamicObject, String draftType) {
        if (dynamicObject != null) {
            String billstatus = dynamicObject.getString("billstatus");
            // Drafts in status A and B never show newjtd.
            if ("A".equals(billstatus)) {
                this.getView().setVisible(Boolean.FALSE, "newjtd");
            } else if ("B".equals(billstatus)) {
                this.getView().setVisible(Boolean.FALSE, "newjtd");
            } else if ("C".equals(billstatus)) {
                // In status C, with generatebusinessdoc "false", newjtd and bar_unaudit are
                // enabled and checkjtd and deletejtd disabled; otherwise the opposite, with newjtd
                // shown but disabled.
                if (dynamicObject.getString("generatebusinessdoc").equals("false")) {
                    this.getView().setVisible(Boolean.TRUE, "newjtd");
                    this.getView().setEnable(Boolean.TRUE, "newjtd", "bar_unaudit");
                    this.getView().setEnable(Boolean.FALSE, "checkjtd", "deletejtd");
                } else {
                    this.getView().setVisible(Boolean.TRUE, "newjtd");
                    this.getView().setEnable(Boolean.TRUE, "checkjtd", "deletejtd");
                    this.getView().setEnable(Boolean.FALSE, "newjtd");
                }
            }
        } else {
            // With no draft object, newjtd is hidden; any billstatus other than A, B or C leaves
            // the buttons untouched.
            this.getView().setVisible(Boolean.FALSE, "newjtd");
        }
    }
}
