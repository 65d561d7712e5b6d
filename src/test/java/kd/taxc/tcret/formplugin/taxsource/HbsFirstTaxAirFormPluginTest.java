/*
 * Checks how the first tab of the environmental tax source form picks a reduction code from two
 * concentrations, and how save rechecks a code that was chosen by hand. The form opens in
 * batch-new mode for org 100001. The first tab is then ticked through type, and its page model is
 * found through the page-cache key loadtb-first. Values set on that page drive the code.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.taxc.tcret.ResourceEnvHost;

class HbsFirstTaxAirFormPluginTest {

    @Test
    void concentrationsSetTheReductionCodeAndSaveChecksAHandPickedOne() {
        ResourceEnvHost.load("hbs.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcret_hbs_tax_source_info");
        parameter.getCustomParams().put("orgid", "100001");
        parameter.getCustomParams().put("status", "batchnew");
        FormView view = FormView.open(parameter);
        view.getModel().setValue("type", ",first,");
        IDataModel page = view.getView(view.getPageCache().get("loadtb-first")).getModel();
        page.setValue("zgndz", new BigDecimal("90"), 0);
        page.setValue("ydndz", new BigDecimal("60"), 0);
        // With zgndz at 90 and ydndz at 60 the row gets 16064006. Lowering ydndz to 40 switches it
        // to 16064007, so the code depends on how ydndz compares with zgndz.
        assertEquals("16064006", ((DynamicObject) page.getValue("jmxzdmhxmmc", 0)).getString("number"));
        page.setValue("ydndz", new BigDecimal("40"), 0);
        assertEquals("16064007", ((DynamicObject) page.getValue("jmxzdmhxmmc", 0)).getString("number"));
        // A zero zgndz leaves no code to choose, so the field is cleared.
        page.setValue("zgndz", BigDecimal.ZERO, 0);
        assertNull(page.getValue("jmxzdmhxmmc", 0));

        page.setValue("zgndz", new BigDecimal("90"), 0);
        // The code is set directly by id here. The values set after it do not make the form refuse
        // it, and the refusal only comes on save.
        page.setValue("jmxzdmhxmmc", 790451024564449280L, 0);
        page.setValue("fqfspfl", new BigDecimal("1000"), 0);
        page.setValue("scndz", new BigDecimal("50"), 0);
        page.setValue("wrwpfl", new BigDecimal("10"), 0);
        page.setValue("wrwdlz", new BigDecimal("0.95"), 0);
        view.itemClick("toolbara", "save");
        // Save refuses row 1 because its concentrations do not meet the hand-picked code's policy.
        // The store keeps only the one record it already held.
        assertTrue(view.getMessages().get(view.getMessages().size() - 1).endsWith("第1行。当前浓度值不符合本减免政策要求，请检查。"));
        assertEquals(1, Store.find("tdm_pollution_air_water").size());
    }
}
