/*
 * Tests the stamp-duty and land-use compare drafts through form and list views over an in-memory
 * store, which @BeforeEach reloads for org 100001 before every test. openNew and openStored open
 * the compare form and pass it through TestStore.behindTheLicence, which puts the org back so
 * later steps can run. Because loading computes nothing, the tests call the calculation services
 * from CompareCalcServiceFactory directly on the form's own bill. They then save and check the
 * stored bills, the forms the views open and the button states. rows flattens entry rows into
 * sorted strings, so the assertions do not depend on row order.
 */
package kd.taxc.tcret.formplugin.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.taxc.tcret.business.compare.CompareCalcServiceFactory;
import kd.taxc.tcret.TestStore;

/** The compare draft form and list. */
class CompareDraftFormPluginTest {

    /**
     * Runs before every test, so each one starts from accrual.json and compare.json; tests that
     * need provision or land-use data load more files on top of these.
     */
    @BeforeEach
    void fill() throws Exception {
        TestStore.load(100001L, "src/test/resources/accrual/accrual.json", "src/test/resources/accrual/compare.json");
    }

    /**
     * The custom params set a seasonal period of 2026-01-01 to 2026-03-31, and the form id selects
     * the stamp-duty compare form.
     */
    static FormView openNew() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcret_compare_yhs");
        parameter.setCustomParam("frequency", "season");
        parameter.setCustomParam("skssqq", "2026-01-01");
        parameter.setCustomParam("skssqz", "2026-03-31");
        // The licence base refuses the login org on opening and clears it; the test puts it back.
        return TestStore.behindTheLicence(FormView.open(parameter), 100001L);
    }

    /**
     * Each row becomes "taxitem taxlimit jtse sbse btse", for example "purchase season 42.00 45.00
     * 3.00". BigDecimal text keeps its scale, so the expected strings must match the stored scale,
     * such as "0" beside "10.00".
     */
    static List<String> rows(DynamicObject draft) {
        return draft.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("taxitem") + " " + r.getString("taxlimit") + " " + r.getBigDecimal("jtse") + " " + r.getBigDecimal("sbse") + " " + r.getBigDecimal("btse"))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void newStampDutyCompareDraftIsComputedAndSaved() {
        FormView view = openNew();
        IDataModel model = view.getModel();
        // The org is read after behindTheLicence has put it back, so the draft belongs to 100001
        // before anything is computed.
        assertEquals(100001L, model.getDataEntity().getLong("org.id"));
        // The draft-product licence stand-in refuses, so loading computes nothing; the test goes on
        // behind that check and runs the calculation it guards, on the form's own bill.
        assertEquals("error: 未获得底稿应用许可，无法执行当前操作。", view.getMessages().get(0));
        // Clearing the list leaves only the messages that save produces.
        view.getMessages().clear();
        // The bill still has no rows, so save fails on the empty-detail check rather than storing
        // an empty draft.
        view.invokeOperation("save");
        assertTrue(view.getMessages().contains("error: “比对明细”不能为空。"));

        // getDataEntity(true) hands the form's own bill to the calculation, which fills
        // entryentity in place; the model then shows the new rows without a reload.
        CompareCalcServiceFactory.getService("yhs_bd").doCalcCompareDetails(model.getDataEntity(true));
        // Accrued 30 + 12 on purchase, declared 45: 3 to make up; the single lease accrual has no declaration.
        assertEquals(java.util.Arrays.asList("lease single 10.00 0 -10.00", "purchase season 42.00 45.00 3.00"), rows(model.getDataEntity()));
        assertTrue(view.invokeOperation("save").isSuccess());
        // The saved bill is read back through the list entity under the same primary key.
        DynamicObject stored = Store.get("tcret_compare_list", model.getDataEntity().getPkValue());
        assertEquals("yhs_bd", stored.getString("drafttype"));
        assertEquals(2, stored.getDynamicObjectCollection("entryentity").size());

        // A date inside the first quarter, picked on a new draft, snaps to the quarter and reopens the stored draft.
        FormView other = openNew();
        // 2025-11-20 snaps to the fourth quarter of 2025, where nothing is stored, so the form
        // stays new and only its bounds change.
        other.getModel().setValue("skssqq", "2025-11-20");
        assertEquals("2025-10-01 2025-12-31", other.getModel().getDataEntity().getString("skssqq") + " " + other.getModel().getDataEntity().getString("skssqz"));
        other.getModel().setValue("skssqq", "2026-02-10");
        // The most recent form opened is the last entry in getShownForms.
        kd.bos.bill.BillShowParameter reopened = (kd.bos.bill.BillShowParameter) other.getShownForms().get(other.getShownForms().size() - 1);
        assertEquals(kd.bos.bill.OperationStatus.EDIT, reopened.getStatus());
        assertEquals(model.getDataEntity().getPkValue(), reopened.getPkId());

        // viewjnd opens the pay-record list from the draft.
        view.invokeOperation("viewjnd");
        ListShowParameter payRecords = (ListShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("bdtaxr_pay_record", payRecords.getBillFormId());
    }

    /**
     * Opens an existing compare bill by primary key, behind the same licence handling as a new
     * one.
     */
    static FormView openStored(long id) {
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId("tcret_compare_yhs");
        parameter.setPkId(id);
        return TestStore.behindTheLicence(FormView.open(parameter), 100001L);
    }

    /** newjtd visible, enabled; checkjtd, deletejtd, bar_unaudit enabled. */
    static String buttons(FormView view) {
        // A state that was never set prints as "null", as the workflow case below shows.
        return view.isVisible("newjtd") + " " + view.isEnabled("newjtd") + "; " + view.isEnabled("checkjtd") + " "
                + view.isEnabled("deletejtd") + " " + view.isEnabled("bar_unaudit");
    }

    @Test
    void recalculateButtonStopsAtTheDraftLicenceAndKeepsRowsAndButtons() throws Exception {
        // Provision data is loaded on top of the per-test store before the stored drafts are
        // opened.
        Store.loadJson("src/test/resources/accrual/provision.json");
        // The stored audited draft 7001 of the first quarter, no provision bill yet.
        FormView view = openStored(7001L);
        // Expected for the audited draft: newjtd shown and enabled, checkjtd and deletejtd
        // disabled, bar_unaudit enabled.
        assertEquals("true true; false false true", buttons(view));
        view.invokeOperation("recal");
        // The org checks pass and the draft-product licence stand-in refuses: the three stored rows
        // are not recomputed (the calculation gives two, see above) and the buttons stay as loaded.
        assertEquals("[error: 未获得底稿应用许可，无法执行当前操作。]", view.getMessages().toString());
        // Three rows stay as stored, because the refused recalculation never replaced them.
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("true true; false false true", buttons(view));
    }

    @Test
    void buttonsFollowTheDraftStatusAfterLoadAndOperations() throws Exception {
        Store.loadJson("src/test/resources/accrual/provision.json");
        // A saved draft, opened from a workflow view: no provision button, and no main toolbar.
        kd.bos.bill.BillShowParameter flow = new kd.bos.bill.BillShowParameter();
        flow.setFormId("tcret_compare_yhs");
        flow.setPkId(7002L);
        flow.setCustomParam("isFormViewFlow", "true");
        // The isFormViewFlow param opens draft 7002 the way a workflow view does.
        FormView saved = TestStore.behindTheLicence(FormView.open(flow), 100001L);
        assertEquals("false null; null null null", buttons(saved));
        assertEquals(false, saved.isVisible("tbmain"));

        // The audited draft generates its provision bills through the form: the button turns off
        // and the bills can be viewed or deleted; unaudited, the provision button hides again.
        FormView audited = openStored(7001L);
        // newjtd runs on the audited draft and creates two bills in itp_proviston_taxes.
        assertTrue(audited.invokeOperation("newjtd").isSuccess());
        assertEquals(2, Store.find("itp_proviston_taxes").size());
        assertEquals("true false; true true true", buttons(audited));
        audited.invokeOperation("unaudit");
        // After unaudit the stored status is back to "A", which hides newjtd but keeps the view
        // and delete buttons on.
        assertEquals("A", Store.get("tcret_compare_yhs", 7001L).getString("billstatus"));
        assertEquals("false false; true true true", buttons(audited));
    }

    @Test
    void listGuardsSingleRowsAndOpensByType() {
        FormView view = openNew();
        // One draft is computed and saved, then copied into a second bill.
        CompareCalcServiceFactory.getService("yhs_bd").doCalcCompareDetails(view.getModel().getDataEntity(true));
        view.invokeOperation("save");
        DynamicObject second = Store.get("tcret_compare_list", view.getModel().getDataEntity().getPkValue());
        // Clearing the id makes Store.save insert a new bill, and moving its start date puts it in
        // a different quarter.
        second.set("id", null);
        second.set("skssqq", kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate("2025-10-01"));
        Store.save(second);

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("tcret_compare_list");
        ListView list = ListView.open(parameter);
        assertEquals(2, list.getBillList().getRows().size());
        list.getBillList().selectRows(new int[] {0, 1});
        // With two rows selected, both operations refuse with the single-row tip. Messages are
        // cleared on each pass, and op labels any failing assertion.
        for (String op : new String[] {"viewjt", "exportlist"}) {
            list.getMessages().clear();
            list.invokeOperation(op);
            assertEquals("[tip: 请选择一条数据]", list.getMessages().toString(), op);
        }
        // One row: the list reaches CompareUtils by name and opens the stamp-duty accrual drafts.
        list.getBillList().selectRows(new int[] {0});
        list.invokeOperation("viewjt");
        assertEquals("tcret_yhs_acccrual", ((ListShowParameter) list.getShownForms().get(0)).getBillFormId());
        // Clicking the billno link on row 0 opens the bill on the stamp-duty compare form.
        list.clickHyperLink(0, "billno");
        FormShowParameter bill = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("tcret_compare_yhs", bill.getFormId());
    }

    @Test
    void landUseCompareKeepsTheBusinessDimensionOfDeclaredRows() throws Exception {
        Store.loadJson("src/test/resources/accrual/comparetds.json");
        // Plan 501 is switched to provisioning by business dimension and saved before the form
        // opens, so the calculation reads the new setting.
        DynamicObject plan = Store.get("itp_proviston_plan", 501L);
        plan.set("isdimprovision", true);
        plan.set("provisiondimension", "businessdimension");
        Store.save(plan);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcret_compare_cztdsys");
        parameter.setCustomParam("frequency", "season");
        parameter.setCustomParam("skssqq", "2026-01-01");
        parameter.setCustomParam("skssqz", "2026-03-31");
        FormView view = TestStore.behindTheLicence(FormView.open(parameter), 100001L);
        // Behind the draft-product licence check, as above.
        DynamicObject draft = view.getModel().getDataEntity(true);
        // The land-use service runs on the form's bill, as in the stamp-duty test.
        CompareCalcServiceFactory.getService("cztdsys_bd").doCalcCompareDetails(draft);
        // Accrued 1500 and declared 1800 on the same plot and level: 300 to make up. The declared
        // row keeps the business dimension id of its source.
        DynamicObject row = draft.getDynamicObjectCollection("entryentity").get(0);
        // 1800 - 1500 = 300 to make up on plot L1.
        assertEquals("L1 season 1500.00 1800.00 300.00", rows(draft).get(0));
        assertEquals("Project X 777", row.getString("bizdimensionname") + " " + row.getString("bizdimensionid"));
    }
}
