/*
 * Shared helpers for the fetch-data tests. declare rebuilds the store from zb.json and runs the
 * declaration engines for January 2026 under declaration 7001. fill then fills a template for the
 * same declaration and reads the cells back. declare must come first, because fill only reads what
 * the engines left in the store.
 */
package kd.taxc.tcret.business.declare.fetchdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.DeclareReportFillService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

/** Shared by the report fetch-data tests: runs the declaration engines for January 2026 and fills a report template. */
final class ReportFillData {
    /**
     * The declaration id that both helpers use: the engines store their rows under it, and the
     * filled cells are found through entryid.
     */
    static final long SBBID = 7001L;

    private ReportFillData() {
    }

    /**
     * Builds a monthly item of one tax type for the period from 2026-01-01 to 2026-01-31, which is
     * the period fill uses as well.
     */
    static DynamicObject item(String taxtype) {
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("tcret_pbt_items");
        item.set("taxtype", taxtype);
        item.set("skssqq", DateUtils.stringToDate("2026-01-01"));
        item.set("skssqz", DateUtils.stringToDate("2026-01-31"));
        item.set("taxlimit", "month");
        return item;
    }

    /** Loads the sources, runs the engines of the tax types for sbbid 7001 as a declaration does. */
    static void declare(String... taxtypes) throws Exception {
        Store.clear();
        Store.loadJson("src/test/resources/declare-reports/zb.json");
        Map<String, Object> custom = new HashMap<>();
        custom.put("orgid", "100001");
        custom.put("sbbid", String.valueOf(SBBID));
        custom.put("taxoffice", "5001");
        // The declaration month is the month after the tax period, as it is in fill.
        custom.put("declaremonth", "2026-02-01");
        PbtDeclareUtil.runEngine(new ArrayList<>(Arrays.stream(taxtypes).map(ReportFillData::item)
                .collect(Collectors.toList())), custom);
    }

    /** Fills the template's cells for the declaration and returns them by cell number. */
    static Map<String, String> fill(String template) {
        Map<String, Object> ext = new HashMap<>();
        ext.put("sbbid", SBBID);
        ext.put("declaremonth", "2026-02-01");
        ext.put("taxlimit", "month");
        DeclareReportFillService.fill(template, SBBID, new BussinessParamsVo("100001",
                DateUtils.stringToDate("2026-01-01"), DateUtils.stringToDate("2026-01-31"), ext));
        // String.valueOf turns a null cell value into "null", because Collectors.toMap throws on
        // null values. A cell number that appears twice would make toMap throw
        // IllegalStateException.
        return Store.find("tpo_declare_detail_tsd", new QFilter("entryid", "=", SBBID)).stream()
                .collect(Collectors.toMap(c -> c.getString("cellnumber"), c -> String.valueOf(c.getString("value"))));
    }
}
