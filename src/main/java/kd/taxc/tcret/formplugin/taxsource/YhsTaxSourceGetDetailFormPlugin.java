/*
 * Shows the ledger detail rows behind one tax source and lets the user adjust that source's
 * taxable amount. When the form opens, afterCreateNewData reads org, period, serial number and
 * bill id from the show parameters, loads any saved adjustment record and the detail rows, and
 * sets column visibility from the matching provision plan; the adjustment record id is kept in the
 * page cache. Editing the adjustment recomputes the total, and confirming writes the adjustment
 * record and recalculates the tax source's amount, basis, tax and deduction in one transaction
 * before closing. While the grid renders, each amount cell may lose its hyperlink or be tinted,
 * and clicking the link opens the ledger behind that row.
 */
package kd.taxc.tcret.formplugin.taxsource;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DecimalEdit;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.utils.YhsUtils;

public class YhsTaxSourceGetDetailFormPlugin extends AbstractListPlugin implements HyperLinkClickListener {
    private static Log logger = LogFactory.getLog(YhsTaxSourceGetDetailFormPlugin.class);
    private static final String BTNOK = "btnok";
    private static final String YHS_TAX_ACCOUNT_FB = "tcret_yhs_tax_account_fb";
    private static final String TCRET_YHS_TAX_ACCOUNT= "tcret_yhs_tax_account";
    private static final String TCRET_SYCJ_ADJUST_DETAIL= "tcret_sycj_adjust_detail";
    private static final String YHS_TAX_SOURCE_INFO = "tcret_yhs_tax_source_info";

    private static final String SERIALNO = "serialno";
    private static final String ORG = "org";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Page cache key holding the id of the saved adjustment record; afterCreateNewData writes it
     * only when a record was found, and click reads it to choose between updating that record and
     * creating a new one.
     */
    private static final String ADJUST_DATA_ID = "adjustDataId";
    private static final String CALCTAXAMOUNT = "calctaxamount";
    /**
     * Registers the confirm button and the entry grid's hyperlink and package-data listeners;
     * packageData is wired as a method reference, so it runs for cells the grid packages for
     * display.
     */
    @Override
    public void initialize() {
        this.addClickListeners(BTNOK);
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
        entryGrid.addPackageDataListener(this::packageData);
    }

