// Stand-in for the shared tax module (kd.taxc.bdtaxr): the steps of the stepped declaration forms.
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaxStepsConstant {

    /** Step number ("1", "2") -> the page that step opens; a new map each call. */
    public static Map<String, DeclarePageType> getPbt() {
        Map<String, DeclarePageType> pages = new LinkedHashMap<>();
        pages.put("1", DeclarePageType.PBT_PAGE1);
        pages.put("2", DeclarePageType.PBT_PAGE2);
        return pages;
    }
}
