// Stand-in for the shared tax module (kd.taxc.bdtaxr): org helpers over the host stand-in's store
// (bos_org: name; bastax_taxorg: org, status) and the user's permitted orgs.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.OrgServiceHelper;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;

public class OrgUtils {
    /** Rows in force at date: effectdate on or before it, invaliddate on or after it or none. */
    public static QFilter getQFilter(Date date) {
        return new QFilter("effectdate", "<=", date).and(new QFilter("invaliddate", ">=", date).or(QFilter.isNull("invaliddate")));
    }

    public static List<TreeNode> getAllPermNodes(String appId, String entityId, String permItemId) {
        return OrgServiceHelper.getAllPermNodes(appId, entityId, permItemId);
    }

    /**
     * Limits the org picker to the tax orgs the current user may use. The app, entity and
     * permission item narrow nothing further here.
     */
    public static void addFilterByConditionBeforeF7Select(BeforeF7SelectEvent evt, IFormView view, String appId, String entityId,
            String permItemId) {
        List<Long> ids = TaxcCombineDataServiceHelper.queryTaxcOrgIdsWithPerm(RequestContext.get().getCurrUserId()).getData();
        evt.getCustomQFilters().add(new QFilter("id", "in", ids));
    }

    public static String getOrgNameById(String orgId) {
        DynamicObject org = Store.get("bos_org", orgId);
        return org == null ? null : org.getString("name");
    }
}
