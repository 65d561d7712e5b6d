/*
 * Keeps the summary entity tcret_all_rule_config in step with the separate rule forms after an
 * operation's transaction ends. On disable or enable, it loads the summary records with the same
 * ids as the rules and copies the enable flag onto them. On save, it builds a summary record from
 * each saved rule, copying plain fields and then the references specific to that rule's form. It
 * then updates or inserts the record, depending on whether a summary record with the rule's
 * primary key already exists.
 */
package kd.taxc.tcret.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.tcret.common.enums.RuleTypeEnum;

public class RuleDataSynOp extends AbstractOperationServicePlugIn {

    /**
     * Entity name of the summary form that every rule type is copied into.
     */
    public static final String TCRET_ALL_RULE_CONFIG = "tcret_all_rule_config";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("ruletype");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("rulepurpose");
        e.getFieldKeys().add("syzstaxsource");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        if("disable".equals(operationKey) || "enable".equals(operationKey)){
            DynamicObject[] dataEntities = e.getDataEntities();
            List<Long> ruleIds = Stream.of(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
            // Summary records are looked up by the rules' own ids; a rule with no summary record
            // yet simply yields no record to update.
            DynamicObject[] ruleArray = BusinessDataServiceHelper.load(ruleIds.toArray(), EntityMetadataCache.getDataEntityType(TCRET_ALL_RULE_CONFIG));
            List<DynamicObject> updateList = new ArrayList<>(10);
            for (DynamicObject rule : ruleArray) {
                // All loaded summary records take the enable value of the operation's first data
                // entity.
                rule.set("enable", e.getDataEntities()[0].getString("enable"));
                updateList.add(rule);
            }
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
        }
        if("save".equals(operationKey)){
            // Save syncs every data entity of the operation.
            for (DynamicObject dataEntity : e.getDataEntities()) {
            Object pkValue = dataEntity.getPkValue();
            // The entity type name is the rule's form id; it picks both the group id and which
            // type-specific fields are copied below.
            String formId = dataEntity.getDataEntityType().getName();
            Long groupId = RuleTypeEnum.getGroupId(formId);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCRET_ALL_RULE_CONFIG);
            // Only header fields are copied here, so any entry rows of the rule do not reach the
            // summary record.
            BeanCopyUtils.copyDynamicObjectWithoutEntity(dataEntity, dynamicObject);
            if(RuleTypeEnum.ZYS.getFormId().equals(formId)){
                // References are stored as plain ids, with 0 when the rule has none set.
                dynamicObject.set("zystaxitem", dataEntity.getDynamicObject("taxitem") != null? dataEntity.getDynamicObject("taxitem").getLong("id") : 0L);
            }else if(RuleTypeEnum.FCS.getFormId().equals(formId)){
                dynamicObject.set("leasecontractno", dataEntity.getDynamicObject("leasecontractno") != null ? dataEntity.getDynamicObject("leasecontractno").getLong("id"): 0L);
            }else if(RuleTypeEnum.YHS_YSHT.getFormId().equals(formId) || RuleTypeEnum.YHS_YSCQZYSJ.getFormId().equals(formId) || RuleTypeEnum.YHS_YSYYZB.getFormId().equals(formId)){
                dynamicObject.set("yhstaxitem", dataEntity.getDynamicObject("taxitem") != null ? dataEntity.getDynamicObject("taxitem").getLong("id") : 0L);
                dynamicObject.set("taxation", dataEntity.getString("taxation"));
                dynamicObject.set("declaretype", dataEntity.getString("declaretype"));
                // Not every stamp-tax form has subtaxitem, so the property is tested first and
                // yhssubitem stays unset where it is missing.
                if (dataEntity.containsProperty("subtaxitem")){
                    dynamicObject.set("yhssubitem", dataEntity.getDynamicObject("subtaxitem") != null ? dataEntity.getDynamicObject("subtaxitem").getLong("id") : 0L);
                }
            }else if(RuleTypeEnum.SZYS.getFormId().equals(formId)){
                dynamicObject.set("syzstaxsource", dataEntity.getDynamicObject("taxsource") !=  null ? dataEntity.getDynamicObject("taxsource").getLong("id") : 0L);
            }
            // Every synced record gets xtys "0", whatever the rule held.
            dynamicObject.set("xtys", "0");
            dynamicObject.set("group", groupId);
            // The existence check uses the rule's primary key, so a first save inserts a summary
            // row and later saves overwrite it.
            if (QueryServiceHelper.exists(TCRET_ALL_RULE_CONFIG, pkValue)) {
                SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
            } else {
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
            }
        }

    }

}
