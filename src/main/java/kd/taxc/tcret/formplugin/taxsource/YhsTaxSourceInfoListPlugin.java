/*
 * Drives a list page of tcret_yhs_tax_source_info records. When the opener passes orgid and
 * taxType, it presets filter defaults and narrows the query. It shades calctaxamount cells of rows
 * that have adjustment details. Toolbar operations open modal forms for collecting, adding by hand
 * and generating declaration reports, and when those forms close the list is refreshed or reports
 * are generated. The page cache carries isreverse, verifyOrg, selectOrg and declaretype from the
 * filter events to afterDoOperation, and a duplicate-report confirm passes the returned data as
 * JSON to confirmCallBack, which opens the declare home page with it.
 */
package kd.taxc.tcret.formplugin.taxsource;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.declare.DeclareItemServiceHelper;
import kd.taxc.tcret.business.declare.DeclareServiceHelper;
import kd.taxc.tcret.business.declare.engine.EngineModelBuilder;
import kd.taxc.tcret.business.taxsource.YhsTaxSourceServiceHelper;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

/**
 * @Description 印花税税源信息台账
 */
public class YhsTaxSourceInfoListPlugin extends AbstractListPlugin {

    /**
     * 按钮标识，台账采集
     */
    private static final String TAXSOURCEGET = "taxsourceget";
    /**
     * 按钮标识，生成申报表
     */
    private static final String GENERATESBB = "generatesbb";
    /**
     * 按钮标识，手工新增
     */
    private static final String TBLNEW = "tblnew";
    /**
     * 印花税台账采集表单标识，台账采集时，弹出
     */
    private static final String TCRET_YHS_SY_TZCJ = "tcret_yhs_sy_tzcj";

    /**
     * 印花税台帐采集明细，详情打开
     */
    private static final String TCRET_YHS_SY_TZCJMX = "tcret_yhs_sy_tzcjmx";

    /**
     * 印花税台账实体
     */
    private static final String YHS_TAX_SOURCE_INFO = "tcret_yhs_tax_source_info";
    /**
     * 手工新增界面标识
     */
    private static final String TCRET_YHSSYCJ_ADD_HAND = "tcret_yhssycj_add_hand";

    /**
     * Close action id of the report generation form; closedCallBack handles it apart from
     * refreshList, generating reports or raising a duplicate confirm instead of refreshing.
     */
    private static final String TCRET_GENERATE_SBB = "tcret_generate_sbb";

    /**
     * Close action ids after which closedCallBack only refreshes the list.
     */
    private static final List<String> refreshList = Lists.newArrayList(TCRET_YHS_SY_TZCJMX, TCRET_YHS_SY_TZCJ, TCRET_YHSSYCJ_ADD_HAND);


    /**
     * Keys read from the opener's custom params; orgid and taxType together switch the page into
     * reverse mode.
     */
    public static final String ORGID = "orgid";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";

    /**
     * Filter field name and its two preset values: aqsb when taxType is yhsaq, acsb for any other
     * taxType.
     */
    public static final String DECLARETYPE = "declaretype";
    public static final String TAX_TYPE = "taxType";
    public static final String AQSB = "aqsb";
    public static final String ACSB = "acsb";
    public static final String TAXLIMIT = "taxlimit";

    /**
     * Page cache key for the org passed in by the opener; afterDoOperation forwards it to opened
     * forms under "org".
     */
    public static final String VERIFY_ORG = "verifyOrg";

    // 当前界面选择的组织
    public static final String SELECT_ORG = "selectOrg";


