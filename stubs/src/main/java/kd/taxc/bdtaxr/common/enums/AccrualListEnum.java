// Stand-in for the shared tax module (kd.taxc.bdtaxr): accrual draft categories with their base tax ids, written from the module's callers.
package kd.taxc.bdtaxr.common.enums;

/** Categories are the module's draft types; ids follow DeclareTaxType (fcs 7, yhs 8, cztdsys 9, ccs 11, hjbhs 18, szys 22). */
public enum AccrualListEnum {
    FCS("fcs", 7L),
    CZTDSYS("cztdsys", 9L),
    YHS("yhs", 8L),
    CCS("ccs", 11L),
    HJBHS("hjbhs", 18L),
    SZYS("szys", 22L),
    SZYSJTDG("tcret_szysjtdg", 22L);

    private final String category;
    private final Long baseTaxId;

    AccrualListEnum(String category, Long baseTaxId) {
        this.category = category;
        this.baseTaxId = baseTaxId;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }

    /** The enum of the category, or null for a blank or unknown one. */
    public static AccrualListEnum valueOfCateGory(String category) {
        for (AccrualListEnum e : values()) {
            if (e.category.equals(category)) {
                return e;
            }
        }
        return null;
    }

    /** The base tax id of the category, or null for a blank or unknown one. */
    public static Long getBaseTaxIdByCategory(String category) {
        AccrualListEnum e = valueOfCateGory(category);
        return e == null ? null : e.baseTaxId;
    }
}
