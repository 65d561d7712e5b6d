/*
 * Form plugin for the stamp-duty ledger bill, covering new records, lookups, tax item changes and
 * saves. initialize and registerListener make this object the F7 lookup listener for the tax item,
 * sub tax item, deduction code and busdimension fields. beforeF7Select narrows the busdimension
 * pick list by the org's dimension mapping, then hands every lookup to BeforeF7FilterHelper.
 * afterCreateNewData fills a new record from the selected org and from the caller's custom
 * parameters, and propertyChanged resets dependent fields when the tax item changes. afterBindData
 * and a successful save both call setFieldEnable, and beforeDoOperation cancels a save when the
 * org's stamp-duty card check fails.
 */
package kd.taxc.tcret.formplugin.taxsource;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.orgmapping.TaxcOrgMappingDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.dimension.MultiDimensionServiceHelper;
import kd.taxc.tcret.business.taxsource.BeforeF7FilterHelper;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;
import kd.taxc.tcret.common.utils.YhsUtils;

/**
 * @Description 印花税台账，表单插件
 * 
 */
public class YhsTaxAccountEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final String ORG = "org";
    private static final String TAXITEM = "taxitem";
    private static final String SUB_TAX_ITEM = "subtaxitem";
    private static final String QLXK = "014";
    private static final String QTZP = "013";
    private static final String JZZP = "012";
    private static final String DEDUCTIONCODE = "deductioncode";


    /**
     * Tax item numbers for which a new record forces taxation to "aqhz" and locks that field;
     * propertyChanged checks membership by the item's number string.
     */
    private static final Set<String> LockList = Sets.newHashSet(QLXK, QTZP, JZZP);

    @Override
    public void initialize() {
        // Registering on these three basedata controls routes their lookups through
        // beforeF7Select; none of their names contains busdimension, so they skip the mapping
        // filter and go straight to BeforeF7FilterHelper.
        BasedataEdit taxitem = (BasedataEdit)this.getControl(TAXITEM);
        taxitem.addBeforeF7SelectListener(this);

        BasedataEdit subTaxItem = (BasedataEdit)this.getControl(SUB_TAX_ITEM);
        subTaxItem.addBeforeF7SelectListener(this);
        BasedataEdit deductioncode = (BasedataEdit)this.getControl(DEDUCTIONCODE);
        deductioncode.addBeforeF7SelectListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        // busdimension is a flex field, so its lookup listener is attached with
        // registerBeforeF7SelectListener rather than addBeforeF7SelectListener, and a click
        // listener is added as well.
        FlexEdit busdimension = (FlexEdit)this.getControl("busdimension");
        busdimension.addClickListener(this);
        busdimension.registerBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults are only applied when an org is already set as the record is created; with no
        // org the method changes nothing.
        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
        if (org != null) {
            boolean zeroDeclare =
                    SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", org.getLong("id"));
            if (zeroDeclare) { // 零申报不生成台账
                String orgname = OrgUtils.getOrgNameById(org.getString("id"));
                this.getView()
                    .showErrorNotification(String
                        .format(ResManager.loadKDString("“%s”组织的印花税为零申报，不能生成台账。", "YhsTaxAccountEdit_0", "taxc-tcret", new Object[0]), orgname));
                // Clearing org after the error stops the user from going on with a record for a
                // zero-declaring org, and the return skips every later default.
                this.getModel().setValue(ORG, null);
                return;
            }
            // 设置默认税务机关
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
            // The tax office is defaulted only when the main-data lookup returns a record;
            // otherwise taxoffice keeps its current value.
            if (result.getData() != null) {
                this.getModel().setValue("taxoffice", result.getData().getLong("taxoffice.id"));
            }
            // 根据扣缴组织所得到的征收机关，与传入的征收机关对象进行比较，一致，则设置缴纳类型为“本地缴纳”
            if (YhsAccountServiceHelper.verifyTaxoffice(this.getModel().getValue(ORG), this.getModel().getValue("taxoffice"))) {
                this.getModel().setValue("paytype", "bdjn");
            } else {
                this.getModel().setValue("paytype", "ydjn");
            }
            // Custom params come from whoever opened this form; only datasource "prepay" together
            // with fetchtype "count" triggers the prefill below.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (customParams != null) {
                String datasource = (String)customParams.getOrDefault("datasource", "");
                String fetchtype = (String)customParams.getOrDefault("fetchtype", "");
                if ("prepay".equals(datasource) && "count".equals(fetchtype)) {
                    // The ids arrive as strings and are parsed to Long; a missing key falls back
                    // to "0", so id 0 is written to the model.
                    Long taxoffice = Long.parseLong((String)customParams.getOrDefault("taxoffice", "0"));
                    Long taxitem = Long.parseLong((String)customParams.getOrDefault("taxitem", "0"));
                    Long subtaxitem = Long.parseLong((String)customParams.getOrDefault("subtaxitem", "0"));
                    Long accountorg = Long.parseLong((String)customParams.getOrDefault("accountorg", "0"));
                    Long busdimension = Long.parseLong((String)customParams.getOrDefault("busdimension", "0"));
                    Object skssqq = customParams.get("skssqq");
                    Object skssqz = customParams.get("skssqz");
                    this.getModel().setValue("taxoffice", taxoffice);
                    this.getModel().setValue("taxitem", taxitem);
                    this.getModel().setValue("skssqq", skssqq);
                    this.getModel().setValue("skssqz", skssqz);
                    this.getModel().setValue("subtaxitem", subtaxitem);
                    this.getModel().setValue("calctaxamount", customParams.get("calctaxamount"));
                    this.getModel().setValue("accountorg", accountorg);
                    this.getModel().setValue("busdimension", busdimension);
                    this.getModel().setValue("voucherno", customParams.get("voucherno"));
                    // The amount copied from the caller is locked so it cannot be edited on this
                    // form.
                    this.getView().setEnable(Boolean.FALSE, "calctaxamount");
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // The check uses contains, so any property whose name includes busdimension gets the
        // mapping filter; all other properties fall through to BeforeF7FilterHelper at the end.
        if (name.contains("busdimension")) {
            // 根据组织，业务种类，税种，税款所属期间，查询核算维度映射关系，基础资料维度按此核算维度进行过滤，基础资料维度长度由映射设置界面对应列确定
            DynamicObject taxorg = (DynamicObject)this.getModel().getValue(ORG);
            Long orgid = taxorg == null ? null : taxorg.getLong("id");
            // 所得期间
            Date skssqq = (Date)this.getModel().getValue("skssqq");
            Date skssqz = (Date)this.getModel().getValue("skssqz");
            // 申报类型
            String declaretype = (String)this.getModel().getValue("declaretype");
            String baseDataEntityId = ((BasedataProp)evt.getProperty()).getBaseEntityId();
            // The period is required only when declaretype is not "acsb"; for "acsb" an org is
            // enough and null dates are passed on. Returning here also skips BeforeF7FilterHelper.
            if (taxorg == null || (!StringUtil.equals("acsb", declaretype) && (skssqq == null || skssqz == null))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写基本信息", "YhsTaxAccountSavePlugin_3", "taxc-tcret", new Object[0]));
                return;
            }
            // 查询前适配获取核算维度映射关系数据
            Map<String, List<Map<String, Object>>> map = (Map<String, List<Map<String, Object>>>)TaxcOrgMappingDataServiceHelper
                .getOrgMappingByOrgIdAndCategoryId(taxorg.getLong("id"), BaseTaxCategory.YHS, skssqq, skssqz).getData();
            // The mapping key comes from the page cache entry stored under the row index, e.g. row
            // 2 reads cache key "2".
            int row = evt.getRow();
            String id = getPageCache().get(String.valueOf(row));
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter().getShowParameter();
            // Three cases: a mapping list for the cached id restricts the list to its businessid
            // values; a map without that key may restrict by the base entity's entry; otherwise
            // the existence of a dimension mapping decides between an empty and an open list.
            if (EmptyCheckUtils.isNotEmpty(map) && EmptyCheckUtils.isNotEmpty(map.get(id))) {
                List<Object> businessid = map.get(id).stream().map(e -> e.get("businessid")).collect(Collectors.toList());
                listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", businessid));
            } else if (EmptyCheckUtils.isNotEmpty(map) && EmptyCheckUtils.isEmpty(map.get(id)) && evt.getProperty() instanceof BasedataProp) {
                // In this branch the map is looked up by the lookup's base entity id instead of
                // the cached id.
                List<Map<String, Object>> businessList = map.get(baseDataEntityId);
                if (!CollectionUtils.isEmpty(businessList)) {
                    // 由于核算维度与基础资料维度映射是一对多，取核算维度的头映射维度来判断是哪个核算维度，来区别本次过滤是否进行过滤
                    List<Map<String, Object>> mappingDatas =
                        (List<Map<String, Object>>)TaxcOrgMappingDataServiceHelper.getOrgMappingInfoByOrgIdAndCategoryId(orgid, BaseTaxCategory.YHS,
                            skssqq, skssqz).getData();
                    // The first mapping whose mappingMeta equals the base entity id is used; with
                    // no match no filter is applied.
                    Map<String, Object> mappingMap = mappingDatas.stream()
                        .filter(e -> baseDataEntityId.equals(String.valueOf(e.get("mappingMeta")))).findFirst().orElse(null);
                    if (mappingMap != null) {
                        // 基础资料映射详细信息
                        List<Map<String, Object>> detailList = (List<Map<String, Object>>)mappingMap.getOrDefault("detail", new ArrayList<>(0));
                        // 过滤掉默认映射
                        List<Map<String, Object>> detailListNew =
                            detailList.stream().filter(e -> !(Boolean)e.get("isdefault")).collect(Collectors.toList());
                        // 如果基础资料里没有可以过滤的数据就不进行过滤，防止误卡录入
                        if (!CollectionUtils.isEmpty(detailListNew)) {
                            // The businessid values come from the base entity's entry in the map,
                            // not from the detail list; the non-default details only decide
                            // whether filtering happens at all.
                            List<Object> businessid = businessList.stream().map(e -> e.get("businessid")).collect(Collectors.toList());
                            if (!CollectionUtils.isEmpty(businessid)) {
                                QFilter businessFilter = new QFilter("id", "in", businessid);
                                listShowParameter.getListFilterParameter().setFilter(businessFilter);
                                // The same filter is also added to the tree filter so a tree-style
                                // list is narrowed along with the grid.
                                listShowParameter.getTreeFilterParameter().getQFilters().add(businessFilter);
                            }
                        }
                    }
                } else {
                    // 如果核算维度为空，根据维度映射查询维度数据
                    DynamicObjectCollection orgMapRelation =
                        MultiDimensionServiceHelper.queryOrgMapRelation(orgid, BaseTaxCategory.YHS, skssqq, skssqz, baseDataEntityId);
                    if (!CollectionUtils.isEmpty(orgMapRelation)) {
                        // 1=0 matches no row, so when a dimension mapping exists for this base
                        // entity but no mapped values were found, both list and tree show nothing.
                        listShowParameter.getListFilterParameter().setFilter(QFilter.of("1=0"));
                        listShowParameter.getTreeFilterParameter().getQFilters().add(QFilter.of("1=0"));
                    }
                }
            } else {
                // 根据维度映射查询维度数据
                DynamicObjectCollection orgMapRelation =
                    MultiDimensionServiceHelper.queryOrgMapRelation(orgid, BaseTaxCategory.YHS, skssqq, skssqz, baseDataEntityId);
                if (!CollectionUtils.isEmpty(orgMapRelation)) {
                    // A mapping exists but gave no values for this lookup, so nothing may be
                    // picked.
                    listShowParameter.getListFilterParameter().setFilter(QFilter.of("1=0"));
                    listShowParameter.getTreeFilterParameter().getQFilters().add(QFilter.of("1=0"));
                } else {
                    // 1=1 matches every row, so with no mapping the list stays open; only the list
                    // filter is replaced, the tree filter is left as is.
                    listShowParameter.getListFilterParameter().setFilter(QFilter.of("1=1"));
                }
            }
        }
        // 前置过滤事件
        BeforeF7FilterHelper.beforeF7(evt, this.getView());
    }

    @Override
    public void afterBindData(EventObject e) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Field locks are applied here only when an existing record opens in edit mode; other
        // statuses keep the form's default enablement.
        if (status == OperationStatus.EDIT) {
            this.setFieldEnable();
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String sbbBillstatus = (String)customParams.get("sbbBillstatus");
        // A caller-supplied sbbBillstatus of "B" or "C" locks the whole contentpanel; any other
        // value, or none, enables it.
        if (sbbBillstatus != null && ("B".equals(sbbBillstatus) || "C".equals(sbbBillstatus))) {
            this.getView().setEnable(Boolean.FALSE, "contentpanel");
        } else {
            this.getView().setEnable(Boolean.TRUE, "contentpanel");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so its old and new values drive the
        // resets below.
        ChangeData changeData = e.getChangeSet()[0];
        IDataModel model = this.getModel();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        DynamicObject taxItem = (DynamicObject)model.getValue(TAXITEM);
        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
        // New records get full defaulting; every other status takes the else branch, which spares
        // amount fields for manually added or imported data.
        if (status == OperationStatus.ADDNEW) {
            if (TAXITEM.equals(name)) {// 税目
                // Dependent fields are reset only when a previous tax item existed, so the first
                // selection keeps values already filled, such as those copied in
                // afterCreateNewData.
                if (EmptyCheckUtils.isNotEmpty(changeData.getOldValue())) {
                    model.setValue("skssqq", null);
                    model.setValue("skssqz", null);
                    model.setValue("voucherno", null);
                    model.setValue("voucherdate", null);
                    model.setValue("calctaxamount", BigDecimal.ZERO);
                    model.setValue("taxation", null);
                    model.setValue("verifyrate", BigDecimal.ZERO);
                    model.setValue("deductioncode", null);
                }
                DynamicObject newValue = (DynamicObject)changeData.getNewValue();
                if (newValue != null) {
                    DynamicObject subtaxitem = (DynamicObject)this.getModel().getValue(SUB_TAX_ITEM);
                    String number = newValue.getString("number");
                    if (subtaxitem != null) {
                        // A sub tax item is kept only if its parent number equals the new tax item
                        // number; a mismatch clears it.
                        if (!StringUtils.equals(subtaxitem.getString("parent.number"), number)) {
                            this.getModel().setValue(SUB_TAX_ITEM, null);
                        }
                    }
                    BasedataEdit subvouchertypeEdit = (BasedataEdit)this.getControl(SUB_TAX_ITEM);
                    // Sub tax item becomes mandatory only for tax item number "02001" and optional
                    // for every other number.
                    subvouchertypeEdit.setMustInput("02001".equals(number));
                } else {
                    this.getModel().setValue(SUB_TAX_ITEM, null);
                }
                if (taxItem != null) {
                    String number = taxItem.getString("number");
                    // For numbers in LockList taxation is set to "aqhz" and locked; for any other
                    // number it is unlocked but keeps its current value.
                    if (LockList.contains(number)) {
                        model.setValue("taxation", "aqhz");
                        this.getView().setEnable(Boolean.FALSE, "taxation");
                    } else {
                        this.getView().setEnable(Boolean.TRUE, "taxation");
                    }
                    // 按税目设置缺省扣税凭证种类
                    if (StringUtil.equals(JZZP, number)) {
                        setDeductioncode("09129906");
                    } else if (StringUtil.equals(QTZP, number)) {
                        setDeductioncode("09129907");
                    }
                }
            }
        } else {
            if (TAXITEM.equals(name)) {// 税目
                String declaretype = (String)model.getValue("declaretype");
                // 数据来源
                String datasource = "";
                // datasource is read only when the entity has that property; otherwise it stays
                // empty, which counts as neither useradd nor import and so clears the amount
                // fields below.
                if (model.getDataEntity().containsProperty("datasource")) {
                    datasource = (String)model.getValue("datasource");
                }
                // As for new records, fields are reset only when an old tax item existed.
                if (EmptyCheckUtils.isNotEmpty(changeData.getOldValue())) {
                    model.setValue("subtaxitem", null);
                    model.setValue("voucherno", null);
                    model.setValue("vouchername", null);
                    if (!"useradd".equals(datasource) && !"import".equals(datasource)) {// 手工添加以及导入情形不清空计税金额
                        model.setValue("calctaxamount", BigDecimal.ZERO);
                        model.setValue("vouchernum", null);
                        model.setValue("voucherdate", null);
                    }
                    model.setValue("deductioncode", null);
                    model.setValue("yjse", null);
                    if (StringUtil.equals("aqsb", declaretype)) { // 按期申报，切换税目时反显一些折算信息
                        if (taxItem != null) {
                            // The org's setting for this item number drives the defaults: isverify
                            // true gives "hdzs", false gives "aqhz", and hdrate is copied as
                            // verifyrate.
                            DynamicObject object = YhsUtils.getTaxItem(org, taxItem.getString("number"));
                            if (object != null) {
                                model.setValue("taxation", object.getBoolean("isverify") ? "hdzs" : "aqhz");
                                model.setValue("verifyrate", object.getBigDecimal("hdrate"));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base handling runs first, then the card check can still cancel the operation.
        super.beforeDoOperation(args);
        // Only a Save operation with key "save" is checked; every other operation passes
        // unchanged.
        if (args.getSource() instanceof Save) {
            if ("save".equals(((Save)args.getSource()).getOperateKey())) {
                // 保存时获取组织
                DynamicObject taxorg = (DynamicObject)getModel().getValue("org");
                // 保存时需要判断是否为印花税开卡，如未开卡，禁止保存
                // 如已开卡，但已停用，禁止保存
                if (taxorg != null && !YhsUtils.checkYhsCardEnable(getView(), taxorg.getLong("id"))) {
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // Locks are refreshed only after a successful save, so the field states match those
        // afterBindData applies in edit mode.
        if ("save".equals(afterDoOperationEventArgs.getOperateKey())) {
            // 保存后更新界面显示
            if (opResult.isSuccess()) {
                this.setFieldEnable();
            }
        }
    }


    /**
     * 按编码设置扣税凭证种类
     * @param deductioncode 扣税凭证编码
     */
    private void setDeductioncode(String deductioncode) {
        // The lookup is limited to tax category number "008" and the given number; queryOne yields
        // a single row or null, and with no match the current deduction code stays.
        QFilter qFilter = new QFilter("taxcategory.number", "=", "008").and("number", "=", deductioncode);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_taxdeduction", "id,number", qFilter.toArray());
        if (dynamicObject != null) {
            getModel().setValue(DEDUCTIONCODE, dynamicObject.getLong("id"));
        }
    }

    /**
     * 设置字段是否可编辑
     */
    private void setFieldEnable() {
        // 申报类型
        String declaretype = (String)this.getModel().getValue("declaretype");
        String taxation = (String)this.getModel().getValue("taxation");
        // For "aqsb", taxation and verifyrate are locked and voucherdate editable; for any other
        // declaration type voucherdate is locked, taxation editable, and verifyrate editable only
        // while taxation is "hdzs".
        if ("aqsb".equals(declaretype)) {
            this.getView().setEnable(Boolean.FALSE, "taxation", "verifyrate");
            this.getView().setEnable(Boolean.TRUE, "voucherdate");
        } else {
            this.getView().setEnable(Boolean.FALSE, "voucherdate");
            this.getView().setEnable(Boolean.TRUE, "taxation");
            if ("hdzs".equals(taxation)) {
                this.getView().setEnable(Boolean.TRUE, "verifyrate");
            } else {
                this.getView().setEnable(Boolean.FALSE, "verifyrate");
            }
        }
    }
}
