/*
 * Tests the declaration home page through its whole cycle. Opening the page for an org and month
 * creates a staged main record (tcret_declare_main_tp). Page 1 picks the items, next runs the
 * engine and moves to the report on page 2, and save copies the staged data into the saved tables.
 * Later tests cover toolbar operations, the edit lock, cancelling, reopening a declaration and the
 * small-micro flag, each checked against the store. The helpers main and last read the staged main
 * record by sbbid and the newest message.
 */
package kd.taxc.tcret.formplugin.pbtdeclare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class PbtDeclareHomePluginTest {

    /**
     * Returns null when no staged main record has this id; the cancel test relies on this after
     * the staged declaration is dropped. A null or non-numeric sbbid throws in Long.valueOf.
     */
    private static DynamicObject main(String sbbid) {
        List<DynamicObject> mains = Store.find("tcret_declare_main_tp", new QFilter("sbbid", "=", Long.valueOf(sbbid)));
        return mains.isEmpty() ? null : mains.get(0);
    }

    /**
     * Throws if the view has shown no message yet.
     */
    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    // Org 100001 declares with the zero-declaration parameter on: the home page then checks the
    // org (zeroDeclareCheck) without the licence, and its items are the stamp-duty ones.
    @Test
    void newDeclarationRunsTheEngineShowsTheReportAndSaves() throws Exception {
        PbtHome.load("home");
        FormView home = PbtHome.open("orgid", "100001", "declaremonth", "2026-05-31");
        // The user's mistake: a month before the declaration began is refused and set back (the
        // set-back month makes a new empty declaration, as any month change does).
        home.getModel().setValue("declaremonth", "2021-05-01");
        assertEquals("error: 财产和行为税纳税申报从2021年6月1日开始执行。", home.getMessages().get(0));
        // The page cache keeps the month in force before the refused change, not the month the
        // user entered.
        assertEquals("2026-05-31", home.getPageCache().get("declaremonth"));
        String sbbid = home.getPageCache().get("sbbid");
        // Status "1" marks a main record that is still at step 1; next moves it to "2".
        assertEquals("1", main(sbbid).getString("status"));
        assertEquals("tcret_pbt_declareitem", PbtHome.page(home).getFormShowParameter().getFormId());

        FormView page1 = PbtHome.pickAllItems(home);
        assertEquals("yhsac", page1.getModel().getValue("taxtype", 0));
        home.itemClick("toolbarap", "next");

        // The stamp-duty engine bound the per-time source to the declaration, the main record
        // reached step 2 with its item, and page 2 shows the report of that declaration.
        assertEquals(Long.parseLong(sbbid), Store.get("tcret_yhs_tax_source_info_tp", 801L).getLong("sbbid"));
        assertEquals("2", main(sbbid).getString("status"));
        assertEquals("yhsac", main(sbbid).getDynamicObjectCollection("entryentity").get(0).getString("taxtype"));
        FormShowParameter report = PbtHome.page(home).getFormShowParameter();
        assertEquals("bdtaxr_declare_report", report.getFormId());
        // The period start in the report request is the same one that save later writes to
        // tcvat_nsrxx.
        assertTrue(report.<String>getCustomParam("declareRequestData").contains("\"skssqq\":\"2026-05-10\""));

        home.invokeOperation("save");
        assertEquals("success: 保存成功。", last(home));
        // A successful save switches the home to VIEW status.
        assertEquals("VIEW", home.getPageCache().get("OperationStatus"));
        // The declaration record in tcvat_nsrxx is keyed by the sbbid itself and shares the main
        // record's bill number.
        DynamicObject nsrxx = Store.get("tcvat_nsrxx", Long.valueOf(sbbid));
        assertEquals(main(sbbid).getString("billno"), nsrxx.getString("billno"));
        assertEquals("2026-05-10", nsrxx.getString("skssqq"));
        assertEquals(Long.parseLong(sbbid), Store.get("tcret_yhs_tax_source_info", 801L).getLong("sbbid"));
    }

    // The toolbar's submit, audit, unaudit and unsubmit run the declaration list's operation on
    // the saved declaration record, whose status the store then holds: unaudit goes back to saved.
    @Test
    void savedDeclarationIsSubmittedAuditedAndTakenBack() throws Exception {
        PbtHome.load("home");
        FormView home = PbtHome.open("orgid", "100001", "declaremonth", "2026-05-31");
        PbtHome.pickAllItems(home);
        home.itemClick("toolbarap", "next");
        home.invokeOperation("save");
        Long sbbid = Long.valueOf(home.getPageCache().get("sbbid"));
        // Each step gives the toolbar item, the operation key passed with the click, and the bill
        // status expected afterwards. Both unaudit and unsubmit lead back to A, so every backward
        // step is checked.
        String[][] steps = {{"bar_submit", "submit", "B"}, {"bar_audit", "audit", "C"}, {"bar_unaudit", "unaudit", "A"},
                {"bar_submit", "submit", "B"}, {"bar_unsubmit", "unsubmit", "A"}};
        for (String[] step : steps) {
            home.itemClick("toolbarap", step[0], step[1]);
            // The third argument names the step in the failure message.
            assertEquals("success: 操作成功。", last(home), step[1]);
            assertEquals(step[2], Store.get("tcvat_nsrxx", sbbid).getString("billstatus"), step[1]);
            // The declaration record and the saved main record must reach the same status together
            // after each operation.
            assertEquals(step[2], Store.find("tcret_declare_main", new QFilter("sbbid", "=", sbbid)).get(0).getString("billstatus"), step[1]);
        }
        // After the final unsubmit, the edit button is offered again.
        assertTrue(home.isVisible("bar_edit"));
    }

    @Test
    void orgWithoutLicenceGetsNoDeclaration() throws Exception {
        PbtHome.load("home");
        Store.delete("app_parameter", 1L);
        // Without zero declaration the org goes through the licence check, which refuses here.
        FormView home = PbtHome.open("orgid", "100001", "declaremonth", "2026-05-31");
        assertEquals("error: 当前组织未获得应用许可，无法执行当前操作。", home.getMessages().get(0));
        // A refused open leaves no declaration id in the cache and creates no staged main record.
        assertNull(home.getPageCache().get("sbbid"));
        assertTrue(Store.find("tcret_declare_main_tp").isEmpty());
        home.itemClick("toolbarap", "next");
        // With no declaration open, next stops first on the missing org.
        assertEquals("error: 请先选择税务组织。", last(home));
    }

    @Test
    void nextNeedsItemsAnOfficeAndAsksAboutSmallMicro() throws Exception {
        PbtHome.load("home");
        FormView home = PbtHome.open("orgid", "100001", "declaremonth", "2026-05-31");
        // Before any item is picked, next refuses because there is nothing to declare.
        home.itemClick("toolbarap", "next");
        assertEquals("error: 本期无申报事项。", last(home));

        // Clearing the office is refused as soon as the value changes, and next keeps refusing
        // while the office is empty.
        home.getModel().setValue("taxoffice", null);
        assertEquals("error: 请先选择“税务机关”。", last(home));
        home.itemClick("toolbarap", "next");
        assertEquals("error: 请先选择“税务机关”。", last(home));
        home.getModel().setValue("taxoffice", 5001L);

        // pickAllItems sets small-micro to "false", so clearing it again leaves the question open
        // and makes next ask for confirmation.
        PbtHome.pickAllItems(home).getModel().setValue("isxxwlqy", null);
        home.itemClick("toolbarap", "next");
        assertTrue(last(home).startsWith("confirm: 是否要继续下一步？"));
        // The page stays at 1 until the answer; Yes moves it to 2 and runs the engine, which binds
        // source 801.
        assertEquals("1", home.getPageCache().get("focuspage"));
        home.answerConfirm(MessageBoxResult.Yes);
        assertEquals("2", home.getPageCache().get("focuspage"));
        assertEquals(Long.parseLong(home.getPageCache().get("sbbid")), Store.get("tcret_yhs_tax_source_info_tp", 801L).getLong("sbbid"));
    }

    // OK with nothing checked is refused, and the items stay to be chosen.
    @Test
    void okWithoutAChoiceKeepsTheItemsToChoose() throws Exception {
        PbtHome.load("home");
        FormView page1 = PbtHome.page(PbtHome.open("orgid", "100001", "declaremonth", "2026-05-31"));
        page1.itemClick("advcontoolbarap", "selectitems");
        FormView dialog = page1.openShownForm("tcret_pbt_depending_items");
        dialog.click("btnok");
        assertEquals("tip: 请选择待申报项目。", last(dialog));
        // Selecting row 0 and confirming fills the first item row on page 1.
        dialog.<BillList>getControl("billlistap").userSelectRows(0);
        dialog.click("btnok");
        assertEquals("yhsac", page1.getModel().getValue("taxtype", 0));
    }

    @Test
    void stepsChoosingReopeningAndRecalculating() throws Exception {
        PbtHome.load("home");
        FormView home = PbtHome.open("orgid", "100001", "declaremonth", "2026-05-31");
        PbtHome.pickAllItems(home);
        // Clicking step 2 before next does not change the page; only next moves it forward.
        home.click("step2");
        assertEquals("1", home.getPageCache().get("focuspage"));
        home.itemClick("toolbarap", "next");
        // Submit before save is refused because no saved declaration exists yet.
        home.invokeOperation("submit");
        assertEquals("error: 申报表未生成或已被删除, 请重新生成。", last(home));
        home.invokeOperation("save");
        String sbbid = home.getPageCache().get("sbbid");
        // From page 2, both the step 1 link and forward return to page 1.
        home.click("step1");
        assertEquals("1", home.getPageCache().get("focuspage"));
        home.click("step2");
        home.itemClick("toolbarap", "forward");
        assertEquals("1", home.getPageCache().get("focuspage"));

        // The declaration chooser also refuses OK with no row selected. Picking row 0 reloads the
        // saved declaration under the same sbbid, in VIEW status, with its one item.
        home.itemClick("toolbarap", "bar_selectsbb");
        FormView chooser = home.openShownForm("tcret_pbt_selectsbb");
        chooser.click("btnok");
        assertEquals("tip: 请选择申报表。", last(chooser));
        chooser.<BillList>getControl("billlistap").userSelectRows(0);
        chooser.click("btnok");
        assertEquals(sbbid, home.getPageCache().get("sbbid"));
        assertEquals("VIEW", home.getPageCache().get("OperationStatus"));
        assertEquals(1, PbtHome.page(home).getModel().getEntryRowCount("entryentity"));

        // From a hyperlink: the declaration record gives the office and number.
        FormView link = PbtHome.open("sbbid", sbbid);
        assertEquals("5001", link.getPageCache().get("taxoffice"));
        assertEquals(Store.get("tcvat_nsrxx", Long.valueOf(sbbid)).getString("billno"), link.getModel().getValue("declarenumber"));

        // Reset needs edit mode. A confirmed reset puts the staged main record back to step 1 with
        // no items.
        home.invokeOperation("edit");
        home.itemClick("toolbarap", "bar_reset");
        home.answerConfirm(MessageBoxResult.Yes);
        assertEquals("1", main(sbbid).getString("status"));
        assertTrue(main(sbbid).getDynamicObjectCollection("entryentity").isEmpty());
    }

    @Test
    void changingTheOrgOpensANewDeclarationAtItsOffice() throws Exception {
        PbtHome.load("home");
        FormView home = PbtHome.open("orgid", "100001", "declaremonth", "2026-05-31");
        String first = home.getPageCache().get("sbbid");
        // The new org brings its own office and a fresh staged declaration with a new id.
        home.getModel().setValue("orgid", 100003L);
        assertEquals("5002", home.getPageCache().get("taxoffice"));
        DynamicObject second = main(home.getPageCache().get("sbbid"));
        assertEquals(100003L, second.getLong("org"));
        assertTrue(!first.equals(home.getPageCache().get("sbbid")));
    }

    @Test
    void anotherUsersEditLockStopsEditingAndSubmitting() throws Exception {
        PbtHome.load("home");
        FormView home = PbtHome.open("orgid", "100001", "declaremonth", "2026-05-31");
        PbtHome.pickAllItems(home);
        home.itemClick("toolbarap", "next");
        home.invokeOperation("save");
        String sbbid = home.getPageCache().get("sbbid");
        // User 2 takes the edit lock through bar_edit on a second home page, and then the context
        // switches back to user 1. Both edit and submit by user 1 are then refused with the same
        // lock tip, which the last assertion counts twice.
        kd.bos.context.RequestContext.set(2L, 100001L);
        PbtHome.open("sbbid", sbbid).itemClick("toolbarap", "bar_edit");
        kd.bos.context.RequestContext.set(1L, 100001L);
        home.itemClick("toolbarap", "bar_edit");
        assertEquals("tip: Li Lei正在编辑该记录，请稍后再试或联系系统管理员。", last(home));
        home.itemClick("toolbarap", "bar_submit", "submit");
        assertEquals("tip: Li Lei正在编辑该记录，请稍后再试或联系系统管理员。", last(home));
        assertEquals(2, home.getMessages().stream().filter(m -> m.startsWith("tip: Li Lei")).count());
    }

    @Test
    void cancellingChangedEditAsksThenDropsTheStagedDeclaration() throws Exception {
        PbtHome.load("home");
        FormView home = PbtHome.open("orgid", "100001", "declaremonth", "2026-05-31");
        String sbbid = home.getPageCache().get("sbbid");
        PbtHome.pickAllItems(home);
        // Cancelling after the items changed asks first. Yes returns to VIEW and deletes the
        // staged main record.
        home.itemClick("toolbarap", "bar_cancel");
        assertTrue(last(home).startsWith("confirm: 检测到您有更改内容"));
        home.answerConfirm(MessageBoxResult.Yes);
        assertEquals("VIEW", home.getPageCache().get("OperationStatus"));
        assertNull(main(sbbid));

        // Print still opens the print form with the same declaration id after the staged record is
        // gone.
        home.invokeOperation("print");
        FormShowParameter print = home.getShownForms().get(home.getShownForms().size() - 1);
        assertEquals("bdtaxr_declare_print", print.getFormId());
        assertEquals(sbbid, print.getCustomParam("sbbid"));
    }

    @Test
    void openedFromTheStampDutyListTheDeclarationStartsWithItsItems() throws Exception {
        PbtHome.load("home");
        // With generatefrom set to yhs and an office given, the new declaration starts with its
        // stamp-duty item already filled in.
        FormView home = PbtHome.open("orgid", "100001", "taxoffice", "5001", "declaremonth", "2026-05-31", "generatefrom", "yhs");
        DynamicObject created = main(home.getPageCache().get("sbbid"));
        assertEquals("yhsac", created.getDynamicObjectCollection("entryentity").get(0).getString("taxtype"));
        assertEquals(1, PbtHome.page(home).getModel().getEntryRowCount("entryentity"));
    }

    // A general taxpayer whose small-micro status the income tax data leaves open takes it from
    // its declared previous period of the same length: March for April's monthly stamp duty.
    @Test
    void smallMicroFlagComesFromThePreviousDeclaredPeriod() throws Exception {
        PbtHome.load("home");
        DynamicObject taxMain = Store.get("tctb_tax_main", 9001L);
        taxMain.set("taxpayertype", "ybnsr");
        Store.save(taxMain);
        // This unbound source of the org and office (sbbid 0) is set up so that the picker offers
        // a yhsaq row at index 1.
        DynamicObject source = new DynamicObject(new DynamicObjectType("tcret_yhs_tax_source_info"));
        source.set("org", 100001L);
        source.set("taxoffice", 5001L);
        source.set("declaretype", "aqsb");
        source.set("sbbid", 0L);
        source.set("skssqq", DateUtils.stringToDate2("2026-04-01"));
        source.set("skssqz", DateUtils.stringToDate2("2026-04-30"));
        Store.save(source);
        // A saved declaration with a completed (C) yhsaq item for the previous month and
        // small-micro "true" supplies the flag.
        DynamicObject march = new DynamicObject(new DynamicObjectType("tcret_declare_main"));
        march.set("org", 100001L);
        march.set("isxxwlqy", "true");
        DynamicObject item = march.getDynamicObjectCollection("entryentity").addNew();
        item.set("taxtype", "yhsaq");
        item.set("skssqq", DateUtils.stringToDate2("2026-03-01"));
        item.set("skssqz", DateUtils.stringToDate2("2026-03-31"));
        item.set("taxstatus", "C");
        Store.save(march);
        FormView page1 = PbtHome.page(PbtHome.open("orgid", "100001", "declaremonth", "2026-05-31"));
        page1.itemClick("advcontoolbarap", "selectitems");
        FormView dialog = page1.openShownForm("tcret_pbt_depending_items");
        assertEquals("yhsaq", dialog.getModel().getValue("taxtype", 1));
        dialog.<BillList>getControl("billlistap").userSelectRows(1);
        dialog.click("btnok");
        // Choosing the yhsaq row copies the earlier period's "true" flag onto page 1.
        assertEquals("true", page1.getModel().getValue("isxxwlqy"));
    }
}
