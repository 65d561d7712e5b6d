/*
 * Cancels the declaration of tax reports for the cancelapply operation. A validator first rejects
 * rows whose versiontype is sjxz, unless the gztflag option variable is set. Inside the
 * transaction each selected report is reloaded and checked against bill status, pay status,
 * declare status, voucher-linked pay records and the shared pay-record check. Rows that pass are
 * reset to an editing, unpaid state. Any failed check fails the whole batch and nothing is saved;
 * otherwise cancelDeclare is called remotely, a change message is sent per row, the rows are saved
 * and draft write-back is updated.
 */
package kd.taxc.tcret.opplugin.declarelist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.pay.DeclarePayHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcret.business.draft.DraftWriteBackService;

import org.apache.commons.collections.CollectionUtils;

/**
 * @title:取消申报
 */
public class DeclareListUnapplyOp extends AbstractOperationServicePlugIn {

    /**
     * Platform line separator appended after each rejection, so the combined message lists one
     * report per line.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("versiontype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // The check runs only for cancelapply and is skipped when the operation option
                // carries the gztflag variable; a fatal error marks that row as failed before the
                // transaction begins.
                if("cancelapply".equals(this.getOperateKey()) && !this.getOption().containsVariable("gztflag")){
                    for (ExtendedDataEntity dataEntity : this.dataEntities) {
                        String versiontype = dataEntity.getDataEntity().getString("versiontype");
                        if ("sjxz".equals(versiontype)) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("税局下载的申报表不支持取消申报。", "DeclareListUnapplyOp_4", "taxc-tcret", new Object[0]));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operateKey = args.getOperationKey();
        if ("cancelapply".equals(operateKey)) {
            StringBuilder message = new StringBuilder();
            DynamicObject[] dataEntities = args.getDataEntities();

            // Keys of the selected rows, used to reload the reports and later for the draft
            // write-back, which receives every key, not only the rows that were reset.
            List<Object> pkIds = Arrays.stream(dataEntities)
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());
            // Reloads the reports with all their sub-fields, because the operation entities carry
            // only the prepared fields and the loop reads and writes many more.
            DynamicObject[] declares = BusinessDataServiceHelper.load(
                    "tcvat_nsrxx",
                    MetadataUtil.getAllSubFieldString("tcvat_nsrxx"),
                    new QFilter[]{new QFilter("id","in",pkIds)});
            // When no reports are found nothing is changed and the operation result is left as it
            // is.
            if (declares != null && declares.length > 0) {
                List<String> sbbidStrs = pkIds.stream()
                        .map(pkId -> String.valueOf(pkId))
                        .collect(Collectors.toList());
                // Pay records for all keys are fetched once, keyed by report id as text, and
                // handed to checkPayRecordStatus for each row instead of being queried per row.
                Map<String, List<DynamicObject>> payRecordSbbidMap = DeclarePayHelper.getPayRecordMap(sbbidStrs);
                List<DynamicObject> modifyDynamicObjects = new ArrayList<>();
                for (DynamicObject declare : declares) {
                    DynamicObject org = declare.getDynamicObject("org");
                    String billno = declare.getString("billno");
                    String billStatus = declare.getString("billstatus");
                    String type = declare.getString("type");
                    String sbbid = declare.getString("id");
                    // The type display name and the formatted tax period dates are used only in
                    // the voucher rejection text.
                    String typeName = (String) TemplateTypeConstant.getNsrtypemap().get(type);
                    String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                    String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                    // Each failed check appends one line to message and skips the row; because the
                    // checks run in this order, a row reports only the first reason that applies.
                    if (!"C".equals(billStatus)) {
                        message.append(String.format(ResManager.loadKDString("”已审核“的申报表才能取消申报: %1$s %2$s 不符合条件。", "DeclareListUnapplyOp_0", "taxc-tcret", new Object[0]), org.getString("name"), billno)).append(SEPARATOR);
                        continue;
                    }
                    // Payfailed, unpaid, nopay and a blank pay status all pass; for example,
                    // paystatus paid is rejected here.
                    if (!"payfailed".equals(declare.getString("paystatus")) && !"unpaid".equals(declare.getString("paystatus")) && !"nopay".equals(declare.getString("paystatus")) && !StringUtils.isBlank(declare.getString("paystatus"))) {
                        message.append(String.format(ResManager.loadKDString("只有缴款状态为“未缴款”、“缴款失败”、“无需缴款”的数据可取消申报: %1$s %2$s 不符合条件。", "DeclareListUnapplyOp_1", "taxc-tcret", new Object[0]), org.getString("name"), billno)).append(SEPARATOR);
                        continue;
                    }
                    if (!"declared".equals(declare.getString("declarestatus"))) {
                        message.append(String.format(ResManager.loadKDString("只有申报状态为“申报成功”可取消申报: %1$s %2$s 不符合条件。", "DeclareListUnapplyOp_2", "taxc-tcret", new Object[0]), org.getString("name"), billno)).append(SEPARATOR);
                        continue;}
                    // A pay record for this report that has isvoucher 1 or paystatus 1 blocks the
                    // cancel.
                    QFilter voucherFilter = new QFilter("isvoucher", "=", "1").or(
                            new QFilter("paystatus", "=", "1"));
                    QFilter sbbidfilter = new QFilter("sbbid", "=", String.valueOf(declare.getLong("id")));
                    boolean exists = QueryServiceHelper.exists("bdtaxr_pay_record", new QFilter[]{sbbidfilter,voucherFilter});
                    if (exists) {
                        message.append(String.format(ResManager.loadKDString("只有未生成凭证的数据可进行取消申报操作: %1$s %2$s 至 %3$s %4$s不符合条件。", "DeclareListUnapplyOp_3", "taxc-tcret", new Object[0]),  org.getString("name"), skssqq, skssqz,typeName)).append(SEPARATOR);
                        continue;
                    }
                    String msg = String.format(ResManager.loadKDString("申报表（编号：%s）的税金缴纳信息非暂存状态，不能取消申报。", "DeclareListUnapplyOp_8", "taxc-tcret", new Object[0]), billno == null ? "" : billno);
                    // The row is reset only when this check returns true; it receives the shared
                    // message builder, the prepared text and status A.
                    if(DeclarePayHelper.checkPayRecordStatus(message,payRecordSbbidMap,org,type,sbbid,msg,"A")){
                    	// 填写状态
                        declare.set("declarestatus", "editing");
                        declare.set("paystatus", "unpaid");
                        declare.set("modifytime", new Date());
                        declare.set("modifier", RequestContext.get().getUserId());
                        declare.set("declaretype","");
                        declare.set("paytype","");
                        declare.set("sbrq",null);
                        declare.set("paydate",null);
                        declare.set("payer",0L);
                        declare.set("declarer",null);
                        modifyDynamicObjects.add(declare);
                    }
                }
                String msg = message.toString();
                // Any message at all fails the whole batch: no row is saved even if others passed,
                // and the text is set on the result with showMessage false.
                if (StringUtils.isNotBlank(msg)) {
                    operationResult.setSuccess(false);
                    operationResult.setMessage(msg);
                    operationResult.setShowMessage(false);
                } else {
                    if(!CollectionUtils.isEmpty(modifyDynamicObjects)) {
                    	//远程调用 DeferPayApplyService/cancelDeclare
                    	List<Object> ids = modifyDynamicObjects.stream().map(modifyDynamicObject -> modifyDynamicObject.get("id")).collect(Collectors.toList());
                    	DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelDeclare", new Object[]{ids});
                    	//发送申报表改变事件
                        modifyDynamicObjects.forEach(nxxObj -> DeclareMQSender.sendTaxableListMQ(
                                nxxObj, nxxObj.getDate("skssqq"), nxxObj.getDate("skssqz"),
                                DeclareMQType.DECLARE.name(), DeclareMQEvent.CANCELAPPLY.name()));
                        // Persists the reset rows; success is set only when at least one row was
                        // modified.
                        SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
                        operationResult.setSuccess(true);
                    } 
                    // 更新相关草稿写回单的信息
                    DraftWriteBackService.writeBackDeclareReportByField(pkIds, "declarestatus", "editing");
                }

            }
        }
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // After the transaction, fires the declare-main change event with the enum found for the
        // operation key.
        DynamicObject[] dataEntities = e.getDataEntities();
        DeclareMainServiceHelper.fireModel2DeclareMainChangeEvent(dataEntities, DeclareOperationEnum.getEnumByKey(e.getOperationKey()));
    }
}
