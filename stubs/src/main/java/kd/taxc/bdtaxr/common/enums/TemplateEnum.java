// Stand-in for the shared tax module (kd.taxc.bdtaxr): declaration types and the page that declares them, written from the module's callers.
package kd.taxc.bdtaxr.common.enums;

/** ccxws opens the module's declare home; the land VAT pages are plain distinct ids. */
public enum TemplateEnum {
    CCXWS("ccxws", "tcret_pbt_declare_home"),
    LATYJ("latyj", "declare_latyj"),
    LATQS("latqs", "declare_latqs"),
    LATWP("latwp", "declare_latwp"),
    LATZRJF("latzrjf", "declare_latzrjf");

    private final String declareType;
    private final String declarePage;

    TemplateEnum(String declareType, String declarePage) {
        this.declareType = declareType;
        this.declarePage = declarePage;
    }

    public String getDeclarePage() {
        return declarePage;
    }

    /** The enum of the declaration type, or null. */
    public static TemplateEnum getEnumByDeclareType(String declareType) {
        for (TemplateEnum e : values()) {
            if (e.declareType.equals(declareType)) {
                return e;
            }
        }
        return null;
    }
}
