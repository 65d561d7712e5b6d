/*
 * Exercises the tdzzs prepayment ledger. The list's batchnew opens the batch-add dialog, and
 * confirming it runs the task that builds one ledger per org and project. Saving a ledger
 * recomputes the prepay totals and moves the project's rooms to a new declaration stage.
 * TdzzsWpAccountTest reuses the helpers here, so the dialog inputs (org 100001, project 3001) are
 * shared with it. The direct getJzyj calls check the prepay base for each method without any
 * fixture.
 */
package kd.taxc.tcret.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.taxc.tcret.LandPropertyHost;
import kd.taxc.tcret.business.account.TdzzsPreService;

class TdzzsPreAccountTest {

    /** From the list's batchnew through the dialog and the task; returns the list view. */
    static ListView batchAdd(String start, String end) {
        // Each call opens a fresh list, so messages and shown forms from an earlier call do not
        // carry over.
        ListView list = LandPropertyHost.list("tcret_tdzzs_pre_account");
        list.itemClick("toolbarap", "batchnew");
        confirmBatchAdd(list, start, end);
        return list;
    }

    /** Fills the batch-add dialog the list shows (org 100001, project 3001, the period) and clicks OK. */
    static void confirmBatchAdd(ListView list, String start, String end) {
        FormView dialog = list.openShownForm("tcret_tdzzs_batch_add");
        IDataModel model = dialog.getModel();
        // The licence check refuses every org, so the org is set behind it (no change event).
        model.beginInit();
        model.setValue("orgs", new Object[] {100001L});
        model.endInit();
        model.setValue("zzsprojects", new Object[] {3001L});
        model.setValue("startdate", start);
        model.setValue("enddate", end);
        // When the start is not the first day of a month, OK is stopped and the dialog stays
        // shown.
        dialog.click("btnok");
    }

    @Test
    void batchAddBuildsLedgerAndSaveMovesRooms() {
        LandPropertyHost.load("tdzzs.json");
        ListView list = batchAdd("2026-07-15", "2026-09-30");
        assertTrue(list.getShownForms().size() == 1, "a start inside the month stops the click");
        list = batchAdd("2026-07-01", "2026-09-30");
        // The confirm counts the successful and failed ledgers: here one success and no failure.
        assertEquals("confirm: 成功1条，失败0条。", list.getMessages().get(0));
        List<DynamicObject> bills = Store.find("tcret_tdzzs_pre_account");
        assertEquals(1, bills.size());
        DynamicObjectCollection rows = bills.get(0).getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        // 1090 at 9% by jxxs gives 1000.00, at the 2% prelevy rate 20.00; un_house has no rate.
        assertEquals(new BigDecimal("1000.00"), rows.get(0).getBigDecimal("jzyj"));
        assertEquals(new BigDecimal("20.00"), rows.get(0).getBigDecimal("bqyyjsj"));
        // The header sum adds each row's prepay tax; the un_house row, having no rate, adds
        // nothing.
        assertEquals(0, new BigDecimal("20.00").compareTo(bills.get(0).getBigDecimal("yyjsjsum")));

        BillShowParameter bp = new BillShowParameter();
        bp.setFormId("tcret_tdzzs_pre_account");
        bp.setPkId(bills.get(0).getPkValue());
        FormView bill = FormView.open(bp);
        // Raising row 0's receipts to 2180 gives a base of 2000.00 and a tax of 40.00 (2180 / 1.09
        // × 2%), which save carries into yyjsjsum.
        bill.getModel().setValue("bqysk", new BigDecimal("2180"), 0);
        assertTrue(bill.invokeOperation("save").isSuccess());
        DynamicObject saved = Store.get("tcret_tdzzs_pre_account", bills.get(0).getPkValue());
        assertEquals(0, new BigDecimal("40.00").compareTo(saved.getBigDecimal("yyjsjsum")));
        DynamicObjectCollection rooms = Store.get("tdm_tdzzs_clearing_unit", 3001L).getDynamicObjectCollection("entryentity");
        // After save, the first two rooms are at stage yyzsb and the third at yqssb.
        assertEquals("yyzsb", rooms.get(0).getString("sbjd"));
        assertEquals("yyzsb", rooms.get(1).getString("sbjd"));
        assertEquals("yqssb", rooms.get(2).getString("sbjd"));
    }

    @Test
    void periodBeforeAnyPrepayMethodFailsAndWrongDayIsTipped() {
        LandPropertyHost.load("tdzzs.json");
        ListView list = LandPropertyHost.list("tcret_tdzzs_pre_account");
        list.itemClick("toolbarap", "batchnew");
        FormView dialog = list.openShownForm("tcret_tdzzs_batch_add");
        dialog.getModel().beginInit();
        dialog.getModel().setValue("orgs", new Object[] {100001L});
        dialog.getModel().endInit();
        dialog.getModel().setValue("zzsprojects", new Object[] {3001L});
        dialog.getModel().setValue("startdate", "2025-10-15");
        // The tip is the last message, so it is read from the end of the message list.
        assertEquals("tip: “税款所属期”需为自然月或自然季。", dialog.getMessages().get(dialog.getMessages().size() - 1));

        list = batchAdd("2025-10-01", "2025-12-31");
        assertEquals("confirm: 成功0条，失败1条。", list.getMessages().get(0));
        assertTrue(Store.find("tcret_tdzzs_pre_account").isEmpty());
    }

    @Test
    void prepayBaseByMethod() {
        Store.clear();
        // jzzs and jxxs give different bases from the same 1090 and rate key nine; under jxxs the
        // base is 1090 / 1.09 = 1000.00.
        assertEquals(new BigDecimal("1060.00"), TdzzsPreService.getJzyj("jzzs", "nine", new BigDecimal("1090")));
        assertEquals(new BigDecimal("1000.00"), TdzzsPreService.getJzyj("jxxs", "nine", new BigDecimal("1090")));
        // With no method the result is BigDecimal.ZERO at scale 0, since equals compares scale.
        assertEquals(BigDecimal.ZERO, TdzzsPreService.getJzyj(null, "five", new BigDecimal("1090")));
    }

    @Test
    void batchNewWithAnEmptyOrgFilterTakesTheLoginOrg() {
        LandPropertyHost.load("tdzzs.json");
        ListView list = LandPropertyHost.list("tcret_tdzzs_pre_account");
        // An org filter with no value makes batchnew pass the login org, 100001, to the dialog.
        list.setFilterValue("org.id");
        list.itemClick("toolbarap", "batchnew");
        Object org = list.openShownForm("tcret_tdzzs_batch_add").getFormShowParameter().getCustomParam("org");
        assertEquals(100001L, org);
    }
}
