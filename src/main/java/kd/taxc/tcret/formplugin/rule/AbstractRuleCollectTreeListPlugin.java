/*
 * Drives a tree list of collected fetch rules. The tree is rebuilt from the rule type tree below
 * the subclass's first-level node, and the list is filtered to the groups under the chosen node.
 * refreshNode and setFilter walk the same recursive child query (children, ordered by number), and
 * each guards against loops with a set of ids already seen. The new-rule and share operations are
 * checked in beforeDoOperation, and the share form is opened in afterDoOperation. The share form
 * and the rule edit form both refresh the list through closedCallBack when they close.
 */
package kd.taxc.tcret.formplugin.rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcret.common.enums.RuleTypeEnum;

/**
 * 取数规则汇总树形列表的基类（印花税、资源税、水资源税规则）。
 * <p>
 * The list shows the rule summaries of tcret_all_rule_config (which RuleDataSynOp keeps in step
 * with each rule form); the tree beside it holds the rule type groups of tdm_rule_type_tree under
 * the subclass's first-level node (getParentTreeId). The list is limited to the rules of the
 * chosen group, or of all the groups under the first-level node when the root is chosen. A rule's
 * link opens it in its own rule form, found from its group through RuleTypeEnum.
 */
public abstract class AbstractRuleCollectTreeListPlugin extends AbstractTreeListPlugin {

    protected static final String RULE_TYPE_TREE = "tdm_rule_type_tree";
    protected static final String ALL_RULE_CONFIG = "tcret_all_rule_config";
    private static final String BILL_LIST = "billlistap";
    /**
     * These are the action ids of the two close callbacks. closedCallBack refreshes the list for
     * either of them.
     */
    private static final String CALLBACK_RULE_EDIT = "rule_edit";
    private static final String CALLBACK_SHARE_PLAN = "rule_share_plan";
    /**
     * These are the operation keys tested in beforeDoOperation and afterDoOperation.
     */
    private static final String OP_NEW_RULE = "newrule";
    private static final String OP_SHARE_PLAN = "shareplan";

    /**
     * 一级节点（规则类型树 tdm_rule_type_tree 的节点id），不存在时为 0。
     */
    protected abstract Long getParentTreeId();

    /**
     * 共享方案的表单标识，为空时不提供共享。
     */
    protected abstract String sharePlanFormId();

