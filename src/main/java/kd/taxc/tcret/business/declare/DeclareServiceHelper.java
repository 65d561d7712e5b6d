/*
 * Builds tax declaration reports for an organization, period and tax office, and checks whether
 * existing stamp-tax reports are older than their source data. generate(DeclareRequest) loads the
 * pending declare items and picks the calculation scheme flag. It then calls the batch generate
 * once for a combined declaration, or once per item group. The batch generate creates the main
 * bill inside a transaction and stores its fields in the shared EngineModel. It then runs a
 * calculation engine, asks the remote bdtaxr DeclareService to build the report, and performs
 * write-backs, sending a sync message only after the transaction ends without error.
 * checkSbbwithYhs compares the modify times of stamp-tax accounts and sources with those of each
 * report.
 */
package kd.taxc.tcret.business.declare;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.mq.datasynchronize.DataSynchronizeMQSender;
import kd.taxc.bdtaxr.common.mq.datasynchronize.SynchronizeParam;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.tcret.business.declare.engine.EngineModelBuilder;
import kd.taxc.tcret.business.draft.DraftDateService;
import kd.taxc.tcret.business.draft.DraftWriteBackService;
import kd.taxc.tcret.business.taxsource.TdsTaxSourceServiceHelper;
import kd.taxc.tcret.business.taxsource.writeback.TaxSourceWriteBackService;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

import org.apache.commons.lang.StringUtils;

/**
 * description: 申报报表生成服务
 *
 */
public class DeclareServiceHelper {

    /**
     * Used only in the batch generate's catch block, to log the failure before it is rethrown.
     */
    private static final Log LOGGER = LogFactory.getLog(DeclareServiceHelper.class);
    /**
     * Marker stored in ywjsfa when getNoYwjsfaList returns an empty list; the batch generate
     * compares against it to choose the draft engine path and the draft write-back.
     */
    private static final String YWJSFA_ENBALE = "1";

