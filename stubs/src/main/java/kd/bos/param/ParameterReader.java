// Stand-in for the host platform (kd.bos): reads a bill's parameters from the in-memory store:
// entity bos_billparameter, the row whose formid is the bill's form id (fields such as
// submitandaudit); null when the bill has none.
package kd.bos.param;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ParameterReader {
    public static DynamicObject getBillParameter(String formId) {
        List<DynamicObject> found = Store.find("bos_billparameter", new QFilter("formid", "=", formId));
        return found.isEmpty() ? null : found.get(0);
    }
}
