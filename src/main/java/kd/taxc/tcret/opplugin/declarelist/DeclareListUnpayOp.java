/*
 * Cancels a recorded payment on tax reports for the cancelpay operation. Each selected report is
 * reloaded and must have billstatus C, paystatus paid and paytype 0, then pass the shared
 * pay-record check. Rows that pass have their pay status set back to unpaid and their payment
 * fields cleared. Any rejection fails the whole batch without saving; otherwise the rows are saved
 * first and then the remote cancelPay service receives their ids. After the transaction a
 * declare-main change event is fired for the processed entities.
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
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.pay.DeclarePayHelper;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

import org.apache.commons.collections.CollectionUtils;

public class DeclareListUnpayOp extends AbstractOperationServicePlugIn {

    /**
     * Separator placed after each rejection line in the combined message.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operateKey = args.getOperationKey();
        if ("cancelpay".equals(operateKey)) {
            StringBuilder message = new StringBuilder();
            DynamicObject[] dataEntities = args.getDataEntities();

            List<Object> pkIds = Arrays.stream(dataEntities)
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());
            // Full reload of the reports, since the operation entities may lack the fields that
            // are checked and changed below.
            DynamicObject[] declares = BusinessDataServiceHelper.load(
                    "tcvat_nsrxx",
                    MetadataUtil.getAllSubFieldString("tcvat_nsrxx"),
                    new QFilter[]{new QFilter("id","in",pkIds)});
            if (declares != null && declares.length > 0) {
            	List<String> sbbidStrs = pkIds.stream()
                        .map(pkId -> String.valueOf(pkId))
                        .collect(Collectors.toList());
                // Pay records for all selected keys are fetched once, keyed by report id text, and
                // feed the status check for each row.
                Map<String, List<DynamicObject>> payRecordSbbidMap = DeclarePayHelper.getPayRecordMap(sbbidStrs);
                List<DynamicObject> modifyDynamicObjects = new ArrayList<>();
                for (DynamicObject declare : declares) {
                    DynamicObject org = declare.getDynamicObject("org");
                    String payType = declare.getString("paytype");
                    String billno = declare.getString("billno");
                    String billStatus = declare.getString("billstatus");
                    String type = declare.getString("type");
                    String sbbid = declare.getString("id");
                    // Checks run in order, and the first failure appends one line and skips the
                    // row; for example, a paid, audited report with paytype 1 fails only the third
                    // check.
                    if (!"C".equals(billStatus)) {
                        message.append(String.format(ResManager.loadKDString("“已审核”的申报表才能取消缴款: %1$s %2$s 不符合条件。", "DeclareListUnpayOp_0", "taxc-tcret", new Object[0]), org.getString("name"), billno)).append(SEPARATOR);
                        continue;
                    }
                    if (!"paid".equals(declare.getString("paystatus"))) {
                        message.append(String.format(ResManager.loadKDString("只有缴款状态为“缴款成功”的数据可取消缴款: “%1$s” “%2$s” 不符合条件。", "DeclareListUnpayOp_1", "taxc-tcret", new Object[0]), org.getString("name"), billno)).append(SEPARATOR);
                        continue;
                    }
                    
                    // The message text ties paytype 0 to manual payment; any other value,
                    // including blank, is rejected.
                    if (!"0".equals(payType)) {
                        message.append(String.format(ResManager.loadKDString("只有缴款方式为“手工缴款”的数据可取消缴款: “%1$s” “%2$s”不符合条件。", "DeclareListUnpayOp_2", "taxc-tcret", new Object[0]), org.getString("name"), billno)).append(SEPARATOR);
                        continue;
                    }
                    
                    String msg = String.format(ResManager.loadKDString("申报表（编号：%s）的税金缴纳信息非暂存状态，不能取消缴款。", "DeclareListUnpayOp_3", "taxc-tcret", new Object[0]), billno == null ? "" : billno);
                    // The row is reset only when checkPayRecordStatus returns true for status A;
                    // declare status is left untouched, unlike when a declaration is cancelled.
                    if(DeclarePayHelper.checkPayRecordStatus(message,payRecordSbbidMap,org,type,sbbid,msg,"A")){
                    	// 填写状态
                        declare.set("paystatus", "unpaid");
                        declare.set("modifytime", new Date());
                        declare.set("modifier", RequestContext.get().getUserId());
                        declare.set("paytype","");
                        declare.set("paydate",null);
                        declare.set("payer",0L);
                        modifyDynamicObjects.add(declare);
                    }
                }
                String msg = message.toString();
                // One rejection fails the batch: nothing is saved and the message is set on the
                // result with showMessage false.
                if (StringUtils.isNotBlank(msg)) {
                    operationResult.setSuccess(false);
                    operationResult.setMessage(msg);
                    operationResult.setShowMessage(false);
                } else {
                    if (CollectionUtils.isNotEmpty(modifyDynamicObjects)) {
                        //保存后调用取消缴款服务
                        SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
                        List<Long> sbbIds = modifyDynamicObjects.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                        DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelPay", new Object[]{sbbIds});
                        operationResult.setSuccess(true);
                    }
                }
            }
        }
    }

    /**
     * Reads paydate from one pay record whose sbbid matches the report id, and returns null when
     * no such record is found.
     */
    private static Date getPayDate(DynamicObject modifyob){
        DynamicObject obj = QueryServiceHelper.queryOne("bdtaxr_pay_record", "paydate", new QFilter[]{
                new QFilter("sbbid", "=", modifyob.getString("id"))
        });
        return null == obj ? null : obj.getDate("paydate");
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
