/*
 * Saves land VAT rules (tcret_lvat_rule) through the save operation and checks its validation. The
 * org must be usable, and a yjjsflqs row needs a VAT rate above zero while a zjqs row may have
 * zero. Each rule is built unsaved with a single entry row.
 */
package kd.taxc.tcret.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.tcret.LandPropertyHost;

class TdzzsYjRuleSaveOpTest {

    private static DynamicObject rule(long org, String dataType, String rate) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("tcret_lvat_rule");
        rule.set("org", org);
        DynamicObject row = rule.getDynamicObjectCollection("entryentity").addNew();
        row.set("datatype", dataType);
        // The rate comes in as a string, so values like 0.09 are exact BigDecimals.
        row.set("vatrate", new BigDecimal(rate));
        return rule;
    }

    private static OperationResult save(long org, String dataType, String rate) {
        return OperationServiceHelper.executeOperate("save", "tcret_lvat_rule", new DynamicObject[] {rule(org, dataType, rate)}, OperateOption.create());
    }

    @Test
    void orgAndSeparatedRatesAreChecked() {
        LandPropertyHost.load("rule.json");
        OperationResult r = save(100002L, "jsflqs", "0.09");
        assertFalse(r.isSuccess());
        // Org 100002 is refused as not audited or not usable.
        assertEquals("当前税务组织未审核或不可用，无法执行当前操作。", r.getAllErrorOrValidateInfo().get(0).getMessage());

        r = save(100001L, "yjjsflqs", "0");
        // The row number in the message counts from 1.
        assertEquals("“第1行”增值税税率需大于0。", r.getAllErrorOrValidateInfo().get(0).getMessage());
        // A rate of zero is fine where no tax is separated.
        assertTrue(save(100001L, "zjqs", "0").isSuccess());
        assertTrue(save(100001L, "jsflqs", "0.09").isSuccess());
        // Only the two successful saves are stored; the refused rules are not.
        assertEquals(2, Store.find("tcret_lvat_rule").size());
    }

    @Test
    void aRuleAfterOneWithAnUnusableOrgIsStillChecked() {
        LandPropertyHost.load("rule.json");
        OperationResult r = OperationServiceHelper.executeOperate("save", "tcret_lvat_rule",
                new DynamicObject[] {rule(100002L, "jsflqs", "0.09"), rule(100001L, "yjjsflqs", "0")}, OperateOption.create());
        // Both rules are validated in one call. The org error does not stop the second rule's rate
        // check, so two messages come back with the rate message second, and neither rule is
        // stored.
        assertEquals(2, r.getAllErrorOrValidateInfo().size());
        assertEquals("“第1行”增值税税率需大于0。", r.getAllErrorOrValidateInfo().get(1).getMessage());
        assertTrue(Store.find("tcret_lvat_rule").isEmpty());
    }
}
