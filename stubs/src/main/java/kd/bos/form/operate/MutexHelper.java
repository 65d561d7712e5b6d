// Stand-in for the host platform (kd.bos): the network mutex on an object for an operation, held
// in memory: the first user to require it holds it; another user's require fails with a message;
// release frees the caller's own hold.
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class MutexHelper {
    private static final Map<String, Long> LOCKS = new ConcurrentHashMap<>();

    public static boolean require(String entityKey, Object pk, String operationKey, boolean isStrict, StringBuilder message) {
        long user = RequestContext.get().getCurrUserId();
        Long holder = LOCKS.putIfAbsent(entityKey + "|" + pk + "|" + operationKey, user);
        if (holder == null || holder == user) {
            return true;
        }
        message.append(entityKey).append(' ').append(pk).append(" is locked for ").append(operationKey).append(" by user ").append(holder);
        return false;
    }

    public static void release(String entityKey, String operationKey, String pk) {
        LOCKS.remove(entityKey + "|" + pk + "|" + operationKey, RequestContext.get().getCurrUserId());
    }
}
