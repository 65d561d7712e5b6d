/*
 * Drives a ledger list page: it formats the tax-period column, presets the organization filter,
 * opens modal forms for toolbar operations and hyperlink clicks, and refreshes the list when those
 * forms close. Shared state lives in the page cache: "verifyOrg" is written when the filter is set
 * up and read when forms are opened, and "lockedRows" is written when tax-office management starts
 * and cleared in the close callback. The tax-office flow depends on order: rows are locked, the
 * tax-organ picker is opened, and on close the selected rows are updated and then unlocked. A
 * custom data provider reuses one list field to show each row's attachment count.
 */
package kd.taxc.tcret.formplugin.account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 印花税台账列表
 */
public class YhsTaxAccountListPlugin extends AbstractListPlugin {

    /**
     * Operation keys and form ids; closedCallBack also compares returned action ids against the
     * form-id constants to decide which list refresh to run.
     */
    private static final String AUTOGET = "autoget";
    private static final String ADDNEW = "addnew";
    private static final String TAXOFFICEMANAGE = "taxofficemanage";
    private static final String TCRET_YHSSYCJ_COMFIRM = "tcret_yhssycj_comfirm";
    private static final String TCRET_TAX_SOURCE_TZ = "tcret_tax_source_tz";
    private static final String TCRET_YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";
    private static final String TCRET_YHSTZ_TJBZ = "tcret_yhstz_tjbz";

    private static final String TCRET_YHS_PREPAY_TC = "tcret_yhs_prepay_tc";
    
