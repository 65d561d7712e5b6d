/*
 * Exercises the water-resource accrual draft, opened from stored draft 5001. The row tax is
 * derived from the chosen tax source, and for form B sources from the collection sub-item. Save
 * checks that the tax period falls inside the source's permit. openDraft reuses
 * AccrualDraftFormPluginTest.openStored, so the licence check is passed the same way.
 */
package kd.taxc.tcret.formplugin.accrual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.taxc.tcret.TestStore;

/** The water-resource accrual draft: row amounts from the tax source and the permit check on save. */
class SzysAccrualDraftFormPluginTest {

    @BeforeEach
    void fill() throws Exception {
        // The water-resource data adds draft 5001 and the sources 4001 and 4002.
        TestStore.load(100001L, "src/test/resources/accrual/accrual.json", "src/test/resources/accrual/szys.json");
    }

    static FormView openDraft() {
        return AccrualDraftFormPluginTest.openStored("tcret_szys_accrual_draft", 5001L, "szys");
    }

    @Test
    void rowIsComputedFromItsSourceAndPermitPeriodIsChecked() {
        FormView view = openDraft();
        IDataModel model = view.getModel();
        // Source 4001 is a form A source, so picking it brings a tip and offers no sub-item.
        model.setValue("taxsource", 4001L, 0);
        // Form A sources take no collection sub-item.
        assertTrue(view.pickF7("zszm", 0) == null || view.pickF7("zszm", 0).isEmpty());
        assertEquals("tip: 税源编号适用“水资源税纳税申报表A”，无需选择征收子目。", view.getMessages().get(0));
        // Each of these changes recomputes the row and the draft total.
        model.setValue("calsource", new BigDecimal("1000"), 0);
        model.setValue("jmse", new BigDecimal("100"), 0);
        // 1000 m3 at 0.50 = 500, less 100 relief.
        assertEquals("500.00", model.getValue("ynse", 0).toString());
        assertEquals("400.00", model.getValue("jtynsesum").toString());

        // The permit runs from February, the period from January.
        assertTrue(!view.invokeOperation("save").isSuccess());
        assertTrue(view.getMessages().contains("error: “计提明细”第1行，“税源编号”【WS-A】：税款所属期不在取水许可证有效期内。"));
        // Moves the stored permit start back to the start of the period.
        Store.save(withPermitFrom("2026-01-01"));
        // Selects the source again after the stored change, so that the row's check on save uses
        // the updated source.
        model.setValue("taxsource", 4001L, 0);
        assertTrue(view.invokeOperation("save").isSuccess());
    }

    /**
     * Reads the stored source, sets its permit start and returns it unsaved, so the caller stores
     * it.
     */
    private static kd.bos.dataentity.entity.DynamicObject withPermitFrom(String date) {
        kd.bos.dataentity.entity.DynamicObject source = Store.get("tcret_water_source", 4001L);
        source.set("startdate", kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate(date));
        return source;
    }

    @Test
    void formBSourceTaxesBySubItemAndNegativeResultIsFloored() {
        FormView view = openDraft();
        IDataModel model = view.getModel();
        model.setValue("taxsource", 4002L, 0);
        assertEquals(1, view.pickF7("zszm", 0).size());
        // Choosing the one sub-item offered sets the unit tax to 1.20.
        model.setValue("zszm", 4201L, 0);
        assertEquals("1.20", model.getValue("syse", 0).toString());
        model.setValue("calsource", new BigDecimal("1000"), 0);
        // 1000 at 1.20 gives 1200.
        assertEquals("1200.00", model.getValue("ynse", 0).toString());
        model.setValue("jmse", new BigDecimal("1500"), 0);
        // 1200 less 1500 of relief would be -300, but the accrued amount is floored at zero, so
        // its sign is 0.
        assertEquals(0, ((BigDecimal) model.getValue("jtynse", 0)).signum());
    }
}
