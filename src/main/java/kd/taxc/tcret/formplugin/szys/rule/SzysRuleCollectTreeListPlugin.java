/*
 * Tree list plugin for a group of rules whose first-level node is found by number in the rule-type
 * tree. Besides setting the root caption, it opens the matching rule form in add-new mode once the
 * newrule operation finishes, passing the rule type and creating organization as custom
 * parameters. When the filter panel is built, it gives every org.* common filter a default value.
 * That value comes from the organization passed in, then the login organization, then a permitted
 * tax organization, in that order.
 */
package kd.taxc.tcret.formplugin.szys.rule;

import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcret.common.enums.RuleTypeEnum;
import kd.taxc.tcret.formplugin.rule.AbstractRuleCollectTreeListPlugin;

public class SzysRuleCollectTreeListPlugin extends AbstractRuleCollectTreeListPlugin {

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeNode root = getTreeModel().getRoot();
        root.setText(ResManager.loadKDString("\u6c34\u8d44\u6e90\u7a0e\u89c4\u5219","SzysRuleCollectTreeListPlugin_0", "taxc-tcret", new Object[0] ));
    }

    @Override
    protected String sharePlanFormId() {
        return "";
    }

    @Override
    protected Long getParentTreeId(){
        // 查询一级节点，不存在时返回0
        QFilter q1 = new QFilter("appnumber", "=", "tcret");
        QFilter q2 = new QFilter("number", "=", "szysrule");
        DynamicObject object = QueryServiceHelper.queryOne("tdm_rule_type_tree", "id", new QFilter[]{q1, q2});
        // Falls back to 0 when no node numbered szysrule exists under the tcret app.
        return object!=null?object.getLong("id"):0;

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operationKey = evt.getOperateKey();
        if ("newrule".equals(operationKey)) {
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            String currentNodeId = (String) getTreeModel().getCurrentNodeId();
            // The selected tree node picks the rule type, and through it the form to open; when
            // that type gives no form id, no form is shown.
            RuleTypeEnum nodeEnum = RuleTypeEnum.getStrategyByGroupId(currentNodeId);
            String formId = nodeEnum.getFormId();
            if (EmptyCheckUtils.isNotEmpty(formId)) {
                baseShowParameter.setFormId(formId);
                baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                baseShowParameter.setStatus(OperationStatus.ADDNEW);
                Map<String, Object> customParams = baseShowParameter.getShowParameter().getCustomParams();
                // These are the keys SzysRuleFormPlugin.afterCreateNewData reads: a present
                // ruletype keeps it from setting its own default, and orgid becomes the new rule's
                // org.
                customParams.put("ruletype", "private");
                customParams.put("orgid", String.valueOf(getCreateOrgId()));
                this.getView().showForm(baseShowParameter);
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<FilterColumn> commonFilters = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilters) {
            String fieldName = filterColumn.getFieldName();
            // Only columns on the org reference get a default; other common filters keep theirs.
            if (fieldName.startsWith("org.")) {
                // An orgid passed by the opening form wins over any login-based default.
                if (null != customParams.get("orgid")) {
                    filterColumn.setDefaultValues(new Object[]{customParams.get("orgid")});
                } else {
                    long loginOrg = RequestContext.get().getOrgId();
                    // A login org that is a tax org defaults the filter to its own id; otherwise
                    // the first id from the user's permitted tax orgs is used, and with none no
                    // default is set.
                    if (!((Boolean) TaxcOrgDataServiceHelper.isTaxcOrgExistByOrgId(loginOrg).getData()).booleanValue()) {
                        //如果当前登录组织不是税务组织的话，默认登陆人具有的税务组织
                        List<Long> listTaxResult = (List<Long>) TaxcCombineDataServiceHelper.queryTaxcOrgIdsWithPerm(RequestContext.get().getCurrUserId()).getData();
                        if (listTaxResult != null && listTaxResult.size() > 0) {
                            filterColumn.setDefaultValues(new Object[]{String.valueOf(listTaxResult.get(0))});
                        }
                    } else {
                        filterColumn.setDefaultValues(new Object[]{String.valueOf(loginOrg)});
                    }
                }
            }
        }
    }

}
