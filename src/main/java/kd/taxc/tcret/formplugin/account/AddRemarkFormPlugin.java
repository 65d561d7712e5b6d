/*
 * Dialog that edits the remark of one record of entity tcret_yhs_tax_account. On creation it
 * copies the caller's "remark" custom parameter into the field and enables or locks the content
 * panel according to the "sbbBillstatus" parameter. On OK it checks a specific permission on the
 * parent view. If the check passes and the remark is non-empty and at most 200 characters, it
 * loads the record given by "billid" and saves the remark together with the modify time and the
 * current user. The dialog then closes.
 */
package kd.taxc.tcret.formplugin.account;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @Description 增加备注页面
 * @ClassName AddRemarkFormPlugin
 */
public class AddRemarkFormPlugin  extends AbstractFormPlugin {
    private static final String BTNOK = "btnok";
    private static final String TCRET_YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{BTNOK});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object remark = this.getView().getFormShowParameter().getCustomParam("remark");
        this.getModel().setValue("remark",remark);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String sbbBillstatus = (String)customParams.get("sbbBillstatus");
        if (sbbBillstatus != null) {
            // Status B or C locks the panel so the remark cannot be edited; any other status, or
            // no status at all, leaves it editable.
            if (!"B".equals(sbbBillstatus) && !"C".equals(sbbBillstatus)) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"contentpanel"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"contentpanel"});
            }
        }else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"contentpanel"});
        }

    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            if (((Button) source).getKey().equals(BTNOK)) {
                // The permission is checked on the parent view, the form that opened this dialog,
                // not on the dialog itself.
                boolean hasPerm = PermissionUtils.hasSpecificPerm(this.getView().getParentView(), "4715a0df000000ac");
                if (!hasPerm) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前用户没有印花税台账修改权限，请联系管理员。", "AddRemarkFormPlugin_1", "taxc-tcret", new Object[0]));
                } else {
                    String remark = (String) this.getModel().getValue("remark");
                    // An empty remark closes the dialog without saving, so an existing remark is
                    // never cleared from here.
                    if(StringUtil.isEmpty(remark)){
                        this.getView().close();
                        return;
                    }
                    // A remark longer than 200 characters keeps the dialog open for correction;
                    // exactly 200 characters is accepted.
                    if(remark.length() > 200){
                        this.getView().showTipNotification(ResManager.loadKDString("请输入小于200长度的信息。", "AddRemarkFormPlugin_0", "taxc-tcret", new Object[0]));
                        return;
                    }
                    Object billid = this.getView().getFormShowParameter().getCustomParam("billid");
                    DynamicObject object = BusinessDataServiceHelper.loadSingle(billid, "tcret_yhs_tax_account");
                    // If no record matches billid, nothing is saved, but the dialog still closes
                    // below.
                    if (object != null) {
                        object.set("remark", remark);
                        object.set("modifytime", new Date());
                        object.set("modifier", RequestContext.get().getCurrUserId());
                        SaveServiceHelper.save(new DynamicObject[]{object});
                    }
                    this.getView().close();
                }
            }
        }
    }
}
