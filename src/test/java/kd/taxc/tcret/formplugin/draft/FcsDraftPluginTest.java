/*
 * Tests three property draft forms that openDraft opens for January 2026 with the same org, books,
 * office and date; the form id picks the tax. Each test reads the rows computed on opening or
 * after recalc, checks the amounts with compareTo, and for two forms saves and finds the
 * per-source detail stamped with the draft's id.
 */
package kd.taxc.tcret.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcret.TestStore;

class FcsDraftPluginTest {

    /** A new draft of the given form for January 2026, opened as the accrual page opens it (org, books, office, date). */
    static FormView openDraft(String formId) throws Exception {
        // Each call reloads draft.json, so the tests do not share state.
        TestStore.load(100001L, "src/test/resources/declare-reports/draft.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getCustomParams().put("org", 100001L);
        parameter.getCustomParams().put("accountorg", 200001L);
        parameter.getCustomParams().put("taxoffice", 5001L);
        parameter.getCustomParams().put("collectiondate", "2026-01-15");
        // The rows are computed on opening, before the licence base refuses the org and clears it;
        // the test puts the org back for what follows.
        return TestStore.behindTheLicence(FormView.open(parameter), 100001L);
    }

    @Test
    void houseTaxDraftCalculatesTheMonthOfTheHouseByItsValue() throws Exception {
        FormView view = openDraft("tcret_fcs_price_taxdraft");
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        // 1 200 000 x 70 % / 12 months x 1.2 %
        assertEquals(1, rows.size());
        assertEquals(0, new BigDecimal("70000").compareTo(rows.get(0).getBigDecimal("taxbasis")));
        assertEquals(0, new BigDecimal("840").compareTo(rows.get(0).getBigDecimal("ybtse")));

        // the user marks the org a small low-profit enterprise: the draft is recalculated with half relieved
        view.getModel().setValue("isxxwlqy", "1");
        // The rows are read again after isxxwlqy changed: half of 840 is relieved, so 420 is
        // relieved and 420 remains.
        rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals(0, new BigDecimal("420").compareTo(rows.get(0).getBigDecimal("currentjmamount")));
        assertEquals(0, new BigDecimal("420").compareTo(rows.get(0).getBigDecimal("ybtse")));
    }

    @Test
    void landUseTaxDraftRecalculatesTheMonthOfTheLandWithItsReliefAndStampsItOnSave() throws Exception {
        FormView view = openDraft("tcret_tds_taxdraft");
        // The land draft is recalculated explicitly before its rows are read.
        view.invokeOperation("recalc");
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        // 1 200 m2 x 6 / 12 months; half the area relieved: 600 m2 x 6 / 12
        assertEquals(1, rows.size());
        assertEquals(0, new BigDecimal("100").compareTo(rows.get(0).getBigDecimal("taxbasis")));
        assertEquals(0, new BigDecimal("600").compareTo(rows.get(0).getBigDecimal("currentpayable")));
        assertEquals(0, new BigDecimal("300").compareTo(rows.get(0).getBigDecimal("currentjmamount")));
        assertEquals(0, new BigDecimal("300").compareTo(rows.get(0).getBigDecimal("ybtse")));

        view.invokeOperation("save");
        Object draftId = view.getModel().getDataEntity().getPkValue();
        // One detail row is linked to the saved draft and carries the same 300.
        List<DynamicObject> stamped = Store.find("tcret_pbt_tds_sum_tp", new QFilter("draftid", "=", draftId));
        assertEquals(1, stamped.size());
        assertEquals(0, new BigDecimal("300").compareTo(stamped.get(0).getBigDecimal("ybtse")));
    }

    @Test
    void houseTaxByRentDraftRecalculatesTheRentOfTheMonthAndStampsItOnSave() throws Exception {
        FormView view = openDraft("tcret_fcs_hire_taxdraft");
        view.invokeOperation("recalc");
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        // January's rent 10 000 x 12 %
        assertEquals(1, rows.size());
        assertEquals("H-1", rows.get(0).getString("number"));
        assertEquals(0, new BigDecimal("10000").compareTo(rows.get(0).getBigDecimal("currental")));
        assertEquals(0, new BigDecimal("1200").compareTo(rows.get(0).getBigDecimal("ybtse")));

        view.invokeOperation("save");
        Object draftId = view.getModel().getDataEntity().getPkValue();
        // The rent detail is stamped with the draft id on save and keeps 1 200.
        List<DynamicObject> stamped = Store.find("tcret_pbt_fcs_hire_sum_tp", new QFilter("draftid", "=", draftId));
        assertEquals(1, stamped.size());
        assertEquals(0, new BigDecimal("1200").compareTo(stamped.get(0).getBigDecimal("ybtse")));
    }
}
