/*
 * Drives the stamp-duty ledger list built by YhsLedgerData through three flows: the remark dialog,
 * the prepay detail dialog and the reassignment of the tax office. Each test checks both the
 * messages the views show and the records written to Store. The first test follows one list from a
 * single ledger's remark to a two-row office change, so later steps see the list as earlier steps
 * left it. The second test checks that the picker's rows are free for another user once it is
 * closed.
 */
package kd.taxc.tcret.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.taxc.tcret.YhsLedgerData;

class YhsTaxAccountListPluginTest {
    /**
     * The list under test, reopened before every test so that each test starts on the three
     * fixture ledgers.
     */
    private ListView list;

    @BeforeEach
    void open() throws Exception {
        list = YhsLedgerData.ledgerList();
    }

    @Test
    void remarkPrepayDetailAndTaxOffice() {
        // The fixture holds three ledgers, and the period column shows the start and the end
        // joined by a tilde.
        assertEquals(3, list.getBillList().queryBillDataCount());
        assertEquals("2026-01-01~2026-03-31", list.getBillList().getCellValue(0, "skssqq"));

        // The remark link opens the remark dialog; a remark over 200 characters is refused.
        list.clickHyperLink(0, "remark");
        FormView remark = list.openShownForm("tcret_yhstz_tjbz");
        // Builds 201 characters, one more than the 200-character limit named in the dialog's
        // message.
        StringBuilder tooLong = new StringBuilder();
        for (int i = 0; i < 201; i++) {
            tooLong.append('x');
        }
        remark.getModel().setValue("remark", tooLong.toString());
        remark.click("btnok");
        // The first OK is refused with a tip and the dialog stays open, so the same view takes the
        // shorter remark next.
        assertEquals("tip: 请输入小于200长度的信息。", remark.getMessages().get(0));
        remark.getModel().setValue("remark", "合同已归档");
        remark.click("btnok");
        assertTrue(remark.isClosed());
        // Row 0 holds ledger 300001, so the accepted remark lands on that stored record.
        assertEquals("合同已归档", Store.get("tcret_yhs_tax_account", 300001L).getString("remark"));

        // The amount link of a prepay ledger opens the prepay detail; an adjustment is saved.
        list.clickHyperLink(2, "calctaxamount");
        FormView detail = list.openShownForm("tcret_yhs_prepay_tc");
        // Adjusting the only detail row by 500 moves the total to 2500, so the fetched amount
        // before the adjustment was 2000.
        detail.getModel().setValue("adjustamount", new BigDecimal("500"), 0);
        assertEquals(0, new BigDecimal("2500").compareTo((BigDecimal) detail.getModel().getValue("totalamount", 0)));
        detail.invokeOperation("save");
        DynamicObject prepay = Store.get("tcret_yhs_tax_account", 300003L);
        assertEquals(0, new BigDecimal("2500").compareTo(prepay.getBigDecimal("calctaxamount")));
        // 125 is the new base of 2500 times 0.05, so saving recomputes the payable tax as well as
        // the base.
        assertEquals(0, new BigDecimal("125").compareTo(prepay.getBigDecimal("ynse")));
        // Exactly one detail row is stored, and it links back to ledger 300003 through its serial
        // number held as a string.
        DynamicObject saved = Store.find("tcret_yhs_prepay_deta").get(0);
        assertEquals(1, Store.find("tcret_yhs_prepay_deta").size());
        assertEquals("300003", saved.getString("taxaccountserialno"));
        assertEquals(0, new BigDecimal("500").compareTo(saved.getBigDecimal("adjustamount")));

        // Tax office management: the prepay ledger keeps its office, the other takes the new one.
        list.getBillList().selectRows(new int[] {1, 2});
        list.invokeOperation("taxofficemanage");
        ListView offices = (ListView) list.openShownForm("bos_listf7");
        offices.getBillList().selectRows(new int[] {2});
        // Returning picker row 2, the office with id 6003, applies that office to every selected
        // ledger that allows it.
        offices.returnSelected();
        // The prepay ledger is refused with an error naming its 1-based row 3, and the other
        // selected row still changes.
        assertTrue(list.getMessages().contains("error: 第3行从“增值税预缴申报表”内取数，不能切换“税务机关”，请关闭从预缴申报表取数参数后，再操作。"));
        assertEquals(6002L, Store.get("tcret_yhs_tax_account", 300003L).getLong("taxoffice.id"));
        assertEquals(6003L, Store.get("tcret_yhs_tax_account", 300002L).getLong("taxoffice.id"));
    }

    @Test
    void closedTaxOfficeListFreesTheRowsForAnotherUser() {
        // Selecting and opening the picker takes the rows for user 1; closing the picker must
        // release them again.
        list.getBillList().selectRows(new int[] {1, 2});
        list.invokeOperation("taxofficemanage");
        list.openShownForm("bos_listf7").close();
        // Switches to user 2 in the same org and counts the shown forms after the switch, so that
        // only a newly opened picker is counted.
        RequestContext.set(2L, 200001L);
        int shown = list.getShownForms().size();
        list.invokeOperation("taxofficemanage");
        // One more shown form proves the operation was not blocked by rows that are still held.
        assertEquals(shown + 1, list.getShownForms().size());
        list.openShownForm("bos_listf7").close();
    }
}
