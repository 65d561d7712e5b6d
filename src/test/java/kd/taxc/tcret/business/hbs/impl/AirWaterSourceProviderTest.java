/*
 * Checks the air- and water-pollution source provider and the write-back for a declaration. The
 * query marks the sources it levies, and the write-back then binds the remaining sources of the
 * period to declaration 777. The test also checks that the period excludes its end date and that
 * the tax office must match.
 */
package kd.taxc.tcret.business.hbs.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.tcret.ResourceEnvHost;
import kd.taxc.tcret.business.taxsource.writeback.TaxSourceWriteBackService;

class AirWaterSourceProviderTest {
    private static final Date FROM = DateUtils.stringToDate("2026-04-01");
    /**
     * The query period runs from 2026-04-01 to 2026-07-01; the end date itself is not included.
     */
    private static final Date TO = DateUtils.stringToDate("2026-07-01");

    @Test
    void levyTheThreeLargestAirPollutantsThenWriteBackTheOthers() {
        ResourceEnvHost.load("hbs-source.json");
        AirWaterSourceProvider provider = new AirWaterSourceProvider();
        assertTrue(provider.exists(100001L, FROM, TO, 5001L, 777L));
        List<DynamicObject> levied = provider.query(100001L, FROM, TO, 5001L, 777L);
        // The ids are sorted before comparing, so the order of the query result does not matter.
        assertEquals(java.util.Arrays.asList(4102L, 4103L, 4104L), levied.stream().map(o -> o.getLong("id")).sorted().collect(Collectors.toList()));
        assertEquals("1", Store.get("tdm_pollution_air_water", 4102L).getString("islevy"));

        DeclareRequestModel request = new DeclareRequestModel();
        request.setOrgId(100001L);
        request.setSkssqq("2026-04-01");
        request.setSkssqz("2026-07-01");
        // The write-back runs after the query, because it relies on the islevy marks that the
        // query set.
        TaxSourceWriteBackService.writeBackAirWaterSource(request, 777L, "5001");
        DynamicObject notLevied = Store.get("tdm_pollution_air_water", 4101L);
        assertEquals("0", notLevied.getString("islevy"));
        assertEquals(777L, notLevied.getLong("sbbid"));
        // Levied source 4102 and source 4199 remain unbound, with sbbid 0, after the write-back.
        assertEquals(0L, Store.get("tdm_pollution_air_water", 4102L).getLong("sbbid"));
        assertEquals(0L, Store.get("tdm_pollution_air_water", 4199L).getLong("sbbid"));
        // 4105 is bound to declaration SB-8801: left out of both the query and the write-back
        assertEquals("SB-8801", Store.get("tdm_pollution_air_water", 4105L).getString("sbbid.billno"));
    }

    @Test
    void periodIsHalfOpenAndOfficeMustMatch() {
        ResourceEnvHost.load("hbs-source.json");
        AirWaterSourceProvider provider = new AirWaterSourceProvider();
        // A period that ends on FROM does not include the sources of April.
        assertFalse(provider.exists(100001L, DateUtils.stringToDate("2026-01-01"), FROM, 5001L, 777L));
        // The same period at office 5003 finds nothing.
        assertFalse(provider.exists(100001L, FROM, TO, 5003L, 777L));
    }
}
