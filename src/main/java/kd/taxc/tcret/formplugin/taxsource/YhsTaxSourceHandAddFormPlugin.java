/*
 * Drives a form for adding tax source records of the YHS tax category by hand: the header holds
 * the tax organization, the declaration type (aqsb or acsb), the period skssqq to skssqz and the
 * tax office, and the entry grid holds one row per tax item. Changing the organization,
 * declaration type, period or tax office clears the grid. For aqsb, preLoadData then checks the
 * declaration status and refills the grid with card entries that have no saved source yet; for
 * acsb the grid gets one blank row. Editing a row's tax item or verifybasis recomputes ynse
 * through refreshYnse, and a successful btnok runs validata and then saveData, which writes one
 * tcret_yhs_tax_source_info record per row. refreshDimensionFieldsVisible fills the page cache
 * (row-index keys and busdimensionmap) that beforeF7Select and afterAddRow read later.
 */
package kd.taxc.tcret.formplugin.taxsource;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.orgmapping.TaxcOrgMappingDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.zerodeclare.AbstractLicenseCheckBillPlugin;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.dimension.MultiDimensionServiceHelper;
import kd.taxc.tcret.business.taxsource.BeforeF7FilterHelper;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;
import kd.taxc.tcret.common.utils.DateCheckUtils;
import kd.taxc.tcret.common.utils.YhsUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Registered in initialize and registerListener as the F7 listener of its own controls, so lookups
 * on org, taxitem, subtaxitem, accountorg, deductioncode and busdimension all arrive at
 * beforeF7Select.
 */
public class YhsTaxSourceHandAddFormPlugin extends AbstractLicenseCheckBillPlugin implements BeforeF7SelectListener {

    /**
     * Entity of the saved tax source records: saveData creates instances of it, and
     * getExistsTaxSourceList and existsTaxSource query it to find sources already stored for the
     * period.
     */
    private static final String YHS_TAX_SOURCE_INFO = "tcret_yhs_tax_source_info";

    private static final String BTNOK = "btnok";
    private static final String ORG = "org";

    private static final String TAX_ITEM = "taxitem";

    private static final String SUB_TAX_ITEM = "subtaxitem";

    private static final String TAXATION = "taxation";

    private static final String DECLARETYPE = "declaretype";
    private static final String SKSSQQ = "skssqq";

    private static final String SKSSQZ = "skssqz";

    private static final String TAXOFFICE = "taxoffice";
    /**
     * 特殊优惠code
     */
    private static final String DEDUCTIONCODE = "deductioncode";
    /**
     * 按期申报
     */
    private final static String AQSB = "aqsb";
    /**
     * 按次申报
     */
    private final static String ACSB = "acsb";
    /**
     * 核定依据(产权转移书据)
     */
    private final static String VERIFYBASIS = "verifybasis";

    /**
     * 重置
     */
    private static String[] keys = {"vouchernum", "vouchername", "voucherno", "subtaxitem", "voucherdate", "calctaxamount", "taxation", "actualsettledate", "dfslrmc", "dfslrnssbh", "dfslrsjje", "isfixed", "verifybasis", "ynse", "yjse", "deductioncode"};

    /**
     * Accepts digits, then a required dot, then nothing but zeros: "120.00" and "0.0" match, while
     * "120", "120.50" and "-3.00" do not. validata applies it to BigDecimal.toString() of
     * calctaxamount for items 013 and 014.
     */
    private static final Pattern pattern = Pattern.compile("^[0-9]\\d*\\.0*$");