    /**
     * 刷新树：根节点为一级节点，其下为各规则分类。子类在此之后设置根节点名称。
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        Long parentId = getParentTreeId();
        // A null first-level id becomes "0", so the root always has an id that toLong can parse.
        String rootId = String.valueOf(parentId == null ? 0L : parentId);
        TreeNode current = getTreeModel().getRoot();
        // The new root keeps the text of the existing root until the first-level node's name is
        // found. When there is no existing root, the text is empty.
        TreeNode root = new TreeNode("", rootId, current != null ? current.getText() : "");
        // With no first-level node, the tree is a bare root. setFilter then filters on group 0.
        if (parentId != null && parentId != 0L) {
            DynamicObject parent = QueryServiceHelper.queryOne(RULE_TYPE_TREE, "id,name", new QFilter[] {new QFilter("id", "=", parentId)});
            if (parent != null) {
                root.setText(parent.getString("name"));
            }
            // A fresh visited set on each refresh means a node repeated in the data is shown only
            // once.
            addChildren(root, parentId, new LinkedHashSet<Long>());
        }
        getTreeModel().setRoot(root);
    }

    /**
     * 列表只显示当前分类（选中根节点时为一级节点下全部分类）的规则。
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Set<Long> groups = groupIds();
        // The current node id may arrive as text or as a number. toLong turns the root's "0" into
        // 0 and turns an unparsable id into null.
        Long currentId = toLong(getTreeModel().getCurrentNodeId());
        // The subtree branch applies only to a node inside the first-level subtree other than the
        // first-level node itself. Example: first-level node 10 has child 11, and 11 has child 12.
        // Choosing 11 filters on group in (11, 12). Choosing 10, the root, or nothing filters on
        // (10, 11, 12).
        if (currentId != null && groups.contains(currentId) && !currentId.equals(getParentTreeId())) {
            Set<Long> chosen = new LinkedHashSet<>();
            chosen.add(currentId);
            collectDescendants(currentId, chosen);
            e.addCustomQFilter(new QFilter("group", "in", new ArrayList<>(chosen)));
        } else {
            // When no first-level node exists, groups is {0}, so only rules whose group is 0 are
            // listed.
            e.addCustomQFilter(new QFilter("group", "in", new ArrayList<>(groups)));
        }
    }

    /**
     * 新增规则前须选中具体的规则分类，否则不知道打开哪个规则表单。
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only operation sources carry an operate key; any other source passes unchecked.
        if (!(args.getSource() instanceof AbstractOperate)) {
            return;
        }
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if (OP_NEW_RULE.equals(operateKey)) {
            Object current = getTreeModel().getCurrentNodeId();
            // The strategy is looked up with the current node id as text. If its form id is empty,
            // the operation is cancelled with a tip.
            String formId = RuleTypeEnum.getStrategyByGroupId(current == null ? null : String.valueOf(current)).getFormId();
            if (EmptyCheckUtils.isEmpty(formId)) {
                getView().showTipNotification(ResManager.loadKDString("请先在左侧选择具体的规则分类。",
                        "AbstractRuleCollectTreeListPlugin_0", "taxc-tcret", new Object[0]));
                args.setCancel(true);
            }
        } else if (OP_SHARE_PLAN.equals(operateKey)) {
            // Sharing needs at least one selected row. With none, the operation is cancelled, so
            // afterDoOperation never opens the share form.
            ListSelectedRowCollection selected = args.getListSelectedData();
            if (selected == null || selected.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择要共享的规则。",
                        "AbstractRuleCollectTreeListPlugin_1", "taxc-tcret", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * 共享：打开共享方案表单（sharePlanFormId 为空时不处理），传入所选规则及创建组织。
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // Only the share operation opens a form here.
        if (!OP_SHARE_PLAN.equals(evt.getOperateKey())) {
            return;
        }
        String formId = sharePlanFormId();
        if (EmptyCheckUtils.isEmpty(formId)) {
            return;
        }
        // The ids are read from the list control's own selection. If the control is missing, the
        // list stays empty.
        List<Object> ruleIds = new ArrayList<>();
        BillList billList = getControl(BILL_LIST);
        if (billList != null) {
            for (ListSelectedRow row : billList.getSelectedRows()) {
                ruleIds.add(row.getPrimaryKeyValue());
            }
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("ruleids", ruleIds);
        // The creating org is passed as text. getCreateOrgId ends with the request's org, so a
        // value is always supplied.
        customParams.put("orgid", String.valueOf(getCreateOrgId()));
        parameter.setCustomParams(customParams);
        // Closing the share form refreshes the list in closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_SHARE_PLAN));
        getView().showForm(parameter);
    }

    /**
     * 点击规则的链接：在规则自己的表单中打开（编辑），关闭后刷新列表。
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillList billList = getControl(BILL_LIST);
        // With no list control or no current row, the method returns early and the default link
        // handling is left in place.
        ListSelectedRow row = billList == null ? null : billList.getCurrentSelectedRowInfo();
        if (row == null || row.getPrimaryKeyValue() == null) {
            return;
        }
        // The rule's group is read from the summary table to choose which rule form to open.
        DynamicObject rule = QueryServiceHelper.queryOne(ALL_RULE_CONFIG, "id,group",
                new QFilter[] {new QFilter("id", "=", row.getPrimaryKeyValue())});
        if (rule == null) {
            return;
        }
        String formId = RuleTypeEnum.getStrategyByGroupId(rule.getString("group")).getFormId();
        // When the group maps to no form, the default hyperlink behaviour is kept, because the
        // click is cancelled only below.
        if (EmptyCheckUtils.isEmpty(formId)) {
            return;
        }
        // Cancelling the click stops the list's default open, so only the rule's own form is
        // shown.
        args.setCancel(true);
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(row.getPrimaryKeyValue());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_RULE_EDIT));
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (CALLBACK_RULE_EDIT.equals(e.getActionId()) || CALLBACK_SHARE_PLAN.equals(e.getActionId())) {
            BillList billList = getControl(BILL_LIST);
            if (billList != null) {
                billList.refresh();
            }
        }
    }

    /**
     * 新建规则的创建组织：过滤区选定的唯一组织，否则为打开参数 orgid，再否则为当前组织。
     */
    protected Long getCreateOrgId() {
        // Filter values are read only when the view is a list view. Any other view goes straight
        // to the fallbacks.
        if (getView() instanceof IListView) {
            IListView listView = (IListView) getView();
            // Both the "org.id" and "org" filter keys are tried, and the first one holding exactly
            // one org wins. Example: org.id holds [100, 200] and org holds [100]; org.id gives
            // two, so 100 from org is returned.
            for (String field : new String[] {"org.id", "org"}) {
                List<Long> orgs = new ArrayList<>();
                for (Object value : listView.getControlFilters().getFilter(field)) {
                    // Values that toLong cannot convert are dropped before the count is taken.
                    Long id = toLong(value);
                    if (id != null) {
                        orgs.add(id);
                    }
                }
                if (orgs.size() == 1) {
                    return orgs.get(0);
                }
            }
        }
        // If no single filter org is found, the open parameter orgid is used. If that is also
        // missing, the request context's org is used.
        Long orgId = toLong(getView().getFormShowParameter().getCustomParams().get("orgid"));
        return orgId != null ? orgId : Long.valueOf(RequestContext.get().getOrgId());
    }

