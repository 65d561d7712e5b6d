/*
 * Guards delete and unaudit on a bill that a declaration can lock. onPreparePropertys asks for
 * billno, declarenumber and declarebillstatus to be loaded. The validator added in onAddValidators
 * reads those fields and raises a fatal error for each blocked record. Any other operation key
 * passes through unchecked.
 */
package kd.taxc.tcret.opplugin.draft;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.constant.TcretDraftConstant;

public class CcxwsDraftOp extends AbstractOperationServicePlugIn implements TcretDraftConstant {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();

        // These three keys are exactly the fields the validator below reads, so they must be
        // requested here for it to see their values.
        fieldKeys.add("billno");
        fieldKeys.add("declarenumber");
        fieldKeys.add("declarebillstatus");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = this.getOperateKey();
                // Delete is refused for any record whose declarenumber is non-blank, whatever its
                // declarebillstatus; the message names the record by billno.
                if ("delete".equals(operateKey)) {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject currentObj = dataEntity.getDataEntity();
                        String declarenumber = currentObj.getString("declarenumber");
                        String number = currentObj.getString("billno");
                        if (StringUtil.isNotBlank(declarenumber)) {
                            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据（编号：%s）已被申报表锁定，不可删除。", "CcxwsDraftOp_0", "taxc-tcret", new Object[0]), number));
                        }
                    }
                }
                if ("unaudit".equals(operateKey)) {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject currentObj = dataEntity.getDataEntity();
                        String declarenumber = currentObj.getString("declarenumber");
                        String declarebillstatus = currentObj.getString("declarebillstatus");
                        // Unaudit looks only at the status. B or C blocks it even when
                        // declarenumber is blank, and any other status, including null, lets it
                        // through.
                        if ("B".equals(declarebillstatus) || "C".equals(declarebillstatus)) {
                            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("已提交审核（申报表编号：%s）锁定的单据不允许反审核。", "CcxwsDraftOp_1", "taxc-tcret", new Object[0]), declarenumber));
                        }

                    }
                }
            }
        });
    }
}