    /**
     * Page cache key; in reverse mode it holds the whole custom param map as JSON, otherwise null.
     */
    public static final String ISREVERSE = "isreverse";

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks on toolbarap reach this plugin; the operations handled afterwards arrive
        // through afterDoOperation.
        this.addItemClickListeners("toolbarap");
    }


    /**
     * 过滤条件初始化事件，对默认选择条件进行赋值
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //主要是对日期和征收单位过滤条件的处理（根据细节等外部传下来的参数进行过滤）
        boolean isReverse = false;
        String taxType = null;
        // Params set by whoever opened this list; they drive every default below.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object ordId = customParams.get("orgid");
        // Reverse mode needs both orgid and taxType to be non-blank strings.
        isReverse = isReverse(customParams);
        // The JSON snapshot is later sent to the opened forms under isreverse, so they receive the
        // original parameters.
        getPageCache().put("isreverse", isReverse ? SerializationUtils.toJsonString(customParams) : null);
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        boolean putOrgInCache = false;
        // Each column takes at most one branch: the org.id column only gets the org default and
        // never the tax-type defaults.
        for (FilterColumn filterColumn : filterColumnList) {
            if (ordId != null && (filterColumn.getFieldName()).equals("org.id") && filterColumn instanceof CommonFilterColumn) {
                filterColumn.setDefaultValue(ordId.toString());
                putOrgInCache = true;
            } else if (isReverse) {
                taxType = (String) customParams.get("taxType");
                // taxType cannot be null here because reverse mode requires it to be non-blank.
                if (taxType.equals("yhsaq")) {//按期
                    if (filterColumn.getFieldName().equals(SKSSQQ)) {
                        // The period range column gets both ends, e.g. skssqq and skssqz strings
                        // from the opener become the from and to defaults.
                        filterColumn.setDefaultValues(new Object[]{customParams.get(SKSSQQ), customParams.get(SKSSQZ)});
                    }
                    if (filterColumn.getFieldName().equals(TAXLIMIT)) {
                        // Tax limit default is derived by DateUtils from the same two dates parsed
                        // back from strings.
                        filterColumn.setDefaultValue(DateUtils.getTaxLimit(DateUtils.stringToDate((String) customParams.get(SKSSQQ)), DateUtils.stringToDate((String) customParams.get(SKSSQZ))));
                    }
                    if (filterColumn.getFieldName().equals(DECLARETYPE)) {
                        filterColumn.setDefaultValue(AQSB);
                    }
                } else {//按次
                    if (filterColumn.getFieldName().equals(DECLARETYPE)) {
                        filterColumn.setDefaultValue(ACSB);
                    }
                }
            }
        }
        // verifyOrg and selectOrg are seeded only when an org filter column actually received the
        // passed org.
        if (putOrgInCache) {
            getPageCache().put(VERIFY_ORG, (String) ordId);
            getPageCache().put(SELECT_ORG, (String) ordId);
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<QFilter> qFilters = e.getQFilters();
        // Applies only in reverse mode with taxType yhsac; other callers see the unrestricted
        // list.
        if (isReverse(customParams) && "yhsac".equals(customParams.get("taxType"))) {
            String sbbid = String.valueOf(customParams.get("sbbid"));
            // Keeps rows tied to the given report or not tied to any, e.g. sbbid "123" gives sbbid
            // in (123, 0).
            qFilters.add(new QFilter("sbbid", "in", Lists.newArrayList(Long.parseLong(sbbid), 0L)));
            // 只显示税款所属期止不晚于传入所属期止当天的台账
            qFilters.add(new QFilter("skssqz", "<=", DateUtils.getDayLast(DateUtils.stringToDate((String) customParams.get("skssqz")))));
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        List<QFilter> qFilters = args.getFilterParameter().getQFilters();
        // Caches the value of the first declaretype filter; if filters exist but none is on
        // declaretype, the previous cached value is kept.
        if (!CollectionUtils.isEmpty(qFilters)) {
            Optional<QFilter> optional =  qFilters.stream().filter(s -> s.getProperty().equals(DECLARETYPE)).findFirst();
            optional.ifPresent(qFilter ->  getPageCache().put("declaretype", qFilter.getValue().toString()));
        } else {
            getPageCache().put("declaretype", "");
        }

        List<Long> selectOrgIds = args.getSelectMainOrgIds();
        // selectOrg is set only for exactly one chosen main org; none or several, e.g. two orgs,
        // leave it as an empty string.
        if (selectOrgIds != null && selectOrgIds.size() == 1) {
            getPageCache().put(SELECT_ORG, String.valueOf(selectOrgIds.get(0)));
        } else {
            getPageCache().put(SELECT_ORG, "");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 数据来源于台账采集的单元格
        List<CellStyle> cslist = new ArrayList<>();
        // Shades calctaxamount cells by tracing each row: row id to tax source, org plus
        // gathernumber to account fb records, their orignalid to account serialno, and serialno to
        // adjust details; adjust details whose ruleid is the row id also count.
        BillList bl = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection collection = bl.getCurrentListAllRowCollection();
        List<Long> idList = (List)collection.stream().map((a) -> {
            return (Long)a.getPrimaryKeyValue();
        }).collect(Collectors.toList());
        // Maps record id to list row key for setting cell styles; duplicate ids keep the first row
        // key.
        Map<Long, Integer> idMap = (Map)collection.stream().collect(Collectors.toMap((a) -> {
            return (Long)a.getPrimaryKeyValue();
        }, (b) -> {
            return b.getRowKey();
        }, (m, n) -> {
            return m;
        }));
        // Loads all needed records in a few batch queries up front, then matches them in memory
        // per row.
        DynamicObjectCollection taxSourceCollection = YhsTaxSourceServiceHelper.getTaxSource(idList);
        List<String> gathernumberList = (List)taxSourceCollection.stream().map((a) -> {
            return a.getString("gathernumber");
        }).collect(Collectors.toCollection(ArrayList::new));
        List<Long> orgList = (List)taxSourceCollection.stream().map((a) -> {
            return a.getLong("org");
        }).collect(Collectors.toList());
        DynamicObjectCollection accountFbCollection = YhsTaxSourceServiceHelper.getAccountFb(orgList, gathernumberList);
        // Group key is org id concatenated with taxsourceno, e.g. org 100 and "A1" give "100A1",
        // matched below against org plus gathernumber.
        Map<String, List<DynamicObject>> map = (Map)accountFbCollection.stream().collect(Collectors.groupingBy((o) -> {
            return o.getLong("org") + o.getString("taxsourceno");
        }));
        List<Long> orignalidList = (List)accountFbCollection.stream().map((a) -> {
            return a.getLong("orignalid");
        }).collect(Collectors.toList());
        DynamicObjectCollection accountCollection = YhsTaxSourceServiceHelper.getAccount(orignalidList);
        List<String> serialnoList = (List)accountCollection.stream().map((a) -> {
            return a.getString("serialno");
        }).collect(Collectors.toList());
        DynamicObjectCollection adjustDetailCollection = YhsTaxSourceServiceHelper.getAdjustDetail(serialnoList);
        DynamicObjectCollection adjustDetailBySyxxCollection = YhsTaxSourceServiceHelper.getAdjustDetailBySyxxId(idList);

        for (DynamicObject object : taxSourceCollection) {
            // A row with no matching account fb group is never shaded, even if adjust details
            // reference it by ruleid.
            if (map.get(object.getLong("org") + object.getString("gathernumber")) != null) {
                List<Long> orignalids = map.get(object.getLong("org") + object.getString("gathernumber")).stream().map((a) -> {
                    return a.getLong("orignalid");
                }).collect(Collectors.toList());
                // Narrows the batch-loaded accounts to those whose id is one of this row's
                // orignalid values.
                List<String> serialnos = (List)accountCollection.stream().filter((a) -> {
                    return orignalids.contains(a.getLong("id"));
                }).map((a) -> {
                    return a.getString("serialno");
                }).collect(Collectors.toList());
                List<DynamicObject> dynamicObjects = (List)adjustDetailCollection.stream().filter((a) -> {
                    return serialnos.contains(a.getString("serialno"));
                }).collect(Collectors.toList());
                List<DynamicObject> dynamicObjectsBySyxx = (List)adjustDetailBySyxxCollection.stream().filter((a) -> {
                    // Adjust details tied directly to this record are found by comparing ruleid
                    // with the record id as a string.
                    return object.get("id").toString().equals(a.getString("ruleid"));
                }).collect(Collectors.toList());
                // One matching adjust detail from either source is enough to shade the cell.
                if (dynamicObjects.size() > 0 || dynamicObjectsBySyxx.size() > 0) {
                    CellStyle cs = new CellStyle();
                    cs.setFieldKey("calctaxamount");
                    cs.setBackColor("#DCFAE4");
                    cs.setRow((Integer)idMap.get(object.getLong("id")));
                    cslist.add(cs);
                }
            }
        }

        // All styles are applied in one call after the loop.
        bl.setCellStyle(cslist);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        // Parameters shared by every form opened below; selectOrg starts from the cache.
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("org", getPageCache().get(VERIFY_ORG));
        customParams.put(ISREVERSE, getPageCache().get(ISREVERSE));
        customParams.put(SELECT_ORG, getPageCache().get(SELECT_ORG));
        BillList list = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection rowInfos = list.getSelectedRows();
        // The first selected row's main org overrides the cached selectOrg, so the opened form
        // follows the user's selection.
        if (rowInfos != null && rowInfos.size() > 0) {
            Long mainOrgId = rowInfos.get(0).getMainOrgId();
            customParams.put(SELECT_ORG, String.valueOf(mainOrgId));
        }
        String billFormId = (String) getView().getFormShowParameter().getCustomParams().get("billFormId");
        // Each branch first records an operation entry through OperatorDialogUtils with the
        // caller's billFormId, then opens its form modally with this plugin as close listener.
        if ("taxsourceget".equals(itemKey)) {
            String operateName = ResManager.loadKDString("台账采集", "YhsTaxSourceInfoListPlugin_1", "taxc-tcret", new Object[0]);
            String operateDescription = ResManager.loadKDString("印花税税源信息台账采集页面打开成功。", "YhsTaxSourceInfoListPlugin_2", "taxc-tcret", new Object[0]);
            OperatorDialogUtils.operateDialog("ccxws", billFormId, operateName, operateDescription);
            PageShowCommon.showForm(ShowType.Modal, "tcret_yhs_sy_tzcj", this.getView(), customParams, this);
        } else if ("tblnew".equals(itemKey)) {
            String operateName = ResManager.loadKDString("手工新增", "YhsTaxSourceInfoListPlugin_3", "taxc-tcret", new Object[0]);
            String operateDescription = ResManager.loadKDString("新增印花税税源页面打开成功。", "YhsTaxSourceInfoListPlugin_4", "taxc-tcret", new Object[0]);
            OperatorDialogUtils.operateDialog("ccxws", billFormId, operateName, operateDescription);
            // Manual add also gets a caption, the target entity and the declaretype cached by the
            // last search.
            customParams.put("customCaption", ResManager.loadKDString("新增印花税税源", "YhsTaxSourceInfoListPlugin_0", "taxc-tcret", new Object[0]));
            customParams.put("entity", "tcret_yhs_tax_source_info");
            customParams.put("declaretype", getPageCache().get("declaretype"));
            PageShowCommon.showForm(ShowType.Modal, "tcret_yhssycj_add_hand", this.getView(), customParams, this);
        } else if ("generatesbb".equals(itemKey)) {
            String operateName = ResManager.loadKDString("生成申报表", "YhsTaxSourceInfoListPlugin_5", "taxc-tcret", new Object[0]);
            String operateDescription = ResManager.loadKDString("生成申报表页面打开成功。", "YhsTaxSourceInfoListPlugin_6", "taxc-tcret", new Object[0]);
            OperatorDialogUtils.operateDialog("ccxws", billFormId, operateName, operateDescription);
            PageShowCommon.showForm(ShowType.Modal, "tcret_generate_sbb", this.getView(), customParams, this);
        }


    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // After collecting, viewing details or adding by hand, the list is reloaded to show the
        // changed records.
        if (refreshList.contains(actionId)) {
            BillList list = (BillList)this.getControl("billlistap");
            list.refresh();
        } else if (TCRET_GENERATE_SBB.equals(actionId)) {
            // Data returned by the report generation form; a cancelled close returns null and
            // nothing happens.
            Map<String, Object> custom = (Map<String, Object>) e.getReturnData();
            if (custom != null) {
                custom.put("generatefrom", "yhs");
                Map<String, String> dateMap = (Map<String, String>) custom.get("dateMap");
                String orgid = (String) custom.get("orgid");
                String taxofficeid = (String) custom.get("taxoffice");
                Date declareDate = (Date) custom.get("declaremonth");
                // A missing orgid or taxoffice becomes 0L for the queries below.
                Long orgId = orgid != null ? Long.parseLong(orgid) : 0L;
                Long taxofficeId = taxofficeid != null  ? Long.parseLong(taxofficeid) : 0L;

                // 查询已存在的印花税申报表
                DynamicObjectCollection yhsSbbCollection = YhsTaxSourceServiceHelper.queryYhsSbbCollection(orgId, taxofficeId);
                // Without dateMap neither the duplicate check nor generation runs.
                if (dateMap != null) {
                    // An existing report clashes when its formatted "start-end" period string is a
                    // key of dateMap; reports missing either date are ignored.
                    List<DynamicObject> dynamicObjects = yhsSbbCollection.stream().filter(a -> a.getDate("skssqq") != null && a.getDate("skssqz") != null).
                            filter(a -> dateMap.containsKey(DateUtils.format(a.getDate("skssqq")) + "-" + DateUtils.format(a.getDate("skssqz")))).collect(Collectors.toList());
                    // On a clash nothing is generated; the confirm lists the clashing bill numbers
                    // joined by "、" and carries the return data, marked generatefrom yhs, as JSON.
                    if (dynamicObjects.size() > 0) {
                        Set<String> billnos = dynamicObjects.stream().map(a -> a.getString("billno")).collect(Collectors.toSet());
                        String billno = String.join("、", billnos);
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("sbbconfirm", this);
                        MessageBoxOptions options = MessageBoxOptions.OKCancel;
                        String title = String.format(ResManager.loadKDString("生成申报失败，已存在“印花税”申报数据（申报表编号：%s），不支持重复申报，是否跳转申报表编辑界面？",
                                "YhsTaxSourceInfoListPlugin_7", "taxc-tcret", new Object[0]), billno);
                        Map<Integer, String> btnNameMaps = new HashMap<>();
                        String customValue = SerializationUtils.toJsonString(custom);
                        this.getView().showConfirm(title, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps, customValue);
                    } else {
                        // 调用生成申报表生成逻辑
                        boolean yhssplitdeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "yhssplitdeclare", orgId);
                        EngineModel engineModel = EngineModelBuilder.buildEngineModel(orgid, taxofficeId, declareDate);
                        DynamicObjectCollection yhsDeclareItemList = DeclareItemServiceHelper.queryYhsList(engineModel.getCustom());
                        // Split mode calls generate once per distinct taxtype group, e.g. items of
                        // two tax types give two calls; otherwise all items go in one call.
                        if (yhssplitdeclare) {
                            Map<String, List<DynamicObject>> groupedDeclareItems = yhsDeclareItemList.stream()
                                    .collect(Collectors.groupingBy(item -> item.getString("taxtype")));
                            for (Map.Entry<String, List<DynamicObject>> entry : groupedDeclareItems.entrySet()) {
                                List<DynamicObject> declareItems = entry.getValue();
                                DeclareServiceHelper.generate(false, engineModel, declareItems, "", null);
                            }
                        } else {
                            DeclareServiceHelper.generate(false, engineModel, yhsDeclareItemList, "", null);
                        }
                        // 生成申报单超链接整理（申报单号）
                        PbtDeclareUtil.declareReportHyperLink(orgid, taxofficeId, declareDate, "yhs", this.getView());
                    }
                }
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String fieldKey = messageBoxClosedEvent.getCallBackId();
        if ("sbbconfirm".equals(fieldKey)) {
            // Only a Yes result opens the declare home page, in a new main tab with the restored
            // return data.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                String customValue = messageBoxClosedEvent.getCustomVaule();
                if (customValue != null) {
                    Map<String, Object> custom = (Map<String, Object>) SerializationUtils.fromJsonString(customValue, Map.class);
                    // 跳转申报表编辑界面
                    PageShowCommon.showForm(ShowType.MainNewTabPage, "tcret_pbt_declare_home", this.getView(), custom, this);
                }
            }
        }
    }


    /**
     * 台账台账超链接，采集来源是台账采集的，计税依据需要支持下钻到台账采集明细界面
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The record is reloaded in full because fields such as datasource, gathernumber and
        // sbbid.billstatus are read from it.
        BillList list = (BillList)this.getControl("billlistap");
        ListSelectedRow rowInfo = list.getCurrentSelectedRowInfo();
        String fieldName = args.getFieldName();
        DynamicObject object = BusinessDataServiceHelper.loadSingle(rowInfo.getPrimaryKeyValue(), "tcret_yhs_tax_source_info");
        if (object != null) {
            String datasource = object.getString("datasource");
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("billid", rowInfo.getPrimaryKeyValue());
            // Only records whose datasource is fromacc get custom handling, which cancels the
            // default hyperlink behaviour; other records keep it.
            if (StringUtil.equals("fromacc", datasource)) {
                args.setCancel(true);
                customParams.put("datasource", datasource);
                customParams.put("fieldname", fieldName);
                // Org, period dates, original amount and gathernumber as serialno give the detail
                // form enough to rebuild the collected rows.
                customParams.put("org", String.valueOf(object.get("org.id")));
                customParams.put("skssqq", DateUtils.format(object.getDate("skssqq")));
                customParams.put("skssqz", DateUtils.format(object.getDate("skssqz")));
                customParams.put("originalamount", object.getBigDecimal("calctaxamount"));
                customParams.put("serialno", object.getString("gathernumber"));
                // 获取申报单状态
                customParams.put("sbbbillstatus", object.getString("sbbid.billstatus"));
                // The calctaxamount link opens the detail modal, whose close refreshes the list
                // through refreshList.
                if ("calctaxamount".equals(fieldName)) {
                    PageShowCommon.showForm(ShowType.Modal, "tcret_yhs_sy_tzcjmx", this.getView(), customParams, this);
                }
                // 凭证号超链接，打开台账单据
                if ("vouchernum".equals(fieldName)) {
                    // The vouchernum link opens this same record in edit status in a new tab.
                    openRuleForm("tcret_yhs_tax_source_info", object.get("id"), customParams);
                }
            }
        }
    }


    /**
     * 在新页签打开单据表单
     *
     * @param formId       表单标识
     * @param pkid         单据id，为空时以新增状态打开
     * @param customParams 打开表单传递参数
     */
    public void openRuleForm(String formId, Object pkid, Map<String, Object> customParams) {
        // The close callback uses formId as its action id, so closedCallBack receives the form id
        // when the tab closes.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(formId);
        if (pkid == null) {
            showParameter.setBillStatus(BillOperationStatus.ADDNEW);
        } else {
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setPkId(pkid);
        }

        showParameter.setCustomParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * True only when orgid and taxType are both non-blank strings, e.g. orgid "1001" with taxType
     * "" gives false.
     */
    private boolean isReverse(Map<String, Object> customParams) {
        String org = (String) customParams.get(ORGID);
        String taxType = (String) customParams.get(TAX_TYPE);
        return StringUtil.isNotBlank(org) && StringUtil.isNotBlank(taxType);
    }
}
