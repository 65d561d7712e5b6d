/*
 * Fetches the February rows of the water-tax relief sheet. It checks that the cumulative volume
 * carried into February includes January's declaration, while the volumes for the period itself
 * come from February's own data.
 */
package kd.taxc.tcret.business.declare.fetchdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

class SzysJmmxsbbFetchDataPluginTest {

    @Test
    void februaryCarriesJanuarysCumulativeVolumeAndFetchesItsOwnMonth() throws Exception {
        Store.clear();
        Store.loadJson("src/test/resources/declare-reports/szys.json");
        Map<String, Object> ext = new HashMap<>();
        ext.put("taxauthority", "5001");
        ext.put("templateType", "tcret_szyssbjmmxb");
        ext.put("taxlimit", "month");
        // Identifies the rows of block szyssbjmmxb#1 by the source number column, so each source
        // gets one row.
        ext.put("identityColumnMap", Collections.singletonMap("szyssbjmmxb#1", "sybh"));
        List<DynamicRowModel> blocks = new SzysJmmxsbbFetchDataPlugin().globalDynrowQuery(new BussinessParamsVo("100001",
                DateUtils.stringToDate("2026-02-01"), DateUtils.stringToDate("2026-02-28"), ext));
        Map<String, String> row = blocks.get(0).getRowList().get(0);
        // January's declaration: 100 this period on top of 40 before
        assertEquals("140", row.get("szyssbjmmxb#1#sqljqysl"));
        assertEquals("999", row.get("szyssbjmmxb#1#bqsjqyslfdl"));
        assertEquals("9", row.get("szyssbjmmxb#1#bqjmsqyslfdl"));
    }
}
