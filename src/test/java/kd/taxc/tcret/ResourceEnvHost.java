/*
 * Resets the store into org 100001 from one resource file. Opens a form either empty with a
 * FormShowParameter, or on a stored bill by primary key with a BillShowParameter.
 */
package kd.taxc.tcret;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/** The resource, water-resource and environment tax tests: a clean store filled from src/test/resources/resource-env, and forms opened as the host does. */
public final class ResourceEnvHost {
    private ResourceEnvHost() {
    }

    public static void load(String file) {
        TestStore.load(100001L, "src/test/resources/resource-env/" + file);
    }

    /**
     * Opens a new, empty form; LandPropertyHost.form goes through here as well.
     */
    public static FormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return FormView.open(parameter);
    }

    /**
     * The bill parameter makes the form load the record with this pk instead of starting a new
     * one.
     */
    public static FormView openStored(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return FormView.open(parameter);
    }
}