    /**
     * 一级节点及其下全部分类的id。
     */
    private Set<Long> groupIds() {
        Set<Long> ids = new LinkedHashSet<>();
        Long parentId = getParentTreeId();
        // Without a first-level node, the set is {0}. This matches the root id given in
        // refreshNode.
        if (parentId == null || parentId == 0L) {
            ids.add(0L);
            return ids;
        }
        ids.add(parentId);
        collectDescendants(parentId, ids);
        return ids;
    }

    /**
     * Adds every descendant of parentId, depth first, with one query per level. The set both
     * collects the ids and stops recursion into an id that is already present.
     */
    private void collectDescendants(Long parentId, Set<Long> ids) {
        for (DynamicObject child : children(parentId)) {
            Long id = child.getLong("id");
            // A node met twice (a loop in the tree data) is not followed again.
            if (ids.add(id)) {
                collectDescendants(id, ids);
            }
        }
    }

    /**
     * Builds child TreeNodes under node in number order, recursing into each child. A visited id
     * is skipped, so a repeated node is neither added twice nor followed into a loop.
     */
    private void addChildren(TreeNode node, Long parentId, Set<Long> visited) {
        for (DynamicObject child : children(parentId)) {
            Long id = child.getLong("id");
            if (!visited.add(id)) {
                continue;
            }
            // The child takes the node's id as its parent id, which links it to node in the tree
            // model.
            TreeNode childNode = new TreeNode(node.getId(), String.valueOf(id), child.getString("name"));
            node.addChild(childNode);
            addChildren(childNode, id, visited);
        }
    }

    /**
     * Runs one query per parent. The number ordering fixes both the tree display order and the
     * traversal order.
     */
    private static DynamicObjectCollection children(Long parentId) {
        return QueryServiceHelper.query(RULE_TYPE_TREE, "id,number,name", new QFilter[] {new QFilter("parent", "=", parentId)}, "number");
    }

    /**
     * Turns a node id, filter value or parameter into a Long. Null and the empty string give null,
     * numbers are narrowed, and a DynamicObject gives its primary key. Any other value is parsed
     * from its trimmed text. Example: " 42 " gives 42, while "abc" gives null instead of throwing.
     */
    private static Long toLong(Object value) {
        if (value == null || "".equals(value)) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        try {
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