    /**
     * Precondition: the show parameters carry org as a numeric String plus billid, serialno,
     * skssqq and skssqz; org is cast to String and parsed, so another type or a non-numeric value
     * throws before the form is filled.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // The confirm button follows a permission held on the parent view, so a user without it
        // can still see the form but cannot confirm.
        if (PermissionUtils.hasSpecificPerm(this.getView().getParentView(), "4715a0df000000ac")) {
            this.getView().setEnable(Boolean.TRUE, BTNOK);
        }
        else {
            this.getView().setEnable(Boolean.FALSE, BTNOK);
        }
        BigDecimal originalamount = (BigDecimal) customParams.get("originalamount");
        // 加载已保存的调整金额数据
        DynamicObject adjustData = this.getAdjustData(customParams);

        // A saved adjustment wins over the passed amount: with originalamount 1000 passed and a
        // saved record of amount 900, adjustment 50 and total 950, the form shows 900, 50, 950;
        // without a record it shows 1000, 0, 1000.
        this.getModel().setValue("originalamount", adjustData == null ? originalamount : adjustData.getBigDecimal("amount"));
        this.getModel().setValue("adjustamount", adjustData == null ? BigDecimal.ZERO : adjustData.getBigDecimal("adjustamount"));
        this.getModel().setValue("totalamount", adjustData == null ? originalamount : adjustData.getBigDecimal("totalamount"));
        //缓存调整数据ID
        if (adjustData != null) {
            this.getPageCache().put(ADJUST_DATA_ID, adjustData.getString("id"));
        }


        String billstatus = (String)customParams.get("sbbbillstatus");

        String readonly = (String)customParams.get("readonly");

        // Statuses B and C, or a readonly flag of "true", lock only the adjustment field; the
        // confirm button keeps the state set by the permission check.
        if(Objects.equals("C", billstatus)||Objects.equals("B", billstatus)||"true".equals(readonly)){
            this.getView().setEnable(Boolean.FALSE, "adjustamount");
        }

        DynamicObject[] genericObjects = this.loadDetailData(customParams);

        if (genericObjects != null && genericObjects.length > 0) {
            // Rows are added between beginInit and endInit, and the view is refreshed once
            // afterwards with updateView.
            this.getModel().beginInit();
            for (int i = 0; i < genericObjects.length; i++) {
                DynamicObject object = genericObjects[i];
                int entryRowIndex = this.getModel().createNewEntryRow(ENTRYENTITY);
                this.getModel().setValue("taxitem", object.get("taxitem"), entryRowIndex);
                this.getModel().setValue("subtaxitem", object.get("subtaxitem"), entryRowIndex);
                this.getModel().setValue("skssqq", object.get("skssqq"), entryRowIndex);
                this.getModel().setValue("skssqz", object.get("skssqz"), entryRowIndex);

                DynamicObject taxItem = object.getDynamicObject("taxitem");
                DynamicObject subtaxitem = object.getDynamicObject("subtaxitem");
                String number = taxItem.getString("number");
                String taxrate = null;
                // For tax item number 02001 the rate comes from the sub item's value when a sub
                // item is set; every other item, and 02001 without a sub item, uses the item's own
                // taxrate.
                if ("02001".equals(number) && subtaxitem != null) {
                    taxrate = subtaxitem.getString("value");
                }
                else {
                    taxrate = taxItem.getString("taxrate");
                }

                this.getModel().setValue("taxrate", taxrate, entryRowIndex);

                this.getModel().setValue("calctaxamount", object.get("calctaxamount"), entryRowIndex);
                this.getModel().setValue("verifyrate", object.get("verifyrate"), entryRowIndex);
                this.getModel().setValue("deductioncode", object.get("deductioncode"), entryRowIndex);
                // orignalid keeps the ledger row id, which packageData and hyperLinkClick later
                // use to look the ledger up.
                this.getModel().setValue("orignalid", object.get("orignalid"), entryRowIndex);

                this.getModel().setValue("accountorg", object.get("accountorg"), entryRowIndex);
                this.getModel().setValue("busdimension", object.get("busdimension"), entryRowIndex);
                this.getModel().setValue("busdimensionmap", object.get("busdimensionmap"), entryRowIndex);
            }
            this.getModel().endInit();
            this.getView().updateView();
        }

        // The period dates from the parameters drive the provision plan lookup that decides column
        // visibility.
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));

        refreshDimensionFieldsVisible(skssqq, skssqz);

    }

    /**
     * 根据规则方案动态设置核算组织和业务维度字段的可见性
     */
    private void refreshDimensionFieldsVisible(Date skssqq, Date skssqz) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        Object orgid = customParams.get(ORG);
        // Without an org, or when no plan covers the org and period, all four dimension columns
        // are hidden.
        if (orgid != null) {
            // 通过发生期间和组织查询规则方案
            TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper
                    .queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                            Collections.singletonList(Long.parseLong(String.valueOf(orgid))),
                            BaseTaxCategory.YHS,
                            AccrualConstant.TAXSYSTEM_CHINA,
                            skssqq,
                            skssqz);
            if (EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                // Only the first returned plan row is used; its ruleentity.rule id loads the plan
                // from cache.
                DynamicObject entry = taxResult.getData().get(0);
                long provisionId = entry.getLong("ruleentity.rule");
                DynamicObject provision = BusinessDataServiceHelper.loadSingleFromCache(provisionId, "itp_proviston_plan");
                // provisiondimension is searched as text: the accountorg column shows only if the
                // plan is isdimprovision and the text contains "accountorg", the
                // business-dimension columns likewise with "businessdimension"; bizdimensionid
                // keeps its current visibility in this branch.
                String provisiondimension = provision.getString("provisiondimension");

                // 核算组织
                if (provision.getBoolean("isdimprovision")
                        && provisiondimension.contains("accountorg")) {
                    this.getView().setVisible(Boolean.TRUE, "accountorg");
                }
                else {
                    this.getView().setVisible(Boolean.FALSE, "accountorg");
                }
                // 业务维度
                if (provision.getBoolean("isdimprovision")
                    && provisiondimension.contains("businessdimension")) {
                    this.getView().setVisible(Boolean.TRUE, "bizdimensiontype", "bizdimensionname");
                }
                else {
                    this.getView().setVisible(Boolean.FALSE, "bizdimensiontype", "bizdimensionname");
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, "accountorg", "bizdimensiontype", "bizdimensionname", "bizdimensionid");
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "accountorg", "bizdimensiontype", "bizdimensionname", "bizdimensionid");
        }
    }

    /**
     * 根据组织和税源编号加载台账明细数据
     */
    private DynamicObject[] loadDetailData(Map<String, Object> customParams) {
        DynamicObject[] genericObjects;
        // Rows match on org and on taxsourceno equal to the serial number only; the period is not
        // part of the filter, so rows from every period of this source are loaded.
        String selectProperties = "org,taxitem,subtaxitem,taxsourceno,skssqq,skssqz,declaretype,taxation,calctaxamount,verifyrate,taxlimit,voucherno,voucherdate,deductioncode,orignalid,createtime,accountorg,busdimension,busdimensionmap";
        Object orgid = customParams.get(ORG);
        QFilter orgFilter = new QFilter(ORG, QCP.equals, Long.parseLong((String) orgid));
        String serialno = (String)customParams.get(SERIALNO);
        QFilter serialnoFilter = new QFilter("taxsourceno", QCP.equals, serialno);
        QFilter[] filters = new QFilter[]{orgFilter, serialnoFilter};
        genericObjects = BusinessDataServiceHelper.load(YHS_TAX_ACCOUNT_FB, selectProperties, filters);
        return genericObjects;
    }

    /**
     * 此方法加载定义金额主题中的调整金额
     */
    private DynamicObject getAdjustData(Map<String, Object> customParams){
        // The record must match org, the exact period start and end, serial number, type
        // tcsdtaxsource and ruleid equal to billid; click builds new records with these same
        // values so this lookup finds them next time, and a null result is treated by
        // afterCreateNewData as no saved adjustment.
        Object orgid = customParams.get(ORG);
        QFilter orgFilter = new QFilter(ORG, QCP.equals, Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter(SKSSQQ, QCP.equals, skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter(SKSSQZ, QCP.equals, skssqz);
        String serialno = (String)customParams.get(SERIALNO);
        QFilter serialnoFilter = new QFilter(SERIALNO, QCP.equals, serialno);
        // billid goes through String.valueOf before parsing, so any type whose text is a long
        // works here, unlike org, which must already be a String.
        String billid = String.valueOf(customParams.get("billid"));
        QFilter typeFilter = new QFilter("type", QCP.equals, "tcsdtaxsource").and("ruleid",QCP.equals,Long.parseLong(billid));
        QFilter[] filters = new QFilter[]{orgFilter, startFilter, endFilter, serialnoFilter, typeFilter};
        return BusinessDataServiceHelper.loadSingle(TCRET_SYCJ_ADJUST_DETAIL, MetadataUtil.getAllFieldToQuery(TCRET_SYCJ_ADJUST_DETAIL), filters);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();

        // Only the confirm button acts; the negative-total check and then the enablement check for
        // the org each return before anything is loaded or saved.
        if (source instanceof Button && ((Button) source).getKey().equals(BTNOK)) {
            BigDecimal totalamount = (BigDecimal) this.getModel().getValue("totalamount");
            if (totalamount.compareTo(BigDecimal.ZERO) < 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("计税金额不可为负数。", "YhsTaxSourceGetDetailFormPlugin_0", "taxc-tcret", new Object[0]));
                return;
            }
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

            Object orgId = customParams.get(ORG);
            if (!YhsUtils.checkYhsCardEnable(this.getView(), Long.parseLong((String) orgId))) {
                return;
            }

            BigDecimal adjustamount = (BigDecimal) this.getModel().getValue("adjustamount");
            BigDecimal originalamount = (BigDecimal) this.getModel().getValue("originalamount");
            String adjsustId = (String) this.getPageCache().get(ADJUST_DATA_ID);
            Object billid = customParams.get("billid");
            DynamicObject dynamicObject;
            // A cached id means this source's record (org, period, serial number, type and rule id)
            // was found when the form opened. Reloading it keeps its keys and stored amount, and only the adjustment
            // and total are overwritten. Repeated confirmations therefore update one record
            // instead of inserting another.
            if (StringUtil.isNotEmpty(adjsustId)) {
                // 如果页面里有调整金额Id，说明此单据之前录入过调整金额
                // 已有调整记录，无需重新赋值
                dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(adjsustId)), TCRET_SYCJ_ADJUST_DETAIL);
            }
            else {
                // 第一次调整， 需要重新赋值
                Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
                Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));

                // On the first adjustment the record is keyed on org, period bounds, serial
                // number, type and rule id, the same fields getAdjustData matches on, so it is found the next time
                // the form opens. amount keeps the original amount shown on the form.
                dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(TCRET_SYCJ_ADJUST_DETAIL));
                dynamicObject.set("org", orgId);
                dynamicObject.set("skssqq", skssqq);
                dynamicObject.set("skssqz", skssqz);
                dynamicObject.set("serialno", customParams.get("serialno"));
                dynamicObject.set("amount", originalamount);
                dynamicObject.set("ruleid", billid);
                dynamicObject.set("type", "tcsdtaxsource");
                dynamicObject.set("titlename", ResManager.loadKDString("手工录入调整金额", "YhsTaxSourceGetDetailFormPlugin_1", "taxc-tcret", new Object[0]));
            }
            dynamicObject.set("adjustamount", adjustamount);
            dynamicObject.set("totalamount", totalamount);

            // 修改税源数据的计税金额
            DynamicObject summary = BusinessDataServiceHelper.loadSingle(billid, YHS_TAX_SOURCE_INFO);

            summary.set("calctaxamount", totalamount);
            // For taxation hdzs the basis is verifyrate times the total, rounded half-up to two
            // places, e.g. 0.8 × 12345.67 = 9876.536 → 9876.54; for any other taxation the basis
            // is the total itself.
            BigDecimal verifybasis;
            // 核定征收时按核定比例计算计税依据
            if (Objects.equals("hdzs", summary.getString("taxation"))) {
                BigDecimal verifyrate = summary.getBigDecimal("verifyrate");
                verifybasis = verifyrate.multiply(totalamount).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            else {
                verifybasis = totalamount;
            }
            summary.set("verifybasis", verifybasis);

            // A rate ending in ‰ is read per thousand: "0.5‰" becomes 0.5 and then 0.0005, so a
            // basis of 10000 multiplies to 5; a rate without ‰ is used as written.
            String taxrate = summary.getString("taxrate");
            BigDecimal taxrateBigDecimal = new BigDecimal(taxrate.replace("‰", ""));
            if (taxrate.contains("‰")) {
                taxrateBigDecimal = taxrateBigDecimal.divide(BigDecimal.valueOf(1000));
            }
            BigDecimal ynse = BigDecimalUtil.multiplyObject(
                    taxrateBigDecimal,
                    verifybasis == null ? BigDecimal.ZERO : verifybasis,
                    2);
            summary.set("ynse", ynse);

            // Deduction type 1 deducts the full ynse and type 2 half of it rounded half-up to two
            // places (5.01 → 2.505 → 2.51); other types and a missing deduction code leave
            // deducttax as loaded.
            DynamicObject deduction = (DynamicObject)summary.get("deductioncode");
            if (deduction != null) {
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
            }

            // Both saves run in one transaction; on failure the error is logged, the transaction
            // marked for rollback and the exception rethrown, so neither save is kept and the form
            // closes only after both records were saved.
            try (TXHandle tx = TX.required()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    SaveServiceHelper.save(new DynamicObject[]{summary});
                } catch (Exception e){
                    logger.error(e);
                    tx.markRollback();
                    throw e;
                }
            }

            this.getView().close();
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only adjustamount changes matter: the total becomes original plus the new adjustment,
        // e.g. 1000 + (-200) = 800; a negative total is allowed here and rejected only on confirm.
        // The new value is read from the first change set entry.
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        if ("adjustamount".equals(name)){
            BigDecimal newValue = (BigDecimal)changeData.getNewValue();
            BigDecimal originalamount = (BigDecimal)this.getModel().getValue("originalamount");
            this.getModel().setValue("totalamount", originalamount.add(newValue));
        }
    }

    /**
     * Called for each packaged grid cell; only decimal cells are inspected, and each one triggers
     * a ledger query by the row's orignalid.
     */
    public void packageData(PackageDataEvent e){
        Object source = e.getSource();
        if (DecimalEdit.class.isAssignableFrom(source.getClass())){
            DecimalEdit edit = (DecimalEdit) e.getSource();
            Boolean result =true;

            QFilter filter = new QFilter("id","=",e.getRowData().getLong("orignalid"));
            DynamicObject object = QueryServiceHelper.queryOne("tcret_yhs_tax_account","datasource,org,skssqq,skssqz,serialno",new QFilter[]{filter});
            // result stays true unless the ledger row exists and its datasource is system.
            if (object!=null){
                String datasource = object.getString("datasource");
                if ("system".equals(datasource)){
                    result=false;
                }
            }
            // The amount cell loses its hyperlink when the ledger row is missing or not
            // system-sourced; a system-sourced row keeps the link and is tinted when an adjustment
            // record exists for the ledger's org, period and serial number, whatever that record's
            // type or rule id.
            if (edit.getFieldKey().equals(CALCTAXAMOUNT) && result){
                e.getNoLinkKey().add(CALCTAXAMOUNT);
            }else if(edit.getFieldKey().equals(CALCTAXAMOUNT) && object!=null){
                QFilter orgidfilter = new QFilter("org","=",object.getLong("org"));
                QFilter skssqqfilter = new QFilter("skssqq","=",object.get("skssqq"));
                QFilter skssqzfilter = new QFilter("skssqz","=",object.get("skssqz"));
                QFilter serialnofilter = new QFilter("serialno","=",object.get("serialno"));
                boolean exists = QueryServiceHelper.exists(YhsTaxSourceGetDetailFormPlugin.TCRET_SYCJ_ADJUST_DETAIL,new QFilter[]{orgidfilter,skssqqfilter,skssqzfilter,serialnofilter});
                if (exists) {
                    MetadataUtil.setCellColor(this.getControl(YhsTaxSourceGetDetailFormPlugin.ENTRYENTITY), e.getRowIndex(), CALCTAXAMOUNT, "#DCFAE4");
                }
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Opens the ledger detail for the clicked amount cell, using the row's orignalid to look
        // up org, serial number, account org and business dimension; the row's own period dates
        // are formatted to text for the parameters, and a missing ledger row shows a tip instead.
        if (StringUtil.equals(event.getFieldName(), CALCTAXAMOUNT)) {
            Object orignalid = this.getModel().getValue("orignalid", event.getRowIndex());
            Object skssqq = DateUtils.format((Date) this.getModel().getValue("skssqq", event.getRowIndex()));
            Object skssqz = DateUtils.format((Date) this.getModel().getValue("skssqz", event.getRowIndex()));

            QFilter filter = new QFilter("id", "=", orignalid);
            DynamicObject object = QueryServiceHelper.queryOne(TCRET_YHS_TAX_ACCOUNT, "org,serialno,accountorg,bizdimensionid", new QFilter[]{filter});
            if (object!= null) {
                Map<String, Object> customParams = new HashMap<>();
                // billid is the ledger row id. org and the period dates are passed as Strings, the
                // form the ledger detail reads them in. The ledger opens modal and view-only.
                customParams.put("billid", orignalid);
                customParams.put(ORG, String.valueOf(object.get(ORG)));
                customParams.put(SKSSQQ, skssqq);
                customParams.put(SKSSQZ, skssqz);
                customParams.put(SERIALNO,object.getString(SERIALNO));
                customParams.put("accountorg", object.getString("accountorg"));
                customParams.put("bizdimensionid", object.getString("bizdimensionid"));
                customParams.put("btclose", true);
                PageShowCommon.showForm(OperationStatus.VIEW, ShowType.Modal, "tcret_tax_source_tz", this.getView(),
                        customParams, this);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("台账已被删除。", "YhsTaxSourceGetDetailFormPlugin_2", "taxc-tcret", new Object[0]));
            }
        }
    }
}