    /**
     * Throws KDBizException when there are no items, on a calculation scheme mismatch, or when no
     * group produced a report. The returned dates come from engineModel after the batch calls have
     * overwritten them, so in grouped mode the last group that was generated supplies them.
     */
    public static Map<String, Object> generate(DeclareRequest requestVo) {
        EngineModel engineModel = EngineModelBuilder.buildEngineModel(requestVo);
        Map<String, Object> paramsMap = new HashMap<>();
        // Items are looked up by the engine model's custom map, so the request must already be
        // turned into an EngineModel.
        DynamicObjectCollection declareItemList = DeclareItemServiceHelper.queryList(engineModel.getCustom());
        if (EmptyCheckUtils.isEmpty(declareItemList)) {
            throw new KDBizException(ResManager.loadKDString("无待申报项目，无法生成申报表",
                    "DeclareServiceHelper_0", "taxc-tcret", new Object[0]));
        }
        List<String> taxTypeList = DraftDateService.getTaxTypesByDeclareItemCollection(declareItemList);
        List<String> draftTaxTypeList = DraftDateService.getDraftTaxTypes(taxTypeList);

        String declareMonth = (String) engineModel.getValue("declaremonth");
        String taxoffice = (String) engineModel.getValue("taxoffice");
        // Existing records for this org, month and tax office, used only to drop items whose tax
        // type already has a record.
        DynamicObjectCollection collection = PbtDeclareUtil.queryAllRecord(OperationStatus.VIEW, engineModel.getOrgId(), declareMonth, taxoffice);
        List<DynamicObject> taxTypes = new ArrayList<>(16);
        // Keeps each item whose tax type matches no record, or every item when there are no
        // records; for example, items A and B with a record for A leave taxTypes = [B].
        for (DynamicObject dynamicObject : declareItemList) {
            if (!CollectionUtils.isEmpty(collection)) {
                DynamicObject col = collection.stream()
                        .filter(e -> e.getString("taxtype")
                        .equals(dynamicObject.getString("taxtype"))).findFirst().orElse(null);

                if (col == null) {
                    taxTypes.add(dynamicObject);
                }
            } else {

                taxTypes.add(dynamicObject);
            }

        }
        // Only items without an existing record are passed here; when the result is empty, the
        // whole request runs with ywjsfa = "1".
        List<String> noYwjsfaList = DraftDateService.getNoYwjsfaList(Long.parseLong(requestVo.getOrgId()), taxTypes);
        String ywjsfa = "";
        if (CollectionUtils.isEmpty(noYwjsfaList)) {
            ywjsfa = YWJSFA_ENBALE;
        }
        // Only sizes are compared, not contents; with 3 tax types and 3 returned entries the list
        // is cleared, so no error is raised and ywjsfa stays empty, while 1 returned entry out of
        // 3 is kept.
        if (!CollectionUtils.isEmpty(noYwjsfaList) && noYwjsfaList.size() == taxTypeList.size()) {
            noYwjsfaList = new ArrayList<>(0);
        }
        List<String> noYwjsfaNameList = new ArrayList<>(noYwjsfaList.size());
        // A partial mismatch is fatal only for combined declaration. Each listed code is resolved
        // through the item's taxtype combo property, so two items with the same tax type add the
        // name twice.
        if (!CollectionUtils.isEmpty(noYwjsfaList) && Boolean.TRUE.equals(requestVo.getCombineDeclare())) {
            for (String noYwjsfa : noYwjsfaList) {
                for (DynamicObject obj : declareItemList) {
                    if (noYwjsfa.equals(obj.get("taxtype"))) {
                        noYwjsfaNameList.add(((ComboProp) obj.getDynamicObjectType()
                                .getProperty("taxtype")).getItemByName(noYwjsfa));
                    }
                }
            }
            // The message lists the mismatched items joined by "、".
            throw new KDBizException(String.format(ResManager.loadKDString("选择“申报项目：%s”对应的业务“计税方案”不一致，请重新选择“申报项目”。",
                    "PbtDeclareHomePlugin_36", "taxc-tcret", new Object[0]),
                    Joiner.on("、").join(noYwjsfaNameList)));
        }

        // Combined mode makes one batch call that throws if the report exists; otherwise items are
        // grouped by getItemGroupFunction and each group is generated separately.
        if (Boolean.TRUE.equals(requestVo.getCombineDeclare())) {
            generate(true, engineModel, declareItemList, ywjsfa, draftTaxTypeList);
        } else {
            boolean success = false; // 是否存在成功的分品目申报
            boolean containTaxcatetory = false; //是否传入了品目参数
            // 分发类型、品目生成申报表
            Map<String, List<DynamicObject>> groupedDeclareItems = declareItemList.stream().collect(Collectors.groupingBy(getItemGroupFunction(requestVo.getOrgId())));
            // When a comma-separated taxcatetory filter is given, a group is skipped unless its
            // key maps through getBaseTaxIdByCategory to a listed id; containTaxcatetory records
            // that at least one group was attempted.
            for (Map.Entry<String, List<DynamicObject>> entry : groupedDeclareItems.entrySet()) {
                if (StringUtils.isNotBlank(requestVo.getTaxcatetory())) {
                    List<String> taxcatetoryList = Arrays.stream(requestVo.getTaxcatetory().split(",")).collect(Collectors.toList());
                    if (!taxcatetoryList.contains(TcretTaxTypeEnum.getBaseTaxIdByCategory(entry.getKey()))) {
                        continue;
                    }
                }
                List<DynamicObject> declareItems = entry.getValue();
                boolean generated = generate(false, engineModel, declareItems, ywjsfa, draftTaxTypeList);
                // The batch generate returns false when the group's report already exists, so
                // success becomes true if any group produced a report.
                success = Boolean.logicalOr(success, generated);
                containTaxcatetory = true;
            }
            // No group attempted gives the "no items" error; groups attempted but all already
            // existing give the "already exists" error; a partial success returns normally.
            if (!success) {
                if (!containTaxcatetory) {
                    throw new KDBizException(ResManager.loadKDString("无待申报项目，无法生成申报表。",
                            "DeclareServiceHelper_3", "taxc-tcret", new Object[0]));
                }
                throw new KDBizException(ResManager.loadKDString("已存在对应属期申报表，无需再次生成。",
                        "DeclareServiceHelper_1", "taxc-tcret", new Object[0]));
            }
        }
        // Parsed from the start and end dates that the batch generate set from the declare items.
        paramsMap.put("skssqq", DateUtils.stringToDate(engineModel.getStartDate()));
        paramsMap.put("skssqz", DateUtils.stringToDate(engineModel.getEndDate()));
        return paramsMap;
    }

