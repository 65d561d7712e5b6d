/*
 * Generates house-tax and land-use-tax accrual drafts directly through AccrualServiceHelper,
 * without a form, and compares each generated row as text. rows builds a request for org 100001,
 * the first quarter and an April accrual date. It turns the request into a calculation DTO and
 * lets the validator fill in defaults. It then generates the draft and reads it back from the
 * store. The fixture is reloaded before every test because the last test adds a land change to the
 * store.
 */
package kd.taxc.tcret.formplugin.accrual.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.tcret.business.accrual.AccrualRequestValidator;
import kd.taxc.tcret.business.accrual.AccrualServiceHelper;
import kd.taxc.tcret.common.entity.AccrualCalcDto;

/** House-tax and land-use-tax rows of a generated draft, computed by the handlers. */
class FcsAccrualCalHandlerTest {

    @BeforeEach
    void fill() throws Exception {
        // Clearing the store first keeps a draft generated by an earlier test from being found by
        // queryAccrual.
        Store.clear();
        Store.loadJson("src/test/resources/accrual/accrual.json");
        Store.loadJson("src/test/resources/accrual/fcs.json");
    }

    private static List<String> rows(String category) {
        AccrualRequest request = new AccrualRequest();
        request.setCategory(category);
        request.setOrgId("100001");
        request.setAccrualDate(DateUtils.stringToDate("2026-04-10"));
        request.setSkssqq(DateUtils.stringToDate("2026-01-01"));
        request.setSkssqz(DateUtils.stringToDate("2026-03-31"));
        AccrualCalcDto dto = AccrualServiceHelper.buildAccrualCalcDto(request);
        // Validation runs before generate so that the DTO carries its defaults into the handlers.
        AccrualRequestValidator.validateAndSetDefault(dto);
        AccrualServiceHelper.generate(dto);
        DynamicObject draft = AccrualServiceHelper.queryAccrual(100001L, category, request.getSkssqq(), request.getSkssqz());
        // Each row becomes its item number, tax item, base and payable tax joined by spaces, so
        // one string compares all four values.
        return draft.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("itemno") + " " + r.getString("taxitem") + " " + r.getBigDecimal("calsource") + " " + r.getBigDecimal("ynse"))
                .collect(Collectors.toList());
    }

    @Test
    void priceAndRentRowsOfAHouseTaxDraft() {
        // F1: 1,000,000 x 0.7 x 3/12 x 1.2 % = 2100; F2 acquired in January is taxed from February: 2 months.
        // LC-1: the first quarter's rent 30,000 at 12 %; LC-2, collected under SZSSWJ, is left out.
        assertEquals(java.util.Arrays.asList("F1 从价计征 175000.00 2100.00", "F2 从价计征 70000.00 840.00", "LC-1 从租计征 30000.00 3600.00"),
                rows("fcs"));
    }

    @Test
    void landRowsSplitAtTheChangeEntry() {
        // The February change takes effect from March (the org does not apply changes in their own month):
        // 1200 m2 x 6 x 2/12 = 1200, then 600 m2 x 6 x 1/12 = 300.
        assertEquals(java.util.Arrays.asList("T1 L1 200.00 1200.00", "T1 L1 50.00 300.00"), rows("cztdsys"));
    }

    @Test
    void twoChangesInOneMonthSplitTheLandRowsOnce() {
        DynamicObject land = Store.get("tdm_tds_basic_info", 951L);
        // Adds a second change later in February with a smaller area, so the land now has two
        // changes in that month.
        DynamicObject change = land.getDynamicObjectCollection("bgentryentity").addNew();
        change.set("bgdate", DateUtils.stringToDate("2026-02-20"));
        change.set("bglandarea", new java.math.BigDecimal("300"));
        change.set("bgtaxstandard", new java.math.BigDecimal("6"));
        change.set("bglevel", "L1");
        // Saved so that the handler reads the extra change when the draft is generated.
        Store.save(land);
        // March takes the later February change: 300 m2 x 6 x 1/12 = 150.
        assertEquals(java.util.Arrays.asList("T1 L1 200.00 1200.00", "T1 L1 25.00 150.00"), rows("cztdsys"));
    }
}
