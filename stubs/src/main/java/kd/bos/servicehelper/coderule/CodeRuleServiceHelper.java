// Stand-in for the host platform (kd.bos): bill numbers by code rule. The stand-in's rule is one
// counter per entity: ENTITY-000001, ENTITY-000002, ...
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    public static String getNumber(String entity, DynamicObject bill, String orgId) {
        // The bill and orgId are ignored here, though the platform's coding rules can use both.
        long n = COUNTERS.computeIfAbsent(entity, k -> new AtomicLong()).incrementAndGet();
        return entity.toUpperCase() + "-" + String.format("%06d", n);
    }
}
