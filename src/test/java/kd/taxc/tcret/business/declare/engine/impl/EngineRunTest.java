/*
 * Runs every engine code into one declaration, the way the home page's next step does. It then
 * checks the copied source rows, the source mappings and the computed amounts per tax type. Other
 * tests cover per-month and per-year codes, small-scale relief with a rerun, and a house value
 * changed twice within one month.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import static kd.taxc.tcret.business.declare.DeclarationFixture.item;
import static kd.taxc.tcret.business.declare.DeclarationFixture.mapped;
import static kd.taxc.tcret.business.declare.DeclarationFixture.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.taxc.tcret.business.declare.DeclarationFixture;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

/** The engines, run the way the home page's next step runs them (PbtDeclareUtil.runEngine). */
class EngineRunTest {
    /**
     * One pending item per engine code, each with its own period and tax limit, all run into the
     * same declaration.
     */
    private static final List<DynamicObject> ITEMS = Arrays.asList(item("yhsac", "2026-04-01", "2026-04-30", "single"),
            item("szysaj", "2026-01-01", "2026-03-31", "season"), item("tdzzszrjf", "2026-01-01", "2026-03-31", "season"),
            item("cztdsys", "2026-01-01", "2026-03-31", "season"), item("ccscl", "2026-01-01", "2026-12-31", "year"),
            item("qs", "2026-01-01", "2026-03-31", "season"), item("hbsaq", "2026-01-01", "2026-03-31", "season"),
            item("tdzzs", "2026-01-01", "2026-03-31", "season"), item("zysaj", "2026-01-01", "2026-03-31", "season"),
            item("tdzzsyj", "2026-01-01", "2026-03-31", "season"), item("tdzzsqs", "2026-01-01", "2026-03-31", "season"),
            item("fcscj", "2026-01-01", "2026-03-31", "season"), item("yhsaq", "2026-01-01", "2026-03-31", "season"),
            item("ccscb", "2026-01-01", "2026-12-31", "year"), item("fcscz", "2026-01-01", "2026-03-31", "season"),
            item("zysac", "2026-04-01", "2026-04-30", "single"));

    private static long run(List<DynamicObject> items) {
        // Creates the declaration main for org 100001, office 5001, April 2026 and user 1, then
        // runs the engines into it.
        long sbbid = PbtDeclareUtil.createTcretDeclareMain("2026-04-15", "5001", items, "100001", "1").getLong("sbbid");
        rerun(items, sbbid);
        return sbbid;
    }

    /**
     * The parameters are all strings, and sbbid names an existing declaration, so a second call
     * reruns into it.
     */
    private static void rerun(List<DynamicObject> items, long sbbid) {
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", "100001");
        params.put("sbbid", String.valueOf(sbbid));
        params.put("declaremonth", "2026-04-15");
        params.put("taxoffice", "5001");
        PbtDeclareUtil.runEngine(items, params);
    }

    private static List<BigDecimal> amounts(String entity, long sbbid, String field) {
        // setScale(2) without a rounding mode throws ArithmeticException if a value has more than
        // two decimals; sorting removes dependence on row order.
        return rows(entity, sbbid).stream().map(o -> o.getBigDecimal(field).setScale(2)).sorted().collect(Collectors.toList());
    }

