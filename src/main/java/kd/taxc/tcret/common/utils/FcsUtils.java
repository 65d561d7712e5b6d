/*
 * Maps a month number to the declaration time points offered for it, with a fixed fallback list
 * for every month not in the table.
 */
package kd.taxc.tcret.common.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description 按月份获取可选的申报时间点
 */
public class FcsUtils {

    private static final Map<Integer, List<String>> monthMapping = new HashMap<Integer, List<String>>() {{
        put(1, Arrays.asList("monthbefore", "monthafter", "seasonbefore", "seasonafter", "halfyearbefore", "halfyearafter"));
        put(3, Arrays.asList("monthbefore", "monthafter", "seasonbefore", "halfyearbefore"));
        put(4, Arrays.asList("monthbefore", "monthafter", "seasonbefore", "seasonafter", "halfyearbefore"));
        put(6, Arrays.asList("monthbefore", "monthafter", "seasonbefore", "halfyearbefore"));
        put(7, Arrays.asList("monthbefore", "monthafter", "seasonbefore", "seasonafter", "halfyearbefore", "halfyearafter"));
        put(9, Arrays.asList("monthbefore", "monthafter", "seasonbefore", "halfyearbefore"));
        put(10, Arrays.asList("monthbefore", "monthafter", "seasonbefore", "seasonafter", "halfyearbefore"));
        put(12, Arrays.asList("monthbefore", "monthafter", "seasonbefore", "halfyearbefore"));
    }};

    /**
     * Months 1 and 7 give all six points, and months 4 and 10 give all but halfyearafter. Month 5
     * or 13, for example, falls to the default, the same four as months 3, 6, 9 and 12.
     */
    public static List<String> getTaxTimePoints(int month) {
        return monthMapping.getOrDefault(month, Arrays.asList("monthbefore", "monthafter", "seasonbefore", "halfyearbefore"));
    }
}
