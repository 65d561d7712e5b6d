/*
 * Drives the gather dialog tcret_yhs_sy_tzcj from start to finish against a store loaded from JSON
 * fixtures. Each test opens the dialog for one or more orgs, sets the gather date, and then checks
 * the gathered entry rows, the rule-check dialog shown on OK, and the ledger and detail records
 * written afterwards. Every test loads its own fixtures through TestStore.load, so store state
 * does not carry over between tests. openBehindTheLicence is the shared way in that each gathering
 * test uses before it reads the model. Ledger and detail records are read through await, which
 * polls, rather than through a single Store.find.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.taxc.tcret.TestStore;

class YhsTaxSourceGatherFormPluginTest {

    /** Opens the gather dialog for org 100001. The stand-in refuses the licence check of its
     *  beforeBindData, shows why and clears the org, as it must; the test then puts the org back inside
     *  beginInit/endInit (no change event, so the guarded org check is not crossed), as a licensed
     *  host would have kept it, and the user picks the gather date. */
    static FormView openBehindTheLicence(String date, Long... orgs) throws Exception {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_yhs_sy_tzcj");
        p.setCustomParam("org", "100001");
        // With no orgs given, the varargs default to the single org 100001, so a caller names orgs
        // only when it gathers several at once.
        FormView f = TestStore.behindTheLicence(FormView.open(p), orgs.length == 0 ? new Long[] {100001L} : orgs);
        // The restored view must carry no messages before the date is set; a leftover message
        // would shift the message indexes later tests read.
        assertTrue(f.getMessages().isEmpty());
        // Callers read entry rows and stored source records as soon as this returns, so this date
        // change is what fills them.
        f.getModel().setValue("date", date);
        return f;
    }

    /**
     * Polls every 20 ms, at most 100 times (about two seconds), until the entity holds at least
     * count records. It then returns whatever is stored without failing, so a short list only
     * shows up at the caller's get(0) or in a later assert.
     */
    static List<DynamicObject> await(String entity, int count) throws InterruptedException {
        for (int i = 0; i < 100 && Store.find(entity).size() < count; i++) {
            Thread.sleep(20);
        }
        return Store.find(entity);
    }

    @Test
    void gathersTheQuarterChecksRulesAndWritesTheLedger() throws Exception {
        TestStore.load(100001L, "src/test/resources/yhs-source/base.json", "src/test/resources/yhs-source/gather.json");
        FormView f = openBehindTheLicence("2026-04-15");
        IDataModel m = f.getModel();
        assertEquals(2, m.getEntryRowCount("entryentity"));
        // Row 1 is the quarterly card: gathering on a day in one quarter yields the whole previous
        // quarter as the period start and end.
        assertEquals(Arrays.asList("season", "2026-01-01", "2026-03-31"), Arrays.asList(m.getValue("taxlimit", 1),
                m.getEntryRowEntity("entryentity", 1).getString("skssqq"), m.getEntryRowEntity("entryentity", 1).getString("skssqz")));
        // The gathering has already stored two source records at this point, before OK is pressed.
        assertEquals(2, Store.find("tcret_tax_source_yhssm").size());

        // 01005 (verified) has no rule: the rule check dialog lists it; the user goes on anyway.
        f.click("btnok");
        FormView check = f.openShownForm("tcret_yhs_tz_check_rule");
        assertEquals(602L, check.getModel().getEntryRowEntity("entryentity", 0).getLong("taxitem.id"));
        // Cancel on the check dialog does not abort: the gather goes on, and the gather dialog
        // itself closes.
        check.click("btncancel");
        assertTrue(f.isClosed());

        DynamicObject ledger = await("tcret_yhs_tax_account", 1).get(0);
        assertEquals(Arrays.asList("01003", "system", "bdjn", "aqhz"), Arrays.asList(ledger.getString("taxitem.number"),
                ledger.getString("datasource"), ledger.getString("paytype"), ledger.getString("taxation")));
        // BigDecimal.equals also compares scale, so this line requires exactly two decimals
        // (300000.00). The compareTo checks below accept any scale.
        assertEquals(new BigDecimal("300000.00"), ledger.getBigDecimal("calctaxamount"));
        assertEquals(0, new BigDecimal("90").compareTo(ledger.getBigDecimal("ynse")));
        DynamicObject detail = await("tcret_ysh_tax_source_de", 1).get(0);
        // The detail record is tied to its ledger by the shared serialno.
        assertEquals(ledger.getString("serialno"), detail.getString("serialno"));
        assertEquals(0, new BigDecimal("300000").compareTo(detail.getBigDecimal("amount")));
    }

    /** A user who holds the gather permission on no org (here: no tax org exists) is offered no org. */
    @Test
    void aUserWithoutPermittedOrgsIsOfferedNoOrg() {
        TestStore.load(100001L, "src/test/resources/yhs-source/base.json");
        // Deleting every tctb_tax_main record leaves no tax org, so the org picker has nothing to
        // offer.
        Store.find("tctb_tax_main").forEach(m -> Store.delete("tctb_tax_main", m.getPkValue()));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_yhs_sy_tzcj");
        // An empty list, not null, is what an unfiltered picker with no candidates returns here.
        assertTrue(FormView.open(p).pickF7("org", 0).isEmpty());
    }

    @Test
    void aDeedRuleWithoutSubItemStopsOkAndClosingDropsTheGatheredRows() throws Exception {
        // The extra cqzysj.json fixture supplies the deed rule that the test name refers to.
        TestStore.load(100001L, "src/test/resources/yhs-source/base.json", "src/test/resources/yhs-source/gather.json", "src/test/resources/yhs-source/cqzysj.json");
        FormView f = openBehindTheLicence("2026-04-15");
        assertEquals(2, Store.find("tcret_tax_source_yhssm").size());
        f.click("btnok");
        // OK stops with a tip at the first misconfigured rule, before any check dialog is shown.
        assertEquals("tip: “产权转移书据”取数规则的“子目”为空，请先配置。", f.getMessages().get(0));
        assertTrue(f.getShownForms().isEmpty());
        // Closing without finishing removes the source records the gathering had already stored,
        // so an abandoned gather leaves nothing behind.
        f.close();
        assertTrue(Store.find("tcret_tax_source_yhssm").isEmpty());
    }

    /** With the org's prepay and construction switches on, a completed prepay declaration of a
     *  month in the quarter turns the 01005 card into a prepay card of the other tax office; its
     *  ledger comes from the prepay base (500000) at the earliest bill's rate, % turned into ‰. */
    @Test
    void prepaidConstructionContractsGetTheirOwnLedger() throws Exception {
        TestStore.load(100001L, "src/test/resources/yhs-source/base.json", "src/test/resources/yhs-source/gather.json", "src/test/resources/yhs-source/prepay.json");
        FormView f = openBehindTheLicence("2026-04-15");
        // Row 2 exists only because of prepay.json; it carries tax office 5002 instead of the
        // org's own 5001.
        DynamicObject prepayRow = f.getModel().getEntryRowEntity("entryentity", 2);
        assertEquals(Arrays.asList(5002L, "ydjn"), Arrays.asList(prepayRow.getLong("taxoffice.id"), prepayRow.getString("paytype")));
        f.click("btnok");
        f.openShownForm("tcret_yhs_tz_check_rule").click("btncancel");

        // Two ledgers are expected, an ordinary one and a prepay one. Filtering on datasource
        // picks the prepay ledger whatever the storage order.
        await("tcret_yhs_tax_account", 2);
        DynamicObject ledger = Store.find("tcret_yhs_tax_account", new kd.bos.orm.query.QFilter("datasource", "=", "prepay")).get(0);
        assertEquals(Arrays.asList("ydjn", "hdzs", "0.30‰"), Arrays.asList(ledger.getString("paytype"), ledger.getString("taxation"), ledger.getString("taxrate")));
        assertEquals(0, new BigDecimal("500000").compareTo(ledger.getBigDecimal("calctaxamount")));
        assertEquals(0, new BigDecimal("75").compareTo(ledger.getBigDecimal("ynse")));
        DynamicObject detail = await("tcret_yhs_prepay_deta", 1).get(0);
        // A prepay detail points at its ledger by the ledger's primary key as text, not by
        // serialno as the ordinary detail does.
        assertEquals(Arrays.asList(String.valueOf(ledger.getPkValue()), "jzfw"), Arrays.asList(detail.getString("taxaccountserialno"), detail.getString("prepayitem")));
    }

    /** Each gathered row keeps its own org's tax office when several orgs are gathered at once. */
    @Test
    void severalOrgsKeepTheirOwnTaxOffices() throws Exception {
        TestStore.load(100001L, "src/test/resources/yhs-source/base.json", "src/test/resources/yhs-source/twoorgs.json");
        FormView f = openBehindTheLicence("2026-04-15", 100001L, 100003L);
        List<String> rows = new java.util.ArrayList<>();
        for (DynamicObject row : f.getModel().getEntryEntity("entryentity")) {
            rows.add(row.getLong("taxorg.id") + "@" + row.getLong("taxoffice.id"));
        }
        // Rows are grouped by org in the order the orgs were passed: both cards of 100001 come
        // first, then the one of 100003.
        assertEquals(Arrays.asList("100001@5001", "100001@5001", "100003@5003"), rows);
        for (DynamicObject gathered : Store.find("tcret_tax_source_yhssm")) {
            // Stored source records keep the tax office as its id in text form, so they are
            // compared with the string "5001" or "5003".
            assertEquals(gathered.getLong("org.id") == 100001L ? "5001" : "5003", gathered.getString("taxoffice"));
        }
    }

    /** Prepay cards of a quarterly and a monthly item gathered together each keep their own period. */
    @Test
    void prepayCardsKeepTheirOwnPeriods() throws Exception {
        TestStore.load(100001L, "src/test/resources/yhs-source/base.json", "src/test/resources/yhs-source/prepay.json", "src/test/resources/yhs-source/hire.json");
        FormView f = openBehindTheLicence("2026-04-15");
        List<String> prepayRows = new java.util.ArrayList<>();
        for (DynamicObject row : f.getModel().getEntryEntity("entryentity")) {
            // Only prepay cards (paytype ydjn) are collected; ordinary cards of the same items are
            // ignored.
            if ("ydjn".equals(row.getString("paytype"))) {
                prepayRows.add(row.getString("taxitem.number") + " " + row.getString("skssqq") + "~" + row.getString("skssqz"));
            }
        }
        // Natural-order sorting makes the check independent of the order in which the items were
        // gathered.
        prepayRows.sort(null);
        assertEquals(Arrays.asList("01005 2026-01-01~2026-03-31", "01008 2026-03-01~2026-03-31"), prepayRows);
    }
}
