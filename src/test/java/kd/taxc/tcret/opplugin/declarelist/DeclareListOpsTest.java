/*
 * Drives the declaration list's operations on fixture declarations. 7001 is a declaration made in
 * the system and 7002 one downloaded from the tax bureau. The first test follows 7001 from submit
 * to delete and checks each record a step touches: the declare main bill 7101 and its entry, the
 * tax draft 7201 and the deferral application 7301. The other tests check the guards: what a
 * downloaded declaration may not do, a submit refused after the stamp duty source changed, and the
 * pay record checks on pay and cancel pay. Each operation runs on one id, and its message or
 * errors are compared word for word.
 */
package kd.taxc.tcret.opplugin.declarelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.DeclarationFixture;

/** The declaration list's operations, run as the list runs them on the selected declarations. */
class DeclareListOpsTest {
    /**
     * Most refusal messages end with the platform line separator; the stale-source message ends
     * with a fixed \r\n instead.
     */
    private static final String NL = System.getProperty("line.separator");

    @BeforeEach
    void load() throws Exception {
        // Loaded again before each test.
        DeclarationFixture.load("declarelist");
    }

    private static OperationResult op(String operation, String entity, long id, OperateOption option) {
        return OperationServiceHelper.executeOperate(operation, entity, new Object[]{id}, option);
    }

    private static OperationResult op(String operation, String entity, long id) {
        return op(operation, entity, id, OperateOption.create());
    }

    /**
     * Store.get gives null for a missing record, as the check after delete shows, so field is only
     * for records that exist.
     */
    private static String field(String entity, long id, String field) {
        return Store.get(entity, id).getString(field);
    }

    @Test
    void declarationGoesThroughSubmitAuditDeclareCancelAndDelete() {
        OperationResult early = op("apply", "tcret_query_report", 7001L);
        assertFalse(early.isSuccess());
        // Applying before the declaration is audited is refused, and the message names the org and
        // the declaration number.
        assertEquals("“已审核”的申报表才能提交申报: Org A SBB-1不符合条件。" + NL, early.getMessage());

        assertTrue(op("submit", "tcret_query_report", 7001L).isSuccess());
        assertTrue(op("audit", "tcret_query_report", 7001L).isSuccess());
        // Auditing sets the main bill 7101 and its first entry to status C, and sets the tax
        // draft's declarebillstatus to C as well.
        DynamicObject main = Store.get("tcret_declare_main", 7101L);
        assertEquals("C", main.getString("billstatus"));
        assertEquals("C", main.getDynamicObjectCollection("entryentity").get(0).getString("taxstatus"));
        assertEquals("C", field("tcret_tds_taxdraft", 7201L, "declarebillstatus"));

        OperateOption option = OperateOption.create();
        // The apply date comes in as an option variable; only its date part is checked on sbrq.
        option.setVariableValue("applyDate", "2026-04-16 09:30:00");
        assertTrue(op("apply", "tcret_query_report", 7001L, option).isSuccess());
        assertEquals("declared", field("tcvat_nsrxx", 7001L, "declarestatus"));
        assertEquals("2026-04-16", DateUtils.format(Store.get("tcvat_nsrxx", 7001L).getDate("sbrq")));
        assertEquals("declared", field("tcret_tds_taxdraft", 7201L, "declarestatus"));
        // Applying marks the declaration, the tax draft and the deferral application as declared.
        assertEquals("declared", field("bdtaxr_deferpay_apply", 7301L, "declarestatus"));

        // Cancel apply runs on tcvat_nsrxx, not on the list's entity. It undoes the apply: the
        // status goes back to editing, sbrq is cleared, and the draft goes back to editing.
        assertTrue(op("cancelapply", "tcvat_nsrxx", 7001L).isSuccess());
        assertEquals("editing", field("tcvat_nsrxx", 7001L, "declarestatus"));
        assertNull(Store.get("tcvat_nsrxx", 7001L).getDate("sbrq"));
        assertEquals("editing", field("tcret_tds_taxdraft", 7201L, "declarestatus"));

        assertTrue(op("delete", "tcret_query_report", 7001L).isSuccess());
        assertNull(Store.get("tcvat_nsrxx", 7001L));
        // Deleting removes the declaration and unlinks the draft: its sbbid becomes 0 and its
        // declarenumber null.
        assertEquals(0L, Store.get("tcret_tds_taxdraft", 7201L).getLong("sbbid"));
        assertNull(field("tcret_tds_taxdraft", 7201L, "declarenumber"));
    }

