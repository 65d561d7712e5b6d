// Stand-in for the shared tax module (kd.taxc.bdtaxr): edit locks on data, kept in the host stand-in's
// store (bdtaxr_mutex_lock: objectid, entitykey, operationkey, groupid, user -> bos_user).
package kd.taxc.bdtaxr.business.serviceImpl.mutex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** One lock per data object and group: the holder may take it again, anyone else is refused. */
public class MutexServiceImpl {
    private static final String LOCK = "bdtaxr_mutex_lock";
    private Map<String, String> lockInfo = new HashMap<>();

    /** dataObjId, entityKey, operationKey and groupId of the lock to take. */
    public void setMutexLockInfo(Map<String, String> lockInfo) {
        this.lockInfo = lockInfo;
    }

    /** Takes the lock for the current user; false when another user holds it. */
    public boolean setMutexLock() {
        synchronized (MutexServiceImpl.class) {
            long user = RequestContext.get().getCurrUserId();
            String objectId = lockInfo.get("dataObjId");
            List<DynamicObject> held = Store.find(LOCK, new QFilter("objectid", "=", objectId), new QFilter("groupid", "=", lockInfo.get("groupId")));
            if (!held.isEmpty()) {
                return held.get(0).getLong("user") == user;
            }
            DynamicObject lock = new DynamicObject(new DynamicObjectType(LOCK));
            lock.set("objectid", objectId);
            lock.set("entitykey", lockInfo.get("entityKey"));
            lock.set("operationkey", lockInfo.get("operationKey"));
            lock.set("groupid", lockInfo.get("groupId"));
            DynamicObject holder = new DynamicObject(new DynamicObjectType("bos_user"));
            holder.set("id", user);
            lock.set("user", holder);
            Store.save(lock);
            return true;
        }
    }

    /** The first lock the filter finds (user.id, user.name readable), or null. */
    public static DynamicObject getMutexData(QFilter filter) {
        List<DynamicObject> found = Store.find(LOCK, filter);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Releases the user's lock of this operation on the object. */
    public static void releaseMutexLock(String objectId, String operationKey, long userId) {
        for (DynamicObject lock : Store.find(LOCK, new QFilter("objectid", "=", objectId), new QFilter("operationkey", "=", operationKey),
                new QFilter("user", "=", userId))) {
            Store.delete(LOCK, lock.getPkValue());
        }
    }

    /** Releases the user's locks of this operation on the object, in every group. */
    public static void releaseMutexLocks(String objectId, String operationKey, long userId) {
        releaseMutexLock(objectId, operationKey, userId);
    }
}
