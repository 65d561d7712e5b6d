/*
 * Handles enable, disable and lock checks for rules shown in a group tree, and pushes the enable
 * flag down to the form of each rule type. Before the operation, the validator looks up the
 * network-control lock on each rule's type form and rejects a rule held by another user. After a
 * disable or enable, endOperationTransaction groups the rules by group id and reloads the records
 * with the same ids from each type's form. It then writes the enable value onto those records and
 * saves them. In both steps the form id comes from RuleTypeEnum by group id, and rules whose form
 * id is blank are skipped.
 */
package kd.taxc.tcret.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.mutex.impl.DataMutexImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcret.common.enums.RuleTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class RuleCollectTreeOp extends AbstractOperationServicePlugIn {


    /**
     * Operation keys compared in endOperationTransaction; any other operation key leaves the type
     * forms untouched.
     */
    public static final String DISABLE = "disable";
    public static final String ENABLE = "enable";
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adding these keys makes the platform load the fields onto the data entities; both group
        // and enable are read after the operation.
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("ruletype");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("rulepurpose");
        e.getFieldKeys().add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject currentObj = dataEntity.getDataEntity();
                    Long pkId = currentObj.getLong("id");
                    String groupId = currentObj.getString("group.id");
                    RuleTypeEnum strategy = RuleTypeEnum.getStrategyByGroupId(groupId);
                    String formId = strategy.getFormId();
                    if (StringUtils.isNotBlank(formId)) {
                        DataMutexImpl dataMutex = new DataMutexImpl();
                        // The lock is looked up by rule id, the mutex group "default_netctrl" and
                        // the type form id; a null result means nobody holds it.
                        Map<String, String> lockInfo = dataMutex.getLockInfo(String.valueOf(pkId), "default_netctrl", formId);
                        // A lock held by the current user passes, so reopening one's own rule does
                        // not block the operation.
                        if (lockInfo != null && !lockInfo.get("userid").equals(String.valueOf(RequestContext.get().getCurrUserId()))) {
                            this.addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("%s：当前单据已在其他页签中打开，如需继续操作，请关闭单据后重试。", "RuleCollectTreeOp_0", "taxc-tcret", new Object[0]), currentObj.getString("number")));
                            // Returning ends the loop, so rules after the first locked one get no
                            // lock check in this pass.
                            return;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();

        if(DISABLE.equals(operationKey) || ENABLE.equals(operationKey)){
            DynamicObject[] dataEntities = e.getDataEntities();
            // Grouping lets each type form be loaded once per group: three rules, two in group A
            // and one in group B, give two loads and two saves.
            Map<String, List<DynamicObject>> groupIdToRuleMap =
                    Stream.of(dataEntities).collect(Collectors.groupingBy(
                            d -> d.getDynamicObject("group").getString("id")));
            for (Map.Entry<String, List<DynamicObject>> entry : groupIdToRuleMap.entrySet()) {
                RuleTypeEnum strategy = RuleTypeEnum.getStrategyByGroupId(entry.getKey());
                String formId = strategy.getFormId();
                if(EmptyCheckUtils.isNotEmpty(formId)){
                    List<Long> ruleIds = entry.getValue().stream().map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
                    // The type form is loaded with the selected rules' own ids, so a rule and its
                    // record in the type form share a primary key.
                    DynamicObject[] ruleArray = BusinessDataServiceHelper.load(ruleIds.toArray(), EntityMetadataCache.getDataEntityType(formId));
                    List<DynamicObject> updateList = new ArrayList<>(10);
                    for (DynamicObject rule : ruleArray) {
                        // Every record gets the enable value of the first data entity of the
                        // operation, not of the rule it was loaded for.
                        rule.set("enable", e.getDataEntities()[0].getString("enable"));
                        updateList.add(rule);
                    }
                    SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
                }
            }

        }

    }
}
