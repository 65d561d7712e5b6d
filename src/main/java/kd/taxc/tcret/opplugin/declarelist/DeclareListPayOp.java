/*
 * Confirms payment for selected declaration reports during the "pay" operation by checking each
 * report in turn. A report must be audited ("C") and declared, and its pay status must be
 * payfailed, unpaid or blank; in that case its pay records go to a helper check. Errors from all
 * reports are gathered into one message that fails the operation. This plugin saves nothing itself
 * and only sets the operation result.
 */
package kd.taxc.tcret.opplugin.declarelist;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.pay.DeclarePayHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

/**
 * @description: 申报列表：确认缴款事件
 */
public class DeclareListPayOp extends AbstractOperationServicePlugIn {
    private static final String TCRET_QUERY_REPORT = "tcret_query_report";
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operateKey = args.getOperationKey();
        if ("pay".equals(operateKey)) {
            StringBuilder message = new StringBuilder();
            // 拼接批量提交返回结果
            DynamicObject[] dataEntities = args.getDataEntities();
            // Selected primary keys, used to reload the reports and, converted to strings, to look
            // up pay records keyed by sbbid.
            List<Object> pkIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());

            // Loads every field of tcret_query_report, as listed by MetadataUtil, for the selected
            // ids, so status, type and org can be read.
            DynamicObject[] declares = BusinessDataServiceHelper.load(TCRET_QUERY_REPORT,
                    MetadataUtil.getAllFieldToQuery(TCRET_QUERY_REPORT), new QFilter[]{new QFilter("id", "in", pkIds)});
            if(declares != null && declares.length >0) {
                List<String> sbbidStrs =
                        pkIds.stream().map(String::valueOf).collect(Collectors.toList());
                // Pay records for the whole batch are fetched once, grouped by sbbid, and shared
                // by each per-report check below.
                Map<String, List<DynamicObject>> payRecordSbbidMap = DeclarePayHelper.getPayRecordMap(sbbidStrs);
                for (DynamicObject declare : declares) {
                    DynamicObject org = declare.getDynamicObject("org");
                    String payStatus = declare.getString("paystatus");
                    String billno = declare.getString("billno");
                    String billStatus = declare.getString("billstatus");
                    String type = declare.getString("type");
                    String sbbid = declare.getString("id");
                    // The checks run in order and the first failing one decides the message: audit
                    // status, then declare status, then pay status. A blank paystatus is treated
                    // like unpaid.
                    if (!"C".equals(billStatus)) {
                        message.append(String.format(ResManager.loadKDString("“已审核”的申报表才能提交缴款: %1$s %2$s 不符合条件。", "DeclareListPayOp_0", "taxc-tcret", new Object[0]), org.getString("name"), billno)).append(SEPARATOR);
                    } else if (!"declared".equals(declare.getString("declarestatus"))) {
                        message.append(String.format(ResManager.loadKDString("只有申报状态为“申报成功”的数据可确认缴款: %1$s %2$s 不符合条件。", "DeclareListPayOp_1", "taxc-tcret", new Object[0]), org.getString("name"), billno)).append(SEPARATOR);
                    } else if ("payfailed".equals(payStatus) || "unpaid".equals(payStatus) || StringUtils.isBlank(declare.getString("paystatus"))) {
                        // 检核完税凭证导入状态，不能确认缴款
                        String msg = String.format(ResManager.loadKDString("申报表（编号：%s）的税金缴纳信息未审核，不能确认缴款。", "DeclareListPayOp_6", "taxc-tcret", new Object[0]), billno == null ? "" : billno);
                        // The helper gets the shared message builder, the prepared msg and the
                        // required status C. Its return value is not used, so the outcome depends
                        // only on what message holds afterwards.
                        if(!DeclarePayHelper.checkPayRecordStatus(message, payRecordSbbidMap, org, type, sbbid, msg, "C")){

                        }
                    } else {
                        // Reached for any non-blank pay status other than payfailed or unpaid.
                        message.append(String.format(ResManager.loadKDString("只有缴款状态为“未缴款”、“缴款失败”的数据可确认缴款: %1$s %2$s 不符合条件。", "DeclareListPayOp_2", "taxc-tcret", new Object[0]), org.getString("name"), billno)).append(SEPARATOR);
                    }
                }
                String msg = message.toString();
                // A non-blank message fails the whole batch; otherwise success is set and no data
                // is changed here.
                if (StringUtils.isNotBlank(msg)) {
                    operationResult.setSuccess(false);
                    operationResult.setMessage(msg);
                    operationResult.setShowMessage(false);
                } else {
                    operationResult.setSuccess(true);
                }
            }
        }
    }
}
