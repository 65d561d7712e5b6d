/*
 * Save checks for water-resource-tax rules, run as two validators. The first applies only to rules
 * flagged syssyh. It queries stored rules of the same tax source that carry the flag and reports
 * an error when one has a non-blank taxdeduction number that differs from the rule's own. The
 * second validator calls checkVatrate, which walks both entry grids named in entryMap. That method
 * reports each row whose data type is jsflqs or cysldsqs and whose VAT rate is not above zero.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * @Description 水资源税取数规则保存校验
 */
public class SzyzRuleSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Entity queried for the stored rules that share a tax source.
     */
    public static final String TCRET_SZYS_RULE = "tcret_szys_rule";
    /**
     * Maps each entry grid name to the label shown in messages; the part of the name after
     * "entryentity" is the suffix of that grid's row fields.
     */
    private Map<String, String> entryMap = new HashMap<String, String>() {
        {
            this.put("entryentity", ResManager.loadKDString("取水量/发电量取数规则", "SzyzRuleSaveOp_0", "taxc-tcret", new Object[0]));
            this.put("entryentity1", ResManager.loadKDString("减免税取水量/发电量取数规则", "SzyzRuleSaveOp_1", "taxc-tcret", new Object[0]));
        }
    };

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // 同一税源下勾选syssyh的规则，优惠类型需保持一致
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject rule = dataEntity.getDataEntity();
                    boolean syssyh = rule.getBoolean("syssyh");
                    if (syssyh) {
                        String ruleNum = rule.getString("number");
                        String taxsourceNum = rule.getString("taxsource.number");
                        String taxdeductionNum = rule.getString("taxdeduction.number");
                        // Both queries read stored data, so the rule being saved shows up among
                        // the results only if an earlier save put it there.
                        QFilter qFilter = new QFilter("taxsource.number", "=", taxsourceNum);
                        qFilter.and("syssyh", "=", true);
                        DynamicObjectCollection bills = QueryServiceHelper.query(SzyzRuleSaveOp.TCRET_SZYS_RULE,
                                "number,taxdeduction.number", qFilter.toArray());
                        for (DynamicObject bill : bills) {
                            String number = bill.getString("number");
                            String num = bill.getString("taxdeduction.number");
                            // When the stored list includes this rule, a second query fetches
                            // every other flagged rule of the tax source and checks them all, so
                            // each conflict gets its own message.
                            if (number.equals(ruleNum)) {
                                boolean flag = true;
                                QFilter updateFilter = new QFilter("number", "!=", ruleNum);
                                updateFilter.and("syssyh", "=", true);
                                DynamicObjectCollection otherBills = QueryServiceHelper.query(SzyzRuleSaveOp.TCRET_SZYS_RULE,
                                        "number,taxdeduction.number", new QFilter[]{qFilter, updateFilter});
                                for (DynamicObject otherbill : otherBills) {
                                    String othernum = otherbill.getString("taxdeduction.number");
                                    // The other rule is skipped when either deduction is blank,
                                    // or when taxdeductionNum equals othernum, the other rule's
                                    // value. For example, "A" with a blank passes, and blank with
                                    // blank passes as well.
                                    if (EmptyCheckUtils.isEmpty(othernum) || EmptyCheckUtils.isEmpty(taxdeductionNum)
                                            || taxdeductionNum.equals(othernum)) {
                                        continue;
                                    }
                                    this.addFatalErrorMessage(dataEntity, String.format(
                                            ResManager.loadKDString("当前税源编号已存在不同优惠类型的取数规则%s，不允许创建不同优惠规则。", "SzysSzyzRuleSaveOp_0", "taxc-tcret", new Object[0]),
                                            otherbill.getString("number")));
                                    flag = false;
                                }
                                // After the second query has checked all other rules, there is no
                                // need to keep scanning the first result list.
                                if (!flag) {
                                    break;
                                }
                            } else if (!EmptyCheckUtils.isEmpty(num) && !EmptyCheckUtils.isEmpty(taxdeductionNum)
                                    && !taxdeductionNum.equals(num)) {
                                this.addFatalErrorMessage(dataEntity, String
                                        .format(ResManager.loadKDString("当前税源编号已存在不同优惠类型的取数规则%s，不允许创建不同优惠规则。", "SzysSzyzRuleSaveOp_0", "taxc-tcret",
                                                new Object[0]), number));
                                break;
                            }
                        }
                    }
                }
            }
        });
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject rule = dataEntity.getDataEntity();
                    this.validate(dataEntity, rule);
                }
            }

            // Runs the rate check for one rule and turns each returned message into a fatal error
            // on that rule.
            private void validate(ExtendedDataEntity dataEntity, DynamicObject rule) {
                List<Map<String, Object>> errorList = SzyzRuleSaveOp.this.checkVatrate(rule);
                for (Map<String, Object> map : errorList) {
                    this.addFatalErrorMessage(dataEntity, (String) map.get("msg"));
                }
            }
        });
    }

    private List<Map<String, Object>> checkVatrate(DynamicObject rule) {
        List<Map<String, Object>> msgList = new ArrayList<>();
        // Reset for each grid from its name, so the first grid reads datatype and vatrate, and the
        // second reads datatype1 and vatrate1.
        String entitySuffix = "";
        // entryMap is a HashMap, so the order in which the two grids are checked, and their
        // messages listed, is not fixed.
        for (Map.Entry<String, String> entry : this.entryMap.entrySet()) {
            String entryName = entry.getKey();
            entitySuffix = entryName.replace("entryentity", "");
            DynamicObjectCollection entryentity = rule.getDynamicObjectCollection(entryName);
            // An empty grid adds no messages; the check runs only on rows that exist.
            for (int i = 0; i < entryentity.size(); ++i) {
                DynamicObject entryRow = (DynamicObject) entryentity.get(i);
                String dataType = entryRow.getString("datatype" + entitySuffix);
                if ("jsflqs".equals(dataType) || "cysldsqs".equals(dataType)) {
                    // compareTo >= 0 holds when the rate is at most zero, so rates 0 and -3 are
                    // reported and 0.06 passes.
                    if (BigDecimal.ZERO.compareTo(entryRow.getBigDecimal("vatrate" + entitySuffix)) >= 0) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("type", "error");
                        map.put("rule", entry.getValue());
                        map.put("msg", String.format(
                                ResManager.loadKDString("“规则：%s”第%d行增值税税率需大于0。", "SzysRuleSaveOp_2", "taxc-tcret", new Object[0]),
                                entry.getValue(), i + 1));
                        msgList.add(map);
                    }
                }
            }
        }
        return msgList;
    }
}
