/*
 * Checks the pending-item list from three sides: the item picker form, queryList for
 * zero-declaring or unlicensed orgs and for another month, and the declare-taxable list with its
 * licence filter and declaration merge. A last test shows the picker leaving out an item already
 * taken by another open declaration of the same month, unless it is opened for that declaration.
 */
package kd.taxc.tcret.business.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declaretaxable.service.impl.YhsDeclareTaxableListServiceImpl;
import kd.taxc.tcret.formplugin.pbtdeclare.PbtHome;

class DeclareItemServiceHelperTest {

    /**
     * Every value goes in as a string, booleans included, the way the picker's custom parameters
     * carry them.
     */
    private static Map<String, Object> params(String org, String office, String month, boolean zeroDeclare, boolean licensed) {
        Map<String, Object> p = new HashMap<>();
        p.put("orgid", org);
        p.put("taxoffice", office);
        p.put("declaremonth", month);
        p.put("zerodeclare", String.valueOf(zeroDeclare));
        p.put("haslicense", String.valueOf(licensed));
        return p;
    }

    private static List<String> items(List<DynamicObject> rows) {
        // Each row becomes "taxtype start end limit", so one list assertion checks content and
        // order together.
        return rows.stream().map(d -> d.getString("taxtype") + " " + DateUtils.format(d.getDate("skssqq")) + " "
                + DateUtils.format(d.getDate("skssqz")) + " " + d.getString("taxlimit")).collect(Collectors.toList());
    }

    // The item picker lists the pending items of every provider for an org whose licence passed
    // (the home page has already made that check: the parameters say so).
    @Test
    void pickerListsThePendingItemsOfEveryProvider() throws Exception {
        PbtHome.load("items");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_pbt_depending_items");
        // Office 5001 has pending items in the fixture; office 5002, used below, has none.
        p.setCustomParams(params("100001", "5001", "2026-04-30", false, true));
        FormView picker = FormView.open(p);
        assertEquals(Arrays.asList("yhsac 2026-03-20 2026-04-10 single", "yhsaq 2026-01-01 2026-03-31 season",
                "qs 2026-04-01 2026-04-20 single", "tdzzs 2026-03-01 2026-03-31 month", "tdzzs 2026-01-01 2026-03-31 season"),
                items(picker.getModel().getEntryEntity("entryentity")));

        // The user's mistake: confirming a picker that has no item to offer.
        p = new FormShowParameter();
        p.setFormId("tcret_pbt_depending_items");
        p.setCustomParams(params("100001", "5002", "2026-04-30", false, true));
        FormView empty = FormView.open(p);
        // With no rows, confirming shows a tip instead of returning a selection.
        empty.click("btnok");
        assertEquals("tip: 无待申报项目可选择。", empty.getMessages().get(0));
    }

    @Test
    void zeroDeclaringOrgWithoutLicenceGetsStampDutyItemsOnlyAndOtherMonthsNoSeason() throws Exception {
        PbtHome.load("items");
        // With zero declaration on and no licence, only the stamp-duty codes yhsac and yhsaq are
        // listed.
        assertEquals(Arrays.asList("yhsac 2026-03-20 2026-04-10 single", "yhsaq 2026-01-01 2026-03-31 season"),
                items(DeclareItemServiceHelper.queryList(params("100001", "5001", "2026-04-30", true, false))));
        // In May no quarter has just ended; the deed record of May now falls due too.
        assertEquals(Arrays.asList("yhsac 2026-03-20 2026-04-10 single", "qs 2026-04-01 2026-05-20 single"),
                items(DeclareItemServiceHelper.queryList(params("100001", "5001", "2026-05-31", false, true))));
    }

    @Test
    void taxableListKeepsOnlyWhatTheLicenceAllowsAndTakesTheDeclarationsStatus() throws Exception {
        PbtHome.load("items");
        // The stand-in licence refuses both orgs: org 100001's per-time stamp duty is left out, the
        // zero-declaring org 100002 keeps its per-period item, merged with its declaration.
        List<Map<String, Object>> rows = DeclareItemServiceHelper.queryDeclareTaxableList(Arrays.asList(100001L, 100002L),
                DateUtils.stringToDate("2026-04-15"));
        assertEquals(1, rows.size());
        assertEquals(100002L, rows.get(0).get("org"));
        // The bill number and status come from the declaration merged into the row.
        assertEquals("SBB-1", rows.get(0).get("sbbno"));
        assertEquals("declared", rows.get(0).get("declarestatus"));
        assertEquals("2026-03-31", DateUtils.format((java.util.Date) rows.get(0).get("skssqz")));

        // Behind the licence (the map a passed licence gives: FALSE), the per-time sources are
        // listed, each due 15 days after its period.
        Map<Long, Boolean> passed = new HashMap<>();
        // In this map FALSE marks a passed licence, so org 100001 is queried in full.
        passed.put(100001L, Boolean.FALSE);
        List<String> perTime = new ArrayList<>();
        for (Map<String, Object> row : new YhsDeclareTaxableListServiceImpl().queryDeclareTaxableList(passed, DateUtils.stringToDate("2026-04-15"))) {
            perTime.add(DateUtils.format((java.util.Date) row.get("skssqq")) + " " + DateUtils.format((java.util.Date) row.get("deadline")));
        }
        // Sorted because the service does not fix the row order.
        perTime.sort(null);
        // Each string pairs a period start with its deadline, so every row is checked for both.
        assertEquals(Arrays.asList("2026-03-20 2026-04-09", "2026-04-03 2026-04-25"), perTime);
    }

    /**
     * Opens the picker as declaration sbbid would and returns only the tax types it offers.
     */
    private static List<String> offered(String sbbid) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_pbt_depending_items");
        Map<String, Object> custom = params("100001", "5001", "2026-04-30", false, true);
        custom.put("sbbid", sbbid);
        p.setCustomParams(custom);
        return FormView.open(p).getModel().getEntryEntity("entryentity").stream().map(d -> d.getString("taxtype")).collect(Collectors.toList());
    }

    @Test
    void pickerLeavesOutItemsTakenByAnotherDeclarationOfTheMonth() throws Exception {
        PbtHome.load("items");
        // An open declaration, 999, for the same org, office and month that holds the deed-tax
        // item.
        DynamicObject other = new DynamicObject(new DynamicObjectType("tcret_declare_main"));
        other.set("sbbid", 999L);
        other.set("org", 100001L);
        other.set("taxauthority", "5001");
        other.set("declaredate", DateUtils.stringToDate("2026-04-30"));
        other.set("billstatus", "A");
        DynamicObject row = other.getDynamicObjectCollection("entryentity").addNew();
        row.set("taxtype", "qs");
        row.set("skssqq", DateUtils.stringToDate("2026-04-01"));
        row.set("skssqz", DateUtils.stringToDate("2026-04-20"));
        Store.save(other);
        // Opened for declaration 1, the picker leaves out the deed-tax item held by 999.
        assertEquals(Arrays.asList("yhsac", "yhsaq", "tdzzs", "tdzzs"), offered("1"));
        // The declaration that holds the item, while it is still open ("A"), is offered it again.
        assertEquals(Arrays.asList("yhsac", "yhsaq", "qs", "tdzzs", "tdzzs"), offered("999"));
    }
}
