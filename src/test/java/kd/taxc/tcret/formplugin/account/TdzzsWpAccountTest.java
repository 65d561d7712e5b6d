/*
 * Exercises the tdzzs tail-plate ledger, tcret_tdzzs_wp_account, through batch add, edit, save and
 * delete, using data from tdzzs.json and the dialog helper of TdzzsPreAccountTest. Save stores
 * edited unit costs and logs each change as a tcret_tz_adj_record row. It also moves the project's
 * rooms to a new stage and refuses a room already declared in another ledger. Delete removes the
 * adjustment records whose biztable and bizid point at the ledger. Most tests start from the
 * ledger built by batchAdd, which also checks the single-success confirm and the list cell.
 */
package kd.taxc.tcret.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.tcret.LandPropertyHost;
import kd.taxc.tcret.TestStore;

class TdzzsWpAccountTest {

    /** The list's batchnew, the dialog and TdzzsWpBatchAddTask; returns the stored ledger. */
    static DynamicObject batchAdd() {
        ListView list = LandPropertyHost.list("tcret_tdzzs_wp_account");
        // Here batchnew is invoked as a list operation rather than a toolbar click.
        list.invokeOperation("batchnew");
        TdzzsPreAccountTest.confirmBatchAdd(list, "2026-07-01", "2026-09-30");
        assertEquals("confirm: 成功1条，失败0条。", list.getMessages().get(0));
        List<DynamicObject> bills = Store.find("tcret_tdzzs_wp_account");
        assertEquals(1, bills.size());
        // The refreshed list shows the period in one cell.
        assertEquals("2026-07-01~2026-09-30", list.getBillList().getCellValue(0, "startdate"));
        return bills.get(0);
    }

    @Test
    void batchNewWithAnEmptyOrgFilterTakesTheLoginOrg() {
        LandPropertyHost.load("tdzzs.json");
        ListView list = LandPropertyHost.list("tcret_tdzzs_wp_account");
        // The same login-org fallback as the prepay list, this time reached through the operation.
        list.setFilterValue("org.id");
        list.invokeOperation("batchnew");
        Object org = list.openShownForm("tcret_tdzzs_batch_add").getFormShowParameter().getCustomParam("org");
        assertEquals(100001L, org);
    }

    @Test
    void batchAddEditAndSaveTailPlateLedger() {
        LandPropertyHost.load("tdzzs.json");
        DynamicObject ledger = batchAdd();
        DynamicObjectCollection rows = ledger.getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        // Unit cost 5000 from the audited clearance row 31 times 100 m2.
        assertEquals(0, new BigDecimal("500000").compareTo(rows.get(0).getBigDecimal("csjwzcb")));
        // Row 2 of entryentity2 holds a tail-plate unit cost of 3000.00; equals requires scale 2.
        assertEquals(new BigDecimal("3000.00"), ledger.getDynamicObjectCollection("entryentity2").get(2).getBigDecimal("wpjsdwcb"));

        BillShowParameter bp = new BillShowParameter();
        bp.setFormId("tcret_tdzzs_wp_account");
        bp.setPkId(ledger.getPkValue());
        // The licence base refuses the ledger's org on opening and clears it; the test puts it back.
        FormView bill = TestStore.behindTheLicence(FormView.open(bp), ledger.get("org"));
        // With no room selected, batch edit only shows a tip and opens no dialog.
        bill.invokeOperation("batchedit");
        assertEquals("tip: 请先选择要编辑的房间。", bill.getMessages().get(0));
        bill.selectRows("entryentity", 0, 1);
        bill.invokeOperation("batchedit");
        FormView plbj = bill.openShownForm("tcret_tz_plbj");
        // A single unit cost, 6000, is applied to every selected row.
        plbj.getModel().setValue("dwcb", new BigDecimal("6000"));
        plbj.click("btnok");
        // A batch-edited cost marks its data source as manual on each changed row.
        assertEquals("manual", bill.getModel().getValue("dwcbsjly", 1));
        assertTrue(bill.invokeOperation("save").isSuccess());

        assertEquals(0, new BigDecimal("6000").compareTo(Store.get("tcret_tdzzs_wp_account", ledger.getPkValue())
                .getDynamicObjectCollection("entryentity").get(1).getBigDecimal("dwcb")));
        // One adjustment record for each of the two changed rows.
        assertEquals(2, Store.find("tcret_tz_adj_record").size());
        // The ledger starts after the clearance deadline: its wsb rooms become ywpsb.
        DynamicObjectCollection rooms = Store.get("tdm_tdzzs_clearing_unit", 3001L).getDynamicObjectCollection("entryentity");
        assertEquals("ywpsb", rooms.get(0).getString("sbjd"));
        assertEquals("yqssb", rooms.get(2).getString("sbjd"));
        // With both rows selected, the link of the second row opens that room's log (3000 -> 6000).
        bill.selectRows("entryentity", 0, 1);
        // With several rows selected, the link opens the log of the clicked row, row 1, whose cost
        // went from 3000 to 6000.
        bill.hyperLinkClick("entryentity", "roombasedata", 1);
        assertEquals("3000", ((BillList) bill.openShownForm("tcret_tz_adj_record_show").getControl("billlistap")).getRows()
                .get(0).getString("beforevalue"));

        // Clicking row 0 alone before its link shows only that room's single record.
        bill.clickRow("entryentity", 0);
        bill.hyperLinkClick("entryentity", "roombasedata", 0);
        FormView show = bill.openShownForm("tcret_tz_adj_record_show");
        DynamicObjectCollection shown = ((BillList) show.getControl("billlistap")).getRows();
        assertEquals(1, shown.size());
        assertEquals("5000", shown.get(0).getString("beforevalue"));
        assertEquals("6000", shown.get(0).getString("aftervalue"));
    }

