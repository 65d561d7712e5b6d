// Stand-in for the shared tax module (kd.taxc.bdtaxr): the accounting orgs related to a tax org,
// read from the host stand-in's store (tctb_org_relation: taxorg, accountorg, isdefault, startdate,
// enddate; see TaxOrgTakeRelationServiceHelper).
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class OrgRelationDataServiceHelper {
    private static final String RELATION = "tctb_org_relation";

    private static List<DynamicObject> relations(long taxOrgId) {
        return Store.find(RELATION, new QFilter("taxorg", "=", taxOrgId));
    }

    /** The accounting org of the tax org's default relation, or null data. */
    public static TaxResult<Long> getDefaultAccountingOrgIdByTaxcOrgId(Long taxOrgId) {
        for (DynamicObject relation : relations(taxOrgId == null ? 0L : taxOrgId)) {
            if (relation.getBoolean("isdefault")) {
                return new TaxResult<>(relation.getLong("accountorg"));
            }
        }
        return new TaxResult<>(null);
    }

    public static TaxResult<List<Long>> getAccountingOrgIdByTaxcOrgId(long taxOrgId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject relation : relations(taxOrgId)) {
            ids.add(relation.getLong("accountorg"));
        }
        return new TaxResult<>(ids);
    }

    /** "data": one map per relation with "orgId" and "isDefault"; with onlyDefault, the default one alone. */
    public static Map<String, Object> getOrgRelationAccountToTax(long taxOrgId, boolean onlyDefault) {
        List<HashMap<String, Object>> data = new ArrayList<>();
        for (DynamicObject relation : relations(taxOrgId)) {
            boolean isDefault = relation.getBoolean("isdefault");
            if (onlyDefault && !isDefault) {
                continue;
            }
            HashMap<String, Object> org = new HashMap<>();
            org.put("orgId", relation.getLong("accountorg"));
            org.put("isDefault", isDefault);
            data.add(org);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        return result;
    }
}
