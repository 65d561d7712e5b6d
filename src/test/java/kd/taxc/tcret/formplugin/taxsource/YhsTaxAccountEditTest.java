/*
 * Tests saving the stamp-duty ledger tcret_yhs_tax_account in two ways. Ledger 300001 is opened in
 * edit mode through its bill form. Ledger 300002 is saved directly through OperationServiceHelper,
 * so its validator errors come back without a form. The tests cover the tax recomputed on save,
 * the validator's field rules, and a save cancelled when the org's tax card has stamp duty
 * disabled.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.mvc.form.FormView;
import kd.taxc.tcret.YhsLedgerData;

class YhsTaxAccountEditTest {
    private FormView bill;
    private IDataModel model;

    @BeforeEach
    void open() throws Exception {
        // Reloaded so that each test starts from ledger 300001's stored amount of 10000.
        YhsLedgerData.load();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("tcret_yhs_tax_account");
        parameter.setPkId(300001L);
        parameter.setStatus(OperationStatus.EDIT);
        bill = FormView.open(parameter);
        model = bill.getModel();
    }

    @Test
    void savedLedgerGetsItsTaxRecalculated() {
        model.setValue("calctaxamount", new BigDecimal("12000"));
        assertTrue(bill.invokeOperation("save").isSuccess());
        // The save recomputes the tax: 12000 × 0.05 = 600, written to ynse.
        assertEquals(0, new BigDecimal("600").compareTo(Store.get("tcret_yhs_tax_account", 300001L).getBigDecimal("ynse")));
    }

    /**
     * Sets two fields on ledger 300002 outside any form and saves it through the operation
     * service. It returns the errors joined with ";", so each call below is expected to fail on
     * exactly one rule.
     */
    private static String refusal(String field, Object value, String field2, Object value2) {
        DynamicObject ledger = Store.get("tcret_yhs_tax_account", 300002L);
        ledger.set(field, value);
        ledger.set(field2, value2);
        OperationResult result = OperationServiceHelper.executeOperate("save", "tcret_yhs_tax_account", new DynamicObject[] {ledger}, OperateOption.create());
        return String.join(";", result.getErrors());
    }

    @Test
    void validatorRefusesWhatTheCardAndTheRulesDoNotAllow() {
        model.setValue("taxation", "hdzs");
        // 3 is above the upper bound of 2 for the rate under hdzs.
        model.setValue("verifyrate", new BigDecimal("3"));
        assertFalse(bill.invokeOperation("save").isSuccess());
        assertEquals("error: 核定征收时，0≤核定比例≤2，请修改。", bill.getMessages().get(0));

        // With a valid rate of 1, ledger 300002 fails instead because its tax item is missing from
        // the base settings for the period.
        assertEquals("当前税款所属期印花税税目信息“借款合同”不存在，请先在基础设置进行维护税种信息。",
                refusal("taxation", "hdzs", "verifyrate", BigDecimal.ONE));
        assertEquals("计税金额不可为负数，请修改。", refusal("calctaxamount", new BigDecimal("-1"), "remark", ""));
        assertEquals("按次申报时，“计税金额”必须大于0，请修改。", refusal("declaretype", "acsb", "calctaxamount", BigDecimal.ZERO));
        // Item 9002 wants a positive whole amount, so 12.5 is refused.
        assertEquals("“税目：营业账簿”的“计税金额”的值必须是正整数，请修改。", refusal("taxitem", 9002L, "calctaxamount", new BigDecimal("12.5")));
        // Item 9003 needs a sub-item, which this ledger does not have.
        assertEquals("“产权转移书据”的子目不能为空，请按要求填写“子目”。", refusal("taxitem", 9003L, "declaretype", "acsb"));
    }

    @Test
    void saveIsCancelledWithoutAnEnabledStampDutyCard() {
        DynamicObject main = Store.get("tctb_tax_main", 220001L);
        // Disabling the first category entry of tax main 220001 turns off the org's stamp duty, as
        // the message below shows.
        main.getDynamicObjectCollection("categoryentryentity").get(0).set("enable", false);
        Store.save(main);
        model.setValue("calctaxamount", new BigDecimal("12000"));
        bill.invokeOperation("save");
        assertEquals("error: “组织：印花甲”：当前税务组织未启用印花税，无法生成数据。", bill.getMessages().get(0));
        // The cancelled save leaves the stored amount at 10000.
        assertEquals(0, new BigDecimal("10000").compareTo(Store.get("tcret_yhs_tax_account", 300001L).getBigDecimal("calctaxamount")));
    }
}
