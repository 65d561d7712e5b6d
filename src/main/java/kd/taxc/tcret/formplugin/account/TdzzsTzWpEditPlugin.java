/*
 * Drives an edit form for a land value-added tax ledger: it resolves a tax organization, picks
 * that organization's project and a reporting period, and then fills a normal-room grid and a
 * special-room grid from the project's clearing unit and a room revenue query. A three-row summary
 * grid is rebuilt from the normal-room grid whenever rooms are reloaded or a logged amount is
 * edited. Edits to the fields listed in propertyChanged are appended as adjustment records to a
 * JSON list in the page cache, and that list is written to storage only after a successful save.
 * Changing an organization or project that already had a value goes through a confirm box whose
 * callback either applies the change or restores the old id. Choosing "reset" sets the
 * "reset_status" cache flag, so the next successful save deletes the bill's earlier adjustment
 * records before storing the new ones.
 */
package kd.taxc.tcret.formplugin.account;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.account.TdzzsWpService;

/**
 * 台账编辑
 */
public class TdzzsTzWpEditPlugin extends AbstractLicenseCheckFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Header field keys on the model; ORG, TDZZSPROJECT, STARTDATE and ENDDATE also serve as
     * callback ids for showConfirmTips and confirmCallBack.
     */
    public static final String ORG = "org";
    public static final String TDZZSPROJECT = "tdzzsproject";
    public static final String STARTDATE = "startdate";
    public static final String ENDDATE = "enddate";
    public static final String ISTAX = "istax";
    /**
     * Normal-room grid; fields of the special-room grid use the same keys with a "1" suffix, which
     * propertyChanged relies on to pick the grid.
     */
    public static final String ENTRYENTITY = "entryentity";
    /**
     * Page-cache key for the JSON list of adjustment records collected since the last successful
     * save.
     */
    public static final String ADJUST_RECORDS = "adjust_records";

    /**
     * Summary grid with one row per swyt2 value, filled by initHzData and calcHzData.
     */
    public static final String ENTRYENTITY_2 = "entryentity2";
    public static final String ENTRYENTITY_1 = "entryentity1";

    /**
     * Sends F7 selection on the organization and project fields to beforeF7Select, and link clicks
     * in both room grids to hyperLinkClick; the summary grid gets no link listener.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit base = this.getView().getControl(ORG);
        base.addBeforeF7SelectListener(this);
        BasedataEdit tdzzsproject = this.getView().getControl(TDZZSPROJECT);
        tdzzsproject.addBeforeF7SelectListener(this);
        EntryGrid entryGrid= this.getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
        EntryGrid entryGrid1= this.getControl(ENTRYENTITY_1);
        entryGrid1.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 判断是否切换税务组织触发的，是的话取切换后的组织
        String isChangingMainOrg = (String) getModel().getContextVariable("isChangingMainOrg");
        // Stays 0 when no organization can be resolved, so the taxpayer check below runs with id 0
        // and the form ends with an empty organization.
        Long orgId = 0L;
        // A context flag of "true" means the form is being rebuilt after a main-organization
        // switch, and the new id then comes from the "newOrgValue" context variable instead of the
        // defaults.
        if (!Boolean.TRUE.toString().equals(isChangingMainOrg)) {
            Object selectOrgId = this.getView().getFormShowParameter().getCustomParams().get("SELECT_ORG_ID");
            //默认给予组织操作人所在组织
            this.doSetTaxOrg(selectOrgId, RequestContext.get().getOrgId());

            // Reads the organization back from the model because doSetTaxOrg may have left it
            // unset.
            orgId = Optional.ofNullable((DynamicObject) getModel().getValue(ORG))
                .map(s -> s.getLong("id")).orElseGet(() -> 0L);

        } else {
            String newOrgValue = (String) getModel().getContextVariable("newOrgValue");
            if (StringUtil.isNotEmpty(newOrgValue)) {
                orgId = Long.parseLong(newOrgValue);
            }
        }

        // Only an organization registered as a tax main taxpayer is kept; it then cascades into
        // project, period, room loading and summary through changeOrgFire.
        TaxResult<Boolean> existByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgId);
        if (existByOrgId.getData()) {
            getModel().setValue(ORG, orgId);
            changeOrgFire(orgId);
        } else {
            getModel().setValue(ORG, null);
            this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "TdzzsPreEditPlugin_0", "taxc-tcret", new Object[0]));
        }

        // Assigns the bill id before any save, because propertyChanged uses it as bizid for cached
        // adjustment records and hyperLinkClick filters the record viewer on it.
        Object pk = getModel().getValue("id");
        if(pk==null || Objects.equals(0L, pk)){
            getModel().setValue("id", DBUtils.getLongId("t_tcret_tz_adj_record"));
        }
        // A new bill starts with reset off, so its first save deletes no adjustment records.
        getView().getPageCache().put("reset_status", "false");
    }

    /**
     * 改变组织
     *
     * @param orgId
     */
    private void changeOrgFire(Long orgId) {
        // A null id changes nothing. This is the case when changeBaseField receives a cleared
        // organization.
        if (orgId != null) {
            //默认获取当前组织下唯一的土地增值税项目
            DynamicObject proj = TdzzsWpService.queryProjectOnlyOne(orgId);
            if (proj != null) {
                getModel().setValue(TDZZSPROJECT, proj.get("id"));
                initDate(proj);
                Boolean tdxsytsftscl = Optional.ofNullable(proj).map(s -> s.getBoolean("tdxsytsftscl")).orElse(Boolean.FALSE);
                getModel().setValue(ISTAX, tdxsytsftscl);
                this.getView().setVisible(tdxsytsftscl, new String[]{"advconap1"});
                //判断是否选择了所属期起和所属期止，选择了继续取数
                loadRoomData(proj);
            } else {
                // With no project, the project and the period are cleared, together with the
                // entryentity1 and entryentity2 grids.
                getModel().setValue(TDZZSPROJECT, null);
                getModel().setValue(STARTDATE, null);
                getModel().setValue(ENDDATE, null);
                getModel().deleteEntryData(ENTRYENTITY_1);
                getModel().deleteEntryData(ENTRYENTITY_2);
            }
        }
    }


    /**
     * 初始化汇总数据
     */
    private void initHzData() {
        // The summary grid must hold three rows in a fixed order: 0 normal_house, 1
        // un_normal_house, 2 un_house. calcHzData maps each swyt to a row index by that order.
        int entryRowCount = getModel().getEntryRowCount(ENTRYENTITY_2);
        if(entryRowCount == 0){
            getModel().batchCreateNewEntryRow(ENTRYENTITY_2,3);
            getModel().setValue("swyt2","normal_house", 0);
            getModel().setValue("swyt2","un_normal_house", 1);
            getModel().setValue("swyt2","un_house", 2);
            this.getView().updateView(ENTRYENTITY_2);
        }else if(entryRowCount==3){
            for(int i=0;i<3;i++){
                getModel().beginInit();
                getModel().setValue("qyjehjbhs", BigDecimal.ZERO, i);
                getModel().setValue("wpjsdwcb", BigDecimal.ZERO, i);
                getModel().setValue("scmjhj", BigDecimal.ZERO, i);
                getModel().endInit();
            }
        }
        this.getView().updateView(ENTRYENTITY_2);
    }

    /**
     * Groups normal-grid rows by swyt, sums qyje, csjwzcb and scmj per group, and writes the
     * totals to the matching summary row. wpjsdwcb is the csjwzcb sum divided by the scmj sum,
     * rounded HALF_UP to 2 places, so csjwzcb 1000 and 500 over scmj 100 and 50 gives 1500/150 =
     * 10.00, and 1000/300 gives 3.33.
     */
    private void calcHzData(){
        initHzData();
        DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRYENTITY);
            if(entryentity.size() > 0 ){
                Map<Object, List<DynamicObject>> group = entryentity.stream().collect(Collectors.groupingBy(a->a.get("swyt")));
                for(Map.Entry<Object, List<DynamicObject>> entry : group.entrySet()){
                    Object swyt = entry.getKey();
                    BigDecimal qyjeHj = BigDecimal.ZERO;
                    BigDecimal csjwzcbHj = BigDecimal.ZERO;
                    BigDecimal scmjHj = BigDecimal.ZERO;
                    int rowindex = -1;
                    for( DynamicObject row: entry.getValue()){
                        BigDecimal qyje = row.getBigDecimal("qyje");
                        BigDecimal csjwzcb = row.getBigDecimal("csjwzcb");
                        BigDecimal scmj = row.getBigDecimal("scmj");
                        qyjeHj = qyjeHj.add(qyje);
                        csjwzcbHj = csjwzcbHj.add(csjwzcb);
                        scmjHj = scmjHj.add(scmj);
                    }
                    if("normal_house".equals(swyt)){
                        rowindex=0;
                    }else  if("un_normal_house".equals(swyt)){
                        rowindex=1;
                    }else  if("un_house".equals(swyt)){
                        rowindex=2;
                    }
                    int entryRowCount = getModel().getEntryRowCount(ENTRYENTITY_2);
                    if(entryRowCount > rowindex){
                        getModel().setValue("qyjehjbhs", qyjeHj, rowindex);
                        // A zero total area gives a unit cost of zero, which avoids division by
                        // zero.
                        getModel().setValue("wpjsdwcb",scmjHj.compareTo(BigDecimal.ZERO)==0?BigDecimal.ZERO:csjwzcbHj.divide(scmjHj, 2, RoundingMode.HALF_UP), rowindex);
                        getModel().setValue("scmjhj", scmjHj, rowindex);
                        this.getView().updateView(ENTRYENTITY_2);
                    }
                }
            }
    }


    /**
     * The "reset" and "batchedit" operations only start a dialog; the real work happens in
     * confirmCallBack and closedCallBack. Saving also acts on adjustment records, and only when
     * the operation result reports success.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        //重置
        if ("reset".equals(operateKey)) {
            showConfirmTips(operateKey, ResManager.loadKDString("重置台账将清除明细信息且重新取数，确定是否执行此操作？", "TdzzsPreEditPlugin_7", "taxc-tcret", new Object[0]),"");
        } else if ("batchedit".equals(operateKey)) {
            EntryGrid entryGrid= this.getView().getControl(ENTRYENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            // The batch-edit window opens only when at least one normal-grid row is selected.
            if (selectRows != null && selectRows.length != 0 ) {
                PageShowCommon.showForm(ShowType.Modal, "tcret_tz_plbj", getView(), new HashMap<>(), this);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择要编辑的房间。", "TdzzsTzWpEditPlugin_0", "taxc-tdm-formplugin", new Object[0]));
            }
        }else if("save".equals(operateKey) && args.getOperationResult() != null && args.getOperationResult().isSuccess()){
            //保存成功后，若执行过重置则先清除原调整记录，再保存新的调整记录
            String resetStatus = this.getView().getPageCache().get("reset_status");
            if("true".equals(resetStatus)){
                // Deletes the adjustment records stored under this bill's primary key, so that
                // records made before the reset do not survive it.
                List<Object> pkids = Collections.singletonList(getModel().getDataEntity().getPkValue());
                TdzzsWpService.deleteAdjRecord(pkids);
                this.getView().getPageCache().put("reset_status", "false");
            }
            List<Map<String, Object>> adjRecords = getAdjRecords();
            if(EmptyCheckUtils.isNotEmpty(adjRecords)){
                TdzzsWpService.saveAdjRecord(adjRecords);
            }
            // Clearing the cache after a successful save stops the same records from being written
            // again on the next save.
            this.getPageCache().removeBigObject(ADJUST_RECORDS);
        }
    }

    /**
     * Deserializes the cached JSON into a list of maps, or returns a new empty list when nothing
     * is cached. propertyChanged appends to the result and writes the whole list back.
     */
    private List<Map<String, Object>> getAdjRecords() {
        String adjustRecords = this.getPageCache().getBigObject(ADJUST_RECORDS);
        if (StringUtil.isNotEmpty(adjustRecords)) {
            List<?> objects = SerializationUtils.fromJsonStringToList(adjustRecords, Map.class);
            return (List<Map<String, Object>>)objects;
        }
        return new ArrayList<>(4);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Handles the batch-edit window: the "dwcb" value it returns is written to every row
        // selected in the normal grid when the window closes. A null return, such as a plain
        // close, changes nothing.
        if(StringUtils.equalsIgnoreCase(actionId,"tcret_tz_plbj")){
            Map<String,Object> returnData = (Map<String,Object>) closedCallBackEvent.getReturnData();
            if(returnData != null){
                Object value = returnData.get("dwcb");
                EntryGrid entryGrid= this.getView().getControl(ENTRYENTITY);
                int[] selectRows = entryGrid.getSelectRows();
                if(selectRows !=null && selectRows.length > 0){
                    for(int selectRow:selectRows){
                        getModel().setValue("dwcb",value,selectRow);
                    }
                    this.getView().updateView(ENTRYENTITY);
                }
            }
        }
    }

    /**
     * Builds one adjustment record. bizid is the bill id, bizfield the name from
     * TdzzsWpService.getFieldName, and bizrowtype the room id as propertyChanged passes it. Values
     * are stored as text with null turned into "", so a BigDecimal going from 100.00 to 120.00 is
     * stored as "100.00" and "120.00". The current time is stamped as formatted text.
     */
    private Map<String, Object> buildAdjustRecord(String bizid, String bizfield, String bizrowtype, Object oldV, Object newV) {
        Map<String, Object> data = new HashMap<>(16);
        data.put("bizid", bizid);
        data.put("bizfield", bizfield);
        data.put("bizrowtype", bizrowtype);
        data.put("beforevalue", oldV == null ? "" : oldV.toString());
        data.put("aftervalue", newV == null ? "" : newV.toString());
        data.put("updatetime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        return data;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Reads only the first change in the change set, for its old value, new value and row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        List<String> changeBaseKeys = Arrays.asList(TDZZSPROJECT, ORG);
        if (changeBaseKeys.contains(name)) {
            //原来已有值时给予切换提示
            if (oldValue != null) {
                String oldV = "";
                if ("org".equals(name) || "tdzzsproject".equals(name)) {
                    DynamicObject value = (DynamicObject) oldValue;
                    oldV = value.getString("id");
                }else{
                    oldV = DateUtils.format((Date) oldValue, "yyyy-MM-dd");
                }
                showConfirmTips(name, ResManager.loadKDString("切换将清除单据信息，是否确认切换？", "TdzzsTzWpEditPlugin_1", "taxc-tcret", new Object[0]),oldV);
            } else {
                changeBaseField(name, newValue);
            }
        } else if (STARTDATE.equals(name)) {
            changeBaseField(name, newValue);
        }else if("dwcb".equals(name)){
            // A hand-edited unit cost is marked "manual", whereas doLoadData marks loaded costs
            // "taxsource".
            getModel().setValue("dwcbsjly", "manual", rowIndex);
        }

        // qyje, scmj and dwcb belong to the normal grid; qyje1 and xmqssfl belong to the special
        // grid. For example, a change to "xmqssfl" resolves to "entryentity1" and "roombasedata1".
        List<String> changeLogKeys = Arrays.asList("qyje", "scmj", "dwcb", "qyje1", "xmqssfl");
        if(changeLogKeys.contains(name)) {
            String keySuffix = ("qyje1".equals(name) || "xmqssfl".equals(name)) ? "1" : "";
            DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRYENTITY + keySuffix, rowIndex);
            if(rowEntity != null){
                String pkid = getModel().getDataEntity().getString("id");
                String bizfield = TdzzsWpService.getFieldName(name);
                // The logged fields are read as BigDecimal, and the row's room id becomes the
                // record's bizrowtype, matching the filter in hyperLinkClick.
                BigDecimal beforevalue = (BigDecimal) oldValue;
                BigDecimal aftervalue = (BigDecimal) newValue;
                List<Map<String, Object>> adjustRecords = getAdjRecords();
                String roomid = rowEntity.getDynamicObject("roombasedata" + keySuffix).getString("id");
                Map<String, Object> record = buildAdjustRecord(pkid, bizfield, roomid, beforevalue, aftervalue);
                adjustRecords.add(record);
                // The whole list is serialized back on every logged edit; nothing reaches storage
                // until afterDoOperation handles a successful save.
                this.getView().getPageCache().putBigObject(ADJUST_RECORDS, SerializationUtils.toJsonString(adjustRecords));
            }
            // The summary is recomputed after any logged edit, including edits to special-grid
            // fields.
            calcHzData();
            this.getView().updateView(ENTRYENTITY);
            this.getView().updateView(ENTRYENTITY_1);
            this.getView().updateView(ENTRYENTITY_2);
        }
    }

    /**
     * Applies a header change. An organization cascades through changeOrgFire. A project sets or
     * clears the period, then istax, then reloads rooms. A start date is used only when both
     * organization and project are set; otherwise checkOrgAndProjectIsNull clears it. The
     * base-info panel is refreshed at the end.
     */
    private void changeBaseField(String name, Object newValue) {
        if (ORG.equals(name)) {
            DynamicObject value = (DynamicObject) newValue;
            changeOrgFire(value == null ? null : value.getLong("id"));
        } else if (TDZZSPROJECT.equals(name)) {
            getModel().beginInit();
            if (newValue != null) {
                initDate((DynamicObject) newValue);
            } else {
                getModel().setValue(STARTDATE, null);
                getModel().setValue(ENDDATE, null);
            }
            getModel().endInit();
            setIsTax();
            loadRoomData((DynamicObject) newValue);
        } else if (STARTDATE.equals(name)) {
            // checkOrgAndProjectIsNull returns true when both are present, despite its name.
            if (checkOrgAndProjectIsNull(STARTDATE)) {
                getModel().beginInit();
                //重置开始、结束日期
                resetDate(name, (Date) newValue);
                DynamicObject tdzzsProject = (DynamicObject) getModel().getValue(TDZZSPROJECT);
                loadRoomData(tdzzsProject);
                getModel().endInit();
            }
            setIsTax();
        }
        this.getView().updateView("fs_baseinfo");
    }

    /**
     * backKey becomes the callback id and customValue comes back through getCustomVaule in
     * confirmCallBack; the Cancel and Yes buttons get their own labels.
     */
    private void showConfirmTips(String backKey,String msg,String customValue){
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(backKey,this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TdzzsTzWpEditPlugin_2", "taxc-tcret", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TdzzsTzWpEditPlugin_3", "taxc-tcret", new Object[0]));
        this.getView().showConfirm(msg,"", MessageBoxOptions.OKCancel, ConfirmTypes.Save,confirmCallBacks, btnNameMaps,customValue);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String oldV = event.getCustomVaule();
        String callBackId = event.getCallBackId();
        // Covers the header keys for which a switch confirm can be raised.
        boolean b = ORG.equals(callBackId) || TDZZSPROJECT.equals(callBackId) || STARTDATE.equals(callBackId) || ENDDATE.equals(callBackId);
        if (b) {
            getModel().beginInit();
            if (event.getResult() == MessageBoxResult.Yes) {
                // On Yes, the value now on the model, which is the new selection, is applied.
                changeBaseField(callBackId, getModel().getValue(callBackId));
            } else if (event.getResult() == MessageBoxResult.Cancel) {
                // On Cancel, the old value is put back: dates are parsed from their text and
                // organization or project from the id string.
                if (STARTDATE.equals(callBackId) || ENDDATE.equals(callBackId)) {
                    getModel().setValue(callBackId, DateUtils.stringToDate2(oldV));
                } else if (ORG.equals(callBackId) || TDZZSPROJECT.equals(callBackId)) {
                    getModel().setValue(callBackId, Long.valueOf(Long.parseLong(oldV)));
                }
            }
            getModel().endInit();
            this.getView().updateView();
        }
        else if("reset".equals(callBackId) && MessageBoxResult.Yes.equals(event.getResult())){
            this.getView().getPageCache().put("reset_status", "true");
            DynamicObject tdzzsProject = (DynamicObject) getModel().getValue(TDZZSPROJECT);
            setIsTax();
            loadRoomData(tdzzsProject);
            this.getView().showSuccessNotification(ResManager.loadKDString("重置成功。", "TdzzsPreEditPlugin_5", "taxc-tcret", new Object[0]));
        }
    }

    /**
     * 加载房间数据
     */
    private void loadRoomData(DynamicObject tdzzsProject){
        doLoadData(tdzzsProject);
        this.getView().updateView(ENTRYENTITY);
        this.getView().updateView(ENTRYENTITY_1);
        calcHzData();
        this.getView().updateView(ENTRYENTITY_2);
    }

    /**
     * Both room grids are cleared first, so missing project or dates leave them empty. The method
     * returns true when it stops early (no project or dates, no clearing-unit rows, no revenue)
     * and false after filling rows.
     */
    private boolean doLoadData(DynamicObject tdzzsProject){
        getModel().deleteEntryData(ENTRYENTITY);
        getModel().deleteEntryData(ENTRYENTITY_1);
        //重新取数
        Date start = (Date) getModel().getValue(STARTDATE);
        Date end = (Date) getModel().getValue(ENDDATE);
        if (tdzzsProject != null && start != null && end != null) {
            // Loads the clearing unit whose primary key is the project id, then gathers its room
            // ids to query revenue for the chosen period.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(tdzzsProject.getLong("id")), "tdm_tdzzs_clearing_unit");
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            if(entryentity.size()==0){
                return true;
            }
            List<Long> rooms = entryentity.stream().map(a->a.getLong("roombasedata.id")).collect(Collectors.toList());
            DynamicObjectCollection roomRevenues = TdzzsWpService.queryRoomRevenue(rooms, start, end);
            if(roomRevenues.size()==0){
                return true;
            }
            // Revenue rows are grouped by room id; the filters below take the clearing-unit rows
            // together with this map.
            Map<Long, List<DynamicObject>> roomMap = roomRevenues.stream().collect(Collectors.groupingBy(a -> a.getLong("room")));
            List<DynamicObject> list = TdzzsWpService.filterProjectRoomsNormal(entryentity, roomMap);
            if (!CollectionUtils.isEmpty(list)){
                Map<String, BigDecimal> dwcbMap = TdzzsWpService.queryDwcbBySwyt(tdzzsProject.getLong("id"), start, end);
                for (DynamicObject object : list) {
                    Long roombasedata = object.getLong("roombasedata_id");
                    // Uses the first revenue row for each room; any further rows for the same room
                    // are ignored.
                    DynamicObject roomRevenue = roomMap.get(roombasedata).get(0);
                    int index = getModel().createNewEntryRow(ENTRYENTITY);
                    getModel().setValue("roombasedata", object.get("roombasedata"), index);
                    getModel().setValue("xsyt", object.get("xsyt"), index);
                    String swyt = object.getString("swyt");
                    getModel().setValue("swyt", swyt, index);
                    getModel().setValue("qyje", roomRevenue.getBigDecimal("qybhsze"), index);

                    //根据业态匹配单位成本
                    BigDecimal dwcb = dwcbMap.getOrDefault(swyt, BigDecimal.ZERO);
                    getModel().setValue("dwcb", dwcb, index);
                    BigDecimal scmj = roomRevenue.getBigDecimal("scmj");
                    getModel().setValue("scmj", scmj, index);
                    getModel().setValue("csjwzcb", dwcb.multiply(scmj), index);
                    getModel().setValue("dwcbsjly","taxsource", index);
                }
            }
            // When istax is false, the special grid stays empty. When it is true, special rooms
            // get a per-swyt rate defaulting to zero, and yjsj is qyje1 × xmqssfl, so 1000000 ×
            // 0.05 gives 50000.00.
            Boolean istax = (Boolean) getModel().getValue("istax");
            if(!istax){
                getModel().deleteEntryData(ENTRYENTITY_1);
            }
            else{
                //需特殊处理时加载特殊房间明细
                List<DynamicObject> listTd = TdzzsWpService.filterProjectRoomsSpecial(entryentity, roomMap);
                if (!listTd.isEmpty()){
                    Map<String, BigDecimal> sflMap = TdzzsWpService.querySflBySwyt(tdzzsProject.getLong("id"), start, end);
                    for (DynamicObject object : listTd) {
                        Long roombasedata = object.getLong("roombasedata_id");
                        DynamicObject roomRevenue = roomMap.get(roombasedata).get(0);
                        int index = getModel().createNewEntryRow(ENTRYENTITY_1);
                        getModel().setValue("roombasedata1", object.get("roombasedata"), index);
                        getModel().setValue("xsyt1", object.get("xsyt"), index);
                        String swyt = object.getString("swyt");
                        getModel().setValue("swyt1", swyt, index);
                        BigDecimal qybhsze = roomRevenue.getBigDecimal("qybhsze");
                        getModel().setValue("qyje1", qybhsze, index);
                        //根据业态匹配税费率
                        BigDecimal xmqssfl = sflMap.getOrDefault(swyt,BigDecimal.ZERO);
                        getModel().setValue("xmqssfl", xmqssfl, index);
                        getModel().setValue("yjsj", qybhsze.multiply(xmqssfl), index);
                    }
                }
            }
            return  false;
        }
        return true;
    }

    /**
     * 设置开始、结束日期
     */
    private void resetDate(String name, Date date) {
        DynamicObject tdzzsProject = (DynamicObject) getModel().getValue(TDZZSPROJECT);
        String paymentdeadline = Optional.ofNullable(tdzzsProject).map(s -> s.getString("paymentdeadline")).orElse("");
        if (date != null) {
            setDate(date, paymentdeadline);
        }
    }

    /**
     * "month" widens the picked day to the first and last day of its month, and "season" widens it
     * to its quarter. Any other unit leaves both dates as they were.
     */
    private void setDate(Date date, String paymentdeadline) {
        if ("month".equals(paymentdeadline)) {
            getModel().setValue(STARTDATE, DateUtils.getFirstDateOfMonth(date));
            getModel().setValue(ENDDATE, DateUtils.getLastDateOfMonth1(date));
        } else if ("season".equals(paymentdeadline)) {
            getModel().setValue(STARTDATE, DateUtils.getFirstDateOfSeason(date));
            getModel().setValue(ENDDATE, DateUtils.getLastDateOfSeason(date));
        }
    }

    /**
     * istax follows the project's tdxsytsftscl and defaults to false without a project. The same
     * flag shows or hides the advconap1 panel.
     */
    private void setIsTax() {
        DynamicObject tdzzsProject = (DynamicObject) getModel().getValue(TDZZSPROJECT);
        Boolean tdxsytsftscl = Optional.ofNullable(tdzzsProject).map(s -> s.getBoolean("tdxsytsftscl")).orElseGet(() -> Boolean.FALSE);
        getModel().setValue(ISTAX, tdxsytsftscl);
        this.getView().setVisible(tdxsytsftscl, new String[]{"advconap1"});
    }

    /**
     * 校验税务组织和土地增值税项目是否为空
     *
     * @param name
     * @return
     */
    private Boolean checkOrgAndProjectIsNull(String name) {
        Object org = getModel().getValue(ORG);
        Object tdzzsproject = getModel().getValue(TDZZSPROJECT);
        if (org == null || tdzzsproject == null) {
            getModel().setValue(name, null);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“税务组织”及“土地增值税项目”。", "TdzzsPreEditPlugin_4", "taxc-tcret", new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * 初始化日期
     *
     * @param tdzzsProject
     */
    private void initDate(DynamicObject tdzzsProject) {
        String limit = tdzzsProject.getString("paymentdeadline");
        if (limit.equals("month")) {
            Date lastMonth = DateUtils.addMonth(new Date(), -1);
            getModel().setValue(STARTDATE, DateUtils.getFirstDateOfMonth(lastMonth));
            getModel().setValue(ENDDATE, DateUtils.getLastDateOfMonth2(lastMonth));
        } else if (limit.equals("season")) {
            Date currentFirstDateOfSeason = DateUtils.getFirstDateOfSeason(new Date());
            Date lastFirstDateOfSeason = DateUtils.addMonth(currentFirstDateOfSeason, -3);
            Date lastEndDateOfSeason = DateUtils.trunc(DateUtils.getLastDateOfSeason(lastFirstDateOfSeason));
            getModel().setValue(STARTDATE, lastFirstDateOfSeason);
            getModel().setValue(ENDDATE, lastEndDateOfSeason);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (TDZZSPROJECT.equals(name)) {
            Object value = getModel().getValue(ORG);
            if (value == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "TdzzsPreEditPlugin_6", "taxc-tcret", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            QFilter filter = new QFilter("taxorg", "=", ((DynamicObject) value).getLong("id"));
            qFilters.add(filter);
        }

    }

    /**
     * 获取实际的填入的税组，并填入
     *
     * @param selectOrgId
     */
    private void doSetTaxOrg(Object selectOrgId, Long orgId) {
        if (selectOrgId != null) {
            getModel().setValue(ORG, selectOrgId);
        } else {
            long currUserId = RequestContext.get().getCurrUserId();
            Long orgid = OrgCheckUtil.setDefaultOrg(orgId, currUserId, getView());
            if (orgid != null) {
                getModel().setValue(ORG, orgid);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if("roombasedata".equals(fieldName) || "roombasedata1".equals(fieldName)){
            EntryGrid source = (EntryGrid)evt.getSource();
            // The row whose link was clicked is used.
            DynamicObject object = (DynamicObject) source.getModel().getEntryEntity(source.getKey()).get(evt.getRowIndex());
            String entryId= object.getDynamicObject(fieldName).getString("id");
            long pkId=(long) getModel().getDataEntity().getLong("id");
            QFilter filter = new QFilter("bizid","=",pkId).and(new QFilter("bizrowtype","=",entryId));
            Map<String, Object> customParams = new HashMap<>(16);
            customParams.put("adjustQFilter", filter.toSerializedString());
            PageShowCommon.showForm(ShowType.Modal, "tcret_tz_adj_record_show", getView(), customParams, this);
        }
    }
}
