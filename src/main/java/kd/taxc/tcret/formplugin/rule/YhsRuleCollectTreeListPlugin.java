/*
 * Supplies the parent node for a rule tree list by looking it up in the rule-type tree by app and
 * node number, and after each node refresh replaces the root's caption with a localized label.
 */
package kd.taxc.tcret.formplugin.rule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class YhsRuleCollectTreeListPlugin extends AbstractRuleCollectTreeListPlugin {

    @Override
    protected Long getParentTreeId(){
        // 查询一级节点，不存在时返回0
        QFilter q1 = new QFilter("appnumber", "=", "tcret");
        QFilter q2 = new QFilter("number", "=", "yspzrule");
        DynamicObject object = QueryServiceHelper.queryOne("tdm_rule_type_tree", "id", new QFilter[]{q1, q2});
        // 0 stands for a missing first-level node; queryOne yields null when no row matches both
        // filters.
        return object!=null?object.getLong("id"):0;

    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeNode root = getTreeModel().getRoot();
        root.setText( ResManager.loadKDString("\u5e94\u7a0e\u51ed\u8bc1\u89c4\u5219","YhsRuleCollectTreeListPlugin_0", "taxc-tcret", new Object[0] ));
    }

    @Override
    protected String sharePlanFormId() {
        return "";
    }
}
