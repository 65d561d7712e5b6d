/*
 * Tree list plugin for resource-tax rules. It renames the tree root after the parent class
 * refreshes a node, and anchors the tree on the "zysrule" type node of the "tcret" app. After the
 * "newrule" operation it opens the rule form that matches the selected tree node. The "ruletype"
 * and "orgid" parameters it passes are read by ZysRuleFormPlugin when the new record is created.
 */
package kd.taxc.tcret.formplugin.zys.rule;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcret.common.enums.RuleTypeEnum;
import kd.taxc.tcret.formplugin.rule.AbstractRuleCollectTreeListPlugin;

/**
 * 资源税规则定义
 */
public class ZysRuleCollectTreeListPlugin extends AbstractRuleCollectTreeListPlugin {
	
	@Override
    public void refreshNode(RefreshNodeEvent e) {
        // The parent call runs first, so the label set here replaces whatever the parent refresh
        // put on the root.
        super.refreshNode(e);
        TreeNode root = this.getTreeModel().getRoot();
        root.setText(ResManager.loadKDString("资源税规则", "ZysRuleCollectTreeListPlugin_0", "taxc-tcret", new Object[0]));
    }
	
	@Override
    protected String sharePlanFormId() {
		return "";
    }
	
	@Override
	protected Long getParentTreeId() {
		// Looks up the single rule-type node whose app number is "tcret" and whose number is
		// "zysrule"; its id becomes the tree's parent id.
		QFilter q1=new QFilter("appnumber","=","tcret");
		QFilter q2=new QFilter("number","=","zysrule");
		DynamicObject object=QueryServiceHelper.queryOne("tdm_rule_type_tree", "id", new QFilter[]{q1,q2});
		// Returns 0 when no such node exists, instead of null.
		return object!=null?object.getLong("id"):0L;
	}
	
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
    	// The parent handling runs first; this class only adds behaviour for "newrule".
    	super.afterDoOperation(evt);
    	String operationKey = evt.getOperateKey();
        if ("newrule".equals(operationKey)) {
			BaseShowParameter baseShowParameter = new BaseShowParameter();
			String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
			// The current node id is treated as a rule-type group id, and RuleTypeEnum maps it to
			// the form to open.
			RuleTypeEnum nodeEnum = RuleTypeEnum.getStrategyByGroupId(currentNodeId);
			String formId = nodeEnum.getFormId();
			
		    // A node whose enum entry has an empty form id opens nothing.
		    if(EmptyCheckUtils.isNotEmpty(formId)){
		    	baseShowParameter.setFormId(formId);
			    baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		        baseShowParameter.setStatus(OperationStatus.ADDNEW);
		            Map<String, Object> customParams = baseShowParameter.getShowParameter().getCustomParams();
		            customParams.put("ruletype", "private");
		            // The create organization goes over as a string, and ZysRuleFormPlugin copies
		            // it into its "org" field.
		            customParams.put("orgid",String.valueOf(this.getCreateOrgId()));
		        this.getView().showForm(baseShowParameter);
		    }
		   
        }
    }
	
	

}
