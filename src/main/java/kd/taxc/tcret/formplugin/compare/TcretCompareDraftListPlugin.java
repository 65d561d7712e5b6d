/*
 * Drives the compare-draft list backed by `tcret_compare_list` and shows only drafts whose
 * drafttype is `yhs_bd`, `fcs_bd` or `cztdsys_bd`. Before an operation runs, `beforeDoOperation`
 * enforces single-row selection and, for export and flowchart, points the operation at the entity
 * that matches the row's draft type. After an operation runs, `afterDoOperation` chooses one of
 * three outcomes from the operate key. It refreshes the list, opens a new bill page, or
 * reflectively calls a `CompareUtils` page opener with the first successfully processed record.
 * Hyperlink clicks open the row's bill in edit mode, and `packageData` renders the tax period
 * column as a start~end range.
 */
package kd.taxc.tcret.formplugin.compare;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.listop.ExportList_expt;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.workflow.form.operate.ViewFlowchart;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.constant.TcretAccrualConstant;
import kd.taxc.tcret.common.enums.CompareListEnum;
import kd.taxc.tcret.common.utils.CompareUtils;

import org.apache.commons.lang3.ObjectUtils;

public class TcretCompareDraftListPlugin extends AbstractListPlugin implements TcretAccrualConstant {