    @Test
    void downloadedDeclarationIsGuardedUnlessFromTheBureauSide() {
        assertEquals("税局下载的申报表不支持反审核。", op("unaudit", "tcret_query_report", 7002L).getErrors().get(0));
        assertEquals("税局下载的申报表不支持删除。", op("delete", "tcret_query_report", 7002L).getErrors().get(0));
        assertEquals("税局下载的申报表不支持取消申报。", op("cancelapply", "tcvat_nsrxx", 7002L).getErrors().get(0));

        OperateOption bureau = OperateOption.create();
        // Setting gztflag to "1" gets cancel apply past the downloaded-declaration guard, so the
        // voucher check that follows decides the result.
        bureau.setVariableValue("gztflag", "1");
        DynamicObject voucher = new DynamicObject(new DynamicObjectType("bdtaxr_pay_record"));
        voucher.set("sbbid", "7002");
        // A pay record for declaration 7002, with sbbid given as a string and marked as having a
        // voucher, blocks cancel apply until it is deleted.
        voucher.set("isvoucher", "1");
        Store.save(voucher);
        assertTrue(op("cancelapply", "tcvat_nsrxx", 7002L, bureau).getMessage()
                .startsWith("只有未生成凭证的数据可进行取消申报操作: Org A 2026年01月01日 至 2026年03月31日 "));
        Store.delete("bdtaxr_pay_record", voucher.getPkValue());
        assertTrue(op("cancelapply", "tcvat_nsrxx", 7002L, bureau).isSuccess());
        assertEquals("editing", field("tcvat_nsrxx", 7002L, "declarestatus"));
    }

    @Test
    void submitRefusesDeclarationWhoseStampDutySourceChanged() {
        DynamicObject row = new DynamicObject(new DynamicObjectType("tcret_ccxws_zb_hb"));
        row.set("sbbid", "7001");
        row.set("taxtype", "印花税");
        row.set("startdate", DateUtils.stringToDate("2026-03-15"));
        // A stamp duty row for 7001 covering the single day 2026-03-15; the source record below
        // covers the same day for org 100001 and office 5001.
        row.set("enddate", DateUtils.stringToDate("2026-03-15"));
        Store.save(row);
        DynamicObject source = new DynamicObject(new DynamicObjectType("tcret_yhs_tax_source_info"));
        source.set("org", 100001L);
        source.set("taxoffice", 5001L);
        source.set("sbbid", 7001L);
        source.set("skssqq", DateUtils.stringToDate("2026-03-15"));
        source.set("skssqz", DateUtils.stringToDate("2026-03-15"));
        source.set("modifytime", DateUtils.stringToDate2("2026-04-09 08:00:00", "yyyy-MM-dd HH:mm:ss"));
        Store.save(source);
        assertTrue(op("submit", "tcret_query_report", 7001L).isSuccess());
        // Unsubmit puts the declaration back so it can be submitted again; its result is not
        // checked.
        op("unsubmit", "tcret_query_report", 7001L);

        // Only the source's modifytime changes between the two submits, from 2026-04-09 to
        // 2026-04-11, and that alone turns the submit into a refusal.
        source.set("modifytime", DateUtils.stringToDate2("2026-04-11 08:00:00", "yyyy-MM-dd HH:mm:ss"));
        Store.save(source);
        OperationResult stale = op("submit", "tcret_query_report", 7001L);
        assertFalse(stale.isSuccess());
        assertEquals("申报表（编号：SBB-1）：该申报表对应的“印花税台账”或者“印花税税源”有更新，请重新计算申报表。\r\n", stale.getMessage());
        // The refused submit leaves the declaration in status A.
        assertEquals("A", field("tcvat_nsrxx", 7001L, "billstatus"));
    }

    @Test
    void payChecksAndCancelPayResetsManualPayment() {
        DynamicObject declare = Store.get("tcvat_nsrxx", 7002L);
        // With no pay record, pay succeeds; adding an unaudited record (status A) for 7002 then
        // makes pay refuse.
        assertTrue(op("pay", "tcret_query_report", 7002L).isSuccess());
        DynamicObject record = new DynamicObject(new DynamicObjectType("bdtaxr_pay_record"));
        record.set("sbbid", "7002");
        record.set("billstatus", "A");
        Store.save(record);
        assertEquals("申报表（编号：SBB-2）的税金缴纳信息未审核，不能确认缴款。" + NL, op("pay", "tcret_query_report", 7002L).getMessage());

        // Cancel pay needs a paid status. The test sets paid with paytype "0" and saves, after
        // which cancel pay sets paystatus back to unpaid and leaves the declaration declared.
        assertEquals("只有缴款状态为“缴款成功”的数据可取消缴款: “Org A” “SBB-2” 不符合条件。" + NL, op("cancelpay", "tcvat_nsrxx", 7002L).getMessage());
        declare.set("paystatus", "paid");
        declare.set("paytype", "0");
        Store.save(declare);
        assertTrue(op("cancelpay", "tcvat_nsrxx", 7002L).isSuccess());
        assertEquals("unpaid", field("tcvat_nsrxx", 7002L, "paystatus"));
        assertEquals("declared", field("tcvat_nsrxx", 7002L, "declarestatus"));
    }
}
