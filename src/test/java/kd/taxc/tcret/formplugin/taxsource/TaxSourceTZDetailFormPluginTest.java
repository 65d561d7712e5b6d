/*
 * Tests the adjustment dialog opened from a hyperlink on the stamp-duty ledger list. Clicking a
 * field of row 0 opens tcret_tax_source_tz for that fetch type, with one card per fetch rule plus
 * a manual-entry card. Card adjustments add to the ledger value. Save checks the result and writes
 * it to ledger 300001, with its tax recomputed. Each adjustment is kept in
 * tcret_sycj_adjust_detail, by rule and by fetch type.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.taxc.tcret.YhsLedgerData;

class TaxSourceTZDetailFormPluginTest {
    private ListView list;

    @BeforeEach
    void open() throws Exception {
        // A fresh ledger list per test, since each test saves adjustments into the store.
        list = YhsLedgerData.ledgerList();
    }

    /**
     * field chooses the fetch type: calctaxamount for the amount and vouchernum for the count.
     */
    private FormView detail(String field) {
        list.clickHyperLink(0, field);
        return list.openShownForm("tcret_tax_source_tz");
    }

    @Test
    void adjustsTheLedgerByRuleCard() {
        FormView tz = detail("calctaxamount");
        IDataModel model = tz.getModel();
        // One card for the rule (its two detail rows summed) and the manual card.
        assertEquals(2, model.getEntryRowCount("entryentitycard"));
        assertEquals("合同台账规则", model.getValue("titlename", 0));
        assertEquals(2, model.getEntryRowCount("entryentitylist"));
        // The rule card sums to 10000, so -20000 on the manual card would take the amount to
        // -10000, and save refuses it.
        model.setValue("adjustamount", new BigDecimal("-20000"), 1);
        tz.invokeOperation("save");
        assertEquals("error: “计税金额”不可为负数，请修改。", tz.getMessages().get(0));

        // The manual card is reset first, or its -20000 would still count toward the total.
        model.setValue("adjustamount", BigDecimal.ZERO, 1);
        model.setValue("adjustamount", new BigDecimal("500"), 0);
        // The total is the rule's 10000 plus the 500 on its card, giving 10500.
        assertEquals(0, new BigDecimal("10500").compareTo((BigDecimal) model.getValue("adjustsumamount")));
        tz.invokeOperation("save");
        assertTrue(tz.isClosed());
        DynamicObject ledger = Store.get("tcret_yhs_tax_account", 300001L);
        assertEquals(0, new BigDecimal("10500").compareTo(ledger.getBigDecimal("calctaxamount")));
        // Save recomputes the tax: 10500 × 0.05 = 525 with this ledger's data.
        assertEquals(0, new BigDecimal("525").compareTo(ledger.getBigDecimal("ynse")));
        DynamicObject adjust = Store.find("tcret_sycj_adjust_detail").get(0);
        // The adjustment is stored against rule 500001, the rule of the first card.
        assertEquals("500001", adjust.getString("ruleid"));
        assertEquals(0, new BigDecimal("500").compareTo(adjust.getBigDecimal("adjustamount")));
    }

    @Test
    void countAdjustmentKeepsTheAmountAdjustment() {
        FormView tz = detail("calctaxamount");
        tz.getModel().setValue("adjustamount", new BigDecimal("500"), 0);
        tz.invokeOperation("save");

        FormView count = detail("vouchernum");
        // The count has no rule cards here, so its first card is the manual one.
        assertEquals("手工录入调整值", count.getModel().getValue("titlename", 0));
        // A ledger with an amount needs a count above zero.
        count.getModel().setValue("adjustamount", new BigDecimal("-1"), 0);
        count.invokeOperation("save");
        // The amount is 10500 after the earlier save, so a count adjusted by -1 is refused.
        assertEquals("error: “计税金额”＞0时，“应税凭证数量”＞0。", count.getMessages().get(0));
        count.getModel().setValue("adjustamount", new BigDecimal("2"), 0);
        count.invokeOperation("save");
        // The +2 adjustment gives a stored count of exactly 2.
        assertEquals(0, new BigDecimal("2").compareTo(Store.get("tcret_yhs_tax_account", 300001L).getBigDecimal("vouchernum")));

        // Each fetch type keeps its own adjustments: the amount card still shows its 500.
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) detail("calctaxamount").getModel().getValue("adjustamount", 0)));
    }
}
