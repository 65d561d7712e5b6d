/*
 * Handles a list of land VAT records. It fills default filters from the caller's parameters,
 * changes the clearing status of selected rows, and opens declaration pages for "lat" template
 * operations. Clearing-status changes run in two phases. beforeDoOperation asks
 * TdzzsTaxSourceService.checkClearset to validate the selected keys and cancels the operation on
 * failure. afterDoOperation applies the change with doClearSet, shows a message, writes one
 * operation log per selected row and refreshes the list.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcret.business.taxsource.tdzzs.TdzzsTaxSourceService;
import kd.taxc.tcret.common.enums.ClaerOperateEnum;

public class SyQueryListPlugin extends AbstractListPlugin {


    /**
     * Control key of the list grid whose selected rows supply the primary keys for clearing-status
     * changes.
     */
    private static final String BILL_LIST = "billlistap";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object org = customParams.get("orgid");
        // Defaults are applied only when the caller passed "orgid", and that includes the
        // billstatus default of "C". The date filter on "skssqq" gets the range from skssqq to
        // skssqz.
        if (org != null) {
            for (FilterColumn filterColumn : filterColumnList) {
                if (filterColumn.getFieldName().equals("org.name") && filterColumn instanceof CommonFilterColumn) {
                    filterColumn.setDefaultValue(org.toString());
                } else if (filterColumn.getFieldName().equals("skssqq")) {
                    filterColumn.setDefaultValues(new Object[]{customParams.get("skssqq"), customParams.get("skssqz")});
                }
                if (filterColumn.getFieldName().equals("billstatus")) {
                    filterColumn.setDefaultValues(new Object[]{"C"});
                }
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();

        if (source instanceof Donothing) {
            String key = ((Donothing) source).getOperateKey();
            // Only keys that start with "clearset" and are longer qualify; for example "clearset1"
            // is checked, while "clearset" itself is not.
            if (key.startsWith("clearset") && !"clearset".equals(key)) {
                BillList billList = getView().getControl(BILL_LIST);
                ListSelectedRowCollection list = billList.getSelectedRows();
                Object[] primaryKeyValues = list.getPrimaryKeyValues();
                Map<String, String> result = TdzzsTaxSourceService.checkClearset(key, primaryKeyValues);
                // The operation is cancelled only when "success" is missing or exactly "false",
                // because a missing value defaults to "false"; any other value lets it proceed.
                if (Boolean.FALSE.toString().equals(result.getOrDefault("success", Boolean.FALSE.toString()))) {
                    // A showtype of "yellow", or none at all, gives a tip notification; any other
                    // showtype gives an error notification.
                    String showtype = result.getOrDefault("showtype", "yellow");
                    String msg = result.getOrDefault("msg", ResManager.loadKDString("校验不通过。", "SyQueryListPlugin_1", "taxc-tcret", new Object[0]));
                    if(showtype.equals("yellow")){
                        getView().showTipNotification(msg);
                    }else{
                        getView().showErrorNotification(msg);
                    }
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // An operation key that is one of the "lat" template types opens that template's declare
        // page in a new main tab. A key with no matching TemplateEnum does nothing.
        String[] lats = TemplateTypeConstant.getTypeMap().get("lat");
        List<String> typeList = Arrays.asList(lats);
        if (typeList.contains(operateKey)) {
            TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(operateKey);
            if (templateEnum != null) {
                PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDeclarePage(), getView(), null, this);
            }
        } else if (operateKey.startsWith("clearset") && !"clearset".equals(operateKey)) {
            BillList billList = getView().getControl(BILL_LIST);
            ListSelectedRowCollection list = billList.getSelectedRows();
            Object[] primaryKeyValues = list.getPrimaryKeyValues();
            boolean success = TdzzsTaxSourceService.doClearSet(operateKey, primaryKeyValues);
            ClaerOperateEnum byOperateKey = ClaerOperateEnum.getByOperateKey(operateKey);
            // Nothing is shown, logged or refreshed unless the update succeeded and the key maps
            // to a ClaerOperateEnum.
            if (success && byOperateKey != null) {
                getView().showSuccessNotification(ResManager.loadKDString("修改“清算状态”成功。", "SyQueryListPlugin_0", "taxc-tcret", new Object[0]));
                String operateName = byOperateKey.getOperateName();
                String status = byOperateKey.getTargetStatusName();
                for (ListSelectedRow row : list) {
                    String billNo = row.getBillNo();
                    // The message uses positional arguments: %1$s is the bill number, or an empty
                    // string when null, and %2$s is the target status name.
                    OperatorDialogUtils.operateDialogByAppid("tcret", "tcret_tdzzssy_list", operateName,
                            String.format(ResManager.loadKDString("清算状态更新为“%2$s”（单据编号：%1$s）。", "SyQueryListPlugin_2", "taxc-tcret", new Object[0]), billNo == null ? "" : billNo, status));
                }
                // The refresh reloads the grid so the new clearing status of the updated rows
                // appears.
                billList.refresh();
            }
        }
    }
}
