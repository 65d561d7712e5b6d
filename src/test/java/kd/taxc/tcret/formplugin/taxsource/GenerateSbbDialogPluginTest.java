/*
 * Drives the stamp-duty declaration dialog opened from the tax source list's toolbar and checks
 * both what it generates and the path back through the list. The list is reopened on the generate
 * fixture before each test, and dialog() clicks generatesbb and returns the shown dialog. One test
 * checks the empty-data tip, then shows that a declare date brings one pending entry and that OK
 * writes a tcret_declare_main, its tcvat_nsrxx record and two snapshot rows. The other generates
 * once, then shows that a second run for the same date asks on the list to open the existing
 * declaration instead of creating a second one.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.taxc.tcret.TestStore;
import kd.taxc.tcret.business.declare.DeclarationFixture;

/** Generate a stamp-duty declaration from the source list's dialog and the list's return path. */
class GenerateSbbDialogPluginTest {
    /**
     * Reopened before every test, because dialog() clicks its toolbar and the return-path test
     * reads its messages and shown forms.
     */
    private ListView list;

    @BeforeEach
    void open() throws Exception {
        // Loaded before the list opens, so the list and the dialog see the fixture's sources.
        DeclarationFixture.load("generate");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("tcret_yhs_tax_source_info");
        list = ListView.open(parameter);
    }

    /**
     * Opens the dialog from the list's toolbar; it comes up on the user's org and its tax office.
     * The licence base refuses that org on opening and clears it (the stand-in refuses every org);
     * the test puts it back, as a licensed host would have kept it.
     */
    private FormView dialog() {
        list.itemClick("toolbarap", "generatesbb", "generatesbb");
        return TestStore.behindTheLicence(list.openShownForm("tcret_generate_sbb"), 100001L);
    }

    @Test
    void generatesDeclarationFromPendingSources() {
        FormView dialog = dialog();
        dialog.click("btnok");
        // With no declare date set, the dialog has no pending source to declare, so OK only shows
        // the empty-data tip.
        assertEquals("tip: 印花税税源中可供申报的数据为空，无法生成申报表。", dialog.getMessages().get(0));

        // Setting the date fills the entry grid with the one pending source, defaulted to per-time
        // declaration (acsb).
        dialog.getModel().setValue("declaredate", "2026-04-15");
        assertEquals(1, dialog.getModel().getEntryRowCount("entryentity"));
        assertEquals("acsb", dialog.getModel().getValue("declaretype", 0));
        dialog.click("btnok");

        assertTrue(dialog.isClosed());
        List<DynamicObject> declarations = Store.find("tcret_declare_main");
        assertEquals(1, declarations.size());
        DynamicObject main = declarations.get(0);
        assertEquals(5001L, main.getLong("taxauthority"));
        assertEquals("yhsac", main.getDynamicObjectCollection("entryentity").get(0).getString("taxtype"));
        // The declaration head and its tcvat_nsrxx record are linked by sbbid and share the bill
        // number. Two rows in tcret_yhs_tax_source_info_tp carry that same id.
        assertEquals(main.getString("billno"), Store.get("tcvat_nsrxx", main.getLong("sbbid")).getString("billno"));
        assertEquals(2, DeclarationFixture.rows("tcret_yhs_tax_source_info_tp", main.getLong("sbbid")).size());
    }

    @Test
    void existingDeclarationOfThePeriodAsksToOpenIt() {
        FormView dialog = dialog();
        dialog.getModel().setValue("declaredate", "2026-04-15");
        dialog.click("btnok");
        // Kept so the later confirmation can be checked to name this existing declaration.
        String billno = Store.find("tcvat_nsrxx").get(0).getString("billno");

        dialog = dialog();
        dialog.getModel().setValue("declaredate", "2026-04-15");
        dialog.click("btnok");
        // The confirmation goes to the list, not to the dialog, so the list's latest message is
        // read.
        String confirm = list.getMessages().get(list.getMessages().size() - 1);
        assertTrue(confirm.startsWith("confirm: ") && confirm.contains(billno), confirm);
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("tcret_pbt_declare_home", list.getShownForms().get(list.getShownForms().size() - 1).getFormId());
        // Answering Yes opens the declaration home form, and no second tcvat_nsrxx record is
        // created.
        assertEquals(1, Store.find("tcvat_nsrxx").size());
    }
}
