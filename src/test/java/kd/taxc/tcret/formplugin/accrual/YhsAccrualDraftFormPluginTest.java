/*
 * Works the stamp-duty accrual draft. Changing a row's taxable amount recomputes the row and the
 * draft total. The jsje hyperlink opens an adjustment dialog whose cards return an adjusted amount
 * to the row that was clicked. Most tests use stored draft 3001 through openDraft.
 * openGeneratedDraft instead clears the store and generates a first-quarter draft from the rule
 * data, so its rows and cards come from the amounts the rule fetched.
 */
package kd.taxc.tcret.formplugin.accrual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.taxc.tcret.TestStore;

/** The stamp-duty accrual draft: row recalculation and the taxable-amount adjustment dialog. */
class YhsAccrualDraftFormPluginTest {

    @BeforeEach
    void fill() throws Exception {
        // In draft 3001, row 1 holds 20,000 with 10 accrued, which is what the totals below build
        // on.
        TestStore.load(100001L, "src/test/resources/accrual/accrual.json", "src/test/resources/accrual/yhs.json");
    }

    static FormView openDraft() {
        return AccrualDraftFormPluginTest.openStored("tcret_yhs_acccrual", 3001L, "yhs");
    }

    /**
     * Clicks the amount link of the given row and returns the dialog it shows; saving that dialog
     * writes back to this row.
     */
    private static FormView adjustDialog(FormView view, int row) {
        view.hyperLinkClick("jsje", row);
        return view.openShownForm("tcret_sjjt_details_yhs");
    }

    @Test
    void rowRecalculatesAndAdjustmentReturnsToTheClickedRow() {
        FormView view = openDraft();
        IDataModel model = view.getModel();
        // 200,000 at 0.3 per mille: 60 payable, total 60 + 10.
        model.setValue("jsje", new BigDecimal("200000"), 0);
        assertEquals("60.00", model.getValue("jtynse", 0).toString());
        assertEquals("70.00", model.getValue("jtynsesum").toString());

        FormView dialog = adjustDialog(view, 1);
        IDataModel card = dialog.getModel();
        card.setValue("adjustamount", new BigDecimal("500"), 0);
        card.setValue("cardadjustexplain", "contract signed late", 0);
        // The manual card's adjustment of 500 is added to the row's 20,000.
        assertEquals("20500.00", card.getValue("adjustsumamount").toString());
        dialog.invokeOperation("save");

        // 20,500 at 1 per mille, half relieved: 20.50 payable, 10.25 accrued.
        assertEquals("20500.00", model.getValue("jsje", 1).toString());
        assertEquals("10.25", model.getValue("jtynse", 1).toString());
        assertEquals("70.25", model.getValue("jtynsesum").toString());
        // The row keeps the card data as JSON in details_tag.
        assertTrue(((String) model.getValue("details_tag", 1)).contains("\"adjustamount\":500"));
        // An adjusted row gets a green cell style, which is the last style added.
        List<CellStyle> styles = view.<EntryGrid>getControl("entryentity").getCellStyles();
        assertEquals("#DCFAE4", styles.get(styles.size() - 1).getBackColor());
    }

    @Test
    void changedTotalNeedsAnExplanation() {
        FormView dialog = adjustDialog(openDraft(), 1);
        // Editing the total derives the adjustment backwards: 19,000 minus 20,000 gives -1000.
        dialog.getModel().setValue("totalamount", new BigDecimal("19000"), 0);
        assertEquals("-1000.00", dialog.getModel().getValue("adjustamount", 0).toString());
        dialog.invokeOperation("save");
        // A non-zero adjustment needs an explanation, so save is refused and the dialog stays
        // open.
        assertEquals("error: “调整说明”为必填项，请录入值。", dialog.getMessages().get(0));
    }

