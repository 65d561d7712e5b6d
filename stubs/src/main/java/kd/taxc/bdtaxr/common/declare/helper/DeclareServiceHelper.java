// Stand-in for the shared tax module (kd.taxc.bdtaxr): new declaration ids (the in-memory store's
// id sequence) and bill numbers ("SBB" + yyyyMMdd + a six-digit running number).
package kd.taxc.bdtaxr.common.declare.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;
import kd.taxc.bdtaxr.common.dto.CodeRuleRecycleDto;

public class DeclareServiceHelper {
    private static final AtomicLong NUMBERS = new AtomicLong();

    public static Long generateSBBId(String entityName) {
        return DBServiceHelper.genLongIds(entityName, 1)[0];
    }

    public static String generateSBBNo(String entityName) {
        return "SBB" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", NUMBERS.incrementAndGet());
    }

    /** A number for a new object of the entity; the object and org do not change it. */
    public static String generateSBBNo(String entityName, DynamicObject dataEntity, String orgId) {
        return generateSBBNo(entityName);
    }

    /** A number that is handed back if the bill is not saved; here simply a new number. */
    public static CodeRuleRecycleDto generateRecycleSBBNo(String entityName, DynamicObject dataEntity, String orgId) {
        CodeRuleRecycleDto dto = new CodeRuleRecycleDto();
        dto.setEntityName(entityName);
        dto.setNumber(generateSBBNo(entityName, dataEntity, orgId));
        return dto;
    }
}
