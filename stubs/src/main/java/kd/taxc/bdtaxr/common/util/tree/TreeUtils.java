// Stand-in for the shared tax module (kd.taxc.bdtaxr): org tree helpers; reads the tax orgs (bastax_taxorg: org, status) from the host stand-in's store.
package kd.taxc.bdtaxr.common.util.tree;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeUtils {

    /**
     * The tax orgs the user may see, as rows of id, number and name (the org's), ordered by
     * number. With enabledOnly true only tax orgs of status "1" (enabled; "0" is disabled).
     */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult permOrgs, Boolean enabledOnly) {
        QFilter filter = Boolean.TRUE.equals(enabledOnly) ? new QFilter("status", "=", "1") : null;
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            QFilter perm = new QFilter("org", "in", permOrgs.getHasPermOrgs());
            filter = filter == null ? perm : filter.and(perm);
        }
        return QueryServiceHelper.query("bastax_taxorg", "org.id as id,org.number as number,org.name as name",
                filter == null ? null : filter.toArray(), "org.number");
    }

    /** The page cache's JSON text under key, read back as type; null when nothing is cached. */
    public static <T> T getCache(IPageCache pageCache, String key, Class<T> type) {
        String text = pageCache.get(key);
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return SerializationUtils.fromJsonString(text, type);
    }
}
