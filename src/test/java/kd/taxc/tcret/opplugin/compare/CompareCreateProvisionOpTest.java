/*
 * Runs the newjtd operation, which turns a compare draft into provision bills
 * (itp_proviston_taxes), against the accrual and provision fixtures. The first test checks the
 * bills' totals and source links and that a second run is refused. The second checks the refusals
 * for an unaudited draft and for a disabled provision item. The third checks that a plan set to
 * provision by dimension carries one detail per source row.
 */
package kd.taxc.tcret.opplugin.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.tcret.TestStore;

/** An audited compare draft generates its provision bills, one per accounting org. */
class CompareCreateProvisionOpTest {

    @BeforeEach
    void fill() throws Exception {
        // Both fixtures are loaded for org 100001 before every test.
        TestStore.load(100001L, "src/test/resources/accrual/accrual.json", "src/test/resources/accrual/provision.json");
    }

    private static OperationResult newjtd(String entity, long id) {
        return OperationServiceHelper.executeOperate("newjtd", entity, new Object[] {id}, OperateOption.create());
    }

    @Test
    void auditedDraftGeneratesProvisionBillsOncePerAccountingOrg() {
        // Called on the list entity with the draft's id; the bills still name tcret_compare_yhs as
        // their source type.
        assertTrue(newjtd("tcret_compare_list", 7001L).isSuccess());
        // Each bill is reduced to one string and the strings are sorted, so the check does not
        // depend on the order in which the bills were made.
        List<String> bills = Store.find("itp_proviston_taxes").stream()
                .map(b -> b.getString("accountorg") + " " + b.getBigDecimal("total") + " " + b.getString("entitynumber") + " " + b.getString("entitytype"))
                .sorted().collect(Collectors.toList());
        // Org 100001: 3 - 10; org 100002: 8. Each bill names the compare bill it came from.
        assertEquals(java.util.Arrays.asList("100001 -7.00 BD-YHS-1 tcret_compare_yhs", "100002 8.00 BD-YHS-1 tcret_compare_yhs"), bills);
        // The draft is marked generatebusinessdoc; the second run below is refused and adds no
        // bill.
        assertTrue(Store.get("tcret_compare_yhs", 7001L).getBoolean("generatebusinessdoc"));

        assertEquals("[该底稿已生成计提单。]", newjtd("tcret_compare_list", 7001L).getErrors().toString());
        assertEquals(2, Store.find("itp_proviston_taxes").size());
    }

    @Test
    void refusesDraftsNotAuditedOrWithoutEnabledItem() {
        assertEquals("[仅允许已审核的底稿生成计提单。]", newjtd("tcret_compare_list", 7002L).getErrors().toString());
        // House tax has a provision item, but it is disabled.
        assertEquals("[计提事项未启用]", newjtd("tcret_compare_fcs", 7003L).getErrors().toString());
        assertTrue(Store.find("itp_proviston_taxes").isEmpty());
    }

    @Test
    void dimensionalPlanSendsOneDetailPerRow() {
        kd.bos.dataentity.entity.DynamicObject plan = Store.get("itp_proviston_plan", 501L);
        // The plan is switched to provision by the accountorg dimension and saved before the
        // operation reads it.
        plan.set("isdimprovision", true);
        plan.set("provisiondimension", "accountorg");
        Store.save(plan);
        // Called here on the tcret_compare_yhs entity itself rather than on the list.
        newjtd("tcret_compare_yhs", 7001L);
        kd.bos.dataentity.entity.DynamicObject bill = Store.find("itp_proviston_taxes").stream()
                .filter(b -> "100001".equals(b.getString("accountorg"))).findFirst().get();
        List<String> details = bill.getDynamicObjectCollection("details").stream()
                .map(d -> d.getString("taxitem") + " " + d.getString("accountorg") + " " + d.getBigDecimal("sjjt")).sorted().collect(Collectors.toList());
        // The two details for org 100001 are its source rows, 3.00 and -10.00, which add up to
        // that org's -7.00 total in the first test.
        assertEquals(java.util.Arrays.asList("lease 100001 -10.00", "purchase 100001 3.00"), details);
    }
}
