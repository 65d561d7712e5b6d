package kd.taxc.tcret;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** Shared helpers for issue 5's tests: fill the store, open forms and lists. */
public final class Issue5 {
    private Issue5() {
    }

    public static void load(String file) {
        Store.clear();
        try {
            Store.loadJson("src/test/resources/issue5/" + file);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        RequestContext.set(1L, 100001L);
    }

    public static FormView form(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return FormView.open(p);
    }

    public static ListView list(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        return ListView.open(p);
    }
}
