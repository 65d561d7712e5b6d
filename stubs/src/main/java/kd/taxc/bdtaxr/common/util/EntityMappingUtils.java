// Stand-in for the shared tax module (kd.taxc.bdtaxr): picks the draft ("_tp") or the formal entity of a declaration's data, written from the module's callers.
package kd.taxc.bdtaxr.common.util;

import kd.bos.bill.OperationStatus;

/**
 * A declaration being edited keeps its data in the temporary entity named entity + "_tp"
 * (tcret_declare_main_tp, tcret_tdzzswp_edit_tp, ...); once saved or viewed it reads the entity itself.
 * The operation is a declaration request's operation text ("edit" or "read") or a status: VIEW
 * reads, ADDNEW and EDIT edit (as the module sets the request's operation from the status).
 */
public class EntityMappingUtils {

    private static final String TP = "_tp";

    public static String getEntityName(OperationStatus status, String entity) {
        return getEntityName(status == null || status == OperationStatus.VIEW ? "read" : "edit", entity);
    }

    public static String getEntityName(String operation, String entity) {
        if (entity == null || !"edit".equalsIgnoreCase(operation) || entity.endsWith(TP)) {
            return entity;
        }
        return entity + TP;
    }
}
