/*
 * Drives a bill form for a tax-source record: new data with a preset organization is checked
 * against the organization's zero-declaration parameter, then given a tax office and a payment
 * type, and binding locks fields for zero-declaring organizations or for voucher-number editing
 * from an account source. F7 lookups on tax item, sub tax item, deduction code and business
 * dimension all pass through beforeF7Select, which narrows the business-dimension list by the
 * organization's mapping for the period and then hands every event to BeforeF7FilterHelper.
 * propertyChanged derives ynse from the tax item's rate and verifybasis, and deducttax from ynse
 * and the deduction code's type.
 */
package kd.taxc.tcret.formplugin.taxsource;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.orgmapping.TaxcOrgMappingDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.dimension.MultiDimensionServiceHelper;
import kd.taxc.tcret.business.taxsource.BeforeF7FilterHelper;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;
import kd.taxc.tcret.common.utils.YhsUtils;

/**
 * Serves as both the bill plugin and the F7 listener that its own controls are registered with.
 */
public class YhsTaxSourceInfoEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final String ORG = "org";
    private static final String TAXITEM = "taxitem";
    private static final String SUB_TAX_ITEM = "subtaxitem";
    private static final String DEDUCTIONCODE = "deductioncode";

    @Override
    public void initialize() {
        // Registers this plugin on the three basedata controls so that beforeF7Select sees their
        // lookups too, not only busdimension's.
        BasedataEdit taxitem = (BasedataEdit) this.getControl(TAXITEM);
        taxitem.addBeforeF7SelectListener(this);
        BasedataEdit subTaxItem = (BasedataEdit) this.getControl(SUB_TAX_ITEM);
        subTaxItem.addBeforeF7SelectListener(this);
        BasedataEdit deductioncode = (BasedataEdit) this.getControl(DEDUCTIONCODE);
        deductioncode.addBeforeF7SelectListener(this);
    }


    @Override
    public void registerListener(EventObject e) {
        // The business dimension is a flex field, so it is hooked here for clicks and F7 selection
        // rather than in initialize.
        FlexEdit busdimension = (FlexEdit) this.getControl("busdimension");
        busdimension.addClickListener(this);
        busdimension.registerBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs only when the new record already carries an organization; otherwise tax office and
        // payment type stay unset.
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (org != null) {
            // A zero-declaring organization is rejected: the error is shown, the organization is
            // cleared, and the return skips the tax office and payment type steps.
            boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", org.getLong("id"));
            if(zeroDeclare){
                String orgname = OrgUtils.getOrgNameById(org.getString("id"));
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”组织的印花税为零申报，不能生成台账。","YhsTaxSourceInfoEdit_0","taxc-tcret"),orgname ));
                this.getModel().setValue(ORG,null);
                return;
            }
            //查询主表的征收机关
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
            // With no main tax record, any tax office already on the model is kept and used by the
            // comparison below.
            if(result.getData()!=null){
                this.getModel().setValue("taxoffice", result.getData().getLong("taxoffice.id"));
            }
            // Reads the tax office back from the model, so the comparison sees the value just set;
            // a match gives bdjn, anything else ydjn.
            if (YhsAccountServiceHelper.verifyTaxoffice(this.getModel().getValue(ORG), this.getModel().getValue("taxoffice"))) {
                //组织和征收机关相同为本地缴纳
                this.getModel().setValue("paytype", "bdjn");
            } else {
                this.getModel().setValue("paytype", "ydjn");
            }
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (org != null) {
            // Zero-declaring organizations get the same field lock on every bind, not only on new
            // records.
            boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", org.getLong("id"));
            if(zeroDeclare){
                this.setEnable();
            }
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Missing custom parameters default to empty strings, so the voucher-number branch runs
        // only when both fieldname and datasource are passed explicitly.
        String fieldname = (String) customParams.getOrDefault("fieldname", "");
        String datasource = (String) customParams.getOrDefault("datasource", "");
        String sbbbillstatus = (String) customParams.getOrDefault("sbbbillstatus", "");
        BasedataEdit accountOrgCtrl = (BasedataEdit) this.getControl("accountorg");
        TextEdit busdimension = (TextEdit) this.getControl("busdimension");
        if ("vouchernum".equals(fieldname) && "fromacc".equals(datasource)) {
            // Locks all calculated and voucher fields, then re-enables only vouchernum, and hides
            // accountorg and busdimension and drops their must-input flags so they do not block
            // saving while hidden.
            this.setEnable();
            this.getView().setEnable(Boolean.TRUE, "vouchernum");
            this.getView().setVisible(Boolean.FALSE, "accountorg");
            this.getView().setVisible(Boolean.FALSE, "busdimension");
            accountOrgCtrl.setMustInput(false);
            busdimension.setMustInput(false);
            // A status of B or C locks vouchernum again, leaving the form fully read-only for
            // these fields.
            if (Arrays.asList("B", "C").contains(sbbbillstatus)) {
//                所选的申报数据有被下游源单引用不允许修改
                this.getView().setEnable(Boolean.FALSE, "vouchernum");
            }
        }
    }

    @Override
    public void loadData(LoadDataEventArgs e) {

    }

    /**
     * Disables rather than enables the listed fields; both the zero-declaration case and the
     * voucher-number case rely on this.
     */
    private void setEnable() {
        this.getView().setEnable(Boolean.FALSE, new String[]{TAXITEM, SUB_TAX_ITEM, "voucherno", "vouchername", "vouchernum", "voucherdate", DEDUCTIONCODE, "yjse", "calctaxamount"});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // Only business-dimension lookups get the mapping filter below; every lookup still reaches
        // BeforeF7FilterHelper at the end.
        if (name.contains("busdimension")) {
            DynamicObject taxorg = (DynamicObject) getModel().getValue(ORG);
            Long orgid = taxorg == null ? null : taxorg.getLong("id");
            Date skssqq = (Date) this.getModel().getValue("skssqq");
            Date skssqz = (Date) this.getModel().getValue("skssqz");
            String declaretype = (String) getModel().getValue("declaretype");
            String baseDataEntityId = ((BasedataProp) evt.getProperty()).getBaseEntityId();
            // For any declaretype other than acsb, organization and both period dates must be
            // filled first; for acsb the query runs even with a null orgid or dates.
            if (!StringUtil.equals("acsb", declaretype)) {
                if (taxorg == null || skssqq == null || skssqz == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写基本信息", "YhsTaxAccountSavePlugin_3", "taxc-tcret"));
                    return;
                }
            }
            // The mapping is keyed by an id, each value being a list of rows that carry a
            // businessid.
            Map<String,List<Map<String, Object>>> map = (Map)TaxcOrgMappingDataServiceHelper.getOrgMappingByOrgIdAndCategoryId(orgid, BaseTaxCategory.YHS, skssqq, skssqz).getData();
            int row = evt.getRow();
            // The key comes from the page cache under the row number; if nothing was cached for
            // this row, id is null and the lookup below finds nothing for it.
            String id = getPageCache().get(String.valueOf(row));
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter().getShowParameter();
            // Case one: the cached id has mappings, so the list shows only those ids; for example
            // a cached "X" mapped to businessid 1 and 2 gives id in (1, 2).
            if(EmptyCheckUtils.isNotEmpty(map)&&EmptyCheckUtils.isNotEmpty(map.get(id))){
                List<Object> businessid = map.get(id).stream().map(e -> e.get("businessid")).collect(Collectors.toList());
                QFilter businessFilter = new QFilter("id", "in", businessid);
                listShowParameter.getListFilterParameter().setFilter(businessFilter);

            }else  if(EmptyCheckUtils.isNotEmpty(map) && EmptyCheckUtils.isEmpty(map.get(id)) && evt.getProperty() instanceof BasedataProp) {
                List<Map<String, Object>> businessList = map.get(baseDataEntityId);
                if (!CollectionUtils.isEmpty(businessList)){


                    // The business ids are applied only when this entity's mapping info has at
                    // least one detail not marked isdefault; if every detail is a default one, the
                    // list stays unfiltered.
                    List<Map<String, Object>> mappingDatas =(List<Map<String, Object>>) TaxcOrgMappingDataServiceHelper.getOrgMappingInfoByOrgIdAndCategoryId(orgid, BaseTaxCategory.YHS, skssqq, skssqz).getData();
                    Map<String, Object> mappingMap = mappingDatas.stream().filter(e -> baseDataEntityId.equals(String.valueOf(e.get("mappingMeta")))).findFirst().orElse(null);
                    if(mappingMap!=null){
                        List<Map<String, Object>> detailList = (List<Map<String, Object>>) mappingMap.getOrDefault("detail", new ArrayList<Map<String, Object>>(0));
                        List<Map<String, Object>> detailListNew = detailList.stream().filter(e -> !(Boolean) e.get("isdefault")).collect(Collectors.toList());
                        // The filter goes to both the list and the tree, so tree nodes outside the
                        // mapped ids are hidden as well.
                        if (!CollectionUtils.isEmpty(detailListNew)){
                            List<Object> businessid = businessList.stream().map(e -> e.get("businessid")).collect(Collectors.toList());
                            if(!CollectionUtils.isEmpty(businessid)){
                                //制造影响树视图的过滤条件
                                QFilter businessFilter = new QFilter("id", "in", businessid);
                                listShowParameter.getListFilterParameter().setFilter(businessFilter);
                                listShowParameter.getTreeFilterParameter().getQFilters().add(businessFilter);
                            }
                        }

                    }
                }else{
                    // No mapped business rows but a mapping relation exists for the entity: 1=0
                    // empties both list and tree so nothing can be chosen.
                    DynamicObjectCollection orgMapRelation = MultiDimensionServiceHelper.queryOrgMapRelation(orgid, BaseTaxCategory.YHS, skssqq, skssqz,baseDataEntityId);
                    if(!CollectionUtils.isEmpty(orgMapRelation)){
                        //制造影响树视图的过滤条件
                        listShowParameter.getListFilterParameter().setFilter(QFilter.of("1=0"));
                        listShowParameter.getTreeFilterParameter().getQFilters().add(QFilter.of("1=0"));
                    }
                }
            }else{
                // No mapping at all for the period: a relation still empties the lookup, while no
                // relation leaves it open with 1=1 on the list only.
                DynamicObjectCollection orgMapRelation = MultiDimensionServiceHelper.queryOrgMapRelation(orgid, BaseTaxCategory.YHS, skssqq, skssqz,baseDataEntityId);
                if (!CollectionUtils.isEmpty(orgMapRelation)) {
                    //制造影响树视图的过滤条件
                    listShowParameter.getListFilterParameter().setFilter(QFilter.of("1=0"));
                    listShowParameter.getTreeFilterParameter().getQFilters().add(QFilter.of("1=0"));

                }else{
                    listShowParameter.getListFilterParameter().setFilter(QFilter.of("1=1"));
                }

            }
        }

        BeforeF7FilterHelper.beforeF7(evt, this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        IDataModel model = this.getModel();
        if ("taxitem".equals(name) || "verifybasis".equals(name)) {
            String declaretype = (String) model.getValue("declaretype");
            DynamicObject taxItem = (DynamicObject) model.getValue(TAXITEM);
            DynamicObject org = (DynamicObject) model.getValue(ORG);
            // Dependent fields are cleared only when the tax item replaces an earlier non-empty
            // value, so a first selection keeps whatever was already entered.
            if (TAXITEM.equals(name) && EmptyCheckUtils.isNotEmpty(changeData.getOldValue())) {
                model.setValue(SUB_TAX_ITEM, null);
                model.setValue("voucherno", null);
                model.setValue("vouchername", null);
                model.setValue("vouchernum", null);
                model.setValue("voucherdate", null);
                model.setValue("calctaxamount", BigDecimal.ZERO);
                model.setValue(DEDUCTIONCODE, null);
                model.setValue("yjse",null);
                // For acsb, taxation and verifyrate are first reset to aqhz and zero, then
                // overwritten if the tax item's own settings are found below.
                if ("acsb".equals(declaretype)) {
                    model.setValue("taxation", "aqhz");
                    model.setValue("verifyrate", BigDecimal.ZERO);
                }
                if (taxItem != null) {
                    DynamicObject object = YhsUtils.getTaxItem(org, taxItem.getString("number"));
                    if (object != null) {
                        // isverify picks hdzs, otherwise aqhz, with the item's hdrate as
                        // verifyrate.
                        model.setValue("taxation", object.getBoolean("isverify") ? "hdzs" : "aqhz");
                        model.setValue("verifyrate", object.getBigDecimal("hdrate"));
                    }
                }
            }
            // ynse is the item's rate times verifybasis; a blank rate leaves ynse untouched.
            if (taxItem != null) {
                BigDecimal verifybasis = (BigDecimal) model.getValue("verifybasis");
                String taxrate = taxItem.getString("taxrate");
                if (StringUtil.isNotEmpty(taxrate)) {
                    // A rate such as "1‰" is stripped to 1 and divided by 1000 to 0.001, so a
                    // verifybasis of 50000 gives 50.00; a rate without ‰ is used as written.
                    String replace = taxrate.replace("‰", "");
                    BigDecimal bigDecimal = new BigDecimal(replace);
                    if (taxrate.contains("‰")) {
                        // Dividing by 1000 always gives a terminating decimal, so this plain
                        // divide needs no rounding mode.
                        bigDecimal = bigDecimal.divide(BigDecimal.valueOf(1000));

                    }
                    // A null verifybasis counts as zero, giving a ynse of zero; the product is
                    // taken at scale 2.
                    BigDecimal multiply = BigDecimalUtil.multiplyObject(bigDecimal, verifybasis == null ? BigDecimal.ZERO : verifybasis, 2);
                    model.setValue("ynse", multiply);
                }
            }
        } else if ("declaretype".equals(name)) {
            String declaretype = (String) model.getValue("declaretype");
            // For acsb, both period dates are set to the voucher date, or to today when no voucher
            // date exists.
            if (StringUtil.equals("acsb", declaretype)) {
                Object voucherdate = this.getModel().getValue("voucherdate");
                if (voucherdate != null) {
                    model.setValue("skssqz", voucherdate);
                    model.setValue("skssqq", voucherdate);
                } else {
                    model.setValue("skssqz", new Date());
                    model.setValue("skssqq", new Date());
                }

            }
        } else if ("ynse".equals(name) || DEDUCTIONCODE.equals(name)) {
            DynamicObject deductioncode = (DynamicObject) model.getValue(DEDUCTIONCODE);
            BigDecimal ynse = (BigDecimal) model.getValue("ynse");
            // Without a deduction code the deducted tax is reset to zero.
            if (deductioncode != null) {
                String deductiontype = deductioncode.getString("deductiontype");
                // Type 1 deducts the whole ynse; types other than 1 and 2 leave deducttax
                // unchanged.
                switch (deductiontype) {
                    case "1":
                        model.setValue("deducttax", ynse);
                        break;
                    case "2":
                        // Type 2 deducts half, rounded half-up to two places: for example 50.01
                        // gives 25.005, stored as 25.01.
                        model.setValue("deducttax", ynse.divide(BigDecimal.valueOf(2L)).setScale(2, RoundingMode.HALF_UP));
                        break;
                }
            } else {
                model.setValue("deducttax", BigDecimal.ZERO);
            }
        }
    }

}
