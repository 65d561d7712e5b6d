/*
 * Dialog that lists tax items with no accounting rule and lets the user choose how to continue.
 * afterCreateNewData caches the caller's org id in the page cache. It then adds one entry row for
 * each element of the "noRuleItems" JSON array and fills that row's tax item, taxation and period.
 * Either button returns a map to the parent with key "flag": "goconfig" for OK and "directaccess"
 * otherwise. The dialog then closes.
 */
package kd.taxc.tcret.formplugin.account;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 核算规则判定
 */
public class CheckRulePlugin extends AbstractFormPlugin implements ItemClickListener {

    private static final String BTNOK = "btnok";

    private static final String ORG_ID = "orgid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTNOK,"btncancel"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        // The org id parameter is cast to String, so the caller has to pass it as a string; a null
        // is stored as is.
        getPageCache().put(ORG_ID,(String)this.getView().getFormShowParameter().getCustomParam(ORG_ID));
        JSONArray customParam = (JSONArray) this.getView().getFormShowParameter().getCustomParam("noRuleItems");
        model.beginInit();
        // All rows are created in one batch sized to the array, so row i corresponds to element i
        // in the loop below.
        model.batchCreateNewEntryRow("entryentity", customParam.size());
        for (int i = 0; i < customParam.size(); i++) {
            JSONObject dynamicObject = (JSONObject) customParam.get(i);
            JSONObject taxitem = dynamicObject.getJSONObject("taxitem");
            // An element without a taxitem object leaves that row's tax item blank; only the
            // item's id is stored.
            if (taxitem != null) {
                model.setValue("taxitem", taxitem.getLong("id"), i);
            }
            model.setValue("taxation", dynamicObject.getString("taxation"), i);
            // The period column is filled from the element's "taxlimit" key.
            model.setValue("period", dynamicObject.getString("taxlimit"), i);
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            Map<String, Object> map = new HashMap<String,Object>();
            if (btn.getKey().equals(BTNOK)) {
                map.put("flag", "goconfig");
            }else {
                map.put("flag", "directaccess");
            }
            // The same map is given both as return data and directly to the parent before the
            // close.
            this.getView().setReturnData(map);
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }
}
