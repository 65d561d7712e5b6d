/*
 * Checks the cross-region declaration rules for house tax and land-use tax against the sources due
 * in May 2026. queryFcsTdsTransregional returns the cross-region flags of the sources per tax
 * type. checkTransregional compares a declared flag with those sources, and with the tax types
 * chosen, and returns a message that names the first source that does not agree.
 */
package kd.taxc.tcret.business.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tcret.LandPropertyHost;
import kd.taxc.tcret.business.declare.declareitem.service.impl.FcsDeclareItemListServiceImpl;

class TdsTaxSourceServiceHelperTest {

    /**
     * Builds the parameters for the May declaration of organization 100001 at office 5001.
     */
    private static Map<String, Object> may() {
        Map<String, Object> p = new HashMap<>();
        p.put("orgid", "100001");
        p.put("taxoffice", "5001");
        p.put("declaremonth", "2026-05-01");
        return p;
    }

    /**
     * Returns only the message of the check result, for organization 100001 and office 5001 in
     * May.
     */
    private static String check(String transregional, String... taxtypes) {
        return TdsTaxSourceServiceHelper.checkTransregional("100001", "5001", "2026-05-01", transregional, Arrays.asList(taxtypes)).getMessage();
    }

    @Test
    void sourcesDueInMayAndTheirCrossRegionFlags() {
        LandPropertyHost.load("transregional.json");
        // FCS-2 was acquired in April itself, so it is not yet due for April.
        Map<String, List<String>> flags = new TreeMap<>(TdsTaxSourceServiceHelper.queryFcsTdsTransregional(may()));
        assertEquals("{cztdsys=[true], fcscj=[false], fcscz=[false]}", flags.toString());

        DynamicObjectCollection items = (DynamicObjectCollection) FcsDeclareItemListServiceImpl.queryFcsTdsDeclareItem(may()).get("itemObjects");
        Map<String, String> periods = new TreeMap<>();
        for (DynamicObject item : items) {
            periods.put(item.getString("taxtype"), item.getString("skssqq") + "~" + item.getString("skssqz"));
        }
        // Only the date part of each period start is compared, so the time part is ignored.
        assertEquals("2026-04-01", periods.get("fcscj").substring(0, 10));
        assertEquals("2026-05-01", periods.get("fcscz").substring(0, 10));
        assertEquals("2026-04-01", periods.get("cztdsys").substring(0, 10));
        assertEquals(3, periods.size());
    }

    @Test
    void crossRegionFlagMustAgreeWithTheSources() {
        LandPropertyHost.load("transregional.json");
        assertEquals("该申报表中的房产税、土地使用税的“跨区域申报”应全为“否”，检查到不为否的土地使用税税源编码为：TDS-1。",
                check("false", "fcscj", "cztdsys"));
        // The rental names its house, so both house-tax types give one number.
        assertEquals("该申报表中的房产税、土地使用税的“跨区域申报”应全为“是”，检查到不为是的房产税编码为：FCS-1。",
                check("true", "fcscj", "fcscz"));
        // A cross-region declaration with only a tax type other than these two gets the first
        // message. When such a type is mixed with land-use tax, the message differs.
        assertEquals("该申报表中“跨区域申报”为是，只支持房产税或土地使用税的跨区域申报，其他税种请选否。", check("true", "yhs"));
        assertEquals("该申报表中“跨区域申报”为是，只支持房产税或土地使用税的跨区域申报，其他税种请分开申报表进行申报。",
                check("true", "cztdsys", "yhs"));
        // A cross-region flag that agrees with the only land-use source is accepted with code 200.
        assertEquals(200, TdsTaxSourceServiceHelper.checkTransregional("100001", "5001", "2026-05-01", "true",
                Collections.singletonList("cztdsys")).getCode());
    }
}
