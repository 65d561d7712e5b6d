/*
 * Exercises yhs tax-source gathering in two ways: the scheduled YhsTaxsourceCollectTask run for a
 * fixed collect date, and YhsTaxSourceServiceHelper.gatherTaxSource called directly. Each test
 * starts from the ledgers loaded by YhsLedgerData. Which branch the task takes depends on the
 * org's zerodeclare app parameter, saved into Store beforehand. Results are read back from Store
 * as tcret_yhs_tax_source_info rows; the normal path also checks ledger links and
 * tcret_yhs_tax_account_fb rows. Reasons for skipping an org, such as an already submitted
 * declaration, come back in the message set passed in.
 */
package kd.taxc.tcret.business.taxsource.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.taxsource.YhsTaxSourceServiceHelper;
import kd.taxc.tcret.YhsLedgerData;

class YhsTaxsourceCollectTaskTest {
    /**
     * One org for every parameter, declaration and gathering call in this class, so their rows
     * meet in Store.
     */
    private static final Long ORG = 200001L;

    /**
     * Runs before every test; the source counts asserted below assume each test starts from just
     * this fixture.
     */
    @BeforeEach
    void fill() throws Exception {
        YhsLedgerData.load();
    }

    /**
     * Saves an app_parameter row for app tcret and ORG. As the two tests show, "1" sends the task
     * down the zero-declaration path and "0" down normal gathering.
     */
    private static void zeroDeclare(String on) {
        DynamicObject param = new DynamicObject(new DynamicObjectType("app_parameter"));
        param.set("app", "tcret");
        param.set("org", ORG);
        param.set("zerodeclare", on);
        Store.save(param);
    }

    private static void run() {
        // A collect date of 2026-04-15 makes the season period the quarter before it, 2026-01-01
        // to 2026-03-31, which is the skssqq asserted below.
        new YhsTaxsourceCollectTask().execute(RequestContext.get(), Collections.singletonMap("collectDate", "2026-04-15"));
    }

    @Test
    void zeroDeclarationGathersZeroSourcesWithoutLicence() {
        zeroDeclare("1");
        run();
        List<DynamicObject> sources = Store.find("tcret_yhs_tax_source_info");
        assertEquals(1, sources.size());
        DynamicObject source = sources.get(0);
        assertEquals("system", source.getString("datasource"));
        assertEquals("season", source.getString("taxlimit"));
        assertEquals("2026-01-01", DateUtils.format(source.getDate("skssqq")));
        // signum is used so the zero check holds whatever scale the amount is stored with.
        assertEquals(0, source.getBigDecimal("calctaxamount").signum());
        // A second run finds the source of the same item and creates no other.
        run();
        assertEquals(1, Store.find("tcret_yhs_tax_source_info").size());
    }

    @Test
    void normalGatheringIsBehindTheLicenceAndSumsTheLedgers() {
        zeroDeclare("0");
        run();
        // The stand-in licence check refuses, so the task gathers nothing.
        assertTrue(Store.find("tcret_yhs_tax_source_info").isEmpty());

        // What the check guards, called as the task calls it for a licensed org.
        Set<String> messages = new HashSet<>();
        // Uses the same period and run date the task derives from 2026-04-15, with the season
        // period type.
        YhsTaxSourceServiceHelper.gatherTaxSource(ORG, DateUtils.stringToDate2("2026-01-01"), DateUtils.stringToDate2("2026-03-31"),
                DateUtils.stringToDate2("2026-04-15"), new ArrayList<>(), false, messages, "season");
        // Ledgers of one office and pay type make one source; the prepay ledger of another office its own.
        List<DynamicObject> sources = Store.find("tcret_yhs_tax_source_info", new QFilter("taxoffice", "=", 6001L));
        assertEquals(2, Store.find("tcret_yhs_tax_source_info").size());
        DynamicObject source = sources.get(0);
        // 15000 is the total of the office 6001 ledgers; compareTo ignores scale, so 15000.00 also
        // passes.
        assertEquals(0, new BigDecimal("15000").compareTo(source.getBigDecimal("calctaxamount")));
        // Gathering writes the new source's id back onto ledger 300001 as sourceid.
        assertEquals(source.getLong("id"), Store.get("tcret_yhs_tax_account", 300001L).getLong("sourceid"));
        assertEquals(3, Store.find("tcret_yhs_tax_account_fb").size());
        assertTrue(messages.isEmpty());
    }

    @Test
    void submittedDeclarationStopsGathering() {
        // A tcvat_nsrxx declaration of type ccxws in billstatus B, plus its tcret_ccxws_zb_hb row
        // for the same quarter and tax type, is what blocks gathering.
        DynamicObject sbb = new DynamicObject(new DynamicObjectType("tcvat_nsrxx"));
        sbb.set("id", 400001L);
        sbb.set("org", ORG);
        sbb.set("type", "ccxws");
        sbb.set("billstatus", "B");
        Store.save(sbb);
        DynamicObject zb = new DynamicObject(new DynamicObjectType("tcret_ccxws_zb_hb"));
        // sbbid is stored as the declaration id in string form, not as a Long.
        zb.set("sbbid", "400001");
        zb.set("taxtype", "印花税");
        zb.set("startdate", DateUtils.stringToDate2("2026-01-01"));
        // The end date is moved to the last day of its month so it lines up with the end of the
        // gathering period.
        zb.set("enddate", DateUtils.getLastDateOfMonth2(DateUtils.stringToDate2("2026-03-31")));
        Store.save(zb);
        Set<String> messages = new HashSet<>();
        YhsTaxSourceServiceHelper.gatherTaxSource(ORG, DateUtils.stringToDate2("2026-01-01"), DateUtils.stringToDate2("2026-03-31"),
                null, new ArrayList<>(), false, messages, "season");
        assertTrue(Store.find("tcret_yhs_tax_source_info").isEmpty());
        // The message names the org and the period, written as start~end.
        assertEquals(Collections.singleton("“印花甲”组织【2026-01-01~2026-03-31】税期的印花税申报表已提交审核，不再归集税源。"), messages);
    }

    @Test
    void perTimeLedgersGatherIntoOneSourcePerDay() {
        // Turns ledger 300001 into an acsb ledger for the single day 2026-03-31, so it falls
        // inside the one-day count period.
        DynamicObject ledger = Store.get("tcret_yhs_tax_account", 300001L);
        ledger.set("declaretype", "acsb");
        ledger.set("skssqq", DateUtils.stringToDate2("2026-03-31"));
        ledger.set("skssqz", DateUtils.stringToDate2("2026-03-31"));
        Store.save(ledger);
        // The task's "count" period: the last day of the month before the run date.
        YhsTaxSourceServiceHelper.gatherTaxSource(ORG, DateUtils.stringToDate2("2026-03-31"), DateUtils.stringToDate2("2026-03-31"),
                null, new ArrayList<>(), false, new HashSet<>(), "count");
        List<DynamicObject> sources = Store.find("tcret_yhs_tax_source_info");
        assertEquals(1, sources.size());
        assertEquals("acsb", sources.get(0).getString("declaretype"));
        assertEquals("single", sources.get(0).getString("taxlimit"));
        // The one source takes declaretype acsb and taxlimit single from the count period. Its
        // 10000 is compared with compareTo, so scale does not matter.
        assertEquals(0, new BigDecimal("10000").compareTo(sources.get(0).getBigDecimal("calctaxamount")));
    }
}
