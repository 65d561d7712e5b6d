/*
 * Runs accrual generation as an outside service would. A request is built, defaulted and
 * validated, then generated, and the saved draft, its rows and the message sent for it are
 * checked. Other tests check each validator refusal, the refusal of a draft with no rows, and the
 * stamp-duty path driven by accrual rules.
 */
package kd.taxc.tcret.business.accrual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.mq.accrual.AccrualMQSender;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.tcret.common.entity.AccrualCalcDto;

/** An outside service asks for an accrual draft; the helper validates, computes, saves and sends it. */
public class AccrualServiceHelperTest {

    @BeforeEach
    void fill() throws Exception {
        // Every test starts from the same fixture, since generate saves drafts into the store and
        // a leftover draft would make the next request fail as a duplicate.
        Store.clear();
        Store.loadJson("src/test/resources/accrual/accrual.json");
    }

    /**
     * Builds the DTO and validates it at once, so validation refusals, including the
     * duplicate-draft check, are thrown from here before generate runs.
     */
    public static AccrualCalcDto request(String category, String accrualDate, String skssqq, String skssqz) {
        AccrualRequest request = new AccrualRequest();
        request.setCategory(category);
        request.setOrgId("100001");
        request.setAccrualDate(DateUtils.stringToDate(accrualDate));
        request.setSkssqq(DateUtils.stringToDate(skssqq));
        request.setSkssqz(DateUtils.stringToDate(skssqz));
        AccrualCalcDto dto = AccrualServiceHelper.buildAccrualCalcDto(request);
        AccrualRequestValidator.validateAndSetDefault(dto);
        return dto;
    }

    @Test
    void generatesVehicleDraftSavesAndSendsIt() {
        // The sender's list is not reset by this test, so it counts the messages before generating
        // and expects exactly one more after.
        int sent = AccrualMQSender.getSent().size();
        AccrualServiceHelper.generate(request("ccs", "2026-04-15", "2026-01-01", "2026-03-31"));

        DynamicObject draft = AccrualServiceHelper.queryAccrual(100001L, "ccs", DateUtils.stringToDate("2026-01-01"), DateUtils.stringToDate("2026-03-31"));
        // Vehicle 801 all 3 months: 480 * 3/12 = 120; vehicle 802 from February, halved: 480 * 2/12 = 80, relief 40.
        assertEquals(1, draft.getDynamicObjectCollection("entryentity").size());
        DynamicObject row = draft.getDynamicObjectCollection("entryentity").get(0);
        // The two vehicles together give 120 + 80 = 200 payable on the single row.
        assertEquals("200.00", row.getBigDecimal("ynse").setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
        assertEquals(0, row.getBigDecimal("jmse").compareTo(new java.math.BigDecimal("40")));
        // The draft's accrued total is payable minus relief: 200 - 40 = 160.
        assertEquals("160.00", draft.getBigDecimal("jtynsesum").setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
        // A draft saved by generate carries bill status A.
        assertEquals("A", draft.getString("billstatus"));
        assertEquals(sent + 1, AccrualMQSender.getSent().size());
        // The message sent is the saved draft itself, matched by primary key.
        assertEquals(draft.getPkValue(), AccrualMQSender.getSent().get(sent).getPkValue());

        // The second request for the same period fails inside request, at validation, so no second
        // draft is built.
        KDBizException again = assertThrows(KDBizException.class, () -> request("ccs", "2026-04-15", "2026-01-01", "2026-03-31"));
        assertEquals("计提底稿数据已存在", again.getMessage());
    }

    @Test
    void refusesRequestsTheValidatorChecks() {
        // Only the category is set, so the org id is empty and the validator refuses the request.
        AccrualRequest noOrg = new AccrualRequest();
        noOrg.setCategory("ccs");
        KDBizException e = assertThrows(KDBizException.class,
                () -> AccrualRequestValidator.validateAndSetDefault(AccrualServiceHelper.buildAccrualCalcDto(noOrg)));
        assertEquals("请求参数错误，orgId为空。", e.getMessage());
        // A seasonal plan accrued after the period: April gives January to March, not February to April.
        e = assertThrows(KDBizException.class, () -> request("ccs", "2026-04-15", "2026-02-01", "2026-04-30"));
        assertEquals("计提方案对应的计提周期与计提属期不符，无法生成计提底稿。", e.getMessage());
        // A May accrual date is refused for the seasonal plan even though April to June is a whole
        // quarter.
        e = assertThrows(KDBizException.class, () -> request("ccs", "2026-05-15", "2026-04-01", "2026-06-30"));
        assertEquals("该月份不能生成对应计提方案数据。", e.getMessage());
        // Category hjbhs has no accrual plan for this org in the fixture.
        e = assertThrows(KDBizException.class, () -> request("hjbhs", "2026-04-15", "2026-01-01", "2026-03-31"));
        assertEquals("当前组织无可用“计提方案”。", e.getMessage());
    }

    @Test
    void refusesDraftWithoutRows() {
        // With both vehicle records removed, the vehicle calculation yields no rows, and generate
        // refuses.
        Store.delete("tdm_car_tax_fund_info", 801L);
        Store.delete("tdm_car_tax_fund_info", 802L);
        AccrualCalcDto dto = request("ccs", "2026-04-15", "2026-01-01", "2026-03-31");
        KDBizException e = assertThrows(KDBizException.class, () -> AccrualServiceHelper.generate(dto));
        assertEquals("“车船税”计提明细为空，无法生成计提底稿。", e.getMessage());
        // A stamp-duty request whose org has no accrual rules computes no rows either.
        AccrualCalcDto yhs = request("yhs", "2026-04-15", "2026-01-01", "2026-03-31");
        e = assertThrows(KDBizException.class, () -> AccrualServiceHelper.generate(yhs));
        assertEquals("“印花税”计提明细为空，无法生成计提底稿。", e.getMessage());
        // The refused vehicle request left no draft for the period.
        assertEquals(null, AccrualServiceHelper.queryAccrual(100001L, "ccs", dto.getSkssqq(), dto.getSkssqz()));
    }

    @Test
    void generatesStampDutyDraftFromItsAccrualRules() throws Exception {
        // The rule file is loaded on top of the base fixture, not in its place.
        Store.loadJson("src/test/resources/accrual/yhsrule.json");
        AccrualServiceHelper.generate(request("yhs", "2026-04-15", "2026-01-01", "2026-03-31"));
        DynamicObject draft = AccrualServiceHelper.queryAccrual(100001L, "yhs", DateUtils.stringToDate("2026-01-01"), DateUtils.stringToDate("2026-03-31"));
        // The rule fetches both purchase contracts: 150,000 at 0.3 per mille.
        DynamicObject row = draft.getDynamicObjectCollection("entryentity").get(0);
        // One joined string checks item, limit, base and tax in one assertion: 150000 x 0.3 / 1000
        // = 45.00.
        assertEquals("purchase contract season 150000.00 45.00", row.getString("taxitem") + " " + row.getString("taxlimit") + " "
                + row.getBigDecimal("jsje") + " " + row.getBigDecimal("jtynse"));
        assertEquals("45.00", draft.getBigDecimal("jtynsesum").toPlainString());
        // The fetched amount is kept as the rule's detail row, which the adjustment dialog lists.
        DynamicObject detail = Store.find("tcret_yhs_sjjt_detail").get(0);
        // The detail keeps the rule id 65 with the fetched base of 150000.00.
        assertEquals("65 150000.00", detail.getString("ruleid") + " " + detail.getBigDecimal("amount"));
    }
}
