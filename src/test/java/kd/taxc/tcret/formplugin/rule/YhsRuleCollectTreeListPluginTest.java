/*
 * Checks the tree list of stamp-duty rule groups. The store is built by hand: a root node, two
 * child groups, and three rules of the current org, one of them in a group outside the tree.
 * Clicking a tree node filters the rule list to that node's groups. New rules need a specific
 * group, and a rule's hyperlink opens it in the form that belongs to its group.
 */
package kd.taxc.tcret.formplugin.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

class YhsRuleCollectTreeListPluginTest {
    /**
     * These ids serve both as tree node ids and as the group keys stored on the rules.
     */
    private static final long YSHT = 2086392333628138496L;
    private static final long ZJZB = 2086393108106372096L;

    /**
     * Saves an object of the given entity with this id and alternating field/value pairs; an odd
     * count throws on the last field.
     */
    private static void put(String entity, long id, Object... fields) {
        DynamicObject o = new DynamicObject(new DynamicObjectType(entity));
        o.set("id", id);
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        Store.save(o);
    }

    private static List<Long> rules(ListView list) {
        return list.getBillList().getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void treeOfStampDutyRuleGroupsFiltersTheRules() {
        Store.clear();
        // Runs as user 1 in org 200001, the org the three rules are stored under.
        RequestContext.set(1L, 200001L);
        put("tdm_rule_type_tree", 700001L, "appnumber", "tcret", "number", "yspzrule", "name", "yspz");
        put("tdm_rule_type_tree", YSHT, "parent", 700001L, "number", "01", "name", "ysht");
        put("tdm_rule_type_tree", ZJZB, "parent", 700001L, "number", "02", "name", "zjzb");
        put("tcret_all_rule_config", 710001L, "group", YSHT, "number", "R1", "org", 200001L);
        put("tcret_all_rule_config", 710002L, "group", ZJZB, "number", "R2", "org", 200001L);
        // This rule's group is not under the tree, so no node ever lists it.
        put("tcret_all_rule_config", 710003L, "group", 999L, "number", "R3", "org", 200001L);

        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("tcret_yspz_rule_config");
        parameter.setBillFormId("tcret_all_rule_config");
        ListView list = ListView.open(parameter);
        // Refreshing from 700001 makes it the root; its text comes from the resource string, and
        // its children are the two groups.
        list.refreshNode("700001");
        assertEquals("700001", list.getTreeModel().getRoot().getId());
        assertEquals(ResManager.loadKDString("\u5e94\u7a0e\u51ed\u8bc1\u89c4\u5219", "YhsRuleCollectTreeListPlugin_0", "taxc-tcret", new Object[0]),
                list.getTreeModel().getRoot().getText());
        assertEquals(2, list.getTreeModel().getRoot().getChildren().size());

        // The root lists the rules of every stamp-duty group; a new rule needs a group chosen.
        list.clickTreeNode("700001");
        // The root lists the rules of both child groups but leaves out R3.
        assertEquals(java.util.Arrays.asList(710001L, 710002L), rules(list));
        list.invokeOperation("newrule");
        assertEquals("tip: 请先在左侧选择具体的规则分类。", list.getMessages().get(0));

        // A group lists its own rules, and a rule's link opens it in its own rule form.
        list.clickTreeNode(String.valueOf(YSHT));
        assertEquals(java.util.Collections.singletonList(710001L), rules(list));
        // The hyperlink on the number column opens the rule as the newest shown form, carrying its
        // primary key.
        list.clickHyperLink(0, "number");
        BillShowParameter shown = (BillShowParameter) list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("tcsd_rule_yshtpz", shown.getFormId());
        assertEquals(710001L, shown.getPkId());
    }
}
