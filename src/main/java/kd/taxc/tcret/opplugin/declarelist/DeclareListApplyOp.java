/*
 * Confirms declaration for a batch of selected tax declaration reports during the "apply"
 * operation. It reloads each report and checks that it is audited (status "C") and in the editing
 * or declarefailed declare status, then stamps each passing report as declared. Any failing report
 * makes the whole batch fail with one combined message, and nothing is saved. When all reports
 * pass, a deferred-pay business service is called, the reports are saved, a PAY message is sent
 * for each report that has a pay record, and draft data is written back. After the transaction, a
 * change event is fired for the operation.
 */
package kd.taxc.tcret.opplugin.declarelist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tcret.business.draft.DraftWriteBackService;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description: 申报列表：确认申报事件
 */
public class DeclareListApplyOp extends AbstractOperationServicePlugIn {
    private static final String TCRET_QUERY_REPORT = "tcret_query_report";
    /**
     * Platform line separator put after each per-report error, so a failed batch lists one report
     * per line.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operateKey = args.getOperationKey();
        if ("apply".equals(operateKey)) {
            StringBuilder message = new StringBuilder();
            // 拼接批量提交返回结果
            DynamicObject[] dataEntities = args.getDataEntities();
            // Primary keys of the selected rows; they drive the reload below and also the draft
            // write-back at the end, which covers every selected report.
            List<Object> pkIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());

            // Reloads the reports by key as full tcret_query_report entities, giving access to
            // org, billstatus, declarestatus and the fields set below.
            DynamicObject[] declares = BusinessDataServiceHelper.load(pkIds.toArray(), MetadataServiceHelper.getDataEntityType(TCRET_QUERY_REPORT));
            if (declares != null && declares.length > 0) {
                // An optional applyDate option variable overrides the declaration date and must
                // follow the yyyy-MM-dd HH:mm:ss pattern; when it is absent or blank, the current
                // time is used.
                String applyDateStr = getOption().getVariableValue("applyDate", null);
                Date applyDate = new Date();
                if (StringUtil.isNotBlank(applyDateStr)) {
                    applyDate = DateUtils.stringToDate2(applyDateStr, "yyyy-MM-dd HH:mm:ss");
                }
                List<DynamicObject>	modifyDynamicObjects	= new ArrayList<>();
                for (DynamicObject declare : declares) {
                    DynamicObject org1 = declare.getDynamicObject("org");
                    String billStatus = declare.getString("billstatus");
                    String billno = declare.getString("billno");
                    // Reports are checked one by one and errors accumulate instead of stopping, so
                    // a single response names every failing report by org name and bill number.
                    if (!"C".equals(billStatus)) {
                        message.append(String.format(ResManager.loadKDString("“已审核”的申报表才能提交申报: %1$s %2$s不符合条件。", "DeclareListApplyOp_0", "taxc-tcret", new Object[0]), org1.getString("name"), billno)).append(SEPARATOR);
                    } else {
                        //如果是 "申报状态<未申报>或<申报失败>" ，则更新 申报状态：已申报
                        if ("editing".equals(declare.getString("declarestatus")) || "declarefailed".equals(declare.getString("declarestatus"))) {
                            declare.getBigDecimal("bqybtse");
                            // Only editing or declarefailed reports move to declared. The modifier
                            // and declarer are the current user, declaretype becomes 0, and sbrq
                            // takes applyDate, so every report in one batch gets the same
                            // declaration date.
                            declare.set("declarestatus", "declared");
                            declare.set("modifytime", new Date());
                            declare.set("modifier", RequestContext.get().getUserId());
                            declare.set("declaretype", "0");
                            declare.set("sbrq", applyDate);
                            declare.set("declarer", RequestContext.get().getUserId());
                            modifyDynamicObjects.add(declare);
                        } else {
                            message.append(String.format(ResManager.loadKDString("只有申报状态“未申报”或“申报失败”状态可确认申报: “%1$s”“ %2$s”不符合条件。", "DeclareListApplyOp_1", "taxc-tcret", new Object[0]), org1.getString("name"), billno)).append(SEPARATOR);
                        }
                    }
                }
                String msg = message.toString();
                // Any accumulated error fails the whole batch: no report is saved, the
                // deferred-pay service is not called and no message is sent, and the result is
                // marked not to show its message.
                if (StringUtils.isNotBlank(message.toString())) {
                    operationResult.setSuccess(false);
                    operationResult.setMessage(msg);
                    operationResult.setShowMessage(false);
                } else {
                    if (!CollectionUtils.isEmpty(modifyDynamicObjects)){
                        List<Object> ids = modifyDynamicObjects.stream().map(modifyObj -> modifyObj.get("id")).collect(Collectors.toList());

                        // The bdtaxr DeferPayApplyService manualDeclare method receives the ids of
                        // the reports being declared before their new statuses are saved.
                        DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService",
                                "manualDeclare", new Object[]{ids});
                        SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));

                        // Pay records are looked up by sbbid, which holds the report id, so the
                        // ids are taken as strings here to compare with that column.
                        List<String> sbbidList = modifyDynamicObjects.stream().map(modifyObj -> modifyObj.getString("id")).collect(Collectors.toList());
                        DynamicObjectCollection payDateList = getPayDate(sbbidList);

                        for (DynamicObject modifyob:modifyDynamicObjects ) {
                            // Matching uses string equality of sbbid and report id. Only the first
                            // pay record per report is used, and a report without one gets no PAY
                            // message.
                            Optional<DynamicObject> first = payDateList.stream().filter(payRecord -> payRecord.getString("sbbid").equals(modifyob.getString("id"))).findFirst();
                            if (first.isPresent()) {
                                DeclareMQSender.sendMQ(modifyob, first.get().getDate("paydate"), DeclareMQType.PAY.name(), operateKey);
                            }
                        }

                        operationResult.setSuccess(true);
                    }
                    // 回写草稿数据
                    DraftWriteBackService.writeBackDeclareReportByField(pkIds,
                            "declarestatus", "declared");
                }
            }
        }
    }

    private static DynamicObjectCollection getPayDate(List<String> sbbidList) {
        // Returns sbbid and paydate for every bdtaxr_pay_record whose sbbid is in the list, so a
        // report may match several rows or none.
        return QueryServiceHelper.query("bdtaxr_pay_record", "sbbid,paydate", new QFilter[]{
                new QFilter("sbbid", "in", sbbidList)});
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The operation key is mapped through DeclareOperationEnum, and the change event is fired
        // for the operation's data entities after the transaction.
        DeclareMainServiceHelper.fireModel2DeclareMainChangeEvent(dataEntities, DeclareOperationEnum.getEnumByKey(e.getOperationKey()));
    }
}
