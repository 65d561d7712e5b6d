/*
 * Queries stamp-duty fetch-rule heads for one organisation, either its own rules (getRuleList) or
 * the public rules shared to it through tcsd_sharingplan (getPublicRules). getPublicRules first
 * reads the sharing plan for the rule ids of that org and rule kind, then queries the rule entity
 * built from the kind. Both paths end in queryRules, which chooses the columns by rule entity and
 * turns an empty sub item into 0. Nothing is cached, so every call queries the database.
 */
package kd.taxc.tcret.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 印花税取数规则查询工具
 * <p>
 * Returns rule heads of the stamp-duty fetch rules (tcsd_rule_yshtpz / tcsd_rule_cqzysj /
 * tcsd_rule_zjzb) with the columns id, enable, taxitem (id), tnumber (tax item number), taxation
 * and, for the rule kinds that have a sub item, subtaxitem (id, 0 when empty). Disabled rules are
 * returned too: the callers filter on "enable" where they need to. The collections are mutable, so
 * public rules can be added to private ones.
 */
public class RuleUtils {

    /**
     * 规则分享方案
     */
    private static final String TCSD_SHARINGPLAN = "tcsd_sharingplan";
    /**
     * Joined with the rule kind, so "zjzb" gives tcsd_rule_zjzb.
     */
    private static final String RULE_ENTITY_PREFIX = "tcsd_rule_";
    private static final String SUBTAXITEM = "subtaxitem";
    /**
     * The tnumber alias lets callers read the tax item number without loading the tax item.
     */
    private static final String BASE_SELECT = "id,enable,taxitem,taxitem.number as tnumber,taxation";
    private static final List<String> RULES_WITH_SUB_ITEM = Arrays.asList("tcsd_rule_yshtpz", "tcsd_rule_cqzysj");

    private RuleUtils() {
    }

    /**
     * 查询组织自有规则
     *
     * @param orgId      组织id
     * @param ruleType   规则类型，如 private
     * @param ruleEntity 规则实体，如 tcsd_rule_yshtpz
     * @param purpose    规则用途，如 nssb（纳税申报）、sjjt（税金计提）
     */
    public static DynamicObjectCollection getRuleList(String orgId, String ruleType, String ruleEntity, String purpose) {
        // A blank orgId becomes 0; a non-numeric one throws NumberFormatException from
        // Long.valueOf.
        QFilter orgFilter = new QFilter("org", "=", toLong(orgId));
        QFilter ruleTypeFilter = new QFilter("ruletype", "=", ruleType);
        // The purpose is a substring match, so a rule whose purpose field holds several values is
        // found by each of them.
        QFilter purposeFilter = new QFilter("rulepurpose", "like", "%" + purpose + "%");
        return queryRules(ruleEntity, new QFilter[]{orgFilter, ruleTypeFilter, purposeFilter});
    }

    /**
     * 查询通过分享方案分配给组织的公共规则
     *
     * @param orgId    组织id
     * @param typeKey  规则种类：yshtpz / cqzysj / zjzb（分享方案分录上的类型）
     * @param purpose  规则用途，如 nssb
     */
    public static DynamicObjectCollection getPublicRules(String orgId, String typeKey, String purpose) {
        String ruleEntity = RULE_ENTITY_PREFIX + typeKey;
        // Each returned row is one rule entry of the given kind on a plan that lists the org.
        DynamicObjectCollection sharing = QueryServiceHelper.query(TCSD_SHARINGPLAN,
                "ruleentity.ruleid as ruleid,ruleentity.type as type",
                new QFilter[]{new QFilter("orgentity.orgid", "=", toLong(orgId)), new QFilter("ruleentity.type", "=", typeKey)});
        // Entries without a rule (id 0) are dropped, and the set removes a rule shared by several
        // plans.
        Set<Long> ruleIds = sharing.stream().map(s -> s.getLong("ruleid")).filter(id -> id != 0L).collect(Collectors.toSet());
        if (ruleIds.isEmpty()) {
            // Same columns as a query, but no rows.
            return queryRules(ruleEntity, new QFilter[]{QFilter.of("1=0")});
        }
        // The set is copied into a list for the "in" condition.
        QFilter idFilter = new QFilter("id", "in", new ArrayList<>(ruleIds));
        QFilter purposeFilter = new QFilter("rulepurpose", "like", "%" + purpose + "%");
        return queryRules(ruleEntity, new QFilter[]{idFilter, purposeFilter});
    }

    private static DynamicObjectCollection queryRules(String ruleEntity, QFilter[] filters) {
        // The column list depends on the entity, so zjzb rows have no subtaxitem column at all.
        boolean withSubItem = hasSubItem(ruleEntity);
        String select = withSubItem ? BASE_SELECT + "," + SUBTAXITEM : BASE_SELECT;
        DynamicObjectCollection rules = QueryServiceHelper.query(ruleEntity, select, filters);
        if (withSubItem) {
            // An empty sub item reads as id 0, so callers can test "0" for "not configured".
            for (DynamicObject rule : rules) {
                // Only null values are replaced, so a configured sub item keeps its value.
                if (rule.get(SUBTAXITEM) == null) {
                    rule.set(SUBTAXITEM, 0L);
                }
            }
        }
        return rules;
    }

    /**
     * Only the contract-voucher and property-transfer rules carry a sub item (as in
     * YhsAccountServiceHelper.createTaxAccountDynamicObject); the capital-book rule has none.
     */
    private static boolean hasSubItem(String ruleEntity) {
        return RULES_WITH_SUB_ITEM.contains(ruleEntity);
    }

    private static Long toLong(String orgId) {
        // Surrounding spaces are trimmed before parsing; other non-numeric text throws
        // NumberFormatException.
        return StringUtil.isBlank(orgId) ? 0L : Long.valueOf(orgId.trim());
    }
}
