/*
 * Checks the water-resource rule form and its tree list. New rules can be created only from a
 * chosen tree node and take their org from there. A source may carry only one deduction type
 * across its rules. Unchecking the relief flag clears the deduction and its rows. Rate-based rows
 * need a positive VAT rate. Every test reloads the rules.json fixture first.
 */
package kd.taxc.tcret.formplugin.szys.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.taxc.tcret.ResourceEnvHost;

class SzysRuleFormPluginTest {

    /**
     * Opens a rule tree list over tcret_all_rule_config and builds its tree from the default root.
     */
    static ListView openTree(String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId("tcret_all_rule_config");
        ListView list = ListView.open(parameter);
        list.refreshNode(null);
        return list;
    }

    @Test
    void newRuleFromTheTreeIsSavedOnlyWithTheSourceDeductionType() {
        ResourceEnvHost.load("rules.json");
        ListView tree = openTree("tcret_szys_rule_list");
        // The fixture holds one rule, R1, which the tree lists before any node is chosen.
        assertEquals(1, tree.getBillList().queryBillDataCount());
        // newrule with no node chosen returns null and only shows a tip.
        assertNull(tree.invokeOperation("newrule"));
        assertEquals("tip: 请先在左侧选择具体的规则分类。", tree.getMessages().get(0));
        tree.clickTreeNode("2476875675265429504");
        tree.invokeOperation("newrule");
        FormView rule = tree.openShownForm("tcret_szys_rule");
        IDataModel model = rule.getModel();
        // The new rule's org is already filled in with 100001.
        assertEquals(100001L, model.getDataEntity().getLong("org.id"));
        // The source picker offers only source 701 for this org.
        assertEquals(Arrays.asList(701L), rule.pickF7("taxsource", 0).stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        model.setValue("number", "R2");
        model.setValue("taxsource", 701L);
        model.setValue("syssyh", true);
        model.setValue("taxdeduction", 802L);
        // R1 already uses a different deduction for source 701, so deduction 802 is refused with
        // an error naming R1; 801 matches and saves.
        OperationResult refused = rule.invokeOperation("save");
        assertEquals(Arrays.asList("当前税源编号已存在不同优惠类型的取数规则R1，不允许创建不同优惠规则。"), refused.getErrors());
        model.setValue("taxdeduction", 801L);
        assertTrue(rule.invokeOperation("save").isSuccess());
        assertEquals("0001", Store.get("tcret_szys_rule", model.getDataEntity().getPkValue()).getString("taxdeduction.number"));
    }

    @Test
    void aStoredRuleWithAnotherDeductionIsSavedOnceItTakesTheSourceDeductionType() {
        ResourceEnvHost.load("rules.json");
        kd.bos.dataentity.entity.DynamicObject stored = new kd.bos.dataentity.entity.DynamicObject(
                new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("tcret_szys_rule"));
        stored.set("number", "R2");
        stored.set("org", Store.get("bos_org", 100001L));
        stored.set("taxsource", Store.get("tcret_water_source", 701L));
        stored.set("syssyh", true);
        stored.set("taxdeduction", Store.get("tpo_taxdeduction", 802L));
        Store.save(stored);
        FormView rule = ResourceEnvHost.openStored("tcret_szys_rule", stored.getPkValue());
        rule.getModel().setValue("taxdeduction", 801L);
        // The check judges the values being saved: once 801 is set, the save passes even though
        // the stored row started with 802.
        assertEquals(Arrays.asList(), rule.invokeOperation("save").getErrors());
        assertEquals("0001", Store.get("tcret_szys_rule", stored.getPkValue()).getString("taxdeduction.number"));
    }

    @Test
    void pickersNeedTheOrgAndUncheckingClearsTheDeduction() {
        ResourceEnvHost.load("rules.json");
        FormView rule = ResourceEnvHost.open("tcret_szys_rule");
        // A new rule defaults its rule type to "private".
        assertEquals("private", rule.getModel().getValue("ruletype"));
        // Without an org the source picker returns null and shows an error message.
        assertNull(rule.pickF7("taxsource", 0));
        assertEquals("error: \u8bf7\u5148\u9009\u62e9\u201c\u521b\u5efa\u7ec4\u7ec7\u201d\u3002", rule.getMessages().get(0));
        rule.getModel().setValue("syssyh", true);
        rule.getModel().setValue("taxdeduction", 801L);
        rule.getModel().createNewEntryRow("entryentity1");
        // Unchecking syssyh clears the deduction and removes every row of entryentity1.
        rule.getModel().setValue("syssyh", false);
        assertNull(rule.getModel().getValue("taxdeduction"));
        assertEquals(0, rule.getModel().getEntryRowCount("entryentity1"));
    }

    @Test
    void taxRateMustBePositiveForRateBasedRows() {
        ResourceEnvHost.load("rules.json");
        FormView rule = ResourceEnvHost.open("tcret_szys_rule");
        IDataModel model = rule.getModel();
        model.setValue("number", "R3");
        model.createNewEntryRow("entryentity");
        // A jsflqs row with a zero rate is refused, and the error names the row by its 1-based
        // number.
        model.setValue("datatype", "jsflqs", 0);
        model.setValue("vatrate", BigDecimal.ZERO, 0);
        assertEquals(Arrays.asList("“规则：取水量/发电量取数规则”第1行增值税税率需大于0。"), rule.invokeOperation("save").getErrors());
    }
}
