/*
 * Handles the accrual draft list. It restricts the list to the draft types reported by
 * TcretAccrualEnum, opens each row in the form that matches its drafttype, and adjusts rows for
 * display and export. beforeDoOperation limits checkjtd to a single selected row. After checkjtd
 * succeeds, afterDoOperation loads that draft and opens the itp_proviston_taxes list with the
 * draft's org, tax system and bill number as parameters. newjtd and deletejtd only refresh the
 * list afterwards.
 */
package kd.taxc.tcret.formplugin.accrual;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.MultiDeclarePageOpenHelper;
import kd.taxc.tcret.common.constant.TcretAccrualConstant;
import kd.taxc.tcret.common.enums.TcretAccrualEnum;

import org.apache.commons.lang3.ObjectUtils;

public class TcretAccrualDraftListPlugin extends AbstractListPlugin implements TcretAccrualConstant {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ListSelectedRowCollection selectedRows = args.getListSelectedData();
        // afterDoOperation reads only the first success id of checkjtd, so selecting two or more
        // rows is cancelled before the operation runs. An empty selection passes this check.
        if ( args.getSource() instanceof Donothing  && StringUtil.equalsIgnoreCase("checkjtd", ((Donothing) args.getSource()).getOperateKey())  && ObjectUtils.isNotEmpty(selectedRows) && selectedRows.size() > 1) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据","TcretAccrualDraftListPlugin_0","taxc-tcret"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        BillList billlist = this.getControl("billlistap");
        String operateKey = evt.getOperateKey();
        if (StringUtil.equalsIgnoreCase(operateKey, "newjtd") || StringUtil.equalsIgnoreCase(operateKey, "deletejtd")) {
            billlist.refresh();
        } else if (StringUtil.equalsIgnoreCase(operateKey, "checkjtd")) {
            // The entity id is taken from the operation source rather than fixed, so the load
            // below uses whichever entity the operation ran on.
            String entityId = ((Donothing) evt.getSource()).getEntityId();
            List<Object> ids = evt.getOperationResult().getSuccessPkIds();
            if (ObjectUtils.isNotEmpty(ids)) {
                // Only the first successful pk is used, which matches the single-row rule in
                // beforeDoOperation.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ids.get(0), entityId, "billno,org.id ,taxsystem.id,drafttype");
                openProvistonBillPage(dynamicObject.getString("org.id"), dynamicObject.getString("taxsystem.id"), dynamicObject.getString("billno"));
            }

        }
    }

    /**
     * Opens the target list in a new main tab. Its custom params carry the draft bill number, the
     * org id and the tax system id as strings, a fixed list of tax type numbers, and the
     * isFromDraft flag.
     */
    private void openProvistonBillPage(String orgId, String taxsystem, String draftBillNo) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("itp_proviston_taxes");
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> customParams = Maps.newHashMap();
        customParams.put("isFromDraft", "true");
        customParams.put("entitynumber", draftBillNo);
        customParams.put("orgId", orgId);
        customParams.put("taxsystem", taxsystem);
        customParams.put("taxtype.number","007,008,009,011,018,022");
        listShowParameter.setCustomParams(customParams);
        this.getView().showForm(listShowParameter);
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink handling is cancelled so that the row opens in the form chosen
        // below.
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        DynamicObject current = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tcret_fcs_accrual_draft");
        String accrualDraftType = current.getString("drafttype");
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("drafttype", accrualDraftType);
        String formId = TcretAccrualEnum.getEntityByDraftType(accrualDraftType);
        // The tcret_szysjtdg type is sent to the multi-declare page opener with isNewTemplate set.
        // The opener receives the same pk loaded as a tpo_declare_main_tsd record, and the method
        // returns without opening a bill.
        if ("tcret_szysjtdg".equals(accrualDraftType)) {
            formId = "tcret_szys_jtdg";
            Map<String, Object> params = new HashMap<>(16);
            params.put("isNewTemplate", true);
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tpo_declare_main_tsd");
            MultiDeclarePageOpenHelper.openDeclareSbb(this.getView(), 1532683517396254720L, obj, params);
            return;
        }
        // Every other draft type opens its mapped bill form in a new tab in edit status, with
        // drafttype passed as a custom param.
        PageShowCommon.showBill(ShowType.MainNewTabPage, formId, current.get("id"), this.getView(), customParams, OperationStatus.EDIT);
    }

    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // The skssqq column displays the whole period as start~end, with both dates formatted in
        // the current user's date format.
        if("skssqq".equals(columnDesc.getKey())){
            String skssqq = DateUtils.format(data.getDate("skssqq"), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            String skssqz = DateUtils.format(data.getDate("skssqz"), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));

            e.setFormatValue(skssqq+"~"+skssqz);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Every list query is restricted to the draft types that TcretAccrualEnum returns.
        e.getQFilters().add(new QFilter("drafttype","in",TcretAccrualEnum.getAllDraftTypes()));
      }

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] rows = e.getQueryValues();
        if (ObjectUtils.isNotEmpty(rows)){
            Stream.of(rows).forEach(object->{
                // For rows whose tax type number is 018, the exported value of each entry's
                // taxrate is replaced with the text of its hbssl value.
                if ("018".equals(object.getString("taxtype.number"))){
                    DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
                    entryentity.forEach(entry->{
                        Object hbssl = entry.get("hbssl");
                        String value = hbssl.toString();
                        entry.set("taxrate",value);
                    });
                }
            });
        }
    }
}
