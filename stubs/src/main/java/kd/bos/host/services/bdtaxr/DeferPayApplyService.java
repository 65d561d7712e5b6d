// Stand-in for the shared tax module's remote deferred-payment service (taxc.bdtaxr.DeferPayApplyService),
// reached through DispatchServiceHelper: the deferred-payment applications of the declarations
// (bdtaxr_deferpay_apply, field sbbid) follow the declarations' declare and pay states in the store.
package kd.bos.host.services.bdtaxr;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeferPayApplyService {
    public void manualDeclare(List<Object> sbbids) {
        mark(sbbids, "declarestatus", "declared");
    }

    public void cancelDeclare(List<Object> sbbids) {
        mark(sbbids, "declarestatus", "editing");
    }

    public void cancelPay(List<Object> sbbids) {
        mark(sbbids, "paystatus", "unpaid");
    }

    private static void mark(List<Object> sbbids, String field, String value) {
        List<Long> ids = sbbids.stream().map(id -> Long.valueOf(String.valueOf(id))).collect(Collectors.toList());
        for (DynamicObject apply : Store.find("bdtaxr_deferpay_apply", new QFilter("sbbid", "in", ids))) {
            apply.set(field, value);
            Store.save(apply);
        }
    }
}
