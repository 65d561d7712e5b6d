/*
 * Maps each tdzzs tax-type code used by TcretTaxTypeEnum to a template type code, and provides a
 * reverse lookup from tax-type code to constant.
 */
package kd.taxc.tcret.common.enums;

public enum TdzzsSourceEnum {

    // 土地增值税
    TAXTYPE_TDZZSWP("tdzzs", "latwp"),//土地增值税
    TAXTYPE_TDZZSYJ("tdzzsyj", "latyj"),//土地增值税预缴
    TAXTYPE_TDZZSQS("tdzzsqs", "latqs"),//土地增值税清算
	TAXTYPE_TDZZSZRJF("tdzzszrjf", "latzrjf");//土地增值税转让旧房
    private String taxtype;

    private String templateType;

    TdzzsSourceEnum(String taxtype, String templateType) {
        this.taxtype = taxtype;
        this.templateType = templateType;
    }

    public String getTaxtype() {
        return taxtype;
    }


    public String getTemplateType() {
        return templateType;
    }

    /**
     * Returns the first constant whose code equals the argument; a null or unknown code gives
     * null.
     */
    public static TdzzsSourceEnum valueOfTaxType(String taxtype) {
        for (TdzzsSourceEnum tdzzsSourceEnum : TdzzsSourceEnum.values()) {
            if (tdzzsSourceEnum.getTaxtype().equals(taxtype)) {
                return tdzzsSourceEnum;
            }
        }
        return null;
    }

}