    @Test
    void manualCardTotalIsAmountPlusSavedAdjustment() {
        FormView view = openDraft();
        // Unchanged, the manual card's total is the row's amount and OK needs no explanation.
        FormView dialog = adjustDialog(view, 1);
        assertEquals("20000.00", dialog.getModel().getValue("totalamount", 0).toString());
        dialog.invokeOperation("save");
        assertTrue(dialog.getMessages().isEmpty(), dialog.getMessages().toString());

        // The second opening of the same row saves an adjustment of 300 together with its
        // explanation.
        dialog = adjustDialog(view, 1);
        dialog.getModel().setValue("adjustamount", new BigDecimal("300"), 0);
        dialog.getModel().setValue("cardadjustexplain", "late contract", 0);
        dialog.invokeOperation("save");
        // Reopened, the saved manual adjustment shows on top of its amount.
        dialog = adjustDialog(view, 1);
        assertEquals("300.00", dialog.getModel().getValue("adjustamount", 0).toString());
        assertEquals("20300.00", dialog.getModel().getValue("totalamount", 0).toString());
    }

    private static FormView openGeneratedDraft() throws Exception {
        // Clears the store so that only the generated data is present and draft 3001 is gone.
        // queryAccrual then finds the generated draft by org, type and quarter.
        Store.clear();
        Store.loadJson("src/test/resources/accrual/accrual.json");
        Store.loadJson("src/test/resources/accrual/yhsrule.json");
        kd.taxc.tcret.business.accrual.AccrualServiceHelper.generate(
                kd.taxc.tcret.business.accrual.AccrualServiceHelperTest.request("yhs", "2026-04-15", "2026-01-01", "2026-03-31"));
        Object id = kd.taxc.tcret.business.accrual.AccrualServiceHelper.queryAccrual(100001L, "yhs",
                kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate("2026-01-01"), kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate("2026-03-31")).getPkValue();
        return AccrualDraftFormPluginTest.openStored("tcret_yhs_acccrual", id, "yhs");
    }

    @Test
    void smallEnterpriseFlagRecomputesTheDraftWithHalfRelief() throws Exception {
        IDataModel model = openGeneratedDraft().getModel();
        // The flag regenerates the rows: 45.00 payable, half of it relieved, leaves 22.50 accrued.
        model.setValue("isxxwlqy", "1");
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertEquals("45.00 22.50 22.50", model.getValue("ynse", 0) + " " + model.getValue("jmse", 0) + " " + model.getValue("jtynse", 0));
    }

    @Test
    void ruleCardsComeFromTheGeneratedDetails() throws Exception {
        FormView view = openGeneratedDraft();
        FormView dialog = adjustDialog(view, 0);
        IDataModel card = dialog.getModel();
        // One card for the rule with what it fetched, then the manual card.
        assertEquals("purchase contracts 150000.00", card.getValue("titlename", 0) + " " + card.getValue("amount", 0));
        assertEquals("手工录入调整金额", card.getValue("titlename", 1));
        // Clicking the card fills its list entry with the fetched amount and a label for the
        // period.
        dialog.clickRow("entryentitycard", 0);
        assertEquals("150000.00", card.getValue("fetchamount", 0).toString());
        assertEquals("2026年01-03月", card.getValue("taxperiod", 0));
        // The drill-down parameters name the source table, the amount field and the tax item.
        dialog.hyperLinkClick("entryentitylist", "fetchamount", 0);
        FormShowParameter sourceRows = dialog.getShownForms().get(0);
        // The fetched amount drills down into the rows of its data source.
        assertEquals("bdtaxr_data_details 61 amount 81", sourceRows.getFormId() + " " + sourceRows.getCustomParam("tableid") + " "
                + sourceRows.getCustomParam("amountfield") + " " + sourceRows.getCustomParam("taxitem"));

        // The rule card's adjustment of 5000 is saved with its explanation and carried back into
        // row 0.
        card.setValue("adjustamount", new BigDecimal("5000"), 0);
        card.setValue("cardadjustexplain", "unsigned order", 0);
        dialog.invokeOperation("save");
        // 155,000 at 0.3 per mille.
        assertEquals("155000.00 46.50", view.getModel().getValue("jsje", 0) + " " + view.getModel().getValue("jtynse", 0));
    }
}
