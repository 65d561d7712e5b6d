/*
 * Tests the rule summary list, a list form over tcret_all_rule_config rows that mirror
 * tcret_zys_rule rules with the same id. Disabling from the list must reach the rule, saving a
 * rule must rewrite its summary, and a rule another user holds locked must not be disabled.
 */
package kd.taxc.tcret.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.impl.DataMutexImpl;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.tcret.ResourceEnvHost;

class RuleCollectTreeOpTest {

    private static ListView tree() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("tcret_zys_rule_list");
        parameter.setBillFormId("tcret_all_rule_config");
        ListView list = ListView.open(parameter);
        // Refreshing with no node fills the list before the tests select row 0, which the
        // assertions show is rule 951.
        list.refreshNode(null);
        return list;
    }

    @Test
    void disablingInTheTreeDisablesTheRuleAndSavingARuleWritesItsSummary() {
        ResourceEnvHost.load("zys.json");
        ListView list = tree();
        list.getBillList().selectRows(new int[] {0});
        list.invokeOperation("disable");
        assertEquals("0", Store.get("tcret_all_rule_config", 951L).getString("enable"));
        assertEquals("0", Store.get("tcret_zys_rule", 951L).getString("enable"));

        DynamicObject rule = Store.get("tcret_zys_rule", 951L);
        rule.set("name", "Coal sales, revised");
        // Saving updates the summary that has the same id rather than adding one, so the count of
        // summaries stays at one.
        OperationServiceHelper.executeOperate("save", "tcret_zys_rule", new DynamicObject[] {rule}, OperateOption.create());
        DynamicObject summary = Store.get("tcret_all_rule_config", 951L);
        assertEquals("Coal sales, revised", summary.getString("name"));
        assertEquals(2000804860148101120L, summary.getLong("group.id"));
        assertEquals(7101L, summary.getLong("zystaxitem"));
        assertEquals("0", summary.getString("xtys"));
        assertEquals(1, Store.find("tcret_all_rule_config").size());
    }

    @Test
    void aRuleAnotherUserHasOpenCannotBeDisabled() {
        ResourceEnvHost.load("zys.json");
        DataMutexImpl mutex = new DataMutexImpl();
        // User 99 holds the modify lock on rule 951; the lock is released in finally so it does
        // not outlive the test even if disable throws.
        mutex.require("951", "default_netctrl", "tcret_zys_rule", "modify", 99L);
        ListView list = tree();
        list.getBillList().selectRows(new int[] {0});
        try {
            list.invokeOperation("disable");
        } finally {
            mutex.release("951", "default_netctrl", "tcret_zys_rule", 99L);
        }
        assertEquals(Arrays.asList("error: ZR-RULE-1：当前单据已在其他页签中打开，如需继续操作，请关闭单据后重试。"), list.getMessages());
        // The refusal leaves the rule enabled.
        assertEquals("1", Store.get("tcret_zys_rule", 951L).getString("enable"));
    }
}
