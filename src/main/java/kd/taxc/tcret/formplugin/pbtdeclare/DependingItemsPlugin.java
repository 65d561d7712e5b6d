/*
 * Builds a selection page of pending declaration items and returns the rows the user ticks to the
 * parent form. Opening is cancelled when no tax office is given. On data creation, items from
 * DeclareItemServiceHelper are copied into the entry, leaving out any that are already declared
 * elsewhere. Checkboxes are pre-ticked from the parent's entryentity parameter. The BillList
 * control reads its rows straight from that entry through a custom data provider. After data
 * binding, list selection, select-all and the checkbox field are kept in step. The OK button
 * validates the ticked rows and then hands them back.
 */
package kd.taxc.tcret.formplugin.pbtdeclare;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tcret.business.declare.DeclareItemServiceHelper;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 待申报项目选择页面
 */
public class DependingItemsPlugin extends AbstractFormPlugin implements SelectRowsEventListener, CreateListDataProviderListener {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        Map<String, Object> customParams = e.getFormShowParameter().getCustomParams();
        String taxoffice = (String) customParams.get("taxoffice");
        // A null tax office, or the value "0", stops the form from opening and shows the message
        // instead.
        if (null == taxoffice || "0".equals(taxoffice)) {
            e.setCancelMessage(ResManager.loadKDString("请先选择税务机关。", "DependingItemsPlugin_0", "taxc-tcret"));
            e.setCancel(true);
        }
    }

    @Override
    public void initialize() {
        BillList billlistap = this.getControl("billlistap");
        billlistap.addSelectRowsListener(this);
        billlistap.addCreateListDataProviderListener(this);
        billlistap.addAfterBindDataListener(selectBillListRows(billlistap));
        billlistap.addListRowSelectAllListeners(selectAllRows());
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String taxoffice = (String) customParams.get("taxoffice");
        String orgid = (String) customParams.get("orgid");
        String declaremonth = (String) customParams.get("declaremonth");
        String sbbid = (String) customParams.get("sbbid");
        JSONArray  entryentity = (JSONArray) customParams.get("entryentity");

        // Loads existing declarations for the same org, month and tax office. These are used below
        // to drop items that are already declared.
        DynamicObjectCollection declareQueryCollection = PbtDeclareUtil.queryAllRecord(OperationStatus.VIEW, orgid, declaremonth, taxoffice);
        DynamicObjectCollection resultCollection = DeclareItemServiceHelper.queryList(customParams);

        IDataModel model = this.getModel();
        // All rows are created between beginInit and endInit, then the entry is redrawn once with
        // updateView.
        model.beginInit();
        for (DynamicObject object : resultCollection) {
            boolean remove = false;
            for (DynamicObject t : declareQueryCollection) {
                // An item matches an existing declaration when the tax type and both period dates
                // are equal. The dates are compared by their formatted text rather than by Date
                // equality.
                if (object.getString("taxtype").equals(t.getString("taxtype"))
                        && (DateUtils.format(object.getDate("skssqq"))).equals(DateUtils.format(t.getDate("skssqq")))
                        && (DateUtils.format(object.getDate("skssqz"))).equals(DateUtils.format(t.getDate("skssqz")))
                        && (!t.getString("sbbid").equals(sbbid) || !"A".equals(t.getString("billstatus")))
                ) {
                    remove = true;
                    break;
                }
            }
            if (remove) {
                continue;
            }
            int row = model.createNewEntryRow("entryentity");
            model.setValue("taxtype", object.getString("taxtype"), row);
            model.setValue("skssqq", object.getDate("skssqq"), row);
            model.setValue("skssqz", object.getDate("skssqz"), row);
            model.setValue("status", object.getString("taxstatus"), row);
            model.setValue("taxlimit", object.getString("taxlimit"), row);
            if (null != entryentity) {
                // Pre-ticks the row when the parent already passed this item in its entryentity
                // parameter.
                Object checkbox = setCheckBox(entryentity, object);
                model.setValue("checkbox", checkbox, row);
            }
        }
        model.endInit();
        this.getView().updateView("entryentity");

    }

    /**
     * Returns "1" when an entry in the JSON array has the same tax type and period dates as the
     * object, otherwise "0". A null array yields "0".
     */
    private Object setCheckBox(JSONArray  entryentity, DynamicObject object) {
        if(entryentity == null){return  "0" ;}
        for(int i = 0; i < entryentity.size(); i++){
            JSONObject jsonObject = entryentity.getJSONObject(i);
            // The JSON dates are strings, so they are parsed and reformatted to compare in the
            // same text form as the entity dates.
            String skssqq = DateUtils.format(DateUtils.stringToDate(jsonObject.getString("skssqq")));
            String skssqz = DateUtils.format(DateUtils.stringToDate(jsonObject.getString("skssqz")));
            if(jsonObject.getString("taxtype").equals(object.getString("taxtype")) &&
                    skssqq.equals(DateUtils.format(object.getDate("skssqq"))) &&
                    skssqz.equals(DateUtils.format(object.getDate("skssqz")))){
                return "1";
            }
        }
        return "0";
    }

    @Override
    public void click(EventObject evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        if ("btnok".equals(((Button) evt.getSource()).getKey())) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isEmpty(entryentity)) {
                this.getView().showTipNotification(ResManager.loadKDString("无待申报项目可选择。", "DependingItemsPlugin_1", "taxc-tcret"));
                return;
            }
            // Keeps only the ticked rows in a new collection of the same type. That collection is
            // what gets validated and returned.
            DynamicObjectCollection checkedEntries = new DynamicObjectCollection(entryentity.getDynamicObjectType(), null);
            entryentity.stream().filter(dynamicObject -> dynamicObject.getBoolean("checkbox")).forEach(checkedEntries::add);
            entryentity = checkedEntries;
            if (CollectionUtils.isEmpty(entryentity)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择待申报项目。", "DependingItemsPlugin_2", "taxc-tcret"));
                return;
            }
            // A missing orgid reads the parameter with org id 0.
            boolean yhssplitdeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "yhssplitdeclare", orgid != null ? Long.parseLong(orgid) : 0L);
            Set<String> taxtype = entryentity.stream().map(a -> a.getString("taxtype")).collect(Collectors.toSet());
            // With the split-declare parameter on, the exact type "yhsac" must be chosen alone.
            // For example, {yhsac} passes, but {yhsac, fcscj} is rejected.
            if (yhssplitdeclare && taxtype.contains("yhsac") && taxtype.size() > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织“印花税（按次）拆分申报”参数已开启，不允许同时勾选“印花税（按次）”与其余申报项目。", "DependingItemsPlugin_3", "taxc-tcret"));
                return;
            }
            // The ticked rows go back to the parent as a DynamicObjectCollection before the page
            // closes.
            this.getView().returnDataToParent(entryentity);
            this.getView().close();
        }
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        List<Integer> newRows = evt.getNewRows();

        int rowCount = this.getModel().getEntryRowCount("entryentity");
        this.getModel().beginInit();
        for (int row = 0; row < rowCount; row++) {
            // Every row is rewritten, so the checkbox mirrors the list's new selection exactly,
            // and unselected rows become "0".
            this.getModel().setValue("checkbox", newRows.contains(row) ? "1" : "0", row);
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // start and limit are ignored: every fetch returns the whole model entry, so the
                // list always shows exactly the rows built in afterCreateNewData.
                return DependingItemsPlugin.this.getModel().getEntryEntity("entryentity");
            }

        });
    }

    private Consumer<ListRowSelectAllEvent> selectAllRows() {
        return listRowSelectAllEvent -> {
            BillList billlist = (BillList) listRowSelectAllEvent.getSource();
            IDataModel model = billlist.getModel();
            int rowCount = model.getEntryRowCount("entryentity");
            for (int i = 0; i < rowCount; i++) {
                // Select-all only sets checkboxes to "1". No matching handler here clears them.
                model.setValue("checkbox", "1", i);
            }
        };
    }


    private AfterBindDataListener selectBillListRows(BillList billlistap) {
        return afterBindDataEvent -> {
            List<Integer> rows = new ArrayList<>();
            DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
            int i = 0;
            for (DynamicObject object : collection) {
                // Row index i follows the entry order, which is also the list's row order because
                // the provider returns this entry. Without an entryentity parameter, no rows are
                // selected.
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                JSONArray  entryentity = (JSONArray) customParams.get("entryentity");
                Object isChecked = setCheckBox(entryentity, object);
                if ("1".equals(isChecked)) {
                    rows.add(i);
                }
                i++;
            }
            int[] integers = new int[rows.size()];
            int i1 = 0;
            for (Integer r : rows) {
                integers[i1++] = r;
            }
            // Selecting the rows in the list makes the visible selection match the pre-ticked
            // checkboxes.
            billlistap.selectRows(integers);
        };
    }
}
