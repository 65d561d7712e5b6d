// Stand-in for the shared tax module (kd.taxc.bdtaxr): taxes of the taxable list with their base tax ids, written from the module's callers.
package kd.taxc.bdtaxr.common.enums;

/** Ids follow DeclareTaxType and BaseTaxCategory. */
public enum TaxableListEnum {
    FCS(7L),
    YHS(8L),
    CZTDSYS(9L);

    private final Long baseTaxId;

    TaxableListEnum(Long baseTaxId) {
        this.baseTaxId = baseTaxId;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }
}
