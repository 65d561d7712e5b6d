/*
 * Drives the declaration's detail forms and lists through the view harness. Each test loads a
 * fixture into the store, opens a form or list with custom parameters, and then checks the bound
 * rows, which controls are visible and collapsed, and the child forms the view shows. The first
 * test goes through the home page flow (item picker, next, save) before it opens the source tabs.
 * The other tests load the "details" fixture and open each detail view directly with a declaration
 * id (sbbid). Every test reloads its fixture first, so no test depends on data left by another.
 */
package kd.taxc.tcret.formplugin.pbtdeclare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.form.container.AdvContainer;

class AccountSelectFormPluginTest {

    /**
     * Builds a VIEW-status show parameter and reads the varargs as alternating key/value pairs. A
     * key that is not a String throws ClassCastException, and an odd-length array throws
     * ArrayIndexOutOfBoundsException on its last key. A repeated key overwrites the earlier value
     * in the HashMap.
     */
    private static FormView open(String formId, Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setStatus(OperationStatus.VIEW);
        Map<String, Object> custom = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            custom.put((String) params[i], params[i + 1]);
        }
        p.setCustomParams(custom);
        return FormView.open(p);
    }

    // From the saved declaration's page 2, "view sources" opens the tax-data tabs: only the
    // stamp-duty tab of its item shows, with the stamp-duty source list inside.
    @Test
    void viewSourcesShowsTheTabOfEachDeclaredTax() throws Exception {
        PbtHome.load("home");
        FormView home = PbtHome.open("orgid", "100001", "declaremonth", "2026-05-31");
        FormView page1 = PbtHome.page(home);
        // The user's mistake: confirming the item picker without ticking any item.
        page1.itemClick("advcontoolbarap", "selectitems");
        FormView picker = page1.openShownForm("tcret_pbt_depending_items");
        picker.click("btnok");
        // The picker reports the empty choice as a tip and stays open; pickAllItems then makes the
        // real choice, starting again from the home's current page.
        assertEquals("tip: 请选择待申报项目。", picker.getMessages().get(0));

        PbtHome.pickAllItems(home);
        home.itemClick("toolbarap", "next");
        home.invokeOperation("save");
        // The source viewer reads the declaration id that the home keeps in its page cache after
        // save.
        home.itemClick("toolbarap", "bar_viewsource");
        FormView tabs = home.openShownForm("tcret_pbt_taxdata_tab");
        assertTrue(tabs.isVisible("yhs"));
        assertFalse(tabs.isVisible("fcscj"));
        // The home records the tab it opened under "tabname", so this checks that the home and the
        // tab form agree on the one declared tax.
        assertEquals("yhs", home.getPageCache().get("tabname"));
        FormShowParameter inner = tabs.getShownForms().get(0);
        assertEquals("tcret_pbt_taxdata_yhs", inner.getFormId());
        // The id is compared as a string because the page cache holds strings while the custom
        // parameter may hold a number.
        assertEquals(home.getPageCache().get("sbbid"), String.valueOf(inner.<Object>getCustomParam("sbbid")));
    }

    @Test
    void environmentDetailListsTheDeclarationsSourcesAndCollapsesEmptyOnes() throws Exception {
        PbtHome.load("details");
        FormView view = open("tcret_pbt_hbs_list", "sbbid", "7001");
        // Bound through its own sbbid, and through the mapping; the noise list is empty.
        assertEquals(301L, view.<BillList>getControl("billlistap").getRows().get(0).getLong("id"));
        // The count query proves that the single row is the whole result, not just the first row
        // read.
        assertEquals(1, view.<BillList>getControl("billlistap").queryBillDataCount());
        assertEquals(311L, view.<BillList>getControl("billlistap1").getRows().get(0).getLong("id"));
        // A list with rows keeps its container expanded, while the empty list's container is
        // collapsed.
        assertFalse(view.<AdvContainer>getControl("advconap1").isCollapse());
        assertTrue(view.<AdvContainer>getControl("advconap11").isCollapse());
    }

    @Test
    void deedDetailFillsTheGridWithReliefCodes() throws Exception {
        PbtHome.load("details");
        FormView view = open("tcret_pbt_qs_list", "sbbid", "7001");
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        // The test does not fix the grid's row order, so it finds the relieved row by its source
        // number: if row 0 is QS-001 the relieved row is 0, otherwise it is 1.
        int relieved = "QS-001".equals(view.getModel().getValue("synumber", 0)) ? 0 : 1;
        assertEquals("0001", view.getModel().getValue("jmxzdm", relieved));
        assertEquals("Relief A", view.getModel().getValue("jmxzmc", relieved));
        // The unrelieved row's code may come back as null or as empty; removing "null" from its
        // string form makes both compare equal to "".
        assertEquals("", String.valueOf(view.getModel().getValue("jmxzdm", 1 - relieved)).replace("null", ""));
    }

    @Test
    void waterDetailSplitsRowsByPeriodLength() throws Exception {
        PbtHome.load("details");
        FormView view = open("tcret_pbt_szys_list", "sbbid", "7001", "orgid", "100001");
        // Rows are split into three grids: this fixture puts W-01 in entryentity, W-02 in
        // entryentity1, and nothing in entryentity2.
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        DynamicObject monthly = view.getModel().getEntryEntity("entryentity").get(0);
        assertEquals("W-01", monthly.getString("sybh"));
        assertEquals("120.00", monthly.getString("bqynse"));
        assertEquals("2026-05-01", monthly.getString("skssqq"));
        // The row's org is taken from the orgid custom parameter passed on open.
        assertEquals(100001L, monthly.getLong("org.id"));
        assertEquals(1, view.getModel().getEntryRowCount("entryentity1"));
        assertEquals("W-02", view.getModel().getEntryEntity("entryentity1").get(0).getString("sybh1"));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity2"));
    }

    @Test
    void declarationListKeepsOnlyTheGivenOrgOfficeMonthAndTaxType() throws Exception {
        PbtHome.load("details");
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("tcret_query_report");
        p.setCustomParam("orgId", "100001");
        p.setCustomParam("taxofficeId", "5001");
        p.setCustomParam("taxType", "qs");
        p.setCustomParam("declareDate", "2026-05-31");
        ListView list = ListView.open(p);
        // With org, office, tax type and date all given, only one declaration matches.
        assertEquals(1, list.getBillList().queryBillDataCount());
        assertEquals("SBB-1", list.getBillList().getRows().get(0).getString("billno"));

        ListShowParameter all = new ListShowParameter();
        all.setBillFormId("tcret_query_report");
        all.setCustomParam("orgId", "100001");
        // With only orgId given, the other filters drop out and all three of the org's
        // declarations are counted.
        assertEquals(3, ListView.open(all).getBillList().queryBillDataCount());
    }

    @Test
    void declarationViewShowsTheReportAndHidesTabsByDataTypeAndSource() throws Exception {
        PbtHome.load("details");
        FormView view = open("tcret_declare_show", "orgid", "100001", "sbbid", "7001", "billno", "SBB-1", "templatetype", "ccxws",
                "datatype", "2", "datasource", "taxBureau", "skssqq", "2026-05-01", "skssqz", "2026-05-31");
        assertEquals("SBB-1", view.getModel().getValue("billno"));
        // Data type "2" with the taxBureau source hides both the second tab page and the bill
        // number field.
        assertFalse(view.isVisible("tabpageap2"));
        assertFalse(view.isVisible("billno"));
        FormShowParameter report = view.getShownForms().get(0);
        assertEquals("bdtaxr_declare_report", report.getFormId());
        // The report receives the declaration as JSON text in declareRequestData; the check looks
        // only for its id entry.
        assertTrue(report.<String>getCustomParam("declareRequestData").contains("\"id\":7001"));
        view.click("tabpageap2");
        // The tax-data tab form becomes the second shown form only after the tab is clicked.
        assertEquals("tcret_pbt_taxdata_tab", view.getShownForms().get(1).getFormId());
    }
}
