/*
 * Drives an entry form that builds tcret_yhs_tax_account records from a header (org, tax office,
 * declaration type, tax period) and an entry grid, then saves one record per grid row when btnok
 * succeeds. afterCreateNewData seeds the org, tax office and a page-cached pay type, and sets
 * which header fields are required or visible for the declaration type. propertyChanged reacts to
 * header and row edits, and for declaretype aqsb it rebuilds the rows from queried master data
 * through autoFillTaxItem. refreshDimensionFieldsVisible reads the provision share plan to show
 * the accounting-org and business-dimension fields, and it caches dimension ids and
 * busdimensionmap in the page cache. afterAddRow and beforeF7Select read those cached values back.
 * beforeDoOperation gates btnok on the org card check, and afterDoOperation saves through
 * saveData, returns to the parent and closes.
 */
package kd.taxc.tcret.formplugin.taxsource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.orgmapping.TaxcOrgMappingDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.dimension.MultiDimensionServiceHelper;
import kd.taxc.tcret.business.taxsource.BeforeF7FilterHelper;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;
import kd.taxc.tcret.common.utils.DateCheckUtils;
import kd.taxc.tcret.common.utils.YhsUtils;

/**
 * Also acts as its own BeforeF7SelectListener, so every F7 lookup registered in initialize arrives
 * in beforeF7Select.
 */
public class YhsTaxAccountSavePlugin extends AbstractLicenseCheckFormPlugin implements BeforeF7SelectListener{
    private static final String TCRET_YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";
    private static final String BTNOK = "btnok";
    private static final String ORG = "org";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String TAXOFFICE = "taxoffice";
    private static final String TAXITEM = "taxitem";
    private static final String DECLARETYPE = "declaretype";
    private static final String ENTRYENTITY = "entryentity";
    private static final String PAYTYPE = "paytype";
    private static final String DEDUCTIONCODE = "deductioncode";
    private static final String SUB_TAX_ITEM = "subtaxitem";
    /**
     * Tax item numbers that get a fixed deduction code filled in automatically by autoFillTaxItem
     * and by a tax item change in propertyChanged.
     */
    private static final String QTZP = "013";
    private static final String JZZP = "012";

    /**
     * Entry fields that saveData copies by name from each grid row onto the saved record, so each
     * name must exist on both the entry and tcret_yhs_tax_account.
     */
    private List<String> fieldList = Arrays.asList(new String[] {
            "accountorg",
            "busdimension",
            "busdimensionmap",
            "taxitem",
            "subtaxitem",
            "voucherno",
            "vouchernum",
            "voucherdate",
            "calctaxamount",
            "taxation",
            "verifyrate",
            "taxrate",
            "deductioncode",
            "remark",
            "paytype",
            "taxlimit"
    });

