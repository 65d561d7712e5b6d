/*
 * Every fixture loader routes through load, which empties the store, fills it from JSON and sets
 * the request context. behindTheLicence then gives a form back its org after the licence refusal,
 * with no change event fired.
 */
package kd.taxc.tcret;

import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.context.RequestContext;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/** The tests' store: cleared, filled from JSON files (paths from the project's root), and user 1 set in an org. */
public final class TestStore {
    private TestStore() {
    }

    public static void load(long orgId, String... paths) {
        // Clearing first means no rows from an earlier test remain; the files then load in the
        // order given, each adding to the ones before.
        Store.clear();
        try {
            for (String path : paths) {
                Store.loadJson(path);
            }
        } catch (java.io.IOException e) {
            // A missing or unreadable file fails the test setup as an unchecked exception.
            throw new IllegalStateException(e);
        }
        // The context is set only after loading succeeds, so user 1 and the org apply to whatever
        // the test runs next.
        RequestContext.set(1L, orgId);
    }

    /** Opened with an org, a form of the licence base refuses it (the stand-in refuses every org):
     *  it shows why, once, and clears the org. The test drops that message and puts the org back
     *  inside beginInit/endInit (no change event, so the guarded check is not crossed), as a
     *  licensed host would have kept it. */
    public static FormView behindTheLicence(FormView view, Object org) {
        // remove returns false when that exact message is absent, and the assertion then shows the
        // messages that were there.
        assertTrue(view.getMessages().remove("error: 当前组织未获得应用许可，无法使用。"), view.getMessages().toString());
        view.getModel().beginInit();
        view.getModel().setValue("org", org);
        view.getModel().endInit();
        return view;
    }
}