    /**
     * Returns false only in non-combined mode when the report already exists; in combined mode
     * that case throws. Returns true after a report is generated and the sync message is sent, and
     * throws KDBizException on any failure inside the transaction.
     */
    public static boolean generate(boolean combineDeclare, EngineModel engineModel, List<DynamicObject> declareItemList, String ywjsfa, List<String> draftTaxTypeList) {
        // A non-combined batch returns false instead of throwing, so the caller can go on to the
        // other groups.
        boolean itemsExists = RequestValidator.checkDeclareItemsExists(combineDeclare, engineModel, declareItemList);
        if (itemsExists) {
            if (combineDeclare) {
                throw new KDBizException(ResManager.loadKDString("已存在对应属期申报表，无需再次生成。",
                        "DeclareServiceHelper_1", "taxc-tcret", new Object[0]));
            } else {
                return false;
            }
        }
        // 创建主表单据
        try (TXHandle handle = TX.required()) {
            // Any exception inside marks the transaction for rollback, so the main bill created
            // below is discarded with everything else.
            try {
                String orgId = engineModel.getOrgId();
                String declaredate = (String) engineModel.getValue("declaremonth");
                String taxoffice = (String) engineModel.getValue("taxoffice");
                // The bill's number, id and flags are copied into the engine model's custom map,
                // which is the map the engines below receive.
                DynamicObject tcretDeclareMain = PbtDeclareUtil.createTcretDeclareMain(declaredate, taxoffice, declareItemList, orgId, "2");
                String sbbId = tcretDeclareMain.getString("sbbid");
                String isxxwlqy = tcretDeclareMain.getString("isxxwlqy");
                String transregional = tcretDeclareMain.getString("transregional");
                engineModel.addCustom("declarenumber", tcretDeclareMain.getString("billno"));
                engineModel.addCustom("sbbid", sbbId);
                engineModel.addCustom("detaildeclare", tcretDeclareMain.getString("detaildeclare"));
                engineModel.addCustom("isxxwlqy", isxxwlqy);
                engineModel.addCustom("detaildeclare", tcretDeclareMain.getString("detaildeclare"));
                engineModel.addCustom("transregional", transregional);

                // Overwrites the engine model dates with the period derived from these items;
                // buildRequestModel and the outer generate read them afterwards.
                Map<String, String> skssqzMap = PbtDeclareUtil.getSkssqzMap(declareItemList);
                engineModel.setStartDate(skssqzMap.get("skssqq"));
                engineModel.setEndDate(skssqzMap.get("skssqz"));
                //计算报表
                Map<String, List<Long>> draftIdMap = new HashMap<>(6);
                List<String> taxtypeList = declareItemList != null ? declareItemList.stream().map(s -> s.getString("taxtype")).collect(Collectors.toList()) : new ArrayList<>();
                //判断是否跨区域
                BaseResult transregionalResult = TdsTaxSourceServiceHelper.checkTransregional(orgId, taxoffice, declaredate, transregional, taxtypeList);
                // A false result aborts with the checker's message; the catch block then rolls
                // back.
                if (!(boolean) transregionalResult.getData()) {
                    throw new KDBizException(transregionalResult.getMessage());
                }
                // Tax types that keep the plain engine in a non-combined batch even when the
                // scheme flag is "1"; only the first item's tax type is checked.
                List<String> tcretTaxTypeEnums = Arrays.asList(TcretTaxTypeEnum.TAXTYPE_FCS_HIRE.getTaxtype(), TcretTaxTypeEnum.TAXTYPE_FCS_PRICE.getTaxtype(), TcretTaxTypeEnum.TAXTYPE_FCS_TDS.getTaxtype(), TcretTaxTypeEnum.TAXTYPE_CCS_CB.getTaxtype(), TcretTaxTypeEnum.TAXTYPE_CCS_CL.getTaxtype());
                // With flag "1", combined batches and non-combined batches whose first tax type is
                // not in the list go through the draft source check and the draft engine, which
                // returns draft ids; every other case runs the plain engine and leaves draftIdMap
                // empty.
                if (YWJSFA_ENBALE.equals(ywjsfa)) {
                    if (!combineDeclare && declareItemList != null && !CollectionUtils.isEmpty(declareItemList) && tcretTaxTypeEnums.contains(declareItemList.get(0).get("taxtype"))) {
                        PbtDeclareUtil.runEngine(declareItemList, engineModel.getCustom());
                    } else {
                        BaseResult baseResult = DraftDateService.checkDraftSourceInfo(Long.parseLong(orgId), isxxwlqy, DateUtils.stringToDate2(declaredate), Long.parseLong(taxoffice), declareItemList);
                        if (!(boolean) baseResult.getData()) {
                            throw new KDBizException(baseResult.getMessage());
                        }
                        draftIdMap = PbtDeclareUtil.runDraftEngine(declareItemList, engineModel.getCustom());
                    }
                } else {
                    PbtDeclareUtil.runEngine(declareItemList, engineModel.getCustom());
                }
                // Must run after the custom values and dates above are set, because the request
                // reads sbbid, declarenumber and both dates from the engine model.
                DeclareRequestModel requestModel = buildRequestModel(engineModel);
                // The request is sent as JSON to the bdtaxr generateSbb service, and the JSON
                // reply is parsed; a non-empty error message throws inside the transaction, so it
                // rolls back.
                String result = (String) DispatchServiceHelper.invokeBizService("taxc",
                        "bdtaxr",
                        "DeclareService",
                        "generateSbb",
                        new Object[]{
                            SerializationUtils.toJsonString(requestModel)});
                DeclareResponseModel responseModel = SerializationUtils.fromJsonString(result, DeclareResponseModel.class);
                if (EmptyCheckUtils.isNotEmpty(responseModel.getErrorMessage())) {
                    throw new KDBizException(responseModel.getErrorMessage());
                }

                // Links the draft ids collected by the draft engine to the new report id and bill
                // number; on the plain engine path the map is empty.
                if (YWJSFA_ENBALE.equals(ywjsfa)) {
                    DraftWriteBackService.writeBackDeclareReportInfo(draftIdMap, requestModel.getId(), requestModel.getBillNo(), "editing", "A");
                }
                // Air and water source write-back runs only when this batch includes the hbsaq tax
                // type.
                if (taxtypeList.contains("hbsaq")) {
                    // 航空水运税源回写
                    TaxSourceWriteBackService.writeBackAirWaterSource(requestModel, Long.parseLong(sbbId), taxoffice);
                }
            } catch (Exception e) {
                // The rollback is marked before the rethrow. The caller sees only the message, so
                // the full stack trace is available only in this log entry.
                handle.markRollback();
                LOGGER.error(ResManager.loadKDString("系统异常，请联系管理员查日志分析。",
                        "DeclareServiceHelper_2", "taxc-tcret", new Object[0]), e);
                throw new KDBizException(e.getMessage());
            }
        }
        // Reached only when the transaction block exits normally. It reads sbbid from the engine
        // model the same way buildRequestModel does, and uses the same "ccxws" template type.
        DataSynchronizeMQSender.sendMessage(new SynchronizeParam(Long.parseLong(String.valueOf((Object) engineModel.getValue("sbbid"))), "ccxws", Long.parseLong(engineModel.getOrgId())));
        return true;
    }

