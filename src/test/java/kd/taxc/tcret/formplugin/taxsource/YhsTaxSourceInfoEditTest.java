/*
 * Exercises the tcret_yhs_tax_source_info bill form and its list. It covers defaults and tax
 * calculation on a new bill, the uniqueness check on save, the guards on the F7 pickers, the
 * delete rules, and the per-occurrence (acsb) period rules. newBill opens an empty bill set to
 * quarterly declaration (aqsb) with the given period, because the defaults and pickers depend on
 * both.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcret.TestStore;

class YhsTaxSourceInfoEditTest {

    private static FormView newBill(String start, String end) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_yhs_tax_source_info");
        FormView bill = FormView.open(p);
        IDataModel m = bill.getModel();
        // Declare type is set before the dates, so the period is checked against quarterly rules.
        m.setValue("declaretype", "aqsb");
        m.setValue("skssqq", start);
        m.setValue("skssqz", end);
        return bill;
    }

    /**
     * Reduces picker results to their number field so they can be compared as plain lists.
     */
    private static List<String> numbers(List<DynamicObject> items) {
        return items.stream().map(o -> o.getString("number")).collect(Collectors.toList());
    }

    @Test
    void createsSavesRejectsADuplicateAndDeletes() throws Exception {
        TestStore.load(100001L, "src/test/resources/yhs-source/base.json");
        FormView bill = newBill("2026-04-01", "2026-06-30");
        IDataModel m = bill.getModel();
        // Setting the period fills the tax office and paytype bdjn from the org's data.
        assertEquals(Arrays.asList(5001L, "bdjn"), Arrays.asList(m.getDataEntity().getLong("taxoffice.id"), m.getValue("paytype")));
        // The item picker offers only the card items 01003 and 01005.
        assertEquals(Arrays.asList("01003", "01005"), numbers(bill.pickF7("taxitem", 0)));
        m.setValue("verifybasis", new BigDecimal("50000"));
        m.setValue("taxitem", 601L);
        m.setValue("taxation", "aqhz");
        m.setValue("deductioncode", 701L);
        // A base of 50000 gives ynse 15.00. With deduction 701 the deducted tax equals the full
        // ynse.
        assertEquals(new BigDecimal("15.00"), m.getValue("ynse"));
        assertEquals(new BigDecimal("15.00"), m.getValue("deducttax"));
        assertTrue(bill.invokeOperation("save").isSuccess());

        // The twin matches the saved bill on period, item, taxation and deduction, so its save is
        // refused.
        FormView twin = newBill("2026-04-01", "2026-06-30");
        twin.getModel().setValue("taxitem", 601L);
        twin.getModel().setValue("taxation", "aqhz");
        twin.getModel().setValue("deductioncode", 701L);
        assertEquals(false, twin.invokeOperation("save").isSuccess());
        assertEquals("error: 保存失败，相同税期、税目、子目、征收方式和减免政策只允许存在一条税源数据。", twin.getMessages().get(0));

        Object id = m.getDataEntity().getPkValue();
        // A ledger that points at the source through sourceid, to show what deleting the source
        // does to it.
        DynamicObject ledger = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("tcret_yhs_tax_account"));
        ledger.set("sourceid", id);
        SaveServiceHelper.save(new DynamicObject[] {ledger});
        ListView list = YhsSourceData.openListOnStore();
        list.getBillList().clickRow(0);
        assertTrue(list.invokeOperation("delete").isSuccess());
        assertEquals(null, Store.get("tcret_yhs_tax_source_info", id));
        // Deleting the source keeps the ledger but resets its sourceid to 0.
        assertEquals(0L, Store.find("tcret_yhs_tax_account").get(0).getLong("sourceid"));
    }

    @Test
    void pickersNeedTheirPrerequisitesAndFollowThePeriod() throws Exception {
        TestStore.load(100001L, "src/test/resources/yhs-source/base.json");
        FormView bill = newBill(null, null);
        // A refused picker returns null and appends one message, so the three refusals here land
        // at indexes 0, 1 and 2 in order.
        assertNull(bill.pickF7("taxitem", 0));
        assertEquals("error: 请先选择所属税期", bill.getMessages().get(0));
        assertNull(bill.pickF7("subtaxitem", 0));
        assertEquals("error: 请先选择税目", bill.getMessages().get(1));
        // Before 2022-07-01 the deduction 09129906 may still be chosen; after it, it is hidden.
        bill.getModel().setValue("skssqq", "2022-04-01");
        assertEquals(Arrays.asList("09129906"), numbers(bill.pickF7("deductioncode", 0)));
        bill.getModel().setValue("skssqq", "2022-07-02");
        assertTrue(bill.pickF7("deductioncode", 0).isEmpty());
        // A half-quarter period is refused before the card is read.
        bill.getModel().setValue("skssqq", "2026-04-01");
        // A period covering two months is neither a whole quarter nor a whole year, so the item
        // picker is refused.
        bill.getModel().setValue("skssqz", "2026-05-31");
        assertNull(bill.pickF7("taxitem", 0));
        assertEquals("error: 税款所属期起/止，必须是整季度、整年度。", bill.getMessages().get(2));
    }

    @Test
    void aSourceBoundToADeclarationIsNotDeleted() throws Exception {
        // sbbid 99 binds the list to a declaration; row 1 is the source S4, which that declaration
        // locks.
        ListView list = YhsSourceData.openList("list.json", "orgid", "100001", "taxType", "yhsac", "sbbid", "99", "skssqz", "2026-02-28");
        list.getBillList().clickRow(1);
        OperationResult r = list.invokeOperation("delete");
        assertEquals(Arrays.asList("选中的税源被申报表锁定，不可删除。"), r.getErrors());
        // After the refused delete, the record is still stored with its bill number.
        assertEquals("S4", Store.get("tcret_yhs_tax_source_info", 4L).getString("billno"));
    }

    /** Per occurrence: the period follows the voucher date; the validator wants that same day and a
     *  positive amount. */
    @Test
    void perOccurrenceSourcesFollowTheVoucherDate() throws Exception {
        TestStore.load(100001L, "src/test/resources/yhs-source/base.json");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_yhs_tax_source_info");
        FormView bill = FormView.open(p);
        IDataModel m = bill.getModel();
        // The voucher date is set first; switching to acsb then copies it into both period ends.
        m.setValue("voucherdate", "2026-05-06");
        m.setValue("declaretype", "acsb");
        assertEquals(Arrays.asList("2026-05-06", "2026-05-06"), Arrays.asList(m.getDataEntity().getString("skssqq"), m.getDataEntity().getString("skssqz")));
        m.setValue("taxitem", 601L);
        // With no amount entered, the per-occurrence save is refused.
        assertEquals(false, bill.invokeOperation("save").isSuccess());
        assertEquals("error: 按次申报时，“计税金额”必须大于0，请修改。", bill.getMessages().get(0));
        // The voucher date now differs from the period, so the validator refuses the save; its
        // message lands at index 1.
        m.setValue("voucherdate", "2026-05-07");
        m.setValue("calctaxamount", new BigDecimal("800"));
        bill.invokeOperation("save");
        assertEquals("error: 按次申报的税源数据的“应税凭证书立日期”需要与所属税期保持一致，请修改。", bill.getMessages().get(1));
    }
}
