// Stand-in for the shared tax module (kd.taxc.bdtaxr): the user operation log; writes one operation_log row (app, entity, opname, description, user, org, time) per call into the host stand-in's store.
package kd.taxc.bdtaxr.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

/** As the module calls it, it takes no view and shows nothing: it records what the user did. */
public class OperatorDialogUtils {

    private static final String LOG_ENTITY = "operation_log";

    /** Logs an operation under a tax (e.g. "ccxws") on a form or entity. */
    public static void operateDialog(String taxName, String entity, String opName, String description) {
        log(taxName, entity, opName, description);
    }

    /** Logs an operation under an app id (e.g. "tcret") on a form or entity. */
    public static void operateDialogByAppid(String appId, String entity, String opName, String description) {
        log(appId, entity, opName, description);
    }

    private static void log(String app, String entity, String opName, String description) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(LOG_ENTITY));
        row.set("app", app);
        row.set("entity", entity);
        row.set("opname", opName);
        row.set("description", description);
        row.set("user", RequestContext.get().getCurrUserId());
        row.set("org", RequestContext.get().getOrgId());
        row.set("time", new Date());
        Store.save(row);
    }
}
