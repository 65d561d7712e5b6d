/*
 * Opens a modal detail form for one clicked report cell. The form's custom parameters come from
 * three places: the cell id, the click payload in params, and the serialized declaration request
 * in the current view's parameters, plus per-row values read from the page cache entry
 * "resultData". If that cache entry is absent the method returns before any form is shown. For
 * rows of the "tcret_tdzzs_wp_det" entry, declareitem and buildingtype are looked up in the two
 * static maps. Closing the form calls back the given plugin with the key "cell_click_popup".
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

public class DeductTZDetailFormPlugin extends AbstractFormPlugin {
    /**
     * The cellid must have at least three '#'-separated parts, and the second must be an integer.
     * For example, "ent#5#ptzz" gives entity "ent", rowIndex 5 and field "ptzz". A shorter id
     * throws ArrayIndexOutOfBoundsException, and a non-numeric row throws NumberFormatException.
     */
    public void showDetailDialog(String cellid, JSONObject params, IFormView view, IFormPlugin plugin) {
        String[] keys = cellid.split("#");
        String entity = keys[0];
        int rowIndex = Integer.parseInt(keys[1]);
        String field = keys[2];

        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        customParams.put("columntype", field);
        customParams.put("column", field);
        customParams.put("rowindex", rowIndex);
        customParams.put("cellid", cellid);
        Map<String, Object> viewParams = view.getFormShowParameter().getCustomParams();
        // The view's "declareRequestData" parameter must be a JSON string of a DeclareRequestModel
        // whose id and orgId are non-null, since both are converted with toString.
        final DeclareRequestModel declareModel = (DeclareRequestModel) SerializationUtils.fromJsonString((String) viewParams.get("declareRequestData"), DeclareRequestModel.class);
        customParams.put("sbbid", declareModel.getId().toString());
        customParams.put("org", declareModel.getOrgId().toString());
        customParams.put("skssqq", declareModel.getSkssqq());
        customParams.put("skssqz", declareModel.getSkssqz());
        String operation = params.getString("operation");
        customParams.put("operation", operation);
        BigDecimal cellvalue = params.getBigDecimal("cellvalue");
        customParams.put("cellvalue", cellvalue);
        Object templatetype = params.get("templatetype");
        Object entryname = params.get("entryname");
        customParams.put("templatetype", templatetype);
        customParams.put("entryname", entryname);

        IPageCache pageCache = view.getPageCache();
        // The cached result map is flat, keyed by "entity#row#field" strings, so per-row values
        // are read by rebuilding that key from the parsed cell id.
        Map resultData = TreeUtils.getCache(pageCache, "resultData", Map.class);
        // This early return leaves the parameters written above in the map but never opens the
        // dialog.
        if (resultData == null) {
            return;
        }
        Object subbuildingtype = resultData.get(entity + "#" + rowIndex + "#subbuildingtype");
        Object buildingtype = resultData.get(entity + "#" + rowIndex + "#buildingtype");
        // Missing building types default to "0", so the Long.parseLong below gets a numeric string
        // instead of "null".
        if (buildingtype == null) {
            buildingtype = "0";
        }
        if (subbuildingtype == null) {
            subbuildingtype = "0";
        }
        customParams.put("buildingtype", String.valueOf(buildingtype));
        customParams.put("subbuildingtype", Long.parseLong(String.valueOf(subbuildingtype)));
        // The project id always comes from the fixed key for row 1 of "tcvat_nsrxx", whichever
        // entity was clicked; that value must be present and numeric.
        customParams.put("tdzzsxmid", Long.parseLong(String.valueOf(resultData.get("tcvat_nsrxx#1#taxsourceid"))));
        customParams.put("formMeta", "tcret_tdzzs_detail_tz");
        // Here entryname must be non-null. For this entry the row index picks declareitem and the
        // column key replaces buildingtype. For example, row 5 with field "ptzz" takes the "5" and
        // "ptzz" entries; unmapped rows or columns get "0".
        if(entryname.equals("tcret_tdzzs_wp_det")){
            customParams.put("declareitem", DECLAREITEM_MAP.getOrDefault(rowIndex + "", "0"));
            customParams.put("buildingtype", BUILDING_TYPE_MAP.getOrDefault(field, "0"));
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcret_tdzzs_detail_tz");
        ((FormShowParameter)parameter).getOpenStyle().setShowType(ShowType.Modal);
        ((FormShowParameter)parameter).setStatus("read".equals(operation) ? OperationStatus.VIEW : OperationStatus.EDIT);
        parameter.setCustomParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "cell_click_popup");
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /**
     * Maps a row index, as a string, to the declareitem value sent for that row of the
     * "tcret_tdzzs_wp_det" entry.
     */
    private static final Map<String, String> DECLAREITEM_MAP = new HashMap<String, String>() {
        {
            put("5", "1361447775962687488");
            put("6", "1361447775962687489");
            put("7", "1361447775962687490");
            put("26", "2063122193839065088");
            put("12", "2063122696786446336");
            put("15", "2063122696786446337");
            put("16", "2063122696786446338");
        }
    };
    /**
     * Maps a column key of the "tcret_tdzzs_wp_det" entry to the buildingtype value sent for that
     * column.
     */
    private static final Map<String,String> BUILDING_TYPE_MAP=new HashMap<String, String>(){
        {
            put("ptzz", "1361446970413048832");
            put("fptzz", "1361446970413048833");
            put("qtlxfc", "1361446970413048834");
        }
    };
}
