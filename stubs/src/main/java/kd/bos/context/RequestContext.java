// Stand-in for the host platform (kd.bos): the current user and org of a request, set by the
// example or a test with set().
package kd.bos.context;

public class RequestContext {
    private static volatile RequestContext current = new RequestContext(0L, 0L);
    private final long userId;
    private final long orgId;

    private RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static void set(long userId, long orgId) {
        current = new RequestContext(userId, orgId);
    }

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getOrgId() {
        return orgId;
    }
}