    @Test
    void runsEachTaxTypesEngineIntoTheDeclaration() throws Exception {
        DeclarationFixture.load("engines");
        long sbbid = run(ITEMS);
        // stamp duty: the unbound per-time source due by the month end and the quarter's per-period
        // source are copied, the per-time source's account mapped
        assertEquals(Arrays.asList(801L, 803L), rows("tcret_yhs_tax_source_info_tp", sbbid).stream()
                .map(o -> o.getLong("id")).collect(Collectors.toList()));
        assertEquals(Collections.singletonList(851L), mapped(sbbid, "tcret_yhs_tax_account"));
        // water tax: only the relief detail of its template
        assertEquals(Collections.singletonList(901L), mapped(sbbid, "tpo_declare_main_tsd"));
        // house tax by value: 1,000,000 x 70 % x 3 / 12 x 1.2 %
        assertEquals(Collections.singletonList(new BigDecimal("2100.00")), amounts("tcret_pbt_fcs_price_sum_tp", sbbid, "currentpayable"));
        // house tax by rent: the quarter's rent 30,000 x 12 %
        assertEquals(Collections.singletonList(new BigDecimal("3600.00")), amounts("tcret_pbt_fcs_hire_sum_tp", sbbid, "currentpayable"));
        // land use: 1200 m2 x 2 x 3 / 12
        assertEquals(Collections.singletonList(new BigDecimal("600.00")), amounts("tcret_pbt_tds_sum_tp", sbbid, "currentpayable"));
        // vehicle tax: a car the whole year at 480, a 150 t vessel owned from July at 3 a ton for 6 months; deed tax: the record inside the period; environment:
        // the month records inside the period; land VAT (transfer and sale): the audited report
        // of each engine's template type
        assertEquals(Arrays.asList(new BigDecimal("225.00"), new BigDecimal("480.00")), amounts("tcret_pbt_ccs_sum_tp", sbbid, "ynse"));
        assertEquals(Collections.singletonList(401L), mapped(sbbid, "tdm_qishui_dj"));
        assertEquals(Collections.singletonList(301L), mapped(sbbid, "tdm_noise_info"));
        assertEquals(Collections.singletonList(303L), mapped(sbbid, "tdm_solid_waste_info"));
        // environment, air: of the outlet's four pollutants in February the three largest
        // equivalents (40, 30, 20) are levied and mapped, the smallest (10) not
        assertEquals(Arrays.asList(312L, 313L, 314L), mapped(sbbid, "tdm_pollution_air_water"));
        // Levied rows get islevy 1, and the row left out keeps a null.
        assertEquals("1", Store.get("tdm_pollution_air_water", 313L).getString("islevy"));
        assertNull(Store.get("tdm_pollution_air_water", 311L).getString("islevy"));
        assertEquals(Arrays.asList(701L, 703L, 704L, 705L), mapped(sbbid, "tcvat_nsrxx"));
        // resource tax: per period the record of the whole quarter, per time the one of part of a month
        assertEquals(Arrays.asList(201L, 203L), rows("tcret_zys_collect_tp", sbbid).stream()
                .map(o -> o.getLong("id")).collect(Collectors.toList()));
        DynamicObject main = rows("tcret_declare_main_tp", sbbid).get(0);
        // Status 2 is what the declaration main holds after the engines have run.
        assertEquals("2", main.getString("status"));
        // The main gets one entry row for each item passed, here all sixteen.
        assertEquals(ITEMS.size(), main.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void perMonthAndPerYearCodesEachTakeTheSourceOfTheirOwnPeriod() throws Exception {
        DeclarationFixture.load("engines");
        // each in a declaration of its own: resource tax per month takes February's collection, not
        // the quarter's; water tax per month and per year take the relief detail of that period
        long zysay = run(Collections.singletonList(item("zysay", "2026-02-01", "2026-02-28", "month")));
        assertEquals(Collections.singletonList(202L), rows("tcret_zys_collect_tp", zysay).stream()
                .map(o -> o.getLong("id")).collect(Collectors.toList()));
        long szysay = run(Collections.singletonList(item("szysay", "2026-03-01", "2026-03-31", "month")));
        assertEquals(Collections.singletonList(903L), mapped(szysay, "tpo_declare_main_tsd"));
        long szysan = run(Collections.singletonList(item("szysan", "2026-01-01", "2026-12-31", "year")));
        assertEquals(Collections.singletonList(904L), mapped(szysan, "tpo_declare_main_tsd"));
    }

    @Test
    void smallScaleTaxpayerGetsHalfReliefAndRerunReplacesRows() throws Exception {
        DeclarationFixture.load("engines");
        // A tax main record with taxpayer type xgmnsr gives the org the small-scale relief.
        DynamicObject taxMain = new DynamicObject(new DynamicObjectType("tctb_tax_main"));
        taxMain.set("orgid", 100001L);
        taxMain.set("taxpayertype", "xgmnsr");
        Store.save(taxMain);
        List<DynamicObject> items = Arrays.asList(ITEMS.get(0), ITEMS.get(3));
        long sbbid = run(items);
        // The rerun must replace rows, not add to them: each amount list below still has exactly
        // two entries.
        rerun(items, sbbid);
        // stamp duty: the source's own 20 plus a relief row of (100 - 20) x 50 %; land use: 600 x 50 % as a relief row
        assertEquals(Arrays.asList(new BigDecimal("20.00"), new BigDecimal("40.00")), amounts("tcret_yhs_tax_source_info_tp", sbbid, "deducttax"));
        assertEquals(Arrays.asList(new BigDecimal("0.00"), new BigDecimal("300.00")), amounts("tcret_pbt_tds_sum_tp", sbbid, "currentjmamount"));
    }

    @Test
    void twoChangesInOneMonthSplitThePeriodOnce() throws Exception {
        DeclarationFixture.load("engines");
        DynamicObject house = Store.get("tdm_fcs_basic_info", 101L);
        // Two value changes in February on the house that fcscj reads.
        for (String[] change : new String[][] {{"2026-02-05", "2000000"}, {"2026-02-20", "1200000"}}) {
            DynamicObject row = house.getDynamicObjectCollection("bgentryentity").addNew();
            row.set("bgdate", kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate(change[0]));
            row.set("bgassertvalue", new BigDecimal(change[1]));
        }
        Store.save(house);
        // Item 11 is fcscj, the house tax by value.
        long sbbid = run(Collections.singletonList(ITEMS.get(11)));
        // January and February at 1,000,000 (1400), March at the later February change's 1,200,000 (840)
        assertEquals(Arrays.asList(new BigDecimal("840.00"), new BigDecimal("1400.00")), amounts("tcret_pbt_fcs_price_sum_tp", sbbid, "currentpayable"));
    }
}