    private static final String TCRET_YHS_TAX_ACCOUNT_ADD = "tcret_yhs_tax_account_add";
    
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = (DynamicObject) e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        //计税期间起/计税期间止
        if("skssqq".equals(columnDesc.getKey())) {
            Long currUserId = Long.valueOf(RequestContext.get().getCurrUserId());
            String skssqq = DateUtils.format(data.getDate("skssqq"), InteServiceHelper.getDateFormat(currUserId));
            String skssqz = DateUtils.format(data.getDate("skssqz"), InteServiceHelper.getDateFormat(currUserId));
            e.setFormatValue(skssqq + "~" +skssqz);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The organization passed in the "orgid" custom parameter becomes the default of the
        // "org.id" common filter and is cached as "verifyOrg", which setOrgid and the auto-fetch
        // branch read later.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object org = customParams.get("orgid");
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            // Without an "orgid" parameter nothing is cached, so later readers of "verifyOrg" see
            // null; the String cast requires the parameter to be a String.
            if(org != null && filterColumn.getFieldName().equals("org.id") && filterColumn instanceof CommonFilterColumn){
                filterColumn.setDefaultValue(org.toString());
                this.getPageCache().put("verifyOrg", (String)org);
            }
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        
        // Only the auto-fetch branch uses this map, and its "org" value is null when no
        // organization was cached.
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("org", this.getPageCache().get("verifyOrg"));
        // Auto-fetch logs the operation, then opens the confirmation form modally; closedCallBack
        // refreshes the list when that form closes.
        if (AUTOGET.equals(itemKey)) {
            String operateName=ResManager.loadKDString("自动取数","YhsTaxAccountListPlugin_4","taxc-tcret",new Object[0]);
            String operateDescription=String.format(ResManager.loadKDString("打开印花税台账自动取数页面成功。","YhsTaxAccountListPlugin_3","taxc-tcret",new Object[0]));
            OperatorDialogUtils.operateDialog("ccxws",TCRET_YHS_TAX_ACCOUNT,operateName,operateDescription);
            PageShowCommon.showForm(ShowType.Modal, TCRET_YHSSYCJ_COMFIRM, this.getView(), customParams, this);
            return;
        }else if(TAXOFFICEMANAGE.equals(itemKey)){
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // 数据行加锁
            if(!selectedRows.isEmpty()){
                List<String> lockedIds = new ArrayList<>();
                for(ListSelectedRow row : selectedRows){
                    boolean isMutexLocked = MutexHelper.require(TCRET_YHS_TAX_ACCOUNT, row.getPrimaryKeyValue(), "modify", false, new StringBuilder());
                    if(!isMutexLocked){
                        releaseRowLocks(lockedIds);
                        return ;
                    }
                    lockedIds.add(String.valueOf(row.getPrimaryKeyValue()));
                }
                // Locked ids are stored comma-joined so closedCallBack can release them after the
                // picker closes.
                this.getPageCache().put("lockedRows", String.join(",", lockedIds));
        
                // The tax-organ picker closes back with the TAXOFFICEMANAGE action id, which sends
                // its selection to updateTaxoffice.
                ListShowParameter taxOrganShowParameter=ShowFormHelper.createShowListForm("bastax_taxorgan",false,2);
                taxOrganShowParameter.setCloseCallBack(new CloseCallBack(this, TAXOFFICEMANAGE));
                this.getView().showForm(taxOrganShowParameter);
                String operateName=ResManager.loadKDString("税务机关管理","YhsTaxAccountListPlugin_7","taxc-tcret",new Object[0]);
                String operateDescription=String.format(ResManager.loadKDString("打开“印花税台账”税务机关管理页面成功。","YhsTaxAccountListPlugin_8","taxc-tcret",new Object[0]));
                OperatorDialogUtils.operateDialog("ccxws",TCRET_YHS_TAX_ACCOUNT,operateName,operateDescription);
            }
        } else if(ADDNEW.equals(itemKey)){
            // New ledger entries open in a modal form that receives the organization from
            // setOrgid; a non-empty return on close shows a success message and refreshes.
            FormShowParameter formShowParameter = new FormShowParameter();
            setOrgid(formShowParameter);
            formShowParameter.setFormId(TCRET_YHS_TAX_ACCOUNT_ADD);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, ADDNEW));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            this.getView().showForm(formShowParameter);
        }
        //添加附件按钮
        else if ("attach".equals(itemKey)) {
            // Attachments are managed for the current row only: its primary key and the ledger
            // form id go to the attachment form, and the list refreshes on close so the attachment
            // counts update.
            BillList list = (BillList) this.getControl("billlistap");
            ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
            // 台账id
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            FormShowParameter param = new FormShowParameter();
            Map<String, Object> customParams1 = new HashMap<>();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("tcret_attachment");
            customParams1.put("pkid", primaryKeyValue);
            customParams1.put("formid", TCRET_YHS_TAX_ACCOUNT);
            param.setCustomParams(customParams1);
            CloseCallBack closeCallBack = new CloseCallBack(this, "attachCustomEvent");
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        }
    }
    
    /**
     * Uses the cached filter organization if present, otherwise the request context's
     * organization; a cached value must parse as a long.
     */
    private void setOrgid(FormShowParameter formShowParameter){
        String orgid = this.getPageCache().get("verifyOrg");
        formShowParameter.setCustomParam("org", StringUtil.isNotBlank(orgid) ? Long.parseLong(orgid) : RequestContext.get().getOrgId());
    }
    
    
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        BillList list = (BillList) this.getControl("billlistap");
        // These forms may change ledger data, so closing any of them reloads the list.
        if (TCRET_YHSSYCJ_COMFIRM.equals(actionId) || TCRET_TAX_SOURCE_TZ.equals(actionId) || TCRET_YHSTZ_TJBZ.equals(actionId) || TCRET_YHS_PREPAY_TC.equals(actionId)) {
            list.refresh();
        } else if(TAXOFFICEMANAGE.equals(actionId)){
            // The picker's rows are applied before the locks are released, so the ledger rows stay
            // locked while they are saved.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
            if(EmptyCheckUtils.isNotEmpty(returnData)){
                //修改台账数据
                updateTaxoffice(returnData);
                String operateName = ResManager.loadKDString("确定", "YhsTaxAccountListPlugin_9", "taxc-tcret", new Object[0]);
                String operateDescription = String.format(ResManager.loadKDString("印花税台账税务机关管理成功。", "YhsTaxAccountListPlugin_10", "taxc-tcret", new Object[0]));
                OperatorDialogUtils.operateDialog("ccxws", TCRET_YHS_TAX_ACCOUNT, operateName, operateDescription);
            }
            // Locks are released whether or not a tax office was chosen, so cancelling the picker
            // also unlocks the rows.
            String lockedRows = this.getPageCache().get("lockedRows");
            if(StringUtil.isNotBlank(lockedRows)){
                releaseRowLocks(Arrays.asList(lockedRows.split(",")));
                this.getPageCache().remove("lockedRows");
            }
        } else if(ADDNEW.equals(actionId)){
            Object returnData = e.getReturnData();
            if(EmptyCheckUtils.isNotEmpty(returnData)){
                String msg = ResManager.loadKDString("新增成功","YhsTaxAccountListPlugin_5","taxc-tcret",new Object[0]);
                this.getView().showSuccessNotification(msg);
                this.getView().invokeOperation("refresh");
            }
        } else if ("attachCustomEvent".equals(actionId)){
            BillList billList = (BillList) getView().getControl("billlistap");
            billList.refresh();
        }
        
    }
    
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The clicked row's full ledger record is loaded so the dialogs receive stored field
        // values rather than list display values.
        BillList list = (BillList) this.getControl("billlistap");
        ListSelectedRow rowInfo = list.getCurrentSelectedRowInfo();
        Long pkid = (Long) rowInfo.getPrimaryKeyValue();
        DynamicObject object = BusinessDataServiceHelper.loadSingle(rowInfo.getPrimaryKeyValue(), TCRET_YHS_TAX_ACCOUNT);
        String fieldName = args.getFieldName();
        // A remark link opens the remark dialog with the remark and the declaration bill status;
        // cancelling the event stops the default hyperlink handling.
        if (args.getFieldName().equals("remark")) {
            Map<String, Object> customParams = new HashMap<>(16);
            customParams.put("billid", rowInfo.getPrimaryKeyValue());
            customParams.put("remark", object.getString("remark"));
            customParams.put("sbbBillstatus", object.getString("sbbid.billstatus"));
            PageShowCommon.showForm(ShowType.Modal, TCRET_YHSTZ_TJBZ, this.getView(), customParams, this);
            args.setCancel(true);
        } else if (Arrays.asList("vouchernum", "calctaxamount").contains(fieldName) && object != null) {
            // The voucher-number link maps to "count" and the tax-amount link to "amount", for
            // example clicking calctaxamount gives "amount".
            String fetchType = "calctaxamount".equals(fieldName) ? "amount" : "count";
            String datasource = object.getString("datasource");
            Map<String, Object> customParams = new HashMap<>(16);
            customParams.put("billid", rowInfo.getPrimaryKeyValue());
            customParams.put("fetchtype", fetchType);
            customParams.put("vouchernum", object.get("vouchernum"));
            // System-sourced rows open the tax-source form for both link fields with the full
            // period, serial and dimension context; the two dimension fields are added only when
            // the entity defines them.
            if(StringUtil.equals("system", datasource)){
                customParams.put("org", String.valueOf(object.get("org.id")));
                customParams.put("skssqq", DateUtils.format(object.getDate("skssqq")));
                customParams.put("skssqz", DateUtils.format(object.getDate("skssqz")));
                customParams.put("serialno", (String) object.getString("serialno"));
                customParams.put("accountorg", (String) object.getString("accountorg.id"));
                customParams.put("bizdimensionid", (String) object.getString("bizdimensionid"));
                if(object.containsProperty("busdimension")){
                    customParams.put("busdimension", (String) object.getString("busdimension.id"));
                }
                if(object.containsProperty("busdimensionmap")){
                    customParams.put("busdimensionmap", (String) object.getString("busdimensionmap.id"));
                }
                customParams.put("sbbBillstatus", object.getString("sbbid.billstatus"));
                customParams.put("calctaxamount", object.getBigDecimal("calctaxamount"));
                PageShowCommon.showForm(ShowType.Modal, TCRET_TAX_SOURCE_TZ, this.getView(), customParams, this);
                args.setCancel(true);
            } else if(StringUtil.equals("prepay", datasource) 
                    && "amount".equals(fetchType)){
                customParams.put("pkid", pkid);
                customParams.put("org", String.valueOf(object.get("org.id")));
                customParams.put("skssqq", DateUtils.format(object.getDate("skssqq")));
                customParams.put("skssqz", DateUtils.format(object.getDate("skssqz")));
                customParams.put("serialno", (String) object.getString("id"));
                customParams.put("sbbBillstatus", object.getString("sbbid.billstatus"));
                PageShowCommon.showForm(ShowType.Modal, TCRET_YHS_PREPAY_TC, this.getView(), customParams, this);
                args.setCancel(true);
            } else if(StringUtil.equals("prepay", datasource) 
                    && "count".equals(fetchType)){
                customParams.put("datasource", datasource);
                customParams.put("taxoffice", (String) object.getString("taxoffice.id"));
                customParams.put("taxitem", (String) object.getString("taxitem.id"));
                customParams.put("subtaxitem", (String) object.getString("subtaxitem.id"));
                customParams.put("skssqq", object.get("skssqq"));
                customParams.put("skssqz", object.get("skssqz"));
                customParams.put("calctaxamount", object.get("calctaxamount"));

                customParams.put("accountorg", (String) object.getString("accountorg.id"));

                customParams.put("voucherno", object.get("voucherno"));

                customParams.put("busdimension", (String) object.getString("busdimension.id"));

                PageShowCommon.showForm(ShowType.MainNewTabPage, TCRET_YHS_TAX_ACCOUNT, this.getView(), customParams, this);
                args.setCancel(true);
            }
        }
    }
    
    /**
     * Releases the "modify" mutex for each id. It is used both to roll back a partial lock set and
     * to unlock rows after the picker closes.
     */
    private void releaseRowLocks(List<String> pkIds){
        for(String pkId : pkIds){
            MutexHelper.release(TCRET_YHS_TAX_ACCOUNT, "modify", pkId);
        }
    }

    private void updateTaxoffice(ListSelectedRowCollection returnData){
        // Only the first returned picker row is used as the new tax office.
        ListSelectedRow row = returnData.get(0);
        Long taxofficeId = (Long) row.getPrimaryKeyValue();
        BillList billList = (BillList) this.getControl("billlistap");
        // The update targets the list's selection at callback time, not the ids stored in
        // "lockedRows".
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Maps each primary key to a 1-based row number for the error message; for example, row
        // key 0 becomes row 1. Collectors.toMap throws on duplicate keys.
        Map<Object, Object> rowkeyMap = selectedRows.stream().collect(Collectors.toMap(ListSelectedRow::getPrimaryKeyValue, selectedRow -> selectedRow.getRowKey() + 1));

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(TCRET_YHS_TAX_ACCOUNT));
        for(DynamicObject dynamicObject : dynamicObjects){
            // Prepay-sourced records keep their tax office, and each one triggers its own error
            // naming its row. All other records get the new office.
            if(dynamicObject.get("datasource").equals("prepay")){
                getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行从“增值税预缴申报表”内取数，不能切换“税务机关”，请关闭从预缴申报表取数参数后，再操作。",
                        "YhsTaxAccountListPlugin_6", "taxc-tcret", new Object[0]), rowkeyMap.get(dynamicObject.get("id"))));
            }else {
                dynamicObject.set("taxoffice",taxofficeId);
            }
        }
        // Every loaded record is saved, including the unchanged prepay ones, and the list is then
        // refreshed to show the new offices.
        SaveServiceHelper.save(dynamicObjects);
        billList.refresh();
    }

    /**
     * 显示附件数量
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Each page of list data is post-processed after the standard provider loads it, so paging
        // is unchanged.
        args.setListDataProvider(new ListDataProvider() {
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection dycs = super.getData(start, limit);
                // Property presence is checked on the first row only, on the assumption that every
                // row in the page has the same shape; an empty page is returned as is.
                if (CollectionUtils.isNotEmpty(dycs)
                        && dycs.get(0).containsProperty("attachmentfield")
                        && dycs.get(0).containsProperty("bizdimensionid")) {
                    // The bizdimensionid column is overwritten with the row's attachment count,
                    // for example 3 attachments show as 3 and none as 0. The hyperlink handler
                    // reads bizdimensionid from a freshly loaded record, so this display value
                    // does not reach it.
                    for (DynamicObject tgxm : dycs) {
                        DynamicObjectCollection attachmentField = tgxm.getDynamicObjectCollection("attachmentfield");
                        if (attachmentField.size() > 0) {
                            tgxm.set("bizdimensionid", attachmentField.size());
                        } else {
                            tgxm.set("bizdimensionid", 0);
                        }
                    }
                }
                return dycs;
            }
        });
    }
}
