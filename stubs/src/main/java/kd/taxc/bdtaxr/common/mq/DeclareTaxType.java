// Stand-in for the shared tax module (kd.taxc.bdtaxr): declared tax types with their base tax ids, written from the module's callers.
package kd.taxc.bdtaxr.common.mq;

/** Ids 5, 7, 8, 9, 16 and 18 and the code "022" follow the literals the module uses; the rest are plain placeholders. */
public enum DeclareTaxType {
    ZYS(5L, "zys"),
    FCS(7L, "fcs"),
    YHS(8L, "yhs"),
    CZTDSYS(9L, "cztdsys"),
    CCSYS(11L, "ccs"),
    TDZZS(12L, "tdzzs"),
    QS(16L, "qs"),
    HBS(18L, "hbs"),
    SZYS(22L, "022");

    private final Long baseTaxId;
    private final String baseTaxCode;

    DeclareTaxType(Long baseTaxId, String baseTaxCode) {
        this.baseTaxId = baseTaxId;
        this.baseTaxCode = baseTaxCode;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }

    public String getBaseTaxCode() {
        return baseTaxCode;
    }
}
