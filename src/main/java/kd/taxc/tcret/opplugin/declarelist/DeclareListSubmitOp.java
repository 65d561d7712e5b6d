/*
 * Handles submit, unsubmit, audit and unaudit on the declaration list. A validator blocks unaudit
 * of reports whose versiontype is sjxz unless the gztflag option variable is present, and
 * versiontype and billno are added to the loaded fields for it. After the transaction, submit is
 * first screened by a check helper, and then the operation is delegated to DeclareUtils.submit. On
 * success for keys in TaxSourceUtils.WRITE_BACK_KEYS, each report's bill status is copied onto its
 * tcret_declare_main rows and written back to drafts. On failure, one error message is picked for
 * the result.
 */
package kd.taxc.tcret.opplugin.declarelist;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;
import kd.taxc.tcret.business.declare.DeclareServiceHelper;
import kd.taxc.tcret.business.draft.DraftWriteBackService;
import kd.taxc.tcret.common.utils.TaxSourceUtils;

/**
 * @description: 申报列表：提交事件
 */
public class DeclareListSubmitOp extends AbstractOperationServicePlugIn {
    private static final String TCRET_QUERY_REPORT = "tcret_query_report";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Forces billno and versiontype into the fields loaded for the operation; the validator
        // below reads versiontype from the operation's data entities.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("versiontype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Only unaudit is checked, and the mere presence of gztflag, whatever its value,
                // skips the check.
                if ("unaudit".equals(this.getOperateKey())) {
                    if (!getOption().containsVariable("gztflag")) {
                        //税局下载的申报表不允许反审核
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            String versiontype = dataEntity.getDataEntity().getString("versiontype");
                            if ("sjxz".equals(versiontype)) {
                                // A fatal error is added for each offending row, so each sjxz
                                // report is reported separately.
                                this.addFatalErrorMessage(dataEntity,
                                        ResManager.loadKDString("税局下载的申报表不支持反审核。", "DeclareListSubmitOp_1", "taxc-tcret", new Object[0]));
                            }
                        }
                    }
                }

            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        String operateKey = args.getOperationKey();
        // Any other operation key passes through this hook without action.
        if ("submit".equals(operateKey) || "unsubmit".equals(operateKey) || "audit".equals(operateKey) || "unaudit".equals(operateKey)) {
            DynamicObject[] dataEntities = args.getDataEntities();
            List<Object> keyList = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // An empty selection adds a warning with error code delete_declare_error and returns
            // before any submit is attempted.
            if (dataEntities.length == 0) {
                String msg = ResManager.loadKDString("请先选择需要提交的记录。", "DeclareListSubmitOp_0", "taxc-tcret", new Object[0]);
                ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "delete_declare_error", "", msg, ErrorLevel.Warning);
                operationResult.addErrorInfo(info);
                return;
            } else {
                if ("submit".equals(operateKey)) {

                    // For submit only, checkSbbwithYhs gets the selected ids. Any non-blank
                    // message it returns fails the operation and stops before DeclareUtils.submit
                    // runs.
                    String message = DeclareServiceHelper.checkSbbwithYhs(keyList);
                    if (StringUtils.isNotBlank(message)) {
                        operationResult.setSuccess(false);
                        operationResult.setMessage(message);
                        operationResult.setShowMessage(false);
                        return;
                    }
                }
                // Delegates the actual operation on the selected ids to DeclareUtils.submit with
                // the operation key, the tcvat_nsrxx key and true; the returned result decides the
                // branches below.
                ValidDataResultVo submit = DeclareUtils.submit(keyList, operateKey, "tcvat_nsrxx", true);
                if (submit.getSuccess()) {
                    // Write-back happens only when the operation succeeded and its key is one of
                    // TaxSourceUtils.WRITE_BACK_KEYS.
                    if (TaxSourceUtils.WRITE_BACK_KEYS.contains(operateKey)) {
                        // Reads the bill status each report has after the operation. The map built
                        // next keeps the later value on a duplicate id, so Collectors.toMap does
                        // not throw.
                        DynamicObjectCollection queryReports = QueryServiceHelper.query(TCRET_QUERY_REPORT,
                                "id,billstatus",
                                new QFilter[]{new QFilter("id", "in", keyList)});
                        /**
                         * Map<Long, String>   key:申报表单id value:申报表审核状态
                         */
                        Map<Long, String> collect = queryReports.stream().collect(Collectors.toMap(e -> e.getLong("id"),
                                e -> e.getString("billstatus"), (oldValue, newValue) -> newValue));
                        // Loads the tcret_declare_main rows whose sbbid is one of the selected
                        // report ids, together with the taxstatus of their entry rows.
                        DynamicObject[] tcretDeclareMains = BusinessDataServiceHelper.load("tcret_declare_main",
                                "billstatus,sbbid,entryentity.id,entryentity.taxstatus",
                                new QFilter[]{new QFilter("sbbid", "in", keyList)});
                        for (DynamicObject tcretDeclareMain : tcretDeclareMains) {
                            // A main row whose report is missing from the map or has an empty
                            // status is left as it is. Otherwise the report's status, e.g. C,
                            // becomes the main row's billstatus and every entry row's taxstatus.
                            String newBillstatus = collect.get(tcretDeclareMain.getLong("sbbid"));
                            if (StringUtils.isNotEmpty(newBillstatus)) {
                                tcretDeclareMain.set("billstatus", newBillstatus);
                                tcretDeclareMain.getDynamicObjectCollection("entryentity").forEach(e -> e.set("taxstatus", newBillstatus));
                            }
                        }
                        // The update call is skipped when no main rows were found.
                        if (tcretDeclareMains.length > 0) {
                            SaveServiceHelper.update(tcretDeclareMains);
                        }
                        // Drafts receive the status mapped from the operation key by
                        // TaxSourceUtils.KEY_BILLSTATUS_MAP, not the status read from the reports.
                        writeBack(keyList, TaxSourceUtils.KEY_BILLSTATUS_MAP.get(operateKey));
                    }
                    operationResult.setSuccess(true);
                } else if (submit.getData() == null) {
                    operationResult.setSuccess(false);
                    operationResult.setMessage(submit.getMessage());
                    operationResult.setShowMessage(false);
                } else {
                    OperationResult result = (OperationResult) submit.getData();
                    List<IOperateInfo> errorInfo = result.getAllErrorOrValidateInfo();
                    // With several errors the second one is shown, e.g. with three errors the
                    // message at index 1. With exactly one error that message is shown, and with
                    // none the result's own message is used.
                    if (errorInfo.size() > 1) {
                        operationResult.setMessage(errorInfo.get(1).getMessage());
                    } else if (errorInfo.size() > 0) {
                        operationResult.setMessage(errorInfo.get(0).getMessage());
                    } else {
                        operationResult.setMessage(result.getMessage());
                    }
                    operationResult.setShowMessage(false);
                    operationResult.setSuccess(false);
                }
            }
        }
    }

    /**
     * @param pklist
     * @Description: 回写草稿数据
     */
    private void writeBack(List<Object> pklist, String value) {
        // Writes the given value into the declarebillstatus field of the draft data for each
        // listed report id.
        DraftWriteBackService.writeBackDeclareReportByField(pklist,
                "declarebillstatus", value);
    }

}
