/*
 * Save checks for land-VAT prepayment rules, run as one validator. A rule whose org is set must
 * belong to a tax organisation that TaxcMainDataServiceHelper accepts; otherwise it gets an error
 * and its rows are not checked. A rule without an org skips this test. The rows are then passed to
 * checkVatrate, which reports each row of type jsflqs or yjjsflqs whose VAT rate equals zero.
 */
package kd.taxc.tcret.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * @Description 土地增值税预缴取数规则保存校验
 */
public class TdzzsYjRuleSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject rule = dataEntity.getDataEntity();
                    DynamicObject org = rule.getDynamicObject("org");
                    if (org != null) {
                        // isTaxcMainByOrgId is asked by org id, and only its isSuccess flag is
                        // read; a rejection becomes a non-fatal error.
                        if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。",
                                "TdzzsYjRuleSaveOp_0", "taxc-tcret", new Object[0]));
                            // Skip this rule's rate checks and move on to the next rule.
                            continue;
                        }
                    }
                    this.validate(dataEntity, rule);
                }
            }

            private void validate(ExtendedDataEntity dataEntity, DynamicObject rule) {
                // The helper is static and looks only at the rule passed in, so it keeps no state
                // between rules.
                List<Map<String, Object>> errorList = TdzzsYjRuleSaveOp.checkVatrate(rule);
                for (Map<String, Object> map : errorList) {
                    this.addFatalErrorMessage(dataEntity, (String) map.get("msg"));
                }
            }
        });
    }

    private static List<Map<String, Object>> checkVatrate(DynamicObject rule) {
        List<Map<String, Object>> msgList = new ArrayList<>();
        DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < entryentity.size(); ++i) {
            DynamicObject entryRow = (DynamicObject) entryentity.get(i);
            String dataType = entryRow.getString("datatype");
            if ("jsflqs".equals(dataType) || "yjjsflqs".equals(dataType)) {
                // Only a rate equal to zero is reported; compareTo ignores scale, so 0.00 fails
                // too, while -0.05 is not caught by this test.
                if (BigDecimal.ZERO.compareTo(entryRow.getBigDecimal("vatrate")) == 0) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("type", "error");
                    map.put("rule", rule);
                    map.put("msg",
                            String.format(ResManager.loadKDString("“第%d行”增值税税率需大于0。", "TdzzsYjRuleSaveOp_1", "taxc-tcret", new Object[0]), i + 1));
                    msgList.add(map);
                }
            }
        }
        return msgList;
    }
}
