/*
 * Checks the rule form: pickers that need an org, the project taken from the org, the rule that a
 * save needs at least one fetch row, and clearing the building type when the project changes.
 */
package kd.taxc.tcret.formplugin.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.taxc.tcret.LandPropertyHost;

class WpRulePluginTest {

    @Test
    void ruleTakesOrgsFirstProjectAndNeedsAFetchRow() {
        LandPropertyHost.load("rule.json");
        FormView form = LandPropertyHost.form("tcret_wp_rule");
        // Without an org the picker returns null and the form shows an error message instead.
        assertNull(form.pickF7("project", 0), "no org: the project picker does not open");
        assertEquals("tip: \u8bf7\u5148\u9009\u62e9\u201c\u7a0e\u52a1\u7ec4\u7ec7\u201d\u3002", form.getMessages().get(0));

        form.getModel().setValue("org", 100001L);
        // The audited project modified first.
        assertEquals(3001L, form.getModel().getDataEntity().getLong("project.id"));
        // For project 3001 the building-type picker offers only type 61.
        List<DynamicObject> types = form.pickF7("buildingtype", 0);
        assertEquals(1, types.size());
        assertEquals(61L, types.get(0).getLong("id"));
        form.getModel().setValue("buildingtype", 61L);

        // A null result means the save was cancelled before the operation ran, so nothing reaches
        // the store.
        assertNull(form.invokeOperation("save"), "the save is cancelled");
        assertEquals("error: \u8bf7\u81f3\u5c11\u5f55\u5165\u4e00\u6761\u53d6\u6570\u89c4\u5219\u3002", form.getMessages().get(1));
        assertTrue(Store.find("tcret_wp_rule").isEmpty());

        // One empty fetch row is enough to let the save through.
        form.getModel().createNewEntryRow("entryentity");
        assertTrue(form.invokeOperation("save").isSuccess());
        assertEquals(61L, Store.find("tcret_wp_rule").get(0).getLong("buildingtype.id"));

        // Another project clears the building type chosen for the old one.
        form.getModel().setValue("project", 3002L);
        assertNull(form.getModel().getValue("buildingtype"));
    }
}