    /**
     * Wires the buttons, the row toolbar and the lookup fields to this plugin; without a listener
     * here, the matching click or beforeF7Select handling never runs.
     */
    @Override
    public void initialize() {
        this.addClickListeners(new String[] {BTNOK});
        this.addClickListeners(new String[] {"btncancel"});
        // 添加行
        this.addClickListeners(new String[] {"advconap", "advcontoolbarap"});
        // Toolbar item clicks are routed here as well as plain clicks.
        Toolbar mbar = (Toolbar) this.getView().getControl("advcontoolbarap");
        mbar.addItemClickListener(this);

        // 组织
        BasedataEdit org = (BasedataEdit) this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
        // 核算组织
        BasedataEdit accountorg = (BasedataEdit) this.getControl("accountorg");
        accountorg.addBeforeF7SelectListener(this);
        //税目
        BasedataEdit taxitem = (BasedataEdit) this.getControl(TAXITEM);
        taxitem.addBeforeF7SelectListener(this);
        //业务维度名称
        TextEdit bizdimensionname = (TextEdit) this.getControl("bizdimensionname");
        bizdimensionname.addClickListener(this);
        //子目
        BasedataEdit subTaxItem = (BasedataEdit) this.getControl("subtaxitem");
        subTaxItem.addBeforeF7SelectListener(this);
        //减免代码
        BasedataEdit deductioncode = (BasedataEdit) this.getControl(DEDUCTIONCODE);
        deductioncode.addBeforeF7SelectListener(this);
        //业务维度
        FlexEdit busdimension = (FlexEdit) this.getControl("busdimension");
        busdimension.addClickListener(this);
        // busdimension is a flex field, so it gets its F7 listener through
        // registerBeforeF7SelectListener; beforeF7Select finds it because its property name
        // contains "busdimension".
        busdimension.registerBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgidObj = customParams.get(ORG);
        Object value = this.getModel().getValue(ORG);
        // With neither source present, all org-based setup is skipped and
        // refreshDimensionFieldsVisible just hides the dimension fields.
        if(orgidObj != null || value != null){
            long orgid;
            if(value == null) {
                // String.valueOf lets the parameter be a number or a string; text that is not a
                // long throws NumberFormatException.
                orgid = Long.parseLong(String.valueOf(orgidObj));
                // 为组织赋默认值
                this.getModel().setValue(ORG, orgid);
            } else {
                orgid = ((DynamicObject)this.getModel().getValue(ORG)).getLong("id");
            }

            // When the org has the zerodeclare parameter on, the org is cleared and the method
            // returns at once, skipping the dimension refresh and setDataChanged below.
            boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", orgid);
            if (zeroDeclare) {
                String orgname = OrgUtils.getOrgNameById(String.valueOf(orgid));
                getView().showErrorNotification(String.format(ResManager.loadKDString("%s组织的印花税为零申报，不能生成台账。", "YhsTaxAccountSavePlugin_0", "taxc-tcret", new Object[0]), orgname));
                this.getModel().setValue(ORG, null);
                return;
            }
            // The result is not used here; only beforeDoOperation cancels on a failed card check.
            YhsUtils.checkYhsCardEnable(this.getView(),orgid);
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgid);
            // The tax office is filled only when tax main data exists for the org; otherwise it
            // keeps its prior value.
            if(result.getData() != null) {
                // 为组织对应的征收机关赋默认值
                this.getModel().setValue(TAXOFFICE, ((DynamicObject)result.getData()).getLong("taxoffice.id"));
            }
            //缴款类型：根据组织与征收机关判断，缓存供分录赋值
            if (YhsAccountServiceHelper.verifyTaxoffice(this.getModel().getValue(ORG), this.getModel().getValue(TAXOFFICE))) {
                this.getPageCache().put(PAYTYPE, "bdjn");
            } else {
                this.getPageCache().put(PAYTYPE, "ydjn");
            }

            String declaretype = (String)this.getModel().getValue(DECLARETYPE);
            DateEdit skssqq = (DateEdit) this.getControl(SKSSQQ);
            DateEdit skssqz = (DateEdit) this.getControl(SKSSQZ);
            FieldProp skssqqProperty = (FieldProp)this.getModel().getProperty(SKSSQQ);
            FieldProp skssqzProperty = (FieldProp)this.getModel().getProperty(SKSSQZ);
            DateEdit voucherdate = (DateEdit) this.getControl("voucherdate");
            DateProp voucherdateProperty = (DateProp)this.getModel().getProperty("voucherdate");
            // For acsb the period fields are hidden and optional while the row voucher date is
            // required, because saveData takes both period dates from each row's voucher date.
            if(StringUtil.equals("acsb", declaretype)) {
                skssqq.setMustInput(false);
                skssqz.setMustInput(false);
                skssqqProperty.setMustInput(false);
                skssqzProperty.setMustInput(false);
                voucherdate.setMustInput(true);
                voucherdateProperty.setMustInput(true);
                this.getView().setVisible(Boolean.FALSE, new String[] {SKSSQQ, SKSSQZ});
            }else {
                skssqq.setMustInput(true);
                skssqz.setMustInput(true);
                skssqqProperty.setMustInput(true);
                skssqzProperty.setMustInput(true);
                voucherdate.setMustInput(false);
                voucherdateProperty.setMustInput(false);
                this.getView().setVisible(Boolean.TRUE, new String[] {SKSSQQ, SKSSQZ});
                // 所属期起止默认设置为上一季度
                Date addMonth = DateUtils.addMonth(new Date(), -3);
                Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(addMonth);
                Date lastDateOfSeason = DateUtils.trunc(DateUtils.getLastDateOfSeason(addMonth));
                this.getModel().setValue(SKSSQQ, firstDateOfSeason);
                this.getModel().setValue(SKSSQZ, lastDateOfSeason);
                if (StringUtil.equals("aqsb", declaretype)) {
                    Date startDate = (Date) this.getModel().getValue(SKSSQQ);
                    Date endDate = (Date) this.getModel().getValue(SKSSQZ);
                    // value is still null when the org came from the custom parameter, so the org
                    // object just set on the model is read back.
                    if(value == null) {
                        value = this.getModel().getValue(ORG);
                    }
                    autoFillTaxItem((DynamicObject)value, startDate, endDate, this.getView());
                }
            }
        }
        refreshDimensionFieldsVisible();
        // Marks the form dirty so that, with beforeClosed turning on the change check, closing a
        // freshly built form still runs that check.
        this.getModel().setDataChanged(true);
    }

    /**
     * Replaces every grid row with one row per master-data item for the org and period. Nothing
     * changes when the dates fail DateCheckUtils, the org is null, any of the three lists from
     * queryYhsEntity is empty, or no tax rate entries match. The two extra lists are passed in
     * empty and only tested for emptiness afterwards.
     */
    private void autoFillTaxItem(DynamicObject org, Date skssqq, Date skssqz, IFormView view) {
        if(!DateCheckUtils.checkDate(skssqq, skssqz, view)) {
            return;
        }
        if(org == null) {
            return;
        }
        Long orgid = org.getLong("id");
        List<DynamicObject> yhsEntityList = new ArrayList<>();
        List<DynamicObject> fitPeriodYhsEntity = new ArrayList<>();
        List<DynamicObject> taxList = YhsUtils.queryYhsEntity(orgid, skssqq, skssqz, "aqsb", yhsEntityList, fitPeriodYhsEntity);
        if (EmptyCheckUtils.isNotEmpty(yhsEntityList) && EmptyCheckUtils.isNotEmpty(fitPeriodYhsEntity) && EmptyCheckUtils.isNotEmpty(taxList)) {
            // 获取税率 Map(id-税率)
            List<Long> taxRateIdList = taxList.stream().map(v -> v.getDynamicObject("taxrate")).filter(v -> v != null).map(v -> v.getLong("id")).collect(Collectors.toList());
            DynamicObjectCollection smCollection = QueryServiceHelper.query("tpo_tcsd_taxrateentry", "id,number,taxrate", new QFilter[]{new QFilter("id", "in", taxRateIdList)});
            if (EmptyCheckUtils.isEmpty(smCollection)) {
                return;
            }
            // Maps each taxrate entry id to its rate text, looked up per row by the row's tax item
            // id.
            Map<Long, String> taxRateMap = smCollection.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("taxrate")));
            // Looked up once for the whole period; an empty string means the plan is not split by
            // business dimension, and rows are then left without a map value.
            String busdimensionmap = getBusdimensionmap(orgid, skssqq, skssqz);
            // 更新分录
            getModel().deleteEntryData(ENTRYENTITY);
            // Values set between beginInit and endInit do not fire propertyChanged. That is why
            // this loop performs the sub-item clearing, setValue and deduction code steps of the
            // TAXITEM branch itself, then redraws the grid with updateView.
            getModel().beginInit();
            for (DynamicObject yhsEntity : taxList) {
                DynamicObject object = yhsEntity.getDynamicObject("taxrate");
                int index = getModel().createNewEntryRow(ENTRYENTITY);
                if (object != null) {
                    getModel().setValue(TAXITEM, object.get("id"), index); // 赋值税目
                    DynamicObject subtaxitem = (DynamicObject) getModel().getValue(SUB_TAX_ITEM);
                    String number = object.getString("number");
                    // A sub item whose parent number differs from the new tax item number is
                    // cleared from the row.
                    if (subtaxitem != null && !StringUtils.equals(subtaxitem.getString("parent.number"), number)) {
                        getModel().setValue(SUB_TAX_ITEM, null, index);
                    }
                    setValue(getModel(), object, org, index);
                    // 按税目填写减免代码
                    if (StringUtil.equals(JZZP, number)) {
                        // The deduction code is only filled for JZZP and QTZP; rows with other tax
                        // items keep no deduction code.
                        setDeductioncode("09129906", index);
                    } else if (StringUtil.equals(QTZP, number)) {
                        setDeductioncode("09129907", index);
                    }
                    // 赋值税率，税目02001不赋值
                    if (!StringUtil.equals("02001", number)) {
                        getModel().setValue("taxrate", taxRateMap.get(object.getLong("id")), index);
                    }
                } else {
                    getModel().setValue(SUB_TAX_ITEM, null, index);
                }
                if (StringUtil.isNotBlank(busdimensionmap)) {
                    getModel().setValue("busdimensionmap", busdimensionmap, index);
                }
                // The sub item is then taken from the item's own zszm, overriding any value left
                // by the clearing above.
                if (object != null) {
                    // 子目取主数据的征收子目
                    getModel().setValue(SUB_TAX_ITEM,yhsEntity.get("zszm.id"),index);
                }
            }
            getModel().endInit();
            this.getView().updateView(ENTRYENTITY);
        }
    }

    /**
     * Returns the deduction id for JZZP or QTZP and null for any other number; the number must not
     * be null, because equals is called on it.
     */
    private Long getDefaultCode(DynamicObject taxrate) {
        String number = taxrate.getString("number");
        if (number.equals(JZZP)) {
            return getDeductiontype("09129906");
        } else if (number.equals(QTZP)) {
            return getDeductiontype("09129907");
        }
        return null;

    }

    /**
     * Finds the tpo_taxdeduction id by number alone and returns 0L, not null, when none matches;
     * unlike setDeductioncode, it does not filter by tax category.
     */
    public Long getDeductiontype(String number) {
        QFilter idFilter = new QFilter("number", "=", number);
        DynamicObject taxdeduction = QueryServiceHelper.queryOne("tpo_taxdeduction", "id,deductiontype", new QFilter[] { idFilter });
        if(taxdeduction != null) {
            return taxdeduction.getLong("id");
        }else{
            return 0L;
        }
    }

    /**
     * 将分录行的份数、凭证日期、金额等字段重置为默认值
     */
    private void setEnable(int index) {
        getModel().setValue("vouchernum", 0, index);
        getModel().setValue("voucherdate", null, index);
        getModel().setValue("yjse", 0.00, index);
        getModel().setValue("dfslrsjje", 0.00, index);
        getModel().setValue("vouchername", "", index);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Turns on the framework check for unsaved changes when the form is closing.
        e.setCheckDataChange(true);
    }

    /**
     * Uses the first provision share plan found for the org and the YHS category in the period to
     * decide whether accountorg and busdimension are shown and required. With no org, or no plan,
     * both fields are hidden. For acsb the hidden period is ignored and today is used for both
     * dates.
     */
    private void refreshDimensionFieldsVisible() {
        DynamicObject taxorg = (DynamicObject)this.getModel().getValue(ORG);
        if(taxorg != null) {
            Date startdate = getModel().getDataEntity().getDate(SKSSQQ);
            Date enddate = getModel().getDataEntity().getDate(SKSSQZ);
            if("acsb".equals(getModel().getDataEntity().getString(DECLARETYPE))) {
                startdate = new Date();
                enddate = new Date();
            }
            BasedataEdit accountorg = (BasedataEdit)this.getControl("accountorg");
            TextEdit busdimension = (TextEdit) this.getControl("busdimension");
            TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(taxorg.getLong("id")), BaseTaxCategory.YHS, AccrualConstant.TAXSYSTEM_CHINA, startdate, enddate);
            DynamicObjectCollection dataList = (DynamicObjectCollection) taxResult.getData();
            if(EmptyCheckUtils.isNotEmpty(dataList)) {
                DynamicObject entry = dataList.get(0);
                boolean provision = entry.getBoolean("ruleentity.rule.isdimprovision");
                String provisiondimension = entry.getString("ruleentity.rule.provisiondimension");
                // provisiondimension is only read when provision is true, and it must then be
                // non-null for contains to work.
                if(provision && provisiondimension.contains("accountorg")) {
                    accountorg.setMustInput(true);
                    this.getView().setVisible(Boolean.TRUE, new String[] {"accountorg"});
                }else {
                    accountorg.setMustInput(false);
                    this.getView().setVisible(Boolean.FALSE, new String[] {"accountorg"});
                }
                if(provision && provisiondimension.contains("businessdimension")) {
                    // Caches the business dimension id of plan entry i under key "i";
                    // beforeF7Select reads the key equal to the grid row number, so row 0 uses the
                    // first plan entry, row 1 the second, and so on.
                    for(int i=0; i<dataList.size(); i++) {
                        this.getPageCache().put(String.valueOf(i),dataList.get(i).getString("ruleentity.rule.businessdimension.fbasedataid.id"));
                    }
                    // Only grid row 0 gets the map directly; rows added later receive the cached
                    // copy through afterAddRow.
                    this.getModel().setValue("busdimensionmap", entry.getLong("ruleentity.rule"), 0);
                    this.getPageCache().put("busdimensionmap", entry.getString("ruleentity.rule"));
                    busdimension.setMustInput(true);
                    this.getView().setVisible(Boolean.TRUE, new String[] {"busdimension"});
                }else {
                    busdimension.setMustInput(false);
                    this.getView().setVisible(Boolean.FALSE, new String[] {"busdimension"});
                }
            }else {
                accountorg.setMustInput(false);
                busdimension.setMustInput(false);
                this.getView().setVisible(Boolean.FALSE, new String[] {"accountorg", "busdimension"});
            }
        }else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"accountorg", "busdimension"});
        }
    }

    /**
     * Runs the same plan query as refreshDimensionFieldsVisible but returns only the rule id as
     * text, or "" when there is no plan or the plan is not split by business dimension.
     */
    private String getBusdimensionmap(Long org, Date startdate, Date enddate) {
        TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(org), BaseTaxCategory.YHS, AccrualConstant.TAXSYSTEM_CHINA, startdate, enddate);
        DynamicObjectCollection dataList = (DynamicObjectCollection) taxResult.getData();
        if (EmptyCheckUtils.isNotEmpty(dataList)) {
            DynamicObject entry = dataList.get(0);
            boolean provision = entry.getBoolean("ruleentity.rule.isdimprovision");
            String provisiondimension = entry.getString("ruleentity.rule.provisiondimension");
            if (provision && provisiondimension.contains("businessdimension")) {
                return entry.getString("ruleentity.rule");
            }
        }
        return "";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The blocks below are independent ifs, not else-ifs, so one change can pass through
        // several of them; only the first ChangeData of the change set is read.
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        // org and declaretype are read after the change, so they already hold the new values when
        // the edited field is org or declaretype.
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        String declaretype = (String)model.getValue(DECLARETYPE);
        // A declaration type change drops all rows, leaves one empty row, swaps which of the
        // period and voucher date fields are required, and re-evaluates the dimension fields.
        if(DECLARETYPE.equals(name)) {
            model.deleteEntryData(ENTRYENTITY);
            model.createNewEntryRow(ENTRYENTITY);
            DateEdit voucherdate = (DateEdit) this.getControl("voucherdate");
            DateProp voucherdateProperty = (DateProp)this.getModel().getProperty("voucherdate");
            DateEdit skssqq = (DateEdit) this.getControl(SKSSQQ);
            DateEdit skssqz = (DateEdit) this.getControl(SKSSQZ);
            DateProp skssqqProperty = (DateProp)this.getModel().getProperty(SKSSQQ);
            DateProp skssqzProperty = (DateProp)this.getModel().getProperty(SKSSQZ);
            if(StringUtil.equals("acsb", declaretype)) {
                voucherdate.setMustInput(true);
                voucherdateProperty.setMustInput(true);
                skssqq.setMustInput(false);
                skssqz.setMustInput(false);
                skssqqProperty.setMustInput(false);
                skssqzProperty.setMustInput(false);
                this.getView().setVisible(Boolean.FALSE, new String[] {SKSSQQ, SKSSQZ});
            }else {
                voucherdate.setMustInput(false);
                voucherdateProperty.setMustInput(false);
                skssqq.setMustInput(true);
                skssqz.setMustInput(true);
                skssqqProperty.setMustInput(false);
                skssqzProperty.setMustInput(false);
                this.getView().setVisible(Boolean.TRUE, new String[] {SKSSQQ, SKSSQZ});
                // 所属期起止默认设置为上一季度
                Date addMonth = DateUtils.addMonth(new Date(), -3);
                Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(addMonth);
                Date lastDateOfSeason = DateUtils.trunc(DateUtils.getLastDateOfSeason(addMonth));
                this.getModel().setValue(SKSSQQ, firstDateOfSeason);
                this.getModel().setValue(SKSSQZ, lastDateOfSeason);
            }
            refreshDimensionFieldsVisible();
        }

        // A tax item change on a row clears the values tied to the old item, checks the sub item
        // against the new item, and then fills taxation, verify rate, pay type and deduction code
        // for the new item.
        if (TAXITEM.equals(name) && org != null) {
            DynamicObject taxItem = (DynamicObject) changeData.getNewValue(); // 获取新值
            int rowIndex = changeData.getRowIndex();
            // Clearing happens only when a previous item existed, so the first choice on a new row
            // keeps whatever the row already holds.
            if(EmptyCheckUtils.isNotEmpty(changeData.getOldValue())){
                getModel().setValue("voucherno", null, rowIndex);
                getModel().setValue("voucherdate", null, rowIndex);
                getModel().setValue("calctaxamount", BigDecimal.ZERO, rowIndex);
                getModel().setValue("taxation", null, rowIndex);
                getModel().setValue("verifyrate", BigDecimal.ZERO, rowIndex);
                getModel().setValue(DEDUCTIONCODE, null, rowIndex);
            }
            DynamicObject newValue = (DynamicObject)changeData.getNewValue();
            if (newValue != null) {
                DynamicObject subtaxitem = (DynamicObject) getModel().getValue(SUB_TAX_ITEM);
                String number = newValue.getString("number");
                if (subtaxitem != null && !StringUtils.equals(subtaxitem.getString("parent.number"), number)) {
                    getModel().setValue(SUB_TAX_ITEM, null, rowIndex);
                }
            } else {
                getModel().setValue(SUB_TAX_ITEM, null, rowIndex);
            }
            if (taxItem != null) {
                String number = taxItem.getString("number");
                setValue(model, taxItem, org, rowIndex);
                // 按税目填写减免代码
                if (StringUtil.equals(JZZP, number)) {
                    setDeductioncode("09129906", rowIndex);
                } else if (StringUtil.equals(QTZP, number)) {
                    setDeductioncode("09129907", rowIndex);
                }
            }
        }
        if(ORG.equals(name)) {
            // Clearing the org is undone by restoring the old value, so the header org cannot be
            // emptied from the form.
            if(changeData.getNewValue() == null) {
                model.setValue(ORG, changeData.getOldValue());
            }else {
                // 先删除分录再刷新界面
                model.deleteEntryData(ENTRYENTITY);
                Object newValue = changeData.getNewValue();
                long orgid = ((DynamicObject)newValue).getLong("id");
                YhsUtils.checkYhsCardEnable(this.getView(),orgid);
                this.getView().getFormShowParameter().setCustomParam(ORG, orgid);
                this.getView().invokeOperation("refresh");
            }
        }
        if(SKSSQQ.equals(name) || SKSSQZ.equals(name)) {
            Date skssqq = (Date)this.getModel().getValue(SKSSQQ);
            Date skssqz = (Date)this.getModel().getValue(SKSSQZ);
            // For aqsb, any edited period date is snapped to a whole quarter. A start date in
            // mid-May gives the first day of April to the end of June. An edited end date in
            // December only moves the end to the last day of that month, and a January start only
            // moves to the first day of January.
            if(StringUtil.equals("aqsb", declaretype)) {
                if(SKSSQQ.equals(name)) {
                    if(skssqq != null) {
                        // Init mode keeps the setValue calls below from firing propertyChanged
                        // again, so the snapping does not recurse; the two updateView calls then
                        // redraw the fields.
                        this.getModel().beginInit();
                        int monthOfDate = DateUtils.getMonthOfDate(skssqq);
                        if(monthOfDate == 1) {
                            this.getModel().setValue(SKSSQQ, DateUtils.getFirstDateOfMonth(skssqq));
                        }else {
                            Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(skssqq);
                            Date lastDateOfSeason = DateUtils.trunc(DateUtils.getLastDateOfSeason(skssqq));
                            this.getModel().setValue(SKSSQZ, lastDateOfSeason);
                            this.getModel().setValue(SKSSQQ, firstDateOfSeason);
                        }
                        this.getModel().endInit();
                        this.getView().updateView(SKSSQQ);
                        this.getView().updateView(SKSSQZ);
                    }
                }else if(SKSSQZ.equals(name)) {
                    if(skssqz != null) {
                        this.getModel().beginInit();
                        int monthOfDate = DateUtils.getMonthOfDate(skssqz);
                        if(monthOfDate == 12) {
                            this.getModel().setValue(SKSSQZ, DateUtils.trunc(DateUtils.getLastDateOfMonth(skssqz)));
                        }else {
                            Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(skssqz);
                            Date lastDateOfSeason = DateUtils.trunc(DateUtils.getLastDateOfSeason(skssqz));
                            this.getModel().setValue(SKSSQQ, firstDateOfSeason);
                            this.getModel().setValue(SKSSQZ, lastDateOfSeason);
                        }
                        this.getModel().endInit();
                        this.getView().updateView(SKSSQQ);
                        this.getView().updateView(SKSSQZ);
                    }
                }
            }
            // The dates are re-read after snapping. A failed date check returns from the whole
            // method, which also skips the amount check and the aqsb row rebuild below.
            skssqq = (Date)this.getModel().getValue(SKSSQQ);
            skssqz = (Date)this.getModel().getValue(SKSSQZ);
            if(!DateCheckUtils.checkDate(skssqq, skssqz, this.getView())) {
                return;
            }
            refreshDimensionFieldsVisible();
        }
        // For acsb a calculated amount of zero or less only shows a tip; the entered value is
        // kept.
        if ("calctaxamount".equals(name) && StringUtil.equals("acsb", (String) declaretype)) {
            if(BigDecimal.ZERO.compareTo((BigDecimal) changeData.getNewValue()) >= 0) {
                String msg = ResManager.loadKDString("按次申报时，计税金额必须大于0，请修改。","YhsTaxAccountSavePlugin_1","taxc-tcret");
                this.getView().showTipNotification(msg);
            }
        }
        //按期申报时修改组织、征收机关、税款所属期起止，根据主数据重新生成分录
        List<String> smFields = Arrays.asList(new String[]{ORG, TAXOFFICE});
        if ((smFields.contains(name) || SKSSQQ.equals(name) || SKSSQZ.equals(name))) {
            if (StringUtil.equals("aqsb", declaretype)) {
                Date startDate = (Date) this.getModel().getValue(SKSSQQ);
                Date endDate = (Date) this.getModel().getValue(SKSSQZ);
                autoFillTaxItem(org, startDate, endDate, this.getView());
            }
        }
    }

    /**
     * Looks up the deduction with the given number inside tax category 008 and writes its id to
     * the row; when none is found, the row's deduction code is left as it is.
     */
    private void setDeductioncode(String deductioncode, int rowIndex) {
        QFilter qFilter = new QFilter("taxcategory.number", "=", "008").and("number", "=", deductioncode);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_taxdeduction", "id,number", qFilter.toArray());
        if (dynamicObject != null) {
            getModel().setValue(DEDUCTIONCODE, dynamicObject.getLong("id"), rowIndex);
        }
    }

    /**
     * Fills taxation, verify rate and pay type for one row. acsb always gets aqhz and a zero
     * verify rate. Otherwise the org's tax item settings decide: isverify gives hdzs, else aqhz,
     * with hdrate as the verify rate, and both fields stay unchanged when no setting is found.
     */
    private void setValue(IDataModel model, DynamicObject taxItem, DynamicObject org, int rowIndex) {
        String declaretype = (String) model.getValue(DECLARETYPE);
        if (StringUtil.equals("acsb", declaretype)) {
            model.setValue("taxation", "aqhz", rowIndex);
            model.setValue("verifyrate", BigDecimal.ZERO, rowIndex);
        } else {
            DynamicObject object = YhsUtils.getTaxItem(org, taxItem.getString("number"));
            if(object != null) {
                model.setValue("taxation", object.getBoolean("isverify") ? "hdzs" : "aqhz", rowIndex);
                model.setValue("verifyrate", object.getBigDecimal("hdrate"), rowIndex);
            }
        }
        // 缴款类型取新建时缓存的值
        getModel().setValue(PAYTYPE, this.getPageCache().get(PAYTYPE), rowIndex);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if(source instanceof TextEdit && "bizdimensionname".equals(((TextEdit)source).getKey())) {
            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            String declaretype = (String)this.getModel().getValue(DECLARETYPE);
            DynamicObject bizdimensiontype = (DynamicObject)getModel().getValue("bizdimensiontype", rowIndex);
            if(bizdimensiontype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("“业务维度”为空。","YhsTaxAccountSavePlugin_2","taxc-tcret"));
                return;
            }
            DynamicObject taxorg = (DynamicObject)this.getModel().getValue(ORG);
            Date skssqq = (Date)getModel().getValue(SKSSQQ);
            Date skssqz = (Date)getModel().getValue(SKSSQZ);
            // Periods are required only outside acsb, because acsb hides them and uses today
            // instead.
            if(taxorg == null || (!StringUtil.equals("acsb", declaretype) && (skssqq == null ||skssqz == null))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写基本信息","YhsTaxAccountSavePlugin_3","taxc-tcret"));
                return;
            }
            if(StringUtil.equals("acsb", declaretype)) {
                skssqq = skssqz = new Date();
            }
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(bizdimensiontype.getString("id"), false);
            Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(bizdimensiontype.getString("id")).getAllFields();
            // The enable and status filters are added only when the target entity has those
            // fields, so entities without them can still be listed.
            if(allFields.get("enable") != null) {
                listShowParameter.getListFilterParameter().setFilter(new QFilter("enable", "=", "1"));
            }
            if(allFields.get("status") != null) {
                listShowParameter.getListFilterParameter().setFilter(new QFilter("status", "=", "C"));
            }
            Map<String, List<Map<String, Object>>> map = (Map<String, List<Map<String, Object>>>)TaxcOrgMappingDataServiceHelper.getOrgMappingByOrgIdAndCategoryId(taxorg.getLong("id"), BaseTaxCategory.YHS, skssqq, skssqz).getData();
            if (EmptyCheckUtils.isNotEmpty(map) && EmptyCheckUtils.isNotEmpty(map.get(bizdimensiontype.getString("id")))) {
                List<Object> businessid = map.get(bizdimensiontype.getString("id")).stream().map(e -> e.get("businessid")).collect(Collectors.toList());
                listShowParameter.getListFilterParameter().setFilter(new QFilter("id","in",businessid));
            }else {
                // An always-false filter makes the list open empty rather than unfiltered when the
                // org has no mapping for this dimension type.
                listShowParameter.getListFilterParameter().setFilter(QFilter.of("1!=1"));
            }
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "bizdimensionname"));
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = null;
        Object source = args.getSource();
        if(source instanceof Donothing) {
            operateKey = ((Donothing)source).getOperateKey();
        }else if(source instanceof FormOperate) {
            operateKey = ((FormOperate)source).getOperateKey();
        }
        if (BTNOK.equals(operateKey)) {
            DynamicObject taxorg = (DynamicObject) this.getModel().getValue(ORG);
            if(taxorg != null) {
                if(!YhsUtils.checkYhsCardEnable(this.getView(),taxorg.getLong("id"))) {
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operateKey = evt.getOperateKey();
        // Saving happens only after a successful btnok, and the form closes with true returned to
        // its parent right after saveData.
        if (BTNOK.equals(operateKey) && evt.getOperationResult().isSuccess()) {
            saveData();
            this.getView().returnDataToParent(true);
            this.getView().close();
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        IDataModel model = this.getModel();
        String busdimensionmap = this.getPageCache().get("busdimensionmap");
        Arrays.stream(e.getRowDataEntities()).map(RowDataEntity::getRowIndex).forEach(b -> model.setValue("busdimensionmap", busdimensionmap, b));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        closedCallBackEvent.getActionId();
    }

    /**
     * Builds one new tcret_yhs_tax_account record per grid row, copying the header values and the
     * fieldList fields, then stamps number, status, creator and source and computes the tax
     * amounts. All records are saved in one call, and nothing is saved when the grid is empty.
     */
    private void saveData() {
        IDataModel model = this.getModel();
        List<DynamicObject> saveDatas = new ArrayList<>();
        Object org = model.getValue(ORG);
        Object skssqq = model.getValue(SKSSQQ);
        Object skssqz = model.getValue(SKSSQZ);
        Object taxoffice = model.getValue(TAXOFFICE);
        Object declaretype = model.getValue(DECLARETYPE);
        DynamicObjectCollection entryentity = model.getEntryEntity(ENTRYENTITY);
        for(DynamicObject object : entryentity) {
            DynamicObject account = new DynamicObject(EntityMetadataCache.getDataEntityType(TCRET_YHS_TAX_ACCOUNT));
            account.set(ORG, org);
            // For acsb each record's period start and end both equal that row's voucher date,
            // which is why initialize-time logic makes the voucher date required for acsb.
            if("acsb".equals(declaretype)) {
                skssqq = object.get("voucherdate");
                skssqz = object.get("voucherdate");
            }
            account.set("attachmentfield",object.get("attachment"));
            account.set(SKSSQQ, skssqq);
            account.set(SKSSQZ, skssqz);
            account.set(TAXOFFICE, taxoffice);
            account.set(DECLARETYPE, declaretype);
            for(String filed : fieldList) {
                account.set(filed, object.get(filed));
            }
            // The number is requested after the fields are filled, so the code rule receives the
            // populated record.
            String billno = CodeRuleServiceHelper.getNumber(TCRET_YHS_TAX_ACCOUNT, account, null);
            account.set("billno", billno);
            account.set("billstatus", "A");
            account.set("createtime", new Date());
            account.set("creator", RequestContext.get().getCurrUserId());
            account.set("datasource", "useradd");
            //计算台账应纳税额
            YhsUtils.calcTzYnse(account);
            //计算台账减免税额
            YhsUtils.calcTzJmse(account);
            saveDatas.add(account);
        }
        if (saveDatas.size() > 0) {
            SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (name.contains("busdimension")) {
            DynamicObject taxorg = (DynamicObject)getModel().getValue(ORG);
            Long orgid = taxorg == null ? null : taxorg.getLong("id");
            Date skssqq = (Date)getModel().getValue(SKSSQQ);
            Date skssqz = (Date)getModel().getValue(SKSSQZ);
            String declaretype = (String)this.getModel().getValue(DECLARETYPE);
            String baseDataEntityId = ((BasedataProp)evt.getProperty()).getBaseEntityId();
            if (!StringUtil.equals("acsb", declaretype) && (taxorg  == null || skssqq == null || skssqz == null)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写基本信息","YhsTaxAccountSavePlugin_3","taxc-tcret"));
                return;
            }
            Map<String, List<Map<String, Object>>> map = (Map<String, List<Map<String, Object>>>)TaxcOrgMappingDataServiceHelper.getOrgMappingByOrgIdAndCategoryId(orgid, BaseTaxCategory.YHS, skssqq, skssqz).getData();
            int row = evt.getRow();
            // Reads the dimension id cached for this row number by refreshDimensionFieldsVisible;
            // with no cached id, the first branch cannot match.
            String id = this.getPageCache().get(String.valueOf(row));
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter().getShowParameter();
            // When the cached dimension has mapped business data, only those ids are listed.
            if(EmptyCheckUtils.isNotEmpty(map) && EmptyCheckUtils.isNotEmpty(map.get(id))){
                List<Object> businessid = map.get(id).stream().map(e -> e.get("businessid")).collect(Collectors.toList());
                listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", businessid));
            } else if (EmptyCheckUtils.isNotEmpty(map) && EmptyCheckUtils.isEmpty(map.get(id)) && evt.getProperty() instanceof BasedataProp) {
                // 当前维度不在映射内时，取当前基础资料在映射中的业务数据进行过滤
                List<Map<String, Object>> businessList = map.get(baseDataEntityId);
                if (!CollectionUtils.isEmpty(businessList)) {
                    List<Map<String, Object>> mappingDatas = (List<Map<String, Object>>) TaxcOrgMappingDataServiceHelper.getOrgMappingInfoByOrgIdAndCategoryId(orgid, BaseTaxCategory.YHS, skssqq, skssqz).getData();
                    // 获取当前字段维度对应的映射数据
                    Map<String, Object> mappingMap = mappingDatas.stream().filter(e -> baseDataEntityId.equals(String.valueOf(e.get("mappingMeta")))).findFirst().orElse(null);
                    if (mappingMap != null) {
                        // 存在非默认的明细时，按业务数据id过滤
                        List<Map<String, Object>> detailList = (List<Map<String, Object>>) mappingMap.getOrDefault("detail", new ArrayList<>(0));
                        List<Map<String, Object>> detailListNew = detailList.stream().filter(e -> !(Boolean)e.get("isdefault")).collect(Collectors.toList());
                        if (!CollectionUtils.isEmpty(detailListNew)) {
                            List<Object> businessid = businessList.stream().map(e -> e.get("businessid")).collect(Collectors.toList());
                            if (!CollectionUtils.isEmpty(businessid)) {
                                QFilter businessFilter = new QFilter("id", "in", businessid);
                                listShowParameter.getListFilterParameter().setFilter(businessFilter);
                                // The same id filter is also added to the tree filter, so a list
                                // with a tree shows the same set.
                                listShowParameter.getTreeFilterParameter().getQFilters().add(businessFilter);
                            }
                        }
                    }
                } else {
                    // With no business data for this entity but an existing org map relation, both
                    // the list and the tree are forced empty.
                    DynamicObjectCollection orgMapRelation = MultiDimensionServiceHelper.queryOrgMapRelation(orgid, BaseTaxCategory.YHS, skssqq, skssqz, baseDataEntityId);
                    if (!CollectionUtils.isEmpty(orgMapRelation)) {
                        listShowParameter.getListFilterParameter().setFilter(QFilter.of("1=0"));
                        listShowParameter.getTreeFilterParameter().getQFilters().add(QFilter.of("1=0"));
                    }
                }
            }else {
                // 当前维度和业务数据都不在映射里时，若当前维度存在其他映射数据，则过滤为无数据
                DynamicObjectCollection orgMapRelation = MultiDimensionServiceHelper.queryOrgMapRelation(orgid, BaseTaxCategory.YHS, skssqq, skssqz, baseDataEntityId);
                if (!CollectionUtils.isEmpty(orgMapRelation)) {
                    listShowParameter.getListFilterParameter().setFilter(QFilter.of("1=0"));
                    listShowParameter.getTreeFilterParameter().getQFilters().add(QFilter.of("1=0"));
                }else {
                    listShowParameter.getListFilterParameter().setFilter(QFilter.of("1=1"));
                }
            }
        }
        // The org lookup is the only one left without the shared helper filter.
        if (!ORG.equals(name)) {
            BeforeF7FilterHelper.beforeF7(evt,this.getView());
        }
    }
}
