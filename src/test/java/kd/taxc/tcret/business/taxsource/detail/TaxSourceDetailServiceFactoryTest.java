/*
 * Checks that the factory picks a detail service for each tax type, and that each service, queried
 * by declaration id, returns its rows grouped under entity keys. Both tests first load detail.json
 * into LandPropertyHost, so every expected value comes from that fixture. A type with no service
 * yields null from createService. A declaration id with no declaration yields an empty map.
 */
package kd.taxc.tcret.business.taxsource.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.taxc.tcret.LandPropertyHost;

class TaxSourceDetailServiceFactoryTest {

    /**
     * Chains createService and queryTaxSourceDetailBySbbId. For an unknown taxtype createService
     * returns null, so this helper would throw a NullPointerException; that is why the "yhs" case
     * calls createService directly.
     */
    private static Map<String, List<Map<String, Object>>> details(String taxtype, long sbbid) {
        return TaxSourceDetailServiceFactory.createService(taxtype).queryTaxSourceDetailBySbbId(sbbid);
    }

    @Test
    void detailsOfEachTaxTypeByDeclaration() {
        LandPropertyHost.load("detail.json");
        Map<String, List<Map<String, Object>>> fcs = details("fcs", 8001L);
        assertEquals("FCS-1", fcs.get("fcscj_tax_source_detail").get(0).get("number"));
        assertEquals("2020-01-01", fcs.get("fcscj_tax_source_detail").get(0).get("acquiredate"));
        assertEquals("FCS-1", fcs.get("fcscz_tax_source_detail").get(0).get("fcsbasicinfonumber"));
        // Keys can be dotted paths: the rent entry's end date is flattened into the detail row
        // under "rententryentity.enddate".
        assertEquals("2026-06-30", fcs.get("fcscz_tax_source_detail").get(0).get("rententryentity.enddate"));

        Map<String, Object> land = details("cztdsys", 8001L).get("cztdsys_tax_source_detail").get(0);
        assertEquals("TDS-1", land.get("number"));
        assertEquals("2019-05-01", land.get("obtaintime"));

        Map<String, Object> ccs = details("ccs", 8002L).get("ccs_tax_source_detail").get(0);
        // Vehicle and ship identifiers come back as sets, not strings, so they are compared with
        // singleton sets.
        assertEquals(Collections.singleton("VIN1"), ccs.get("clsbh"));
        assertEquals(Collections.singleton("SHIP1"), ccs.get("cbsbh"));

        Map<String, List<Map<String, Object>>> hbs = details("hjbhs", 8003L);
        assertEquals("12.5", hbs.get("tdm_pollution_air_water").get(0).get("ynse"));
        // The expected 5 boxes to an Integer, so this passes only if the map holds an Integer, not
        // a Long or a string.
        assertEquals(5, hbs.get("tdm_pollution_air_water").get(0).get("monthvalue"));
        // The outlet is found by the number of the air/water row.
        assertEquals("Outlet 1", hbs.get("tcret_pollution_basedata").get(0).get("name"));

        Map<String, List<Map<String, Object>>> szys = details("szys", 8004L);
        assertEquals("30", szys.get("szys_jmmx_detail").get(0).get("jmse"));
        assertEquals("surface", szys.get("szys_tax_source_detail").get(0).get("sylx"));
    }

    @Test
    void noDeclarationOrUnknownTypeGivesNothing() {
        LandPropertyHost.load("detail.json");
        assertTrue(details("fcs", 0L).isEmpty());
        assertTrue(details("cztdsys", 0L).isEmpty());
        assertTrue(details("hjbhs", 0L).isEmpty());
        // For szys the empty case uses an id with no declaration, 9999, rather than zero.
        assertTrue(details("szys", 9999L).isEmpty());
        assertNull(TaxSourceDetailServiceFactory.createService("yhs"));
    }
}
