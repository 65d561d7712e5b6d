/*
 * Maps a tax-type code to a detail-query service so callers can pick the implementation by code
 * and then call its query method. Each service is created once in the static initializer and
 * shared by every caller.
 */
package kd.taxc.tcret.business.taxsource.detail;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.tcret.business.taxsource.detail.impl.CcsTaxSourceDetailServiceImpl;
import kd.taxc.tcret.business.taxsource.detail.impl.CztdsysTaxSourceDetailServiceImpl;
import kd.taxc.tcret.business.taxsource.detail.impl.FcsTaxSourceDetailServiceImpl;
import kd.taxc.tcret.business.taxsource.detail.impl.HjbhsTaxSourceDetailServiceImpl;
import kd.taxc.tcret.business.taxsource.detail.impl.SzysTaxSourceDetailServiceImpl;

public class TaxSourceDetailServiceFactory {
    /**
     * Filled once during class initialisation and only read afterwards, so each code always
     * returns the same service instance.
     */
    private static Map<String, TaxSourceDetailService> serviceMap;

    static {
        serviceMap = new HashMap<>();
        serviceMap.put("fcs", new FcsTaxSourceDetailServiceImpl());
        serviceMap.put("cztdsys", new CztdsysTaxSourceDetailServiceImpl());
        serviceMap.put("hjbhs", new HjbhsTaxSourceDetailServiceImpl());
        serviceMap.put("ccs", new CcsTaxSourceDetailServiceImpl());
        serviceMap.put("szys", new SzysTaxSourceDetailServiceImpl());
    }

    /**
     * Returns null for a code that has no entry, including null, so callers must check the result
     * before using it.
     */
    public static TaxSourceDetailService createService(String taxtype) {
        return serviceMap.get(taxtype);
    }
}
