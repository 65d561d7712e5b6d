/*
 * Decides, per house rental and collection period, whether rent may be collected. A caller first
 * calls fetchRules once for a batch of rentals and the org, then calls getGatherStatus for each
 * rental with that map. The map is the only state passed between them. getGatherStatus runs its
 * own queries against tdm_house_rental_info for the rent entries and the lease term.
 */
package kd.taxc.tcret.business.taxsource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.common.enums.RuleTypeEnum;

/**
 * 房产出租租金采集服务
 * <p>
 * Finds the rent fetch rules of the house rentals (RuleTypeEnum.FCS, tcret_rule_fcczzj, linked to
 * a rental through "leasecontractno") and tells, per rental and collection period, whether the rent
 * can be collected. The status is stored in the collect form's "failurereason":
 * <ul>
 * <li>{@link #STATUS_OK} 0: can be collected;</li>
 * <li>{@link #STATUS_NO_RULE} 1: the rental has no enabled fetch rule;</li>
 * <li>{@link #STATUS_COLLECTED} 2: rent was already collected for a period overlapping this one;</li>
 * <li>{@link #STATUS_OUT_OF_LEASE} 3: the period lies outside the lease term.</li>
 * </ul>
 */
public class HouseRentServiceHelper {

    public static final int STATUS_OK = 0;
    public static final int STATUS_NO_RULE = 1;
    public static final int STATUS_COLLECTED = 2;
    public static final int STATUS_OUT_OF_LEASE = 3;

    private static final String TDM_HOUSE_RENTAL_INFO = "tdm_house_rental_info";
    private static final String LEASECONTRACTNO = "leasecontractno";

    private HouseRentServiceHelper() {
    }

    /**
     * 查询房产出租信息对应的取数规则
     *
     * @param houseRentalIds 房产出租信息id
     * @param orgId          税务组织
     * @return rental id -> its enabled rules of the org, loaded whole (with their "entryentity" fetch
     * settings); rentals without a rule have no key
     */
    public static Map<Long, List<DynamicObject>> fetchRules(List<Object> houseRentalIds, long orgId) {
        // Returned, never null: empty on empty input or when no enabled rule matches.
        Map<Long, List<DynamicObject>> ruleMap = new HashMap<>(16);
        if (houseRentalIds == null || houseRentalIds.isEmpty()) {
            return ruleMap;
        }
        String ruleEntity = RuleTypeEnum.FCS.getFormId();
        // Ids are parsed from their text, so Integer, Long or numeric String ids all become Long;
        // null ids are skipped.
        List<Long> rentalIds = houseRentalIds.stream().filter(id -> id != null)
                .map(id -> Long.valueOf(String.valueOf(id))).collect(Collectors.toList());
        QFilter rentalFilter = new QFilter(LEASECONTRACTNO, "in", rentalIds);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Ids are queried first with the filters, then the rules are loaded whole by id so their
        // entries are present.
        DynamicObjectCollection ruleIds = QueryServiceHelper.query(ruleEntity, "id", new QFilter[]{rentalFilter, orgFilter, enableFilter}, "id");
        if (ruleIds.isEmpty()) {
            return ruleMap;
        }
        DynamicObject[] rules = BusinessDataServiceHelper.load(ruleIds.stream().map(r -> r.get("id")).toArray(),
                EntityMetadataCache.getDataEntityType(ruleEntity));
        for (DynamicObject rule : rules) {
            Object rental = rule.get(LEASECONTRACTNO);
            // The rental field may hold the referenced object or the raw id; both are reduced to
            // the id.
            Object rentalId = rental instanceof DynamicObject ? ((DynamicObject) rental).getPkValue() : rental;
            if (rentalId != null) {
                // A rental with several enabled rules keeps all of them in its list.
                ruleMap.computeIfAbsent(Long.valueOf(String.valueOf(rentalId)), k -> new ArrayList<>(2)).add(rule);
            }
        }
        return ruleMap;
    }

    /**
     * 判断房产出租信息在租赁期间能否采集租金
     *
     * @return {@link #STATUS_OK} only when the rental has rules in the map, no rent entry of the
     * rental overlaps start..end and the period meets the lease term; otherwise the failure code
     */
    public static int getGatherStatus(Map<Long, List<DynamicObject>> ruleMap, Long houseRentalId, Date startdate, Date enddate) {
        // Checks run in a fixed order: no rule, then overlap with collected rent, then lease term.
        // The first failure found is the one returned.
        List<DynamicObject> rules = ruleMap == null ? null : ruleMap.get(houseRentalId);
        if (rules == null || rules.isEmpty()) {
            return STATUS_NO_RULE;
        }
        QFilter idFilter = new QFilter("id", "=", houseRentalId);
        // With either date missing, the overlap check is skipped.
        if (startdate != null && enddate != null) {
            // An entry counts as overlapping when it shares even one day with the period. For
            // example, an entry ending on the period's first day still satisfies enddate >= the
            // start of that day.
            QFilter overlapFilter = new QFilter("rententryentity.startdate", "<=", DateUtils.getDayLast(enddate))
                    .and(new QFilter("rententryentity.enddate", ">=", DateUtils.getDayFirst(startdate)));
            if (QueryServiceHelper.exists(TDM_HOUSE_RENTAL_INFO, new QFilter[]{idFilter, overlapFilter})) {
                return STATUS_COLLECTED;
            }
        }
        // A missing rental row, or a missing contract date, skips the lease check, which then
        // passes.
        DynamicObject rental = QueryServiceHelper.queryOne(TDM_HOUSE_RENTAL_INFO, "id,contractstart,contractend", new QFilter[]{idFilter});
        if (rental != null) {
            Date contractstart = rental.getDate("contractstart");
            Date contractend = rental.getDate("contractend");
            // Out of lease only when the contract starts after the period's last day or ends
            // before its first day; a period sharing one day with the term passes.
            if ((contractstart != null && enddate != null && contractstart.compareTo(DateUtils.getDayLast(enddate)) > 0)
                    || (contractend != null && startdate != null && contractend.compareTo(DateUtils.getDayFirst(startdate)) < 0)) {
                return STATUS_OUT_OF_LEASE;
            }
        }
        return STATUS_OK;
    }
}
