/*
 * Tests the edit dialog for one collected air-pollution record. tcret_first_tax_air_tc is opened
 * as a child of a source form with pkmainid 4001 and loads that record's standard and pollutant.
 * OK writes the edited values back to tdm_pollution_air_water 4001, and it refuses a unit tax that
 * is not above zero.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.taxc.tcret.ResourceEnvHost;

class HbsFirstTaxAirTCFormPluginTest {

    @Test
    void editsOneCollectedRowAndRefusesAZeroUnitTax() {
        ResourceEnvHost.load("hbs.json");
        FormView parent = ResourceEnvHost.open("tcret_hbs_tax_source_info");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcret_first_tax_air_tc");
        parameter.getCustomParams().put("pkmainid", 4001L);
        // The dialog is opened under the source form's page, as it would be from that form.
        parameter.setParentPageId(parent.getPageId());
        FormView dialog = FormView.open(parameter);
        assertEquals("GB-16297", dialog.getModel().getValue("execstandard"));
        assertEquals("102001", dialog.getModel().getDataEntity().getString("wrwmc.number"));

        dialog.getModel().setValue("dwse", BigDecimal.ZERO);
        dialog.click("btnok");
        assertEquals("error: “单位税额”需要＞0。", dialog.getMessages().get(0));
        // A refused OK leaves the stored unit tax at its loaded 1.2.
        assertEquals(0, new BigDecimal("1.2").compareTo(Store.get("tdm_pollution_air_water", 4001L).getBigDecimal("dwse")));

        dialog.getModel().setValue("dwse", new BigDecimal("2.4"));
        dialog.getModel().setValue("fqfspfl", new BigDecimal("800"));
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        assertEquals(0, new BigDecimal("2.4").compareTo(Store.get("tdm_pollution_air_water", 4001L).getBigDecimal("dwse")));
        // The dialog's fqfspfl is written to the record's emissions field.
        assertEquals(0, new BigDecimal("800").compareTo(Store.get("tdm_pollution_air_water", 4001L).getBigDecimal("emissions")));
    }
}