    @Test
    void specialRoomsAloneMakeATailPlateLedger() {
        LandPropertyHost.load("tdzzs.json");
        DynamicObject project = Store.get("tdm_tdzzs_clearing_unit", 3001L);
        // Flagging the project for special land use, and every room as un_calc_state with sftdyt
        // yes, moves all rooms out of entryentity into entryentity1.
        project.set("tdxsytsftscl", true);
        for (DynamicObject room : project.getDynamicObjectCollection("entryentity")) {
            room.set("swyt", "un_calc_state");
            room.set("sftdyt", "yes");
        }
        Store.save(project);
        DynamicObject ledger = batchAdd();
        assertTrue(ledger.getDynamicObjectCollection("entryentity").isEmpty());
        assertEquals(2, ledger.getDynamicObjectCollection("entryentity1").size());
    }

    @Test
    void roomDeclaredInAnotherLedgerStopsSaveAndDeleteDropsRecords() {
        LandPropertyHost.load("tdzzs.json");
        DynamicObject ledger = batchAdd();
        // Saving through the operation makes the ledger's rooms ywpsb, so a copy saved under a new
        // bill number clashes with it.
        OperationServiceHelper.executeOperate("save", "tcret_tdzzs_wp_account", new DynamicObject[] {ledger}, OperateOption.create());
        DynamicObject other = Store.get("tcret_tdzzs_wp_account", ledger.getPkValue());
        // Clearing id makes the copy a new bill that still holds the same rooms.
        other.set("id", null);
        other.set("billno", "WP-2");
        KDBizException e = assertThrows(KDBizException.class, () -> OperationServiceHelper.executeOperate("save",
                "tcret_tdzzs_wp_account", new DynamicObject[] {other}, OperateOption.create()));
        // The error names the first clashing room and the bill number of the ledger that holds it.
        assertEquals("R501：已尾盘申报的房间已存在台账" + ledger.getString("billno") + "中，保存失败。", e.getMessage());

        // A record pointing at the ledger through biztable and bizid, for the delete to remove.
        DynamicObject record = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("tcret_tz_adj_record"));
        record.set("biztable", "tcret_tdzzs_wp_account");
        record.set("bizid", ledger.getPkValue());
        Store.save(record);
        OperationServiceHelper.executeOperate("delete", "tcret_tdzzs_wp_account", new DynamicObject[] {ledger}, OperateOption.create());
        assertTrue(Store.find("tcret_tz_adj_record").isEmpty());
    }

    @Test
    void twoLedgersSavedTogetherAreEachCheckedAgainstTheOthers() {
        LandPropertyHost.load("tdzzs.json");
        DynamicObject ledger = batchAdd();
        OperationServiceHelper.executeOperate("save", "tcret_tdzzs_wp_account", new DynamicObject[] {ledger}, OperateOption.create());
        // Rooms R501 and R502 are now ywpsb; each of two ledgers keeps one of them.
        DynamicObject first = Store.get("tcret_tdzzs_wp_account", ledger.getPkValue());
        // Removing row 1 from first and row 0 from second splits the rooms so that no room is in
        // both ledgers.
        first.getDynamicObjectCollection("entryentity").remove(1);
        DynamicObject second = Store.get("tcret_tdzzs_wp_account", ledger.getPkValue());
        second.set("id", null);
        second.set("billno", "WP-2");
        second.getDynamicObjectCollection("entryentity").remove(0);
        // Both are stored with their reduced room lists before the joint save, which succeeds
        // because no room appears in two ledgers.
        Store.save(first);
        Store.save(second);
        assertTrue(OperationServiceHelper.executeOperate("save", "tcret_tdzzs_wp_account", new DynamicObject[] {first, second},
                OperateOption.create()).isSuccess());
    }
}
