// Stand-in for the tax main-data module's remote org check service (taxc.tctb.OrgCheckService),
// reached through DispatchServiceHelper: answers {code, failInfo} from the org's tax main record
// (tctb_tax_main) in the store; code "true" means the check failed.
package kd.bos.host.services.tctb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class OrgCheckService {
    /** Fails when the org has no tax main record, or one that is disabled or not audited. */
    public Map<String, String> orgEnable(Object orgId, boolean withMessage) {
        DynamicObject main = main(orgId);
        boolean enabled = main != null && (main.get("enable") == null || main.getBoolean("enable"))
                && (main.get("status") == null || "C".equals(main.getString("status")));
        return answer(!enabled, "当前组织未启用税务主体。");
    }

    /** Fails when the org's tax main record marks the taxpayer as not authorised (taxpayerauth false). */
    public Map<String, String> isTaxPayerAuth(Object orgId, String declarePage, boolean withMessage) {
        DynamicObject main = main(orgId);
        boolean authorised = main != null && (main.get("taxpayerauth") == null || main.getBoolean("taxpayerauth"));
        return answer(!authorised, "当前组织未完成纳税人授权。");
    }

    private static DynamicObject main(Object orgId) {
        List<DynamicObject> mains = Store.find("tctb_tax_main", new QFilter("orgid", "=", Long.valueOf(String.valueOf(orgId))));
        return mains.isEmpty() ? null : mains.get(0);
    }

    private static Map<String, String> answer(boolean failed, String failInfo) {
        Map<String, String> map = new HashMap<>();
        map.put("code", String.valueOf(failed));
        map.put("failInfo", failed ? failInfo : null);
        return map;
    }
}
