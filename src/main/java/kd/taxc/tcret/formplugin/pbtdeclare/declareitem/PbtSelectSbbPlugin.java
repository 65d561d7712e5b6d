/*
 * Dialog that lists the declarations whose sbbid is in the list passed by the caller and returns
 * the user's choice to the parent. The newsbb button returns key newsbb, and btnok returns key
 * btnok plus the first selected row; each writes an operation log entry and closes the dialog. On
 * closing, beforeClosed reads back the data already handed to the parent and adds the caller's
 * changetype, so the parent receives changetype even when the dialog closes without a button.
 */
package kd.taxc.tcret.formplugin.pbtdeclare.declareitem;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.service.ServiceFactory;

/**
 * @Description: 选择申报表
 */
public class PbtSelectSbbPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        BillList billlistap = this.getControl("billlistap");
        Object sbbids = this.getView().getFormShowParameter().getCustomParam("sbbids");
        // The sbbids custom parameter is used directly as the "in" value, so only those
        // declarations are listed.
        billlistap.setFilter(new QFilter("sbbid", "in", sbbids));
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("newsbb", "btnok");
    }

    @Override
    public void click(EventObject evt) {
        // The source is cast to Button, which holds because only the two registered buttons reach
        // click.
        String key = ((Button) evt.getSource()).getKey();
        Map<String, Object> returnData = new HashMap<>();
        if ("newsbb".equals(key)) {
            returnData.put("key", "newsbb");
            AppLogInfo appLogInfo = new AppLogInfo();
            appLogInfo.setBizAppID("0O65K4HJ9WA2");
            appLogInfo.setBizObjID("tcret_pbt_selectsbb");
            ILogService service = ServiceFactory.getService(ILogService.class);
            appLogInfo.setOpName(ResManager.loadKDString("新建申报表", "PbtSelectSbbPlugin_1", "taxc-tcret"));
            appLogInfo.setOpDescription(ResManager.loadKDString("新建申报表成功", "PbtSelectSbbPlugin_2", "taxc-tcret"));
            service.addLog(appLogInfo);

        } else if ("btnok".equals(key)) {
            BillList billlistap = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            // With nothing selected a tip is shown and the dialog stays open without returning
            // data.
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择申报表。", "PbtSelectSbbPlugin_0", "taxc-tcret"));
                return;
            }
            returnData.put("key", "btnok");
            // Only the first selected row is returned, even if several are selected; its bill
            // number also goes into the log text.
            returnData.put("data", selectedRows.get(0));
            AppLogInfo appLogInfo = new AppLogInfo();
            appLogInfo.setBizAppID("0O65K4HJ9WA2");
            appLogInfo.setBizObjID("tcret_pbt_selectsbb");
            ILogService service = ServiceFactory.getService(ILogService.class);
            appLogInfo.setOpName(ResManager.loadKDString("确定", "PbtSelectSbbPlugin_3", "taxc-tcret"));
            appLogInfo.setOpDescription(String.format(ResManager.loadKDString("确定选择编码为“%s”的申报表进行财产和行为税纳税申报。", "PbtSelectSbbPlugin_4", "taxc-tcret"), selectedRows.get(0).getBillNo()));
            service.addLog(appLogInfo);
        }
        // Both buttons return data and then close, and closing runs beforeClosed.
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        FormView source = (FormView) e.getSource();
        // 通过反射取出已返回给父页面的数据，追加变更类型
        Field field = ReflectionUtils.findField(source.getClass(), "returnToParentData");
        AccessibleObject.setAccessible(new AccessibleObject[]{field}, true);
        Map<String, Object> returnData = (Map<String, Object>) ReflectionUtils.getField(field, source);
        if (returnData == null) {
            returnData = new HashMap<>();
        }
        returnData.put("changetype", this.getView().getFormShowParameter().getCustomParam("changetype"));
        this.getView().returnDataToParent(returnData);
    }
}