    private static final Log LOGGER = LogFactory.getLog(TcretCompareDraftListPlugin.class);
    /**
     * Operate keys of `Donothing` buttons that act on one record only; `afterDoOperation` routes
     * each of them to `invokeCompareUtils`.
     */
    private static List<String> onlyOneSelectedRowOperations = Arrays.asList("checkjtd", "viewjt", "viewsbb", "viewjnd");

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // This selection comes from the event arguments, whereas the export and flowchart branch
        // reads the list control's own selection.
        ListSelectedRowCollection selectedRows = args.getListSelectedData();
        // 只允许选择一条数据的按钮，选中多条提示
        if (args.getSource() instanceof Donothing
                && onlyOneSelectedRowOperations.contains(((Donothing) args.getSource()).getOperateKey())
                && ObjectUtils.isNotEmpty(selectedRows) && selectedRows.size() > 1) {
            // Selecting zero or one row passes this guard, so only multi-selection is blocked for
            // these keys.
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "TcretCompareDraftListPlugin_0", "taxc-tcret", new Object[0]));
            return;
        }
        if (args.getSource() instanceof ExportList_expt || args.getSource() instanceof ViewFlowchart) {
            // 导出、查看流程图只支持单选
            BillList billlistap = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows1 = billlistap.getSelectedRows();
            // Export and flowchart need exactly one row; both zero and several rows cancel the
            // operation.
            if (selectedRows1.size() != 1) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "TcretCompareDraftListPlugin_0", "taxc-tcret", new Object[0]));
                return;
            }
            Object primaryKeyValue = selectedRows1.get(0).getPrimaryKeyValue();
            // Only the drafttype field is read. If no row matches the id, the operation keeps its
            // configured entity id.
            DynamicObject object = QueryServiceHelper.queryOne("tcret_compare_list", "drafttype", new QFilter[]{new QFilter("id", "=", primaryKeyValue)});
            // 后台设置实体id
            if (object != null) {
                // 对账草稿类型
                ((AbstractOperate) args.getSource()).setEntityId(CompareListEnum.getEntityNameByDraftType(object.getString("drafttype")));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        BillList billlist = this.getControl("billlistap");
        // The operate key is checked against the branches in order, and the first match returns.
        String operateKey = evt.getOperateKey();
        // 【新增】、【撤销】
        if (StringUtil.equalsIgnoreCase(operateKey, "newjtd") || StringUtil.equalsIgnoreCase(operateKey, "deletejtd")) {
            // Adding or revoking changes the rows, so the list is reloaded to show the result.
            billlist.refresh();
            return;
        }
        // 【新增yhs、fcs、cztdsy】
        if (EmptyCheckUtils.isNotEmpty(CompareListEnum.getEntityNameByDraftType(operateKey))) {
            // The operate key itself is used as a draft-type lookup key. Any key that maps to a
            // non-empty entity name opens a fresh add-new page for that entity.
            String entityName = CompareListEnum.getEntityNameByDraftType(operateKey);
            // 跳转至新增页面
            PageShowCommon.showBill(ShowType.MainNewTabPage, entityName, null, getView(), null, OperationStatus.ADDNEW);
            return;
        }
        // 【过账】
        if ("checkjtd".equals(operateKey)) {
            // 打开应计主表的过账详情页面
            invokeCompareUtils(evt, "openProvistonBillPage");
            return;
        }
        // 查看【计提凭证】
        if ("viewjt".equals(operateKey)) {
            // 打开应计明细查询列表
            invokeCompareUtils(evt, "openAccrualListPage");
            return;
        }
        // 查看【申报表】
        if ("viewsbb".equals(operateKey)) {
            // 打开申报表列表
            invokeCompareUtils(evt, "openTcretDeclareListPage");
            return;
        }
        // 查看【支付凭证】
        if ("viewjnd".equals(operateKey)) {
            // This is the last branch, so no return is needed; an unmatched key does nothing.
            invokeCompareUtils(evt, "openPayRecordListPage");
        }
    }

    private void invokeCompareUtils(AfterDoOperationEventArgs evt, String methodName) {
        // The source is cast to `Donothing`, so this helper is meant only for the four single-row
        // operate keys. Its entity id names the form whose record is loaded.
        String entityId = ((Donothing) evt.getSource()).getEntityId();
        // Only ids that the operation processed successfully are used. When there are none,
        // nothing opens.
        List<Object> ids = evt.getOperationResult().getSuccessPkIds();
        if (ObjectUtils.isNotEmpty(ids)) {
            // Only the first successful id is loaded, which matches the single-row rule enforced
            // before the operation.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ids.get(0), entityId);
            // The lookup is by name and by the exact signature `(IFormView, DynamicObject)`, and
            // `invoke` passes a null target. The named method must therefore be a static method of
            // `CompareUtils` with that signature.
            Method method = ReflectionUtils.findMethod(CompareUtils.class, methodName, new Class[]{IFormView.class, DynamicObject.class});
            try {
                method.invoke(null, getView(), dynamicObject);
            } catch (Exception e) {
                // Any failure of the reflective call is only logged, and the user sees no message.
                LOGGER.error(e);
            }
        }
    }

    /**
     * 列表超链
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // This cancels the default hyperlink handling so that the custom page opening below
        // replaces it.
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        // The full list record is loaded from the clicked row's primary key, and its drafttype
        // decides which bill form opens.
        DynamicObject current = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tcret_compare_list");
        String accrualDraftType = current.getString("drafttype");
        HashMap<String, Object> customParams = new HashMap<>();
        // 对账草稿类型
        customParams.put("drafttype", accrualDraftType);
        String formId = CompareListEnum.getEntityNameByDraftType(accrualDraftType);
        // The bill opens in edit mode on the list record's own id, with drafttype passed along as
        // a custom parameter.
        PageShowCommon.showBill(ShowType.MainNewTabPage, formId, current.get("id"), getView(), customParams, OperationStatus.EDIT);
    }

    /**
     * 税款所属期列显示为 起~止
     */
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // Only the `skssqq` column is reformatted, and every other column keeps its default
        // display.
        if ("skssqq".equals(columnDesc.getKey())) {
            // Both ends of the period use the current user's date format, so the cell shows the
            // start date, a tilde, and then the end date.
            String skssqq = DateUtils.format(data.getDate("skssqq"), InteServiceHelper.getDateFormat(Long.valueOf(RequestContext.get().getCurrUserId())));
            String skssqz = DateUtils.format(data.getDate("skssqz"), InteServiceHelper.getDateFormat(Long.valueOf(RequestContext.get().getCurrUserId())));
            e.setFormatValue(skssqq + "~" + skssqz);
        }
    }

    /**
     * 列表过滤项
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 只展示 yhs_bd、fcs_bd、cztdsys_bd 类型的草稿
        e.getQFilters().add(new QFilter("drafttype", "in", Arrays.asList("yhs_bd", "fcs_bd", "cztdsys_bd")));
    }
}
