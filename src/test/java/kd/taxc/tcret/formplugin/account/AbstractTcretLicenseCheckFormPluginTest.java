/*
 * Checks the licence check that a tcret form plugin base applies to the org field of the tdzzs
 * batch-add dialog. It covers both an org passed in on opening and one chosen later. Every org
 * here is refused, so the assertions look at the cleared org selection and the error message
 * shown.
 */
package kd.taxc.tcret.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.taxc.tcret.YhsLedgerData;

class AbstractTcretLicenseCheckFormPluginTest {
    @BeforeEach
    void fill() throws Exception {
        YhsLedgerData.load();
    }

    /**
     * Opens the dialog in app tcret, passing org as a custom parameter only when one is given.
     */
    private static FormView open(Object org) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcret_tdzzs_batch_add");
        parameter.setAppId("tcret");
        if (org != null) {
            parameter.setCustomParam("org", org);
        }
        return FormView.open(parameter);
    }

    /**
     * Reads the multi-select orgs field as the fbasedataid.id of each row. An unset field counts
     * as an empty list.
     */
    private static List<Long> orgs(IDataModel model) {
        Object value = model.getValue("orgs");
        if (value == null) {
            return java.util.Collections.emptyList();
        }
        return ((DynamicObjectCollection) value).stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
    }

    @Test
    void unlicensedOrgsAreRefused() {
        // The stand-in licence refuses every org, which is what this job shows. On opening, the
        // org passed in is checked, the refusal shown and the org cleared.
        FormView opened = open(200001L);
        assertTrue(orgs(opened.getModel()).isEmpty());
        assertEquals(Arrays.asList("error: 当前组织未获得应用许可，无法使用。"), opened.getMessages());

        // A chosen org is put back to the selection before it: here the empty one, which is not
        // checked again.
        FormView view = open(null);
        // Set outside beginInit and endInit, so the change event runs the check and reverts the
        // value.
        view.getModel().setValue("orgs", new Object[] {200001L});
        assertTrue(orgs(view.getModel()).isEmpty());
    }
}
