/*
 * Tests the zys rule bill from several sides: creating it from the rule tree, pickers that depend
 * on org and source, and the levy taken from the chosen item. It also covers the save checks on
 * entries and VAT rate, and the summary row in tcret_all_rule_config that a save writes under the
 * rule's own id. Each test reloads zys.json, and the batch tests build bills in code and run save
 * through OperationServiceHelper.
 */
package kd.taxc.tcret.formplugin.zys.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.tcret.ResourceEnvHost;

class ZysRuleFormPluginTest {

    @Test
    void newRuleTakesTheItemsLevyAndSavesWithAPositiveRate() {
        ResourceEnvHost.load("zys.json");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("tcret_zys_rule_list");
        parameter.setBillFormId("tcret_all_rule_config");
        // The tree list shows tcret_all_rule_config rows, and refreshNode(null) loads its nodes
        // before one can be clicked.
        ListView tree = ListView.open(parameter);
        tree.refreshNode(null);
        // The clicked node holds one existing rule. newrule then opens a rule form whose org comes
        // from that node, 100001.
        tree.clickTreeNode("2000804860148101120");
        assertEquals(1, tree.getBillList().queryBillDataCount());
        tree.invokeOperation("newrule");
        FormView rule = tree.openShownForm("tcret_zys_rule");
        IDataModel model = rule.getModel();
        assertEquals(100001L, model.getDataEntity().getLong("org.id"));
        model.setValue("number", "ZR-RULE-2");
        // Only source 7501 is offered. Once it is chosen, the item picker lists just 7101 and
        // 7102.
        assertEquals(Arrays.asList(7501L), rule.pickF7("taxsource", 0).stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        model.setValue("taxsource", 7501L);
        assertEquals(Arrays.asList(7101L, 7102L), rule.pickF7("taxitem", 0).stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        model.setValue("taxitem", 7102L);
        // Item 7102 carries levy cljz into the rule, which shows advconap3 and hides advconap1.
        assertEquals("cljz", model.getValue("levy"));
        assertEquals(Boolean.TRUE, rule.isVisible("advconap3"));
        assertEquals(Boolean.FALSE, rule.isVisible("advconap1"));

        // With no entry rows the save is cancelled before it runs, so invokeOperation returns null
        // and only a message is left.
        assertNull(rule.invokeOperation("save"));
        assertEquals("error: 请至少录入一条取数规则。", rule.getMessages().get(rule.getMessages().size() - 1));
        model.createNewEntryRow("entryentity");
        model.setValue("datatype", "jsflqs", 0);
        // A jsflqs row needs a VAT rate above zero, and the message counts rows from 1.
        assertEquals(Arrays.asList("“规则：销售数量取数配置”第1行增值税税率需大于0。"), rule.invokeOperation("save").getErrors());
        model.setValue("vatrate", new BigDecimal("0.13"), 0);
        assertTrue(rule.invokeOperation("save").isSuccess());
        assertEquals("cljz", Store.get("tcret_zys_rule", model.getDataEntity().getPkValue()).getString("levy"));
    }

    @Test
    void aBatchChecksTheRatesOfEveryRuleAfterAnUnusableOrg() {
        ResourceEnvHost.load("zys.json");
        // Once record 9002 is stored with status A, the rule for org 100002 is refused on its org.
        // The rule for 100001 still reaches the rate check, so both errors come back in bill
        // order.
        DynamicObject main = Store.get("tctb_tax_main", 9002L);
        main.set("status", "A");
        Store.save(main);
        DynamicObject[] rules = {zeroRateRule(100002L), zeroRateRule(100001L)};
        assertEquals(Arrays.asList("当前税务组织“未审核”或不可用，无法执行当前操作。", "“规则：销售数量取数配置”第1行增值税税率需大于0。"),
                OperationServiceHelper.executeOperate("save", "tcret_zys_rule", rules, OperateOption.create()).getErrors());
        assertEquals(1, Store.find("tcret_zys_rule").size());
    }

    /**
     * Builds an unsaved rule with a bare org id and one jsflqs row at rate zero, so it fails the
     * rate check whenever it gets that far.
     */
    private static DynamicObject zeroRateRule(long org) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("tcret_zys_rule");
        rule.set("org", org);
        DynamicObject row = rule.getDynamicObjectCollection("entryentity").addNew();
        row.set("datatype", "jsflqs");
        row.set("vatrate", BigDecimal.ZERO);
        return rule;
    }

    @Test
    void changingTheSourceClearsItemLevyAndEntries() {
        ResourceEnvHost.load("zys.json");
        FormView rule = ResourceEnvHost.open("tcret_zys_rule");
        // The item picker refuses while the org is empty.
        assertNull(rule.pickF7("taxitem", 0));
        assertEquals("error: 请先选择“创建组织”。", rule.getMessages().get(0));
        IDataModel model = rule.getModel();
        model.setValue("org", 100001L);
        model.setValue("taxsource", 7501L);
        model.setValue("taxitem", 7101L);
        model.createNewEntryRow("entryentity");
        // Clearing the source empties the item, resets levy to an empty string and removes every
        // entry row.
        model.setValue("taxsource", null);
        assertNull(model.getValue("taxitem"));
        assertEquals("", model.getValue("levy"));
        assertEquals(0, model.getEntryRowCount("entryentity"));
    }

    @Test
    void savingTwoRulesAtOnceListsBothInTheSummary() {
        ResourceEnvHost.load("zys.json");
        kd.bos.dataentity.entity.DynamicObject[] rules = new kd.bos.dataentity.entity.DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            rules[i] = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("tcret_zys_rule");
            rules[i].set("number", "ZR-RULE-" + (i + 2));
            rules[i].set("org", Store.get("bos_org", 100001L));
        }
        assertTrue(kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate("save", "tcret_zys_rule", rules, kd.bos.dataentity.OperateOption.create()).isSuccess());
        // The summary row shares the rule's id and copies its number, so the second rule's summary
        // reads ZR-RULE-3.
        assertEquals("ZR-RULE-3", Store.get("tcret_all_rule_config", rules[1].getPkValue()).getString("number"));
    }
}