    @Override
    public void initialize() {
        // Makes this plugin the F7 listener for the header org and for the row fields taxitem,
        // subtaxitem, accountorg and deductioncode, and listens for btnok clicks; busdimension is
        // a FlexEdit and is hooked separately in registerListener.
        BasedataEdit org = (BasedataEdit) this.getControl(ORG);
        BasedataEdit taxItem = (BasedataEdit) this.getControl(TAX_ITEM);
        org.addBeforeF7SelectListener(this);
        taxItem.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[]{BTNOK});
        BasedataEdit subTaxItem = (BasedataEdit) this.getControl(SUB_TAX_ITEM);
        subTaxItem.addBeforeF7SelectListener(this);
        BasedataEdit accountorg = (BasedataEdit) this.getControl("accountorg");
        accountorg.addBeforeF7SelectListener(this);
        BasedataEdit deductioncode = (BasedataEdit) this.getControl(DEDUCTIONCODE);
        deductioncode.addBeforeF7SelectListener(this);
    }

    /**
     * Listens for toolbar item clicks, which itemClick uses for newentry, and hooks the
     * busdimension flexible field so its lookups also reach beforeF7Select.
     */
    public void registerListener(EventObject e) {
        this.addItemClickListeners(new String[]{"advcontoolbarap", "advconbaritemap", "newentry"});
        FlexEdit busdimension = (FlexEdit) this.getControl("busdimension");
        busdimension.addClickListener(this);
        busdimension.registerBeforeF7SelectListener(this);
    }

    /**
     * For busdimension lookups, narrows the list to the business data mapped to the tax
     * organization for the period; every other lookup, and busdimension once its filter is set,
     * then goes through BeforeF7FilterHelper. When the header is incomplete the method returns
     * right after the tip, so the helper is not called for that lookup.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // Matched with contains, so any property whose name includes busdimension takes this
        // branch.
        if (name.contains("busdimension")) {
            DynamicObject taxorg = (DynamicObject) this.getModel().getValue(ORG);
            Long orgid = taxorg == null ? null : taxorg.getLong("id");
            Date skssqq = (Date) this.getModel().getValue(SKSSQQ);
            Date skssqz = (Date) this.getModel().getValue(SKSSQZ);
            String declaretype = (String) this.getModel().getValue(DECLARETYPE);
            // Entity listed by the lookup; it is the key for the many-to-many case of the mapping
            // map and the filter for the mapping info and org map relation queries.
            String  baseDataEntityId = ((BasedataProp)evt.getProperty()).getBaseEntityId();

            // For per-transaction declarations only the org is needed; without the period the
            // lookup below still goes ahead.
            if (taxorg == null || (!StringUtil.equals(ACSB, declaretype) && (skssqq == null || skssqz == null))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写基本信息", "YhsTaxAccountSavePlugin_3", "taxc-tcret", new Object[0]));
                return;
            }
            // Mapping data for the organization, the YHS category and the period; the code reads
            // it both by the dimension id cached for the row and by baseDataEntityId, and takes
            // each entry's businessid as an allowed record id.
            Map<String, List<Map<String, Object>>> map = (Map<String, List<Map<String, Object>>>) TaxcOrgMappingDataServiceHelper.getOrgMappingByOrgIdAndCategoryId(taxorg.getLong("id"), BaseTaxCategory.YHS, skssqq, skssqz).getData();
            int row = evt.getRow();
            // Dimension id that refreshDimensionFieldsVisible cached under the row index as a
            // string key; if nothing was cached for that index, id is null and the first branch
            // cannot match.
            String id = (String) this.getPageCache().get(String.valueOf(row));
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter().getShowParameter();
            //过滤多对一的主数据
            if (EmptyCheckUtils.isNotEmpty(map) && EmptyCheckUtils.isNotEmpty(map.get(id))) {
                // Many-to-one case: the row's cached dimension has mapped records, so the list is
                // limited to their businessid values; this branch leaves the tree filter
                // unchanged.
                List<Object> businessid = map.get(id).stream().map((e) -> e.get("businessid")).collect(Collectors.toList());
                listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", businessid));
            } else if (EmptyCheckUtils.isNotEmpty(map) && EmptyCheckUtils.isEmpty(map.get(id)) && evt.getProperty() instanceof BasedataProp) {
                //过滤多对多的主数据

                List<Map<String, Object>> businessList = (List<Map<String, Object>>) map.get(baseDataEntityId);
                // Records are mapped to the lookup entity, but the filter is applied only when
                // that entity's mapping info has at least one detail whose isdefault is false;
                // otherwise the list is left unfiltered.
                if(!CollectionUtils.isEmpty(businessList)){
                    List<Map<String, Object>> mappingDatas = (List<Map<String, Object>>)TaxcOrgMappingDataServiceHelper.getOrgMappingInfoByOrgIdAndCategoryId(orgid, BaseTaxCategory.YHS, skssqq, skssqz).getData();
                    Map<String, Object> mappingMap = mappingDatas.stream().filter((e) -> baseDataEntityId.equals(String.valueOf(e.get("mappingMeta")))).findFirst().orElse(null);
                    if (mappingMap != null) {
                        List<Map<String, Object>> detailList = (List<Map<String, Object>>) mappingMap.getOrDefault("detail", new ArrayList(0));
                        // 只返回非默认的 filter 下各维度的业务主数据
                        List<Map<String, Object>> detailListNew = detailList.stream().filter((e) -> !((Boolean) e.get("isdefault")).booleanValue()).collect(Collectors.toList());

                        if (!kd.bos.orm.util.CollectionUtils.isEmpty(detailListNew)) {
                            List<Object> businessid = businessList.stream().map((e) -> e.get("businessid")).collect(Collectors.toList());

                            if (!kd.bos.orm.util.CollectionUtils.isEmpty(businessid)) {
                                QFilter businessFilter = new QFilter("id", "in", businessid);
                                listShowParameter.getListFilterParameter().setFilter(businessFilter);
                                listShowParameter.getTreeFilterParameter().getQFilters().add(businessFilter);
                            }
                        }
                    }
                }else {
                    // No records are mapped to this entity: if a mapping relation for it still
                    // exists, the filter 1=0 empties both list and tree so nothing can be picked;
                    // with no relation the list stays open.
                    DynamicObjectCollection orgMapRelation = MultiDimensionServiceHelper.queryOrgMapRelation(orgid, BaseTaxCategory.YHS, skssqq, skssqz,
                            baseDataEntityId);//校验关联关系是否多对一
                    if (!kd.bos.orm.util.CollectionUtils.isEmpty(orgMapRelation)) {
                        listShowParameter.getListFilterParameter().setFilter(QFilter.of("1=0"));
                        listShowParameter.getTreeFilterParameter().getQFilters().add(QFilter.of("1=0"));
                    }
                }
            } else {
                //过滤多对一、多对多情况下，映射关系为空的情况
                DynamicObjectCollection orgMapRelation = MultiDimensionServiceHelper.queryOrgMapRelation(orgid, BaseTaxCategory.YHS, skssqq, skssqz,
                        baseDataEntityId);//校验关联关系是否多对一

                // When neither branch above applies, the same relation test decides: an existing
                // relation empties the list with 1=0, and no relation sets 1=1, which leaves every
                // record selectable.
                if (!kd.bos.orm.util.CollectionUtils.isEmpty(orgMapRelation)) {
                    listShowParameter.getListFilterParameter().setFilter(QFilter.of("1=0"));
                    listShowParameter.getTreeFilterParameter().getQFilters().add(QFilter.of("1=0"));
                }else{
                    listShowParameter.getListFilterParameter().setFilter(QFilter.of("1=1"));//并未做任何过滤
                }
            }
        }

        // Runs for every property name, including the busdimension cases above when they did not
        // return early.
        BeforeF7FilterHelper.beforeF7(evt, this.getView());
    }

    /**
     * Fills the header from the form's custom parameters. An isreverse JSON parameter takes
     * priority and supplies org, period, declaration type and tax office directly; otherwise org
     * and declaretype come from plain parameters and the period is defaulted from the declaration
     * type.
     */
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String isreverse = (String) customParams.get("isreverse");
        String org = null;
        if (StringUtil.isNotBlank(isreverse)) {
            // Expected keys are orgid, skssqq and skssqz (strings parsed by
            // DateUtils.stringToDate), taxType and taxoffice. taxType "yhsaq" selects aqsb and any
            // other value acsb; a missing taxoffice becomes id 0. orgid must parse as a long, or
            // Long.valueOf throws.
            Map<String, Object> reverseCustomParams = (Map<String, Object>) SerializationUtils.fromJsonString(isreverse, Map.class);
            org = (String) reverseCustomParams.get("orgid");
            this.getModel().setValue(ORG, Long.valueOf(org));
            this.getModel().setValue(SKSSQQ, DateUtils.stringToDate((String) reverseCustomParams.get("skssqq")));
            this.getModel().setValue(SKSSQZ, DateUtils.stringToDate((String) reverseCustomParams.get("skssqz")));
            this.getModel().setValue(DECLARETYPE, "yhsaq".equals(reverseCustomParams.get("taxType")) ? "aqsb" : "acsb");
            this.getModel().setValue(TAXOFFICE, Long.valueOf(reverseCustomParams.get("taxoffice") != null ? reverseCustomParams.get("taxoffice").toString() : "0"));
            String declaretype = this.getModel().getValue(DECLARETYPE).toString();
            // Only aqsb preloads the grid here; with acsb the reverse path leaves the grid as it
            // was created.
            if (AQSB.equals(declaretype)) {
                preLoadData(Long.valueOf(org));
            }

        } else {
            org = (String) customParams.get(ORG);
            // A blank declaretype parameter falls back to aqsb, and the default period is computed
            // from the value actually stored in the model.
            this.getModel().setValue(DECLARETYPE, StringUtil.isNotEmpty((String) customParams.get(DECLARETYPE)) ? customParams.get(DECLARETYPE) : AQSB);
            String declaretype = this.getModel().getValue(DECLARETYPE).toString();
            //按申报类型初始化税款所属期
            this.initStartDateAndEndDate(declaretype);
            // Without an org parameter the form keeps the default declaration type and period and
            // loads no rows; refreshDimensionFieldsVisible then hides accountorg and busdimension
            // because no org is set.
            if (StringUtil.isNotEmpty(org)) {
                boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", Long.parseLong(org));
                // Zero declaration forces aqsb, resets the period and makes the voucher fields
                // optional before the org is written.
                if (zeroDeclare) {
                    this.setZeroDeclareView();
                }
                this.getModel().setValue(ORG, Long.valueOf(org));
                TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(org));
                // The tax office is copied only when the main-data query succeeds and returns a
                // record.
                if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                    this.getModel().setValue(TAXOFFICE, Long.valueOf(((DynamicObject) taxResult.getData()).getLong("taxoffice.id")));
                }
                if (AQSB.equals(declaretype)) {
                    preLoadData(Long.valueOf(org));
                }
            }
        }
        if (EmptyCheckUtils.isNotEmpty(org) && !YhsUtils.checkYhsCardEnable(this.getView(), Long.parseLong(org))) {
        }
        // Runs last so the provision plan query sees the final org and period.
        this.refreshDimensionFieldsVisible();
    }

    /**
     * Shows and requires accountorg and busdimension according to the first provision share plan
     * returned for the organization, the YHS category, the China tax system and the current
     * period. It also fills the page cache read by beforeF7Select and afterAddRow, and it is
     * called again from the org and period branches of propertyChanged.
     */
    private void refreshDimensionFieldsVisible() {
        DynamicObject taxorg = (DynamicObject) getModel().getValue(ORG);
        if(taxorg != null) {
            TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(taxorg.getLong("id")), BaseTaxCategory.YHS, AccrualConstant.TAXSYSTEM_CHINA, getModel().getDataEntity().getDate(SKSSQQ), getModel().getDataEntity().getDate(SKSSQZ));

            BasedataEdit accountorg = (BasedataEdit) this.getControl("accountorg");
            TextEdit busdimension = (TextEdit) this.getControl("busdimension");
            DynamicObjectCollection dataList = (DynamicObjectCollection) taxResult.getData();
            if (EmptyCheckUtils.isNotEmpty(dataList)) {
                DynamicObject entry = (DynamicObject) dataList.get(0);
                // Both fields depend on the rule's isdimprovision flag; provisiondimension is
                // tested with contains, so one value that holds both accountorg and
                // businessdimension turns on both fields.
                boolean provision = entry.getBoolean("ruleentity.rule.isdimprovision");
                String provisiondimension = entry.getString("ruleentity.rule.provisiondimension");
                //会计主体维度
                if (provision && provisiondimension.contains("accountorg")) {
                    accountorg.setMustInput(true);
                    this.getView().setVisible(Boolean.TRUE, new String[]{"accountorg"});
                } else {
                    accountorg.setMustInput(false);
                    this.getView().setVisible(Boolean.FALSE, new String[]{"accountorg"});
                }
                //业务维度
                if (provision && provisiondimension.contains("businessdimension")) {
                    // 按行号缓存各规则的业务维度
                    for (int i = 0; i < dataList.size(); i++) {
                        // Key i is the position of the plan entry in dataList, while
                        // beforeF7Select reads the key with the grid row index, so plan entry i
                        // supplies the dimension for grid row i.
                        this.getPageCache().put(String.valueOf(i), ((DynamicObject) dataList.get(i)).getString("ruleentity.rule.businessdimension.fbasedataid.id"));
                    }
                    // Rule id of the first plan entry, stored as a string; afterAddRow copies it
                    // into the busdimensionmap of each new row.
                    this.getPageCache().put("busdimensionmap", entry.getString("ruleentity.rule"));
                    busdimension.setMustInput(true);
                    this.getView().setVisible(Boolean.TRUE, new String[]{"busdimension"});
                } else {
                    busdimension.setMustInput(false);
                    this.getView().setVisible(Boolean.FALSE, new String[]{"busdimension"});
                }
            } else {
                // No plan for the period: neither dimension is shown or required.
                accountorg.setMustInput(false);
                busdimension.setMustInput(false);
                this.getView().setVisible(Boolean.FALSE, new String[]{"accountorg", "busdimension"});
            }
        }else {
            //未填写组织时，隐藏会计主体和业务维度标准
            this.getView().setVisible(Boolean.FALSE, new String[]{"accountorg", "busdimension"});
        }

    }

    /**
     * 设置应税凭证名称、数量、书立日期是否必录
     *
     * @param status
     */
    private void setMustInput(boolean status) {
        FieldProp vouchername = (FieldProp) this.getModel().getProperty("vouchername");
        FieldProp vouchernum = (FieldProp) this.getModel().getProperty("vouchernum");
        FieldProp voucherdate = (FieldProp) this.getModel().getProperty("voucherdate");
        vouchername.setMustInput(status);
        vouchernum.setMustInput(status);
        voucherdate.setMustInput(status);
    }

    /**
     * After a newentry click with an org chosen, treats the last grid row (size minus one) as the
     * new row: under zero declaration it is locked through setEnable, otherwise its voucherdate
     * defaults to the period end skssqz.
     */
    public void itemClick(ItemClickEvent evt) {
        String operationKey = evt.getOperationKey();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if ("newentry".equals(operationKey) && org != null) {
            boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", org.getLong("id"));
            DynamicObjectCollection entryentitys = (DynamicObjectCollection) this.getModel().getValue("entryentity");
            if (zeroDeclare) {
                setEnable(entryentitys.size() - 1);
            } else {
                getModel().setValue("voucherdate", getModel().getValue("skssqz"), entryentitys.size() - 1);
            }
        }
    }

    /**
     * 设置不可编辑
     *
     * @param index
     */
    private void setEnable(int index) {
        this.getView().setEnable(Boolean.valueOf(false), index, keys);
        this.getModel().setValue("vouchernum", Integer.valueOf(0), index);
        this.getModel().setValue("voucherdate", null, index);
        this.getModel().setValue("yjse", Double.valueOf(0D), index);
        this.getModel().setValue("dfslrsjje", Double.valueOf(0D), index);
        this.getModel().setValue("vouchername", "", index);
    }

    /**
     * Cancels deleteentry when any selected row has isfixed "1", the marker loadData puts on rows
     * preloaded from the tax card, so preloaded rows stay in the grid.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        String operateKey = ((AbstractOperate) source).getOperateKey();
        if ("deleteentry".equals(operateKey)) {
            EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
            int[] selectRows = entryentity.getSelectRows();
            if (selectRows.length > 0) {
                Boolean isfixed = Arrays.stream(selectRows).boxed().map((s) -> {
                    return (String) this.getModel().getValue("isfixed", s);
                }).anyMatch((s) -> {
                    return s.equals("1");
                });
                if (isfixed) {
                    this.getView().showErrorNotification(ResManager.loadKDString("默认带出税目行不可删除。", "YhsTaxSourceHandAddFormPlugin_3", "taxc-tcret", new Object[0]));
                    args.setCancel(true);
                }
            }
        }


    }

    /**
     * For acsb each new row starts with taxation aqhz. Every new row, whatever the declaration
     * type, gets the busdimensionmap value cached by refreshDimensionFieldsVisible, which is null
     * if nothing was cached.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        IDataModel model = this.getModel();
        if (ACSB.equals(this.getModel().getValue(DECLARETYPE))) {
            Arrays.stream(e.getRowDataEntities()).map(RowDataEntity::getRowIndex).forEach((b) -> {
                model.setValue(TAXATION, "aqhz", b.intValue());
            });
        }
        String busdimensionmap = (String) this.getPageCache().get("busdimensionmap");
        Arrays.stream(e.getRowDataEntities()).map(RowDataEntity::getRowIndex).forEach((b) -> {
            model.setValue("busdimensionmap", busdimensionmap, b.intValue());
        });
    }

    /**
     * Handles header and row edits and reads only the first entry of the change set. The
     * zero-declaration flag is looked up for the org already on the form, with id 0 when no org is
     * set, before any branch runs, and the tax item branch uses that flag.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();


        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        Long orgId = org != null ? org.getLong("id") : 0L;
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", orgId);
        // Organization change: the grid is cleared first so rows of the previous org are dropped,
        // then the license is checked; on failure org and tax office are emptied and the method
        // stops before any data is loaded.
        if (ORG.equals(name)) {
            this.getModel().deleteEntryData("entryentity");
            if (zeroDeclare) {
                // With zero declaration the org is rejected only on the checkOrgIsLogout result;
                // otherwise the tcret license check decides.
                boolean isLogout = LicenseCheckServiceHelper.checkOrgIsLogout(orgId, getView());
                if (isLogout) {
                    this.getModel().setValue(ORG, null);
                    this.getModel().setValue(TAXOFFICE, null);
                    return;
                }
                setZeroDeclareView();
            } else {
                boolean notAuthorize = LicenseCheckServiceHelper.check(orgId, this.getView(), "tcret");
                if (notAuthorize) {
                    this.getModel().setValue(ORG, null);
                    this.getModel().setValue(TAXOFFICE, null);
                    return;
                }
                YhsUtils.checkYhsCardEnable(this.getView(), orgId);
                // Reverses setZeroDeclareView for a normal organization: the voucher fields are
                // required again and declaretype can be edited.
                this.setMustInput(true);
                getView().setEnable(Boolean.TRUE, new String[]{DECLARETYPE});
            }

            DynamicObject result = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId).getData();
            if (result != null) {
                this.getModel().setValue(TAXOFFICE, Long.valueOf(((DynamicObject) result).getLong("taxoffice.id")));
            }
            // aqsb reloads the card rows for the new org; acsb gets one empty row.
            if (AQSB.equals(this.getModel().getValue(DECLARETYPE))) {
                this.getModel().deleteEntryData("entryentity");
                //组织发生改变联动加载数据
                preLoadData(orgId);
            } else {
                this.getModel().deleteEntryData("entryentity");
                this.getModel().createNewEntryRow("entryentity");
            }
            this.refreshDimensionFieldsVisible();
        } else if (DECLARETYPE.equals(name)) {
            // Declaration type change: rows are dropped, and the default period is written between
            // beginInit and endInit so setting the dates does not enter the period branch of this
            // method; updateView then shows the two dates on screen.
            this.getModel().deleteEntryData("entryentity");
            String declaretype = (String) newValue;
            getModel().beginInit();
            this.initStartDateAndEndDate(declaretype);
            getModel().endInit();
            this.getView().updateView(SKSSQQ);
            this.getView().updateView(SKSSQZ);
            if (declaretype.equals(AQSB)) {
                //申报类型改为按期时联动加载数据
                preLoadData(orgId);
            } else {
                //按次生成一条
                this.getModel().createNewEntryRow("entryentity");
            }
        } else if (SKSSQQ.equals(name) || SKSSQZ.equals(name)) {
            // Period change: rows are dropped; the edited date comes from newValue and the other
            // one is read from the model.
            this.getModel().deleteEntryData("entryentity");
            Date skssqq = SKSSQQ.equals(name) ? (newValue != null ? (Date) newValue : (Date) null) : (Date) this.getModel().getValue(SKSSQQ);
            Date skssqz = SKSSQZ.equals(name) ? (newValue != null ? (Date) newValue : (Date) null) : (Date) this.getModel().getValue(SKSSQZ);
            String value = (String) this.getModel().getValue(DECLARETYPE);
            // For aqsb the period is snapped to whole ranges, inside beginInit and endInit so
            // these setValue calls do not run this branch again.
            if (AQSB.equals(value)) {
                this.getModel().beginInit();
                // A start in January only moves to the first day of its month and leaves the end
                // alone; a start in any other month sets both bounds to the season values from
                // getFirstDateOfSeason and the truncated getLastDateOfSeason.
                if (SKSSQQ.equals(name)) {
                    if (skssqq != null) {
                        int monthOfDate = DateUtils.getMonthOfDate(skssqq);
                        if (monthOfDate == 1) {
                            this.getModel().setValue(SKSSQQ, DateUtils.getFirstDateOfMonth(skssqq));
                        } else {
                            Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(skssqq);
                            Date lastDateOfSeason = DateUtils.trunc(DateUtils.getLastDateOfSeason(skssqq));
                            this.getModel().setValue(SKSSQQ, firstDateOfSeason);
                            this.getModel().setValue(SKSSQZ, lastDateOfSeason);
                        }
                    }
                } else if (SKSSQZ.equals(name) && skssqz != null) {
                    // Same rule for the end: an end in December only moves to the last day of its
                    // month, and an end in any other month resets both bounds to its season.
                    int monthOfDate = DateUtils.getMonthOfDate(skssqz);
                    if (monthOfDate == 12) {
                        this.getModel().setValue(SKSSQZ, DateUtils.getLastDateOfMonth(skssqz));
                    } else {
                        Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(skssqz);
                        Date lastDateOfSeason = DateUtils.trunc(DateUtils.getLastDateOfSeason(skssqz));
                        this.getModel().setValue(SKSSQQ, firstDateOfSeason);
                        this.getModel().setValue(SKSSQZ, lastDateOfSeason);
                    }
                }
                getModel().endInit();
                this.getView().updateView(SKSSQQ);
                this.getView().updateView(SKSSQZ);
                // The adjusted dates are read again, and rows are loaded only when
                // DateCheckUtils.checkDate accepts them.
                skssqq = (Date) this.getModel().getValue(SKSSQQ);
                skssqz = (Date) this.getModel().getValue(SKSSQZ);
                if (DateCheckUtils.checkDate(skssqq, skssqz, getView())) {
                    preLoadData(orgId);
                }
            } else {
                // For acsb both bounds are set to the picked date, giving a one-day period, and
                // the advconbaritemap toolbar items that validSbbStatus may have hidden are shown
                // again.
                this.getModel().setValue(SKSSQQ, newValue);
                this.getModel().setValue(SKSSQZ, newValue);
                this.getView().setVisible(Boolean.TRUE, new String[]{"advconbaritemap", "advconbaritemap1"});
            }
            // The plan query depends on the period, so the dimension fields are refreshed for both
            // declaration types.
            this.refreshDimensionFieldsVisible();
        } else if (TAX_ITEM.equals(name)) {
            // Tax item change on one row: voucherno, calctaxamount, verifyrate and deductioncode
            // are cleared first so values chosen for the previous item do not remain.
            int rowIndex = changeData.getRowIndex();
            Lists.newArrayList("voucherno", "calctaxamount", "verifyrate", "deductioncode").forEach(s -> {
                this.getModel().setValue(s, null, rowIndex);
            });
            DynamicObject taxItem = (DynamicObject) newValue;
            if (taxItem != null) {
                String number = taxItem.getString("number");
                String declaretype = (String) this.getModel().getValue(DECLARETYPE);
                // acsb rows always use aqhz. aqsb rows take taxation and verifyrate from the org's
                // card entry for this item number, where isverify true gives hdzs and false gives
                // aqhz; with no card entry, taxation keeps its value and verifyrate stays cleared.
                if (ACSB.equals(declaretype)) {
                    this.getModel().setValue(TAXATION, "aqhz", rowIndex);
                } else if (AQSB.equals(declaretype) && org != null) {
                    DynamicObject object = YhsUtils.getTaxItem(org, taxItem.getString("number"));
                    if(object != null){
                        this.getModel().setValue("taxation", object.getBoolean("isverify")? "hdzs" : "aqhz", rowIndex);//征收项目
                        this.getModel().setValue("verifyrate",object.getBigDecimal("hdrate"), rowIndex);//核定比例
                    }

                }
                // Sets the default deduction code from getDefaultCode, which may be null, then
                // recomputes ynse with the new item's rate.
                this.getModel().setValue(DEDUCTIONCODE, getDefaultCode(taxItem), rowIndex);
                refreshYnse(rowIndex, (BigDecimal) this.getModel().getValue(VERIFYBASIS), taxItem);
                DynamicObject subtaxitem = (DynamicObject) this.getModel().getValue(SUB_TAX_ITEM, rowIndex);
                // A subitem whose parent number differs from the new item's number does not belong
                // to it and is removed.
                if (subtaxitem != null && !StringUtils.equals(subtaxitem.getString("parent.number"), number)) {
                    this.getModel().setValue(SUB_TAX_ITEM, null, rowIndex);
                }
                // Outside zero declaration the voucher defaults follow the item: its name, a count
                // of 1 and the period end as voucher date.
                if(!zeroDeclare){
                    this.getModel().setValue("vouchername", taxItem.getString("name"), rowIndex);
                    this.getModel().setValue("vouchernum", 1, rowIndex);
                    this.getModel().setValue("voucherdate", this.getModel().getValue(SKSSQZ), rowIndex);
                }
            } else {
                this.getModel().setValue(SUB_TAX_ITEM, null, rowIndex);
            }
        } else if (VERIFYBASIS.equals(name)) {
            // A new basis recomputes ynse for that row with its current tax item; refreshYnse
            // shows an error instead when the row has no item.
            int rowIndex = changeData.getRowIndex();
            BigDecimal verifybasis = (BigDecimal) newValue;
            DynamicObject taxitem = (DynamicObject) this.getModel().getValue(TAX_ITEM, rowIndex);
            refreshYnse(rowIndex, verifybasis, taxitem);
        } else if (TAXOFFICE.equals(name)) {
            // For aqsb a new tax office reloads the rows, because validSbbStatus looks up the
            // declaration status by tax office.
            String declaretype = (String) this.getModel().getValue(DECLARETYPE);
            if (AQSB.equals(declaretype)) {
                this.preLoadData(orgId);
            }
        }
    }

    /**
     * Zero declaration mode: fixes the declaration type to aqsb, resets the period to the aqsb
     * default, makes the voucher fields optional and locks declaretype. It is called from
     * afterCreateNewData and from the org branch of propertyChanged.
     */
    private void setZeroDeclareView() {
        this.getModel().setValue(DECLARETYPE, AQSB);
        this.initStartDateAndEndDate(AQSB);
        this.setMustInput(false);
        getView().setEnable(Boolean.FALSE, new String[]{DECLARETYPE});
    }

    /**
     * 刷新应纳税额
     *
     * @param rowIndex
     * @param verifybasis
     * @param taxItem
     */
    private void refreshYnse(int rowIndex, BigDecimal verifybasis, DynamicObject taxItem) {
        if (taxItem == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("“税目”不能为空。", "YhsTaxSourceHandAddFormPlugin_4", "taxc-tcret", new Object[0]));
            return;
        }
        String number = taxItem.getString("number");
        DynamicObject subtaxitem = (DynamicObject) this.getModel().getValue("subtaxitem", rowIndex);
        Object org = this.getModel().getValue(ORG);
        boolean zeroDeclare = false;
        if (null != org) {
            zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", ((DynamicObject) org).getLong("id"));
        }
        String taxrate;
        // Item 02001 outside zero declaration takes its rate from the chosen subitem's value; all
        // other cases use the item's own taxrate. saveData makes the same choice when it stores
        // taxrate.
        if ("02001".equals(number) && !zeroDeclare && subtaxitem != null) {
            taxrate = subtaxitem.getString("value");//税率
        } else {
            taxrate = taxItem.getString("taxrate");//税率
        }
        // The rate string must parse as a number once ‰ is removed; a rate without ‰ is used
        // unchanged, so "0.001" and "1‰" give the same factor.
        String replace = taxrate.replace("‰", "");
        BigDecimal bigDecimal = new BigDecimal(replace);
        if (taxrate.contains("‰")) {
            bigDecimal = bigDecimal.divide(BigDecimal.valueOf(1000L));
        }
        BigDecimal multiply = BigDecimalUtil.multiplyObject(bigDecimal, verifybasis == null ? BigDecimal.ZERO : verifybasis, 2);
        this.getModel().setValue("ynse", multiply, rowIndex);

    }

    /**
     * Acts only after a successful btnok operation, and validata runs before anything is written;
     * saving, the parent notification, closing the view and the operation log then happen in that
     * order.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if (BTNOK.equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess() && this.validata()) {
            saveData();
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "YhsTaxSourceHandAddFormPlugin_5", "taxc-tcret", new Object[0]));
            this.getView().close();
            String operateName = ResManager.loadKDString("确定", "YhsTaxSourceHandAddFormPlugin_6", "taxc-tcret", new Object[0]);
            String operateDescription = ResManager.loadKDString("新增印花税税源成功", "YhsTaxSourceHandAddFormPlugin_7", "taxc-tcret", new Object[0]);
            OperatorDialogUtils.operateDialog("ccxws", YHS_TAX_SOURCE_INFO, operateName, operateDescription);
        }
    }

    public void click(EventObject evt) {
        evt.getSource();
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    /**
     * 保存数据
     */
    private void saveData() {
        IDataModel model = this.getModel();
        List<DynamicObject> saveDatas = new ArrayList<>();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        Object org = model.getValue(ORG);
        boolean zeroDeclare = false;
        if (null != org) {
            zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", ((DynamicObject) org).getLong("id"));
        }
        for (DynamicObject dynamicObject : entryentity) {
            DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(YHS_TAX_SOURCE_INFO));
            summary.set(ORG, org);
            summary.set("accountorg", dynamicObject.get("accountorg"));
            summary.set("busdimension", dynamicObject.get("busdimension"));
            summary.set("busdimensionmap", dynamicObject.get("busdimensionmap"));
            DynamicObject taxitem = dynamicObject.getDynamicObject("taxitem");
            summary.set("taxitem", taxitem);
            Date skssqq = (Date) model.getValue(SKSSQQ);
            Date skssqz = (Date) model.getValue(SKSSQZ);
            // Period bounds are read from the header for each row and stored truncated by
            // DateUtils.trunc.
            summary.set(SKSSQQ, DateUtils.trunc(skssqq));
            summary.set(SKSSQZ, DateUtils.trunc(skssqz));
            summary.set(TAXOFFICE, model.getValue(TAXOFFICE));
            // The number is requested after org, dimensions, tax item, period and tax office are
            // set on summary, and before the remaining fields.
            String billno = CodeRuleServiceHelper.getNumber(YHS_TAX_SOURCE_INFO, summary, null);
            summary.set("billno", billno);
            String declaretype = (String) model.getValue(DECLARETYPE);
            summary.set(DECLARETYPE, declaretype);
            // acsb records get taxlimit single; aqsb records get the value DateUtils.getTaxLimit
            // derives from the period.
            summary.set("taxlimit", ACSB.equals(declaretype) ? "single" : DateUtils.getTaxLimit(skssqq, skssqz));
            summary.set("voucherno", dynamicObject.getString("voucherno"));//应税凭证号
            summary.set("voucherdate", dynamicObject.getDate("voucherdate"));//应税凭证日期

            // New records start with billstatus A and datasource useradd.
            summary.set("billstatus", "A");
            summary.set("createtime", new Date());
            summary.set("datasource", "useradd");

            summary.set("taxation", dynamicObject.getString("taxation"));//征收项目
            summary.set("verifyrate", dynamicObject.getString("verifyrate"));//核定比例
            summary.set("calctaxamount", dynamicObject.getBigDecimal("calctaxamount"));//计税金额
            DynamicObject deductioncode = dynamicObject.getDynamicObject(DEDUCTIONCODE);
            summary.set(DEDUCTIONCODE, deductioncode);//特殊优惠code
            summary.set("vouchername", dynamicObject.get("vouchername"));
            summary.set("dfslrmc", dynamicObject.get("dfslrmc"));//对方书立人名称
            summary.set("dfslrnssbh", dynamicObject.get("dfslrnssbh"));//对方纳税识别号
            summary.set("dfslrsjje", dynamicObject.get("dfslrsjje"));//对方书立人实缴金额
            summary.set("yjse", dynamicObject.get("yjse"));
            summary.set("actualsettleamount", dynamicObject.get("actualsettleamount"));
            // The settle date is stored truncated when present; otherwise the field is left unset.
            if (dynamicObject.get("actualsettledate") != null) {
                summary.set("actualsettledate", DateUtils.trunc(dynamicObject.getDate("actualsettledate")));
            }
            summary.set("vouchernum", dynamicObject.get("vouchernum"));

            DynamicObject subtaxitem = dynamicObject.getDynamicObject(SUB_TAX_ITEM);
            summary.set(SUB_TAX_ITEM, subtaxitem);
            summary.set("voucherdate", dynamicObject.get("voucherdate"));
            String number = taxitem.getString("number");
            String taxrate;
            // Same rate choice as refreshYnse, but stored as the raw string, with any ‰ kept.
            if ("02001".equals(number) && !zeroDeclare && subtaxitem != null) {
                taxrate = subtaxitem != null ? subtaxitem.getString("value") : "0";
            } else {
                taxrate = taxitem.getString("taxrate");
            }
            summary.set("taxrate", taxrate);//税率
            summary.set("verifybasis", dynamicObject.get(VERIFYBASIS));//核定依据(产权转移书据)
            BigDecimal ynse = (BigDecimal) dynamicObject.get("ynse");//应纳税额
            summary.set("ynse", ynse);
            //处理优惠税额
            if (deductioncode != null) {
                // Deduction amount by deductiontype: 1 deducts the whole ynse, 2 deducts half of
                // it rounded HALF_UP to two places (ynse 25.25 gives 12.63), and other types leave
                // deducttax unset; a row without a deduction code gets 0.
                DynamicObject deduction = deductioncode;

                String deductiontype = deduction.getString("deductiontype");
                switch (deductiontype) {
                    case "1":
                        summary.set("deducttax", ynse);
                        break;
                    case "2":
                        summary.set("deducttax", ynse.divide(BigDecimal.valueOf(2)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        break;
                    default:
                        break;
                }
            } else {
                summary.set("deducttax", BigDecimal.ZERO);
            }
            // paytype is bdjn when verifyTaxoffice accepts the header org and tax office, and ydjn
            // otherwise.
            if (YhsAccountServiceHelper.verifyTaxoffice(model.getValue(ORG), model.getValue(TAXOFFICE))) {
                summary.set("paytype", "bdjn");
            } else {
                summary.set("paytype", "ydjn");
            }
            saveDatas.add(summary);
        }
        // A grid with no rows reaches this point with nothing collected, and no save call is made.
        if (saveDatas.size() > 0) {
            SaveServiceHelper.save((DynamicObject[]) saveDatas.toArray(new DynamicObject[0]));
        }

    }

    /**
     * 保存前校验
     *
     * @return
     */
    private boolean validata() {
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        DynamicObject taxoffice = (DynamicObject) this.getModel().getValue(TAXOFFICE);
        long orgId = org != null ? org.getLong("id") : 0L;
        // The org checks are skipped when no org is set; orgId is then 0 for the later queries.
        if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).isSuccess()) {
            //当前税务组织未审核或不可用，无法执行当前操作。
            this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "YhsTaxSourceHandAddFormPlugin_10", "taxc-tcret", new Object[0]));
            return false;
        }
        if (org != null && !YhsUtils.checkYhsCardEnable(this.getView(), orgId)) {
            return false;
        }
        String declaretype = (String) this.getModel().getValue(DECLARETYPE);
        Date skssqq = (Date) this.getModel().getValue(SKSSQQ);
        Date skssqz = (Date) this.getModel().getValue(SKSSQZ);
        if (AQSB.equals(declaretype)) {
            if (!DateCheckUtils.checkDate(skssqq, skssqz, getView())) {
                return false;
            }
        }
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // No rows: the header checks have passed and there is nothing left to check per row.
        if (CollectionUtils.isEmpty(entryentity)) {
            return true;
        }
        //税目校验
        boolean anyMatch = entryentity.stream().anyMatch((s) -> {
            return s.getDynamicObject("taxitem") == null;
        });
        // Runs before the other row checks because they read the tax item's number without a null
        // test.
        if (anyMatch) {
            this.getView().showErrorNotification(ResManager.loadKDString("“税目”不能为空。", "YhsTaxSourceHandAddFormPlugin_4", "taxc-tcret", new Object[0]));
            return false;
        }
        //产权转移书据核定依据大于0时子目必填
        anyMatch = entryentity.stream().anyMatch((s) -> {
            return "02001".equals(s.getDynamicObject(TAX_ITEM).getString("number")) && null == s.getDynamicObject(SUB_TAX_ITEM) && s.getBigDecimal(VERIFYBASIS).compareTo(BigDecimal.ZERO) > 0;
        });
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", orgId);
        // Rejects a 02001 row with no subitem and a verifybasis above 0; a zero basis is allowed
        // without a subitem. Zero declaration skips both this rule and the voucher date rule
        // below.
        if (!zeroDeclare && anyMatch) {
            this.getView().showErrorNotification(ResManager.loadKDString("产权转移书据的子目不能为空。", "YhsTaxSourceHandAddFormPlugin_11", "taxc-tcret", new Object[0]));
            return false;
        }
        //应税凭证日期
        anyMatch = entryentity.stream().anyMatch((s) -> {
            return null == s.get("voucherdate");
        });
        if (anyMatch && !zeroDeclare) {
            this.getView().showErrorNotification(ResManager.loadKDString("“应税凭证书立日期”不能为空。", "YhsTaxSourceHandAddFormPlugin_12", "taxc-tcret", new Object[0]));
            return false;
        }

        // busdimension may be a FlexProp or a plain FieldProp, so its required flag is read from
        // whichever type the property has.
        boolean mustInput = Boolean.FALSE;

        IDataEntityProperty objectProperty = this.getModel().getProperty("busdimension");
        if (objectProperty instanceof FlexProp) {
            mustInput = ((FlexProp) this.getModel().getProperty("busdimension")).isMustInput();
        }
        if (objectProperty instanceof FieldProp) {
            mustInput = ((FieldProp) this.getModel().getProperty("busdimension")).isMustInput();
        }
        if (mustInput) {
            anyMatch = entryentity.stream().anyMatch((s) -> {
                return EmptyCheckUtils.isEmpty(s.getString("busdimension"));
            });
            if (anyMatch) {
                this.getView().showErrorNotification(ResManager.loadKDString("“业务维度值”不能为空。", "YhsTaxSourceHandAddFormPlugin_13", "taxc-tcret", new Object[0]));
                return false;
            }
        }


        for (DynamicObject entity : entryentity) {

            // For a row with vouchernum exactly 1, the counterparty name and tax number are both
            // optional, but filling one requires the other; for example a filled name with a blank
            // number fails with the number message.
            long vouchernum = entity.getLong("vouchernum");
            //对方书立人名称、对方纳税识别号
            if (vouchernum == 1) {
                String dfslrmc = entity.getString("dfslrmc");
                String dfslrnssbh = entity.getString("dfslrnssbh");
                if (StringUtils.isNotBlank(dfslrmc) || StringUtils.isNotBlank(dfslrnssbh)) {
                    if (StringUtils.isBlank(dfslrmc)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请按要求填写“对方书立人名称”。", "YhsTaxSourceHandAddFormPlugin_14", "taxc-tcret", new Object[0]));
                        return false;
                    }
                    if (StringUtils.isBlank(dfslrnssbh)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请按要求填写“对方书立人纳税识别号（统一社会信用代码）”。", "YhsTaxSourceHandAddFormPlugin_15", "taxc-tcret", new Object[0]));
                        return false;
                    }

                }

            }
            // Settlement date and amount go together: a date needs an amount above 0, and an
            // amount above 0 needs a date.
            Object actualsettledate = entity.get("actualsettledate");
            BigDecimal actualsettleamount = entity.getBigDecimal("actualsettleamount");
            if (actualsettledate != null && BigDecimal.ZERO.compareTo(actualsettleamount) >= 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("当实际结算日期不为空时，实际结算金额应大于0。", "YhsTaxSourceHandAddFormPlugin_32", "taxc-tcret", new Object[0]));
                return false;
            }
            if (actualsettleamount.compareTo(BigDecimal.ZERO) > 0 && actualsettledate == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请按要求填写“实际结算日期”。", "YhsTaxSourceHandAddFormPlugin_33", "taxc-tcret", new Object[0]));
                return false;
            }
            //当计税金额大于0时，应税凭证数量应大于等于1。
            BigDecimal calctaxamount = entity.getBigDecimal("calctaxamount");
            // Rows with a tax amount above 0 must declare at least one voucher.
            if (calctaxamount.compareTo(BigDecimal.ZERO) > 0 && vouchernum < 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("当计税金额大于0时，应税凭证数量应大于等于1。", "YhsTaxSourceHandAddFormPlugin_34", "taxc-tcret", new Object[0]));
                return false;
            }

        }

        // For items 013 and 014 the tax amount text must pass isNumericSend; the message names the
        // item of the first failing row found.
        List<DynamicObject> numbers = entryentity.stream().filter((s) -> {
            return Lists.newArrayList("013", "014").contains(s.getDynamicObject(TAX_ITEM).getString("number"));
        }).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(numbers)) {
            Optional<DynamicObject> any = numbers.stream().filter((s) -> {
                return !isNumericSend(s.getBigDecimal("calctaxamount").toString());
            }).findAny();
            if (any.isPresent()) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("“税目：%s”的计税金额的值必须是正整数，请修改。", "YhsTaxSourceHandAddFormPlugin_17", "taxc-tcret", new Object[0]), any.get().getDynamicObject(TAX_ITEM).getString("name")));

                return false;
            }
        }
        if (AQSB.equals(declaretype)) {
            // aqsb rows must be unique by item, taxation, deduction code and subitem. Rows with
            // seq 1 and 3 that share the key 013_aqhz__empty form one group; each group's seq
            // values are joined with commas, the groups are sorted and joined with a vertical bar,
            // giving for example 【1,3|2,5】.
            Map<String, List<DynamicObject>> groups = entryentity.stream().collect(Collectors.groupingBy((s) -> {
                return this.getDynamicObjectStringFunction(s);
            }));
            List<Map.Entry<String, List<DynamicObject>>> filterGroups = groups.entrySet().stream().filter((s) -> {
                return s.getValue().size() > 1;
            }).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(filterGroups)) {
                List<String> seqs = filterGroups.stream().map((s) -> {
                    return s.getValue().stream().map((a) -> {
                        return a.getString("seq");
                    }).collect(Collectors.joining(","));
                }).collect(Collectors.toList());
                String rows = seqs.stream().sorted().collect(Collectors.joining("|", "【", "】"));
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行数据重复，相同“税目、子目、征收方式和减免政策”只可新增一条税源数据，请修改。", "YhsTaxSourceHandAddFormPlugin_18", "taxc-tcret", new Object[0]), rows));
                return false;
            }
            //判断卡片表是否存在税目项
            List<DynamicObject> yhsEntity = YhsUtils.queryYhsEntity(orgId, skssqq, skssqz, AQSB);
            // The org needs card entries for the period at all before single rows are matched
            // against them.
            if (CollectionUtils.isEmpty(yhsEntity)) {
                this.getView().showErrorNotification(ResManager.loadKDString("税种卡片没有维护。", "YhsTaxSourceHandAddFormPlugin_19", "taxc-tcret", new Object[0]));
                return false;
            }
            //判断税源信息是否存在
            Optional<DynamicObject> exists = entryentity.stream().filter((entry) -> {
                return this.existsTaxSource(entry, orgId, skssqq, skssqz, taxoffice);
            }).findFirst();
            // Rejects the first row whose source already exists in the database, and the message
            // gives its seq.
            if (exists.isPresent()) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("“第%s行”税源已存在，请直接修改已有的税源数据，不支持新增重复税源。", "YhsTaxSourceHandAddFormPlugin_20", "taxc-tcret", new Object[0]), exists.get().getString("seq")));
                return false;
            }
            // Each row also needs a matching card entry, tested by isCardExists; the message shows
            // the item name and the taxation label of the first row without one.
            Optional<DynamicObject> first = entryentity.stream().filter((s) -> {
                return !isCardExists(skssqq, skssqz, s, yhsEntity);
            }).findFirst();
            if (first.isPresent()) {
                String name = first.get().getDynamicObject(TAX_ITEM).getString("name");
                String taxation = first.get().getString("taxation");
                String taxatonName = taxation.equalsIgnoreCase("aqhz") ? ResManager.loadKDString("按期汇总", "YhsTaxSourceHandAddFormPlugin_21", "taxc-tcret", new Object[0]) : ResManager.loadKDString("核定征收", "YhsTaxSourceHandAddFormPlugin_22", "taxc-tcret", new Object[0]);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("印花税税种卡片中不存在当前属期生效的“税目：%1$s”，“征收方式：%2$s”的数据，请修改税目、征收方式、核定比例等相关信息，或前往印花税税种卡片中维护本次需要新增的税目数据。", "YhsTaxSourceHandAddFormPlugin_23", "taxc-tcret", new Object[0]), name, taxatonName));
                return false;
            }
        } else if (ACSB.equals(declaretype)) {
            // acsb rules: every row's calctaxamount must be above 0, each filled voucher date must
            // equal the period start when both are formatted by DateUtils.format, and hdzs rows
            // need a verifyrate above 0.
            boolean allMatch = entryentity.stream().allMatch((s) -> {
                return s.getBigDecimal("calctaxamount").compareTo(BigDecimal.ZERO) > 0;
            });
            if (!allMatch) {
                this.getView().showErrorNotification(ResManager.loadKDString("“计税金额”必须大于0。", "YhsTaxSourceHandAddFormPlugin_24", "taxc-tcret", new Object[0]));
                return false;
            }
            allMatch = entryentity.stream().filter((s) -> s.getDate("voucherdate") != null).allMatch((s) -> {
                return DateUtils.format(s.getDate("voucherdate")).equals(DateUtils.format(skssqq));
            });
            if (!allMatch) {
                this.getView().showErrorNotification(ResManager.loadKDString("按次申报的税源数据的“应税凭证书立日期”需要与所属税期保持一致，请修改。", "YhsTaxSourceHandAddFormPlugin_25", "taxc-tcret", new Object[0]));
                return false;
            }
            boolean match = entryentity.stream().anyMatch((s) -> {
                return s.getString(TAXATION).equals("hdzs") && s.getBigDecimal("verifyrate").compareTo(BigDecimal.ZERO) <= 0;
            });
            if (match) {
                this.getView().showErrorNotification(ResManager.loadKDString("核定征收时“核定比例”必须大于0。", "YhsTaxSourceHandAddFormPlugin_26", "taxc-tcret", new Object[0]));
                return false;
            }

        }
        return true;
    }

    /**
     * 判断印花税模板的卡片数据是否存在，不存在则进行提示
     *
     * @param skssqq
     * @param skssqz
     * @param dynamicObject
     * @param yhsEntity
     * @return
     */
    private boolean isCardExists(Date skssqq, Date skssqz, DynamicObject dynamicObject, List<DynamicObject> yhsEntity) {
        String number = dynamicObject.getDynamicObject(TAX_ITEM).getString("number");
        String taxation = dynamicObject.getString(TAXATION);
        BigDecimal verifyrate = dynamicObject.getBigDecimal("verifyrate");
        return yhsEntity.stream().anyMatch(s -> {
            boolean a = s.getDynamicObject("taxrate").getString("number").equals(number);
            boolean b = s.getBigDecimal("hdrate").compareTo(verifyrate) == 0;
            boolean c = (s.getBoolean("isverify") ? "hdzs" : "aqhz").equals(taxation);
            Date startdate = s.getDate("effectivedate");
            Date enddate = s.getDate("expirydate");
            boolean d = !startdate.after(skssqq) && !enddate.before(skssqz);
            return a && b && c && d;
        });
    }

    /**
     * Builds the duplicate key item_taxation_deduction_subitem, with an empty deduction part and
     * the word empty for a missing subitem; item 012 with taxation hdzs, no deduction and no
     * subitem gives 012_hdzs__empty.
     */
    private String getDynamicObjectStringFunction(DynamicObject s) {
        DynamicObject taxItem = s.getDynamicObject(TAX_ITEM);
        DynamicObject subtaxitem = s.getDynamicObject(SUB_TAX_ITEM);
        DynamicObject deductioncode = s.getDynamicObject(DEDUCTIONCODE);
        String key = String.format("%s_%s_%s_%s",
                taxItem.getString("number"),
                s.getString(TAXATION),
                deductioncode != null ? deductioncode.getString("number") : "",
                subtaxitem != null ? subtaxitem.getString("number") : "empty");
        return key;
    }

    /**
     * Uses a whole-string match against pattern, so any extra character anywhere in the text makes
     * it fail.
     */
    public static boolean isNumericSend(String text) {
        Matcher isNum = pattern.matcher(text);
        return isNum.matches();
    }

    /**
     * 加载数据
     *
     * @param orgId
     */
    public void loadData(Long orgId, Date startDate, Date endDate) {
        if (orgId != null && startDate != null && endDate != null) {
            boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", orgId);
            Map<String, DynamicObject> filterTaxSourceList = getExistsTaxSourceList(orgId, startDate, endDate);

            Boolean yhsEnable = (Boolean) TaxcMainDataServiceHelper.isTaxcMainYhsEnableByOrgId(orgId).getData();
            if (yhsEnable) {
                List<DynamicObject> yhsEntity = filterYhsEntity(orgId, startDate, endDate, filterTaxSourceList);
                if (CollectionUtils.isEmpty(yhsEntity)) {
                    this.getModel().deleteEntryData("entryentity");
                } else {
                    // Preloaded rows get the first plan entry's rule id as busdimensionmap, or 0
                    // when no plan exists for the period.
                    long provisionId = 0L;
                    TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(orgId), BaseTaxCategory.YHS, AccrualConstant.TAXSYSTEM_CHINA, startDate, endDate);
                    if(EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                        DynamicObject entry = (DynamicObject) ((DynamicObjectCollection) taxResult.getData()).get(0);
                        provisionId = entry.getLong("ruleentity.rule");
                    }
                    this.getModel().deleteEntryData("entryentity");
                    // Rows are created in one batch and then filled by position, so row i holds
                    // the i-th card entry.
                    this.getModel().batchCreateNewEntryRow("entryentity", yhsEntity.size());//按期批量生成
                    int index = 0;
                    for (DynamicObject object : yhsEntity) {
                        getModel().setValue("isfixed", "1", index);
                        getModel().setValue(TAX_ITEM, object.get("taxrate"), index);
                        // Card entries without a zszm property leave the subitem empty.
                        if (object.containsProperty("zszm")) {
                            getModel().setValue(SUB_TAX_ITEM, object.get("zszm"), index);
                        }
                        getModel().setValue(TAXATION, object.getBoolean("isverify") ? "hdzs" : "aqhz", index);
                        getModel().setValue("verifyrate", object.get("hdrate"), index);
                        getModel().setValue(DEDUCTIONCODE, getDefaultCode(object.getDynamicObject("taxrate")), index);
                        getModel().setValue("vouchername", object.get("taxrate") != null ? object.getDynamicObject("taxrate").get("name") : "", index);
                        getModel().setValue("voucherdate", endDate, index);
                        getModel().setValue("busdimensionmap", provisionId, index);
                        // Under zero declaration each preloaded row is also reset and locked by
                        // setEnable.
                        if (zeroDeclare) {
                            setEnable(index);
                        }
                        this.getView().setEnable(Boolean.FALSE, index, new String[]{TAX_ITEM, TAXATION, "verifyrate"});
                        index++;
                    }

                }
            }
        }

    }

    /**
     * Default deduction for a tax item: item 012 looks up deduction 09129906, item 013 looks up
     * 09129907, and any other item gets null, which leaves the row without a deduction code.
     */
    private Long getDefaultCode(DynamicObject taxrate) {
        String number = taxrate.getString("number");
        if (number.equals("012")) {
            return this.getDeductiontype("09129906");
        } else {
            return number.equals("013") ? this.getDeductiontype("09129907") : null;
        }
    }

    /**
     * Returns the id of the tpo_taxdeduction record with this number, or 0 when there is none.
     */
    public Long getDeductiontype(String number) {
        QFilter idFilter = new QFilter("number", "=", number);
        DynamicObject taxdeduction = QueryServiceHelper.queryOne("tpo_taxdeduction", "id,deductiontype", new QFilter[]{idFilter});
        if (taxdeduction != null) {
            return taxdeduction.getLong("id");
        }
        return 0L;
    }

    /**
     * Drops card entries that already have a saved source, matched on the concatenated key of
     * number, subitem and taxation that getExistsTaxSourceList also builds; a null card list
     * becomes an empty collection, and when no saved source exists every entry is kept.
     */
    private List<DynamicObject> filterYhsEntity(Long orgId, Date startDate, Date endDate, Map<String, DynamicObject> filterTaxSourceList) {
        List<DynamicObject> yhsEntity = YhsUtils.queryYhsEntity(orgId, startDate, endDate, AQSB);
        if (yhsEntity == null) {
            return new DynamicObjectCollection();
        }

        yhsEntity = yhsEntity.stream().filter(s -> {
            if (filterTaxSourceList.isEmpty()) {
                return true;
            }
            // Example: item 012 with no subitem and isverify false gives the key 012aqhz, which
            // matches a saved source with number 012, an empty subnumber and taxation aqhz.
            String key = s.getDynamicObject("taxrate").getString("number") + (s.containsProperty("zszm") ? (String) Optional.ofNullable(s.getDynamicObject("zszm")).map((a) -> a.getString("number")).orElse("") : "") + (s.getBoolean("isverify") ? "hdzs" : "aqhz");
            return !filterTaxSourceList.containsKey(key);
        }).collect(Collectors.toList());

        return yhsEntity;
    }

    /**
     * Blocks adding sources when YhsUtils.getSbbBillStatus returns B or C for the org, period and
     * tax office: rows are dropped, the advconbaritemap toolbar items are hidden and an error
     * names the org and period. Any other status shows the toolbar items again and allows loading.
     */
    private boolean validSbbStatus(DynamicObject org, Date skssqq, Date skssqz) {
        DynamicObject taxoffice = (DynamicObject) this.getModel().getValue(TAXOFFICE);
        String billStatus = YhsUtils.getSbbBillStatus(org.getLong("id"), skssqq, skssqz, taxoffice);
        if ("C".equals(billStatus) || "B".equals(billStatus)) {
            String orgName = org.getString("name");
            String sq = String.format("【%s~%s】", DateUtils.format(skssqq), DateUtils.format(skssqz));
            String msg = String.format(ResManager.loadKDString("“%1$s”组织%2$s税期已提交审核，不支持新增税源。", "YhsTaxSourceHandAddFormPlugin_27", "taxc-tcret", new Object[0]), orgName, sq);
            this.getModel().deleteEntryData("entryentity");
            this.getView().setVisible(Boolean.FALSE, new String[]{"advconbaritemap", "advconbaritemap1"});
            this.getView().showErrorNotification(msg);
            return false;
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"advconbaritemap", "advconbaritemap1"});
            return true;
        }
    }

    /**
     * aqsb defaults to the season bounds DateUtils returns for the day three months before now,
     * with the end truncated; acsb sets both bounds to today, truncated.
     */
    private void initStartDateAndEndDate(String declaretype) {
        if (AQSB.equals(declaretype)) {
            //默认上一个季度
            Date lastMonth = DateUtils.addMonth(new Date(), -3);
            this.getModel().setValue(SKSSQQ, DateUtils.getFirstDateOfSeason(lastMonth));
            this.getModel().setValue(SKSSQZ, DateUtils.trunc(DateUtils.getLastDateOfSeason(lastMonth)));
        } else {
            //默认当天
            Date now = DateUtils.trunc(new Date());
            this.getModel().setValue(SKSSQQ, now);
            this.getModel().setValue(SKSSQZ, now);
        }
    }

    /**
     * 查找所有存在的税源
     *
     * @param org
     * @param skssqq
     * @param skssqz
     * @return
     */
    private Map<String, DynamicObject> getExistsTaxSourceList(Long org, Date skssqq, Date skssqz) {
        Map<String, DynamicObject> result = new HashMap<>(16);
        QFilter orgIdFilter = new QFilter("org", "=", org);
        QFilter dateFilter = (new QFilter(SKSSQQ, "=", skssqq)).and(SKSSQZ, "=", DateUtils.getLastDateOfMonth2(skssqz));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(YHS_TAX_SOURCE_INFO, "taxitem.number as number,taxation,subtaxitem.number as subnumber", new QFilter[]{orgIdFilter, dateFilter});
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            dynamicObjects.stream().forEach(s -> {
                DynamicObject object = (DynamicObject) result.computeIfAbsent(s.getString("number") + (String) Optional.ofNullable(s.getString("subnumber")).orElse("") + s.getString("taxation"), (v) -> s);
            });
        }
        return result;
    }

    /**
     * 判断是否存在税源
     *
     * @param entry
     * @param org
     * @param skssqq
     * @param skssqz
     * @param taxoffice
     * @return
     */
    public boolean existsTaxSource(DynamicObject entry, Long org, Date skssqq, Date skssqz, DynamicObject taxoffice) {
        Long taxItem = entry.getDynamicObject(TAX_ITEM).getLong("id");
        String taxation = entry.getString(TAXATION);
        DynamicObject deductioncode = entry.getDynamicObject(DEDUCTIONCODE);
        Long subtaxitem = entry.getLong("subtaxitem.id");
        long accountorg = entry.getLong("accountorg.id");
        Object bizdimensionid = entry.get("bizdimensionid");
        QFilter orgIdFilter = new QFilter("org", "=", org);
        QFilter dateFilter = (new QFilter("skssqq", "=", skssqq)).and("skssqz", "=", DateUtils.getLastDateOfMonth2(skssqz));
        QFilter taxItemFilter = new QFilter(TAX_ITEM, "=", taxItem);
        QFilter subTaxItemFilter = new QFilter(SUB_TAX_ITEM, "=", subtaxitem);
        QFilter taxationFilter = new QFilter(TAXATION, "=", taxation);
        QFilter accountorgFilter = new QFilter("accountorg", "=", accountorg);
        QFilter bizdimensionidFilter = new QFilter("bizdimensionid", "=", bizdimensionid);

        QFilter filter = orgIdFilter.and(dateFilter).and(taxItemFilter).and(taxationFilter).and(subTaxItemFilter).and(accountorgFilter).and(bizdimensionidFilter);
        if (deductioncode != null) {
            QFilter deductioncodeFilter = new QFilter(DEDUCTIONCODE, "=", deductioncode.getLong("id"));
            filter.and(deductioncodeFilter);
        } else {
            QFilter deductioncodeFilter = (new QFilter(DEDUCTIONCODE, "is null", (Object) null)).or(new QFilter(DEDUCTIONCODE, "=", 0L));
            filter.and(deductioncodeFilter);
        }
        if (taxoffice != null) {
            QFilter taxofficeFilter = new QFilter(TAXOFFICE, "=", taxoffice.getLong("id"));
            filter.and(taxofficeFilter);
        }
        return QueryServiceHelper.exists(YHS_TAX_SOURCE_INFO, new QFilter[]{filter});
    }

    /**
     * Entry point for aqsb loading: an empty org (null or id 0) shows an error; otherwise
     * validSbbStatus decides whether loadData runs or the grid is cleared.
     */
    private void preLoadData(Long orgId) {
        if (orgId != null && orgId != 0) {
            boolean b = validSbbStatus((DynamicObject) this.getModel().getValue(ORG), (Date) this.getModel().getValue(SKSSQQ), (Date) this.getModel().getValue(SKSSQZ));
            if (b) {
                this.loadData(orgId, (Date) this.getModel().getValue(SKSSQQ), (Date) this.getModel().getValue(SKSSQZ));
            } else {
                this.getModel().deleteEntryData("entryentity");
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选中税务组织", "YhsTaxSourceHandAddFormPlugin_0", "taxc-tcret", new Object[0]));
        }

    }

}
