/*
 * Finds the SZYS rules that one org should use for a draft purpose. The rule ids are queried
 * first, and then the full rule objects are loaded.
 */
package kd.taxc.tcret.business.draft.service;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TcretRuleConfigBussiness {


    private static final String TCRET_SHARINGSCHEME = "tcret_sharingscheme";

    /**
     * A rule matches if it is enabled, of type "private", and belongs to orgId, and if its purpose
     * contains draftPurpose as a substring; for example, "a" matches a purpose of "ab".
     */
    public static List<DynamicObject> getSzysRules(Long orgId,String draftPurpose){
        String ruleEntity = "tcret_szys_rule";
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter ruletypeFilter = new QFilter("ruletype", "=", "private");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter rulePurposeFilter =new QFilter("rulepurpose","like","%"+draftPurpose+"%");
        QFilter qFilter = enableFilter.and(rulePurposeFilter).and(orgFilter.and(ruletypeFilter));
        DynamicObjectCollection ruleCollection=  QueryServiceHelper.query(ruleEntity,"id,name",new QFilter[]{qFilter});
        // The query returns only light rows with id and name, so load then reads the complete rule
        // objects by id and returns them in a mutable list.
        DynamicObject[] rules = BusinessDataServiceHelper.load(ruleCollection.stream().map(e -> e.getLong("id")).toArray(), EntityMetadataCache.getDataEntityType(ruleEntity));
        return Lists.newArrayList(rules);
    }

}
