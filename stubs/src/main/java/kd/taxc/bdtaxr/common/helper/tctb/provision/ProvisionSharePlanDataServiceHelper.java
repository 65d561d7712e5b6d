// Stand-in for the shared tax module (kd.taxc.bdtaxr): provision share plans, read from the host
// stand-in's store (tctb_provision_shareplan: org, taxtype (category id), taxsystem, startdate,
// enddate, ruleentity rows whose rule holds isdimprovision, provisiondimension, enable, cycle and the
// businessdimension rows with fbasedataid).
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Plans whose period overlaps start..end, flat: one row per rule row and business dimension,
 * keyed as a query would key them ("ruleentity.rule" is the rule's id,
 * "ruleentity.rule.isdimprovision", ".provisiondimension", ".enable", ".cycle",
 * ".businessdimension.fbasedataid.id"), in the store's order.
 */
public class ProvisionSharePlanDataServiceHelper {
    private static final String PLAN = "tctb_provision_shareplan";
    private static final String RULE = "ruleentity.rule";

    public static TaxResult<DynamicObjectCollection> queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(List<Long> orgIds,
            Long categoryId, Long taxSystem, Date start, Date end) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(PLAN), null);
        QFilter system = new QFilter("taxsystem", "=", taxSystem).or(QFilter.isNull("taxsystem"));
        for (DynamicObject plan : Store.find(PLAN, new QFilter("org", "in", orgIds), new QFilter("taxtype", "=", categoryId), system)) {
            Date from = plan.getDate("startdate");
            Date to = plan.getDate("enddate");
            if ((from != null && end != null && from.after(end)) || (to != null && start != null && to.before(start))) {
                continue;
            }
            for (DynamicObject ruleRow : plan.getDynamicObjectCollection("ruleentity")) {
                DynamicObject rule = ruleRow.getDynamicObject("rule");
                List<DynamicObject> dims = rule == null ? Collections.<DynamicObject>emptyList() : rule.getDynamicObjectCollection("businessdimension");
                for (int i = 0; i < Math.max(1, dims.size()); i++) {
                    DynamicObject row = rows.addNew();
                    row.values().put("id", plan.getPkValue());
                    row.values().put("org", plan.getLong("org"));
                    row.values().put(RULE, rule == null ? null : rule.getPkValue());
                    for (String field : new String[] {"isdimprovision", "provisiondimension", "enable", "cycle"}) {
                        row.values().put(RULE + "." + field, rule == null ? null : rule.get(field));
                    }
                    row.values().put(RULE + ".businessdimension.fbasedataid.id", dims.isEmpty() ? null : dims.get(i).getLong("fbasedataid"));
                }
            }
        }
        return new TaxResult<>(rows);
    }

    /** As above, keeping the rows whose rule's isdimprovision equals the flag and that meet the extra filter. */
    public static TaxResult<DynamicObjectCollection> querySharePlanByOrgIdsAndCategoryIdAndDateRange(List<Long> orgIds, Long categoryId,
            Long taxSystem, Date start, Date end, boolean isDimProvision, QFilter extra) {
        DynamicObjectCollection rows = queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(orgIds, categoryId, taxSystem, start, end).getData();
        DynamicObjectCollection kept = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (DynamicObject row : rows) {
            if (row.getBoolean(RULE + ".isdimprovision") == isDimProvision && (extra == null || extra.test(row))) {
                kept.add(row);
            }
        }
        return new TaxResult<>(kept);
    }
}