    /**
     * 判断是按类型还是品目分组
     */
    private static Function<DynamicObject, String> getItemGroupFunction(String orgId) {
        // The stamp-tax split parameter is read again for every item, using org 0 when orgId is
        // null. With the split on, yhsac and yhsaq items get their own tax type as key and form
        // two batches; otherwise an item is keyed by its category, or by its tax type when the
        // category is empty.
        return item -> {
            String cateGoryByTaxtype = TcretTaxTypeEnum.getCateGoryByTaxtype(item.getString("taxtype"));
            boolean yhssplitdeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "yhssplitdeclare", orgId != null ? Long.parseLong(orgId) : 0);
            if (yhssplitdeclare && ("yhsac".equals(item.getString("taxtype")) ||
                    "yhsaq".equals(item.getString("taxtype")))) {
                //印花税分开申报时，按次、按期各自按类型单独分组
                return item.getString("taxtype");
            }
            return EmptyCheckUtils.isNotEmpty(cateGoryByTaxtype) ?
                    cateGoryByTaxtype : item.getString("taxtype");
        };
    }

    /**
     * Builds an edit request with refresh on and template "ccxws"; the tax office and declare
     * month also go into the extend params under the keys taxauthority and declaredate.
     */
    private static DeclareRequestModel buildRequestModel(EngineModel engineModel) {
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setId(Long.parseLong(String.valueOf((Object) engineModel.getValue("sbbid"))));
        requestModel.setOrgId(Long.parseLong(engineModel.getOrgId()));
        requestModel.setBillNo((String) engineModel.getValue("declarenumber"));
        requestModel.setTemplateType("ccxws");
        requestModel.setSkssqq(engineModel.getStartDate());
        requestModel.setSkssqz(engineModel.getEndDate());
        requestModel.setOperation("edit");
        requestModel.setRefresh(Boolean.TRUE);
        requestModel.addBusinessValue("declaremonth", (String) engineModel.getValue("declaremonth"));
        Map<String, Object> extendParams = new HashMap<>();
        extendParams.put("taxauthority", engineModel.getValue("taxoffice"));
        extendParams.put("declaredate", engineModel.getValue("declaremonth"));
        requestModel.setExtendParams(extendParams);
        return requestModel;
    }

    /**
     * 校验当前申报表对应的印花税台账或者源是否有更新，若有更新，则需要重新生成申报表
     * @param keyList 申报表ID集合
     * @return 错误信息
     */
    public static String checkSbbwithYhs(List<Object> keyList) {
        // A null keyList returns an empty string; otherwise each stale report adds one
        // CRLF-terminated line built from getErrorMsg.
        StringBuilder message = new StringBuilder();
        if (keyList != null) {
            List<String> sbbIds = keyList.stream().map(String::valueOf).collect(Collectors.toList());
            // Only reports with datatype "1" among the given ids are checked.
            DynamicObjectCollection tcretQueryReports = QueryServiceHelper.query("tcret_query_report", "id,billno,org,taxauthority,skssqq,skssqz,billstatus,createtime,modifytime",
                    new QFilter[]{new QFilter("id", "in", keyList), new QFilter("datatype", "=", "1")});
            //找到所有的org和taxauthority
            Set<Long> orgIds = tcretQueryReports.stream().map(s -> s.getLong("org")).collect(Collectors.toSet());
            // The org and tax authority sets limit the account and source queries to the orgs and
            // offices of the reports found.
            Set<Long> taxauthorityIds = tcretQueryReports.stream().map(s -> s.getLong("taxauthority")).collect(Collectors.toSet());
            //根据sbbid找到对应的申报主表数据
            DynamicObjectCollection declareMains = QueryServiceHelper.query("tcret_ccxws_zb_hb", "sbbid,taxtype,sm,startdate,enddate",
                    new QFilter[]{new QFilter("sbbid", "in", sbbIds)});
            // Main rows are keyed by sbbid as a string, matching the report id read with getString
            // below.
            Map<String, List<DynamicObject>> zbMaps = declareMains.stream().collect(Collectors.groupingBy(s -> s.getString("sbbid")));

            //找到所有的印花税台账
            DynamicObjectCollection yhsAccounts = QueryServiceHelper.query("tcret_yhs_tax_account", "org,taxoffice,skssqq,skssqz,declaretype,createtime,modifytime,sbbid",
                    new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("taxoffice", "in", taxauthorityIds)});
            //找到所有的印花税源
            DynamicObjectCollection yhsSources = QueryServiceHelper.query("tcret_yhs_tax_source_info", "org,taxoffice,skssqq,skssqz,declaretype,createtime,modifytime,sbbid",
                    new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("taxoffice", "in", taxauthorityIds)});
            for (DynamicObject queryReport : tcretQueryReports) {
                String sbbid = queryReport.getString("id");
                // Reports without main rows are skipped and produce no message.
                List<DynamicObject> zbs = zbMaps != null ? zbMaps.get(sbbid) : null;
                if (zbs == null) {
                    continue;
                }
                // Main rows are kept when their taxtype equals the localized text returned by
                // getYHS.
                List<DynamicObject> yhsZbs = zbs.stream().filter(s -> getYHS().equals(s.getString("taxtype"))).collect(Collectors.toList());
                // The checks run in order: missing source, newer source, newer period account,
                // newer per-time account. The first hit appends a message and breaks out, so each
                // report adds at most one line.
                for (DynamicObject yhsZb : yhsZbs) {
                    //找到本申报表对应的印花税源
                    List<DynamicObject> yhsSourceBySbbId = yhsSources.stream().filter(s -> sbbid.equals(s.getString("sbbid"))).collect(Collectors.toList());
                    if (EmptyCheckUtils.isEmpty(yhsSourceBySbbId)) {
                        //表示本申报表还没有生成印花税源数据
                        String msg = String.format(getErrorMsg(), queryReport.getString("billno"));
                        message.append(msg).append("\r\n");
                        break;
                    }
                    //校验本申报表对应的印花税源是否有更新，根据org taxoffice skssqq skssqz
                    Optional<DynamicObject> yhsSourceResult = yhsSources.stream().filter(s -> s.getString("org").equals(queryReport.getString("org"))
                            && s.getString("taxoffice").equals(queryReport.getString("taxauthority"))
                            && DateUtils.format(s.getDate("skssqq")).equals(DateUtils.format(yhsZb.getDate("startdate")))
                            && DateUtils.format(s.getDate("skssqz")).equals(DateUtils.format(yhsZb.getDate("enddate")))).filter(s -> judgeTime(s, queryReport)).findFirst();
                    // A source counts when its org, tax office and formatted period start and end
                    // equal those of the report and this main row, and judgeTime returns true.
                    if (yhsSourceResult.isPresent()) {
                        //有印花税源更新
                        String msg = String.format(getErrorMsg(), queryReport.getString("billno"));
                        message.append(msg).append("\r\n");
                        break;
                    }
                    //校验本申报表对应的按期申报印花税台账是否有更新，根据org taxoffice skssqq skssqz
                    Optional<DynamicObject> yhsAccountAqResult = yhsAccounts.stream().filter(s -> "aqsb".equals(s.getString("declaretype"))).filter(s -> s.getString("org").equals(queryReport.getString("org"))
                            && s.getString("taxoffice").equals(queryReport.getString("taxauthority"))
                            && DateUtils.format(s.getDate("skssqq")).equals(DateUtils.format(yhsZb.getDate("startdate")))
                            && DateUtils.format(s.getDate("skssqz")).equals(DateUtils.format(yhsZb.getDate("enddate")))).filter(s -> judgeTime(s, queryReport)).findFirst();
                    // The same matching is applied to accounts with declare type "aqsb".
                    if (yhsAccountAqResult.isPresent()) {
                        //有印花税台账更新
                        String msg = String.format(getErrorMsg(), queryReport.getString("billno"));
                        message.append(msg).append("\r\n");
                        break;
                    }
                    //校验本申报表对应的按次申报印花税台账是否有更新，根据org taxoffice skssqz
                    Optional<DynamicObject> yhsAccountAcResult = yhsAccounts.stream().filter(s -> "acsb".equals(s.getString("declaretype")))
                            .filter(s -> s.getString("org").equals(queryReport.getString("org"))
                            && s.getString("taxoffice").equals(queryReport.getString("taxauthority"))
                            && DateUtils.format(s.getDate("skssqz")).equals(DateUtils.format(yhsZb.getDate("enddate")))).filter(s -> judgeTime(s, queryReport)).findFirst();
                    // Accounts with declare type "acsb" are matched on org, tax office and period
                    // end only; their start date is not compared.
                    if (yhsAccountAcResult.isPresent()) {
                        //有印花税台账更新
                        String msg = String.format(getErrorMsg(), queryReport.getString("billno"));
                        message.append(msg).append("\r\n");
                        break;
                    }
                }
            }
        }
        return message.toString();
    }

    /**
     * Returns localized text that serves as the comparison value for the main row tax type.
     */
    private static String getYHS() {
        return ResManager.loadKDString("印花税", "DeclareServiceHelper_4", "taxc-tcret", new Object[0]);
    }

    /**
     * The template has one %s, which is filled with the report's bill number.
     */
    private static String getErrorMsg() {
        return ResManager.loadKDString("申报表（编号：%s）：该申报表对应的“印花税台账”或者“印花税税源”有更新，请重新计算申报表。", "DeclareServiceHelper_5", "taxc-tcret", new Object[0]);
    }

    /**
     * 判断印花税台账或税源的更新时间是否大于当前申报表的更新时间
     * @param yhsObject 印花税台账或者印花税税源
     * @param sbb       印花税申报表
     * @return 任一更新时间为空或台账/税源更新较晚时返回true
     */
    private static boolean judgeTime(DynamicObject yhsObject, DynamicObject sbb) {
        // With both times present, the comparison is strict: a source modified at 10:05 against a
        // report at 10:00 gives true, and equal times give false.
        if (yhsObject.getDate("modifytime") != null && sbb.getDate("modifytime") != null) {
            return yhsObject.getDate("modifytime").compareTo(sbb.getDate("modifytime")) > 0;
        }
        return true;
    }
}
