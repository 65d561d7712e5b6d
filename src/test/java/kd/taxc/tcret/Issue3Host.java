package kd.taxc.tcret;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/** Issue 3's tests: a clean store filled from src/test/resources/3, and forms opened as the host does. */
public final class Issue3Host {
    private Issue3Host() {
    }

    public static void load(String file) {
        Store.clear();
        try {
            Store.loadJson("src/test/resources/3/" + file);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        RequestContext.set(1L, 100001L);
    }

    public static FormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return FormView.open(parameter);
    }

    public static FormView openStored(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return FormView.open(parameter);
    }
}
