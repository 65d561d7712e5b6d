/*
 * Modal form for editing tax-reduction rows (reduction code and amount) of one declaration and one
 * house type. showJmMsgMethod opens it from a declaration view's cell and passes org, sbbid,
 * operation, cellid and the house type taken from the cellid. afterCreateNewData sets the title by
 * house type and loads rows from the formal table in read mode, or from the temp table otherwise.
 * On save, the rows are checked, the temp rows for that sbbid and house type are replaced, the
 * summed amount is returned to the parent as adjustsumamout, and the form closes.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class WpxsswJmMsgFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String houtype = (String) customParams.get("houtype");
        // Ordinary-housing title by default; only fptzz and qtlxfc choose another, so any other
        // value, including null, keeps the default.
        String title = ResManager.loadKDString("税收减免性质表（普通住宅）", "WpxsswJmMsgFormPlugin_0", "taxc-tcret");
        if ("fptzz".equals(houtype))
            title = ResManager.loadKDString("税收减免性质表（非普通住宅）", "WpxsswJmMsgFormPlugin_1", "taxc-tcret");
        else if ("qtlxfc".equals(houtype))
            title = ResManager.loadKDString("税收减免性质表（其他类型房地产）", "WpxsswJmMsgFormPlugin_2", "taxc-tcret");
        this.getView().setFormTitle(new LocaleString(title));
        // A missing operation becomes "", which is not "read", so the temp table is queried.
        String operation = customParams.get("operation") != null ? customParams.get("operation").toString() : "";
        this.getModel().setValue("operation",operation);
        String sbbid = (String) customParams.get("sbbid");
        // sbbid must be present and numeric; Long.parseLong throws NumberFormatException
        // otherwise, including on null.
        QFilter sbbidFilter = new QFilter("sbbid", "=", Long.parseLong(sbbid));
        QFilter houtypeFilter = new QFilter("houtype", "=", houtype);
        String entryname = "tcret_wp_jm_entry";
        if (!"read".equals(operation)) {//编辑查询暂存表
            entryname = "tcret_wp_jm_entry_tp";
        }
        DynamicObjectCollection tcretWpJmEntry = QueryServiceHelper.query(entryname, "id,taxdeduction,jmse,sbbid", new QFilter[]{sbbidFilter, houtypeFilter});
        // One grid row is created per stored record, and only taxdeduction and jmse are copied.
        for (DynamicObject object : tcretWpJmEntry) {
            int rowIndex = this.getModel().createNewEntryRow("entity");
            this.getModel().setValue("taxdeduction", object.get("taxdeduction"), rowIndex);
            this.getModel().setValue("jmse", object.get("jmse"), rowIndex);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only a Donothing save is handled here; other operations pass through unchanged.
        if (args.getSource() instanceof Donothing && "save".equals(((Donothing) args.getSource()).getOperateKey())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entity");
            // If any row lacks a reduction code, an error is shown and nothing is deleted or
            // written.
            if (entity.stream().filter(s -> s.get("taxdeduction") == null).findAny().isPresent()) {
                this.getView().showErrorNotification(ResManager.loadKDString("“减免性质代码”为空，请填写。", "WpxsswJmMsgFormPlugin_3", "taxc-tcret"));
                return;
            }
            // Sums jmse over all rows starting from zero; for example, rows of 100.50 and 20 give
            // 120.50, and an empty grid gives 0.
            BigDecimal jmse = (BigDecimal) entity.stream().map(s -> s.getBigDecimal("jmse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            String sbbid = (String) customParams.get("sbbid");
            String houtype = (String) customParams.get("houtype");
            QFilter sbbidFilter = new QFilter("sbbid", "=", Long.parseLong(sbbid));
            QFilter houtypeFilter = new QFilter("houtype", "=", houtype);
            // Delete-then-insert makes the temp table mirror the grid exactly. With an empty grid
            // only the delete happens.
            DeleteServiceHelper.delete("tcret_wp_jm_entry_tp", new QFilter[]{sbbidFilter, houtypeFilter});//删除之前的临时数据
            List<DynamicObject> dynamicObjects = new ArrayList<>();
            for (DynamicObject object : entity) {
                DynamicObject result = BusinessDataServiceHelper.newDynamicObject("tcret_wp_jm_entry_tp");
                result.set("sbbid", Long.parseLong(sbbid));
                result.set("houtype", houtype);
                // Stores the id of the selected reduction code, not the object itself.
                result.set("taxdeduction", object.get("taxdeduction.id"));
                result.set("jmse", object.get("jmse"));
                dynamicObjects.add(result);
            }
            if (dynamicObjects.size() > 0)
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
            // The whole parameter map, with the total added as a string, goes back to the parent;
            // sendFormAction pushes it before the form closes.
            customParams.put("adjustsumamout", jmse.toString());
            this.getView().returnDataToParent(customParams);
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }
    }

    /**
     * @param cellid 修改的单元格cellid
     * @param params eventArgs.getCustomParams().getJSONObject("params");
     * @param view   eventArgs.getView();
     * @param plugin eventArgs.getPlugin();
     */
    public void showJmMsgMethod(String cellid, JSONObject params, IFormView view, IFormPlugin plugin) {
        // cellid needs at least three '#'-separated parts, and the third is the house type; for
        // example, "a#b#fptzz" gives fptzz.
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(32);
        Map<String, Object> viewParams = view.getFormShowParameter().getCustomParams();
        DeclareRequestModel declareModel = SerializationUtils.fromJsonString((String) viewParams.get("declareRequestData"), DeclareRequestModel.class);
        customParams.put("org", declareModel.getOrgId().toString());
        if (declareModel.getId() != null) customParams.put("sbbid", declareModel.getId().toString());
        customParams.put("operation", params.getString("operation"));
        customParams.put("cellid", cellid);
        customParams.put("houtype", cellid.split("#")[2]);
        customParams.put("fromForm", "tcret_tdzzswp_jm_tz");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("tcret_tdzzswp_jm_tz");
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The "cell_click_popup" key lets the calling plugin recognise this form's return in its
        // close callback.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "cell_click_popup");
        param.setCloseCallBack(closeCallBack);
        view.showForm(param);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit base = this.getView().getControl("taxdeduction");
        base.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entity");
        // Collects the ids of codes already used in the grid and hides them from the picker, so a
        // code cannot be chosen twice. With no codes chosen, no filter is added.
        List<Object> taxdeduction = entity.stream().filter(s -> s.get("taxdeduction") != null)
                .map(k -> k.get("taxdeduction.id")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(taxdeduction)) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", taxdeduction));
        }
    }

}
