package kd.taxc.tcret;

import kd.bos.context.RequestContext;
import kd.bos.host.Store;

/** The tests' store: cleared, filled from JSON files (paths from the project's root), and user 1 set in an org. */
public final class TestStore {
    private TestStore() {
    }

    public static void load(long orgId, String... paths) {
        Store.clear();
        try {
            for (String path : paths) {
                Store.loadJson(path);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        RequestContext.set(1L, orgId);
    }
}
