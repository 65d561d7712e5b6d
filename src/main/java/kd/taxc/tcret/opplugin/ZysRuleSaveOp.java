/*
 * Validates a rule bill on save through one validator registered with the operation. For each bill
 * it first checks that the linked tax organization passes the tax-main check. Only if that passes
 * does it scan the five entry collections keyed in entryMap for rows whose fetch type is jsflqs or
 * cysldsqs and whose VAT rate is not above zero. Each such row becomes a fatal error naming the
 * entry's localized label and its 1-based row number.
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

public class ZysRuleSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Maps each entry collection key to the localized label shown in error messages. The key also
     * fixes the row field names, so a new entry must follow the entryentityN pattern. Being a
     * HashMap, it has no fixed order, so messages from different entries come out in hash order.
     */
    private Map<String, String> entryMap = new HashMap<String, String>() {
        {
            put("entryentity", ResManager.loadKDString("销售数量取数配置", "ZysRuleSaveOp_0", "taxc-tcret", new Object[0]));
            put("entryentity1", ResManager.loadKDString("销售额取数配置", "ZysRuleSaveOp_1", "taxc-tcret", new Object[0]));
            put("entryentity2", ResManager.loadKDString("准予扣除的运杂费取数配置", "ZysRuleSaveOp_2", "taxc-tcret", new Object[0]));
            put("entryentity3", ResManager.loadKDString("准予扣减的外购应税产品购进数量取数配置", "ZysRuleSaveOp_3", "taxc-tcret", new Object[0]));
            put("entryentity4", ResManager.loadKDString("准予扣减的外购应税产品购进金额取数配置", "ZysRuleSaveOp_4", "taxc-tcret", new Object[0]));
        }
    };

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject rule = dataEntity.getDataEntity();
                    DynamicObject org = rule.getDynamicObject("org");
                    // A bill with no org skips this check and goes straight to the rate check. A
                    // failed org check adds an error and, through continue, skips the rate check
                    // for that bill.
                    if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织“未审核”或不可用，无法执行当前操作。", "ZysRuleSaveOp_6", "taxc-tcret", new Object[0]));
                        continue;
                    }

                    // The inner validate turns each map returned by checkVatrate into a fatal
                    // error, using only its msg value.
                    validate(dataEntity, rule);
                }
            }

            private void validate(ExtendedDataEntity dataEntity, DynamicObject rule) {
                List<Map<String, Object>> errorList = checkVatrate(rule);
                for (Map<String, Object> map : errorList) {
                    this.addFatalErrorMessage(dataEntity, (String) map.get("msg"));
                }
            }
        });
    }

    // 校验各取数配置分录中，按指定取数方式配置的行增值税税率须大于0
    private List<Map<String, Object>> checkVatrate(DynamicObject rule) {
        List<Map<String, Object>> msgList = new ArrayList<>();
        String entitySuffix = "";
        for (Map.Entry<String, String> entry : entryMap.entrySet()) {
            String entryName = entry.getKey();
            // For example, "entryentity3" leaves "3", so the row fields read are datatype3 and
            // vatrate3. The base key "entryentity" leaves an empty suffix, giving datatype and
            // vatrate.
            entitySuffix = entryName.replace("entryentity", "");
            DynamicObjectCollection entryentity = rule.getDynamicObjectCollection(entryName);
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject entryRow = (DynamicObject) entryentity.get(i);
                String dataType = entryRow.getString("datatype" + entitySuffix);
                // The comparison is true when the rate is zero or negative: 0 or -0.13 produces a
                // message, while 0.13 passes. Rows with any other fetch type are never checked.
                if (("jsflqs".equals(dataType) || "cysldsqs".equals(dataType)) && BigDecimal.ZERO.compareTo(entryRow.getBigDecimal("vatrate" + entitySuffix)) >= 0) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("type", "error");
                    map.put("rule", entry.getValue());
                    // i + 1 turns the zero-based index into the row number users see, so the third
                    // row reports 3.
                    map.put("msg", String.format(ResManager.loadKDString("“规则：%s”第%d行增值税税率需大于0。", "ZysRuleSaveOp_5", "taxc-tcret", new Object[0]), entry.getValue(), i + 1));
                    msgList.add(map);
                }
            }
        }
        return msgList;
    }

}
