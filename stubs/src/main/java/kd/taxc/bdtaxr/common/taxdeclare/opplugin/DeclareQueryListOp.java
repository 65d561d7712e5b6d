// Stand-in for the shared tax module (kd.taxc.bdtaxr): base operation plug-in of the declaration
// list. On delete it removes each deleted declaration's source mappings (bdtaxr_source_mapping by
// sbbid) and calls the revWriteDraft hook.
package kd.taxc.bdtaxr.common.taxdeclare.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class DeclareQueryListOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        if (!"delete".equals(e.getOperationKey())) {
            return;
        }
        for (DynamicObject entity : e.getDataEntities()) {
            DeleteServiceHelper.delete("bdtaxr_source_mapping", new QFilter[] {new QFilter("sbbid", "=", entity.getPkValue())});
            revWriteDraft(entity);
        }
    }

    /** Undoes what the declaration wrote back to its drafts; nothing by default. */
    protected void revWriteDraft(DynamicObject entity) {
    }
}
