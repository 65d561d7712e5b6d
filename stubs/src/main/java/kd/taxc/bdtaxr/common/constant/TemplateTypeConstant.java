// Stand-in for the shared tax module (kd.taxc.bdtaxr): declaration template types, written from the module's callers.
package kd.taxc.bdtaxr.common.constant;

import java.util.HashMap;
import java.util.Map;

public class TemplateTypeConstant {

    private static final Map<String, String[]> TYPE_MAP = new HashMap<>();
    private static final Map<String, String> NSRTYPE_MAP = new HashMap<>();

    static {
        TYPE_MAP.put("lat", new String[]{"latyj", "latqs", "latwp", "latzrjf"});
        TYPE_MAP.put("ccxws", new String[]{"ccxws"});

        NSRTYPE_MAP.put("ccxws", "财产和行为税");
        NSRTYPE_MAP.put("latyj", "土地增值税预征");
        NSRTYPE_MAP.put("latqs", "土地增值税清算");
        NSRTYPE_MAP.put("latwp", "土地增值税尾盘销售");
        NSRTYPE_MAP.put("latzrjf", "土地增值税转让旧房");
    }

    /** Template group -> the declaration types in it. */
    public static Map<String, String[]> getTypeMap() {
        return TYPE_MAP;
    }

    /** Declaration type -> its display name. */
    public static Map<String, String> getNsrtypemap() {
        return NSRTYPE_MAP;
    }
}
