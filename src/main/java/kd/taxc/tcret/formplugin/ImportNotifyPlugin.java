/*
 * Shows a template-update notice before the list's import runs. beforeDoOperation cancels the
 * import action and opens a confirm box with one relabelled button. When that box closes with
 * callback id "itemKey", confirmCallBack starts "importdata" again with the option variable "type"
 * set to "auto". On that second pass beforeDoOperation returns early, so the import goes ahead
 * without showing the notice again; the "type" variable is the only thing that separates the two
 * passes.
 */
package kd.taxc.tcret.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.listop.ImportData;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;

public class ImportNotifyPlugin extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(ImportNotifyPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object operateKey = args.getSource();
        // Only the import action is intercepted; every other list operation passes through
        // unchanged.
        if (!(operateKey instanceof ImportData)) {
            return;
        }

        // canshu: 用于区分前端的弹窗回调
        String opreateType = "";
        // If reading the option throws, the error is logged and the type stays empty, so the
        // notice is still shown.
        try {
            FormOperate operate = (FormOperate)operateKey;
            opreateType = operate.getOption().getVariableValue("type");
        }catch (Exception e){
            LOGGER.error(e);
        }
        if("auto".equals(opreateType)){
            return;
        }

        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("itemKey", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        MessageBoxOptions options = MessageBoxOptions.OK;
        // The notice text is chosen by the bill form the list displays, and only two form ids have
        // a text.
        String formId = ((ListView) getView()).getBillFormId();
        String msg = "";
        if ("tdm_pollution_air_water".equals(formId)) {
            msg = ResManager.loadKDString("大气水污染采集模板已于2023年4月20日完成更新，使用上述时点前的模板将导致数据引入失败，请下载最新模板使用。", "ImportNotifyPlugin_0", "taxc-tcret", new Object[0]);
        }
        if ("tcret_pollution_basedata".equals(formId)) {
            msg = ResManager.loadKDString("排污口基础信息模板已于2023年4月20日完成更新，使用上述时点前的模板将导致数据引入失败，请下载最新模板使用。", "ImportNotifyPlugin_1", "taxc-tcret", new Object[0]);
        }
        String ikonw = ResManager.loadKDString("知道了", "ImportNotifyPlugin_2", "taxc-tcret", new Object[0]);
        // Only the Yes result gets a label, which is used as the single acknowledgement button.
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ikonw);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps, "");

        // The import started by the user is cancelled here; it runs again from confirmCallBack
        // once the box is closed.
        args.setCancel(true);
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("type", "auto");
        // The callback id matches the one given to the listener in beforeDoOperation, so other
        // message boxes on this view do not start an import.
        if ("itemKey".equals(messageBoxClosedEvent.getCallBackId())) {
            this.getView().invokeOperation("importdata", option);
        }
    }
}
