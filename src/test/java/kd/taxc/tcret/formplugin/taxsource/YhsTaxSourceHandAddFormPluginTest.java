/*
 * Tests the hand-add dialog tcret_yhssycj_add_hand opened from the source list: the rows it
 * pre-fills, which rows may be deleted, the checks on OK, and the records it saves. Both tests
 * open the list through YhsSourceData.openList with an org filter and run tblnew. They then pass
 * the shown dialog through TestStore.behindTheLicence before reading its model.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.taxc.tcret.TestStore;

class YhsTaxSourceHandAddFormPluginTest {

    /** The list passes its org to the dialog, which fills its rows while the form is being created;
     *  the licence base then refuses the org on opening and clears it, and the test puts it back. */
    @Test
    void addsCardRowsFromTheListAndSavesThem() throws Exception {
        ListView list = YhsSourceData.openList("base.json", "orgid", "100001");
        list.invokeOperation("tblnew");
        FormView hand = TestStore.behindTheLicence(list.openShownForm("tcret_yhssycj_add_hand"), 100001L);
        IDataModel m = hand.getModel();
        assertEquals(2, m.getEntryRowCount("entryentity"));
        // The pre-filled rows differ in taxation: row 1 is hdzs, while row 0, saved first below,
        // is aqhz.
        assertEquals("hdzs", m.getValue("taxation", 1));

        // Row 0 is a pre-filled item row, so deleting it is refused with an error.
        hand.selectRows("entryentity", 0);
        hand.invokeOperation("deleteentry");
        assertEquals("error: 默认带出税目行不可删除。", hand.getMessages().get(0));

        m.setValue("verifybasis", new BigDecimal("100000"), 0);
        m.setValue("calctaxamount", new BigDecimal("100000"), 0);
        hand.invokeOperation("btnok");
        // Index 1 is read because the deletion error still sits at index 0. A positive amount with
        // a zero voucher count is refused.
        assertEquals("error: 当计税金额大于0时，应税凭证数量应大于等于1。", hand.getMessages().get(1));

        m.setValue("vouchernum", 1, 0);
        hand.invokeOperation("btnok");
        // Each entry row becomes its own source record, so both pre-filled rows are saved.
        List<DynamicObject> saved = Store.find("tcret_yhs_tax_source_info");
        assertEquals(2, saved.size());
        DynamicObject first = saved.get(0);
        assertEquals(Arrays.asList("01003", "aqhz", "season", "useradd", "bdjn"), Arrays.asList(first.getString("taxitem.number"),
                first.getString("taxation"), first.getString("taxlimit"), first.getString("datasource"), first.getString("paytype")));
        // A base of 100000 yields ynse 30.00, with scale two, as the equals check requires.
        assertEquals(new BigDecimal("30.00"), first.getBigDecimal("ynse"));
        // The list refreshes after the dialog saves, so it shows the two new records.
        assertEquals(2, list.getBillList().getRows().size());
    }

    /** Per occurrence: the period is one day, rows start as aqhz, the amount must be positive. */
    @Test
    void perOccurrenceRowsNeedAPositiveAmount() throws Exception {
        ListView list = YhsSourceData.openList("base.json", "orgid", "100001");
        // Filtering the list to per-occurrence (acsb) changes what the dialog does: it pre-fills
        // no rows and uses a one-day period.
        list.setFilterValue("declaretype", "acsb");
        list.search();
        list.invokeOperation("tblnew");
        FormView hand = TestStore.behindTheLicence(list.openShownForm("tcret_yhssycj_add_hand"), 100001L);
        IDataModel m = hand.getModel();
        assertEquals(0, m.getEntryRowCount("entryentity"));
        assertEquals(m.getDataEntity().getString("skssqq"), m.getDataEntity().getString("skssqz"));
        m.createNewEntryRow("entryentity");
        assertEquals("aqhz", m.getValue("taxation", 0));
        m.setValue("taxitem", 601L, 0);
        // Choosing an item sets the voucher count to 1 by default, so only the amount is missing
        // at OK.
        assertEquals(1L, ((Number) m.getValue("vouchernum", 0)).longValue());
        hand.invokeOperation("btnok");
        assertEquals("error: “计税金额”必须大于0。", hand.getMessages().get(0));

        m.setValue("calctaxamount", new BigDecimal("5000"), 0);
        m.setValue("verifybasis", new BigDecimal("5000"), 0);
        hand.invokeOperation("btnok");
        DynamicObject saved = Store.find("tcret_yhs_tax_source_info").get(0);
        assertEquals(Arrays.asList("acsb", "single"), Arrays.asList(saved.getString("declaretype"), saved.getString("taxlimit")));
        // A base of 5000 yields ynse 1.50, and the saved record carries declaretype acsb with
        // limit single.
        assertEquals(new BigDecimal("1.50"), saved.getBigDecimal("ynse"));
    }
}
