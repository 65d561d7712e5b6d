/*
 * Drives the house-rent auto-collect form with data from houserent.json. The org is set behind the
 * licence check, a rental period is entered, and each rental row is marked as collectable or
 * failed. Saving appends rent entries to tdm_house_rental_info with per-quarter subentries, writes
 * tcret_zjcj_accdet detail rows, then closes the form. Deleting the rent ledger entry through
 * tdm_house_rental_edit removes the org's detail and tcret_adjust_detail rows for that period.
 */
package kd.taxc.tcret.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.tcret.LandPropertyHost;

class HouseRentAutoCollectTest {

    @Test
    void collectsQuarterRentAndDeleteDropsTheLedger() {
        LandPropertyHost.load("houserent.json");
        FormView form = LandPropertyHost.form("tcret_house_autocollect");
        IDataModel model = form.getModel();
        // The licence check refuses every org, so the org is set behind it (no change event).
        model.beginInit();
        model.setValue("org", 100001L);
        model.endInit();
        model.setValue("startdate", "2026-06-30");
        // An end date before the start date is refused with an error, and no rental rows are
        // listed.
        model.setValue("enddate", "2026-03-10");
        assertEquals("error: “所属租赁期起”必须小于“所属租赁期止”。", form.getMessages().get(0));
        assertEquals(0, model.getEntryRowCount("entryentity"));

        // The dates snap to whole months; the rental without a rule cannot be collected.
        model.setValue("startdate", "2026-04-15");
        model.setValue("enddate", "2026-06-10");
        // The start date moves to the first day of its month: 2026-04-15 becomes 2026-04-01.
        assertEquals("2026-04-01", model.getDataEntity().getString("startdate"));
        // Row 0 is marked success and row 1 carries failure reason 1. String.valueOf lets the
        // reason match whether it is held as a number or a string.
        assertEquals("success", model.getValue("iscreateaccount", 0));
        assertEquals("1", String.valueOf(model.getValue("failurereason", 1)));

        assertTrue(form.invokeOperation("save").isSuccess());
        assertTrue(form.isClosed());
        DynamicObjectCollection rents = Store.get("tdm_house_rental_info", 2001L).getDynamicObjectCollection("rententryentity");
        // The rental already had one entry; the collected entry is appended as the second.
        assertEquals(2, rents.size());
        DynamicObject rent = rents.get(1);
        // Two receipts in the quarter, one season: all of it in 2026 Q2; the area comes from the earlier entry.
        assertEquals(new BigDecimal("6000.00"), rent.getBigDecimal("rentincome"));
        assertEquals(1, rent.getDynamicObjectCollection("subentryentity").size());
        assertEquals(0, new BigDecimal("120").compareTo(rent.getBigDecimal("hirearea")));
        // One detail row is written for the one collected rental.
        assertEquals(1, Store.find("tcret_zjcj_accdet").size());
        // Rental 2002, the one without a rule, gets no rent entry.
        assertTrue(Store.get("tdm_house_rental_info", 2002L).getDynamicObjectCollection("rententryentity").isEmpty());

        // Deleting the rent ledger entry removes the org's detail and adjustment rows of that period.
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("tcret_adjust_detail");
        adjust.set("org", 100001L);
        adjust.set("skssqq", rent.getDate("startdate"));
        adjust.set("skssqz", rent.getDate("enddate"));
        Store.save(adjust);
        // The edit ledger shares the rent entry's primary key, which is the key the delete
        // operation is given.
        DynamicObject ledger = BusinessDataServiceHelper.newDynamicObject("tdm_house_rental_edit");
        ledger.set("id", rent.getPkValue());
        Store.save(ledger);
        assertTrue(OperationServiceHelper.executeOperate("delete", "tdm_house_rental_edit", new Object[] {rent.getPkValue()}, OperateOption.create()).isSuccess());
        assertTrue(Store.find("tcret_zjcj_accdet").isEmpty());
        assertTrue(Store.find("tcret_adjust_detail").isEmpty());
    }

    @Test
    void collectNeedsOrgAndPeriod() {
        LandPropertyHost.load("houserent.json");
        FormView form = LandPropertyHost.form("tcret_house_autocollect");
        form.invokeOperation("save");
        // Saving with no org stops at the org check; the period is checked only once an org is
        // set.
        assertEquals("error: 请选择组织", form.getMessages().get(0));
        form.getModel().beginInit();
        form.getModel().setValue("org", 100001L);
        form.getModel().endInit();
        form.invokeOperation("save");
        assertEquals("error: 请输入申报租金属期。", form.getMessages().get(1));
        // Neither failed save writes any detail rows.
        assertTrue(Store.find("tcret_zjcj_accdet").isEmpty());
    }

    @Test
    void rentSpanningTwoQuartersIsSplitByMonths() {
        LandPropertyHost.load("houserent.json");
        FormView form = LandPropertyHost.form("tcret_house_autocollect");
        form.getModel().beginInit();
        form.getModel().setValue("org", 100001L);
        form.getModel().endInit();
        form.getModel().setValue("startdate", "2026-05-01");
        form.getModel().setValue("enddate", "2026-07-31");
        form.invokeOperation("save");
        // The collected entry is again the appended one, at index 1.
        DynamicObject rent = Store.get("tdm_house_rental_info", 2001L).getDynamicObjectCollection("rententryentity").get(1);
        // Only the June receipt falls in May to July: two of its three months belong to Q2.
        assertEquals(new BigDecimal("3000.00"), rent.getBigDecimal("rentincome"));
        DynamicObjectCollection periods = rent.getDynamicObjectCollection("subentryentity");
        assertEquals(2, periods.size());
        // At 1000 a month, the Q2 subentry gets 2000.00 and the next subentry 1000.00, each at
        // scale 2.
        assertEquals(new BigDecimal("2000.00"), periods.get(0).getBigDecimal("rental"));
        assertEquals(new BigDecimal("1000.00"), periods.get(1).getBigDecimal("rental"));
    }
}
