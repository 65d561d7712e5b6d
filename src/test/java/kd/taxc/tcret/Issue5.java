package kd.taxc.tcret;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** Shared helpers for issue 5's tests: fill the store, open forms and lists. */
public final class Issue5 {
    private Issue5() {
    }

    public static void load(String file) {
        TestStore.load(100001L, "src/test/resources/issue5/" + file);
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
