/*
 * Thin wrappers that reset the store into org 100001 from this group's resource folder and open
 * forms and bill lists. Forms open through ResourceEnvHost.open, so both test groups share one
 * opening path.
 */
package kd.taxc.tcret;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** Shared helpers for the land VAT, property and land-use tax tests: fill the store from src/test/resources/land-property, open forms and lists. */
public final class LandPropertyHost {
    private LandPropertyHost() {
    }

    public static void load(String file) {
        // Each call clears the store first, so a second call keeps only the second file.
        TestStore.load(100001L, "src/test/resources/land-property/" + file);
    }

    public static FormView form(String formId) {
        return ResourceEnvHost.open(formId);
    }

    public static ListView list(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        return ListView.open(p);
    }
}
