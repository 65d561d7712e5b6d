// Stand-in for the host platform (kd.bos): the data mutex, a lock table in this process keyed by
// entity + group + object id, each lock held by one user for one operation (not a lock server).
// require/release take and free a lock (for the host's own mutex helpers); getLockInfo reads it.
package kd.bos.mutex.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutexImpl {
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    private static String key(String dataObjId, String groupId, String entityKey) {
        return entityKey + "|" + groupId + "|" + dataObjId;
    }

    /** Takes the lock for the user; true if it is now the user's (already held by them included). */
    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, long userId) {
        Map<String, String> info = new HashMap<>();
        info.put("userid", String.valueOf(userId));
        info.put("entitykey", entityKey);
        info.put("dataobjid", dataObjId);
        info.put("groupid", groupId);
        info.put("operationkey", operationKey);
        Map<String, String> held = LOCKS.putIfAbsent(key(dataObjId, groupId, entityKey), info);
        return held == null || held.get("userid").equals(String.valueOf(userId));
    }

    /** Frees the lock if the user holds it; true if it was freed. */
    public boolean release(String dataObjId, String groupId, String entityKey, long userId) {
        Map<String, String> held = LOCKS.get(key(dataObjId, groupId, entityKey));
        return held != null && held.get("userid").equals(String.valueOf(userId))
                && LOCKS.remove(key(dataObjId, groupId, entityKey), held);
    }

    /** Who holds the lock ("userid", "operationkey", …), or null if nobody does. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, String> held = LOCKS.get(key(dataObjId, groupId, entityKey));
        return held == null ? null : new HashMap<>(held);
    }
}
