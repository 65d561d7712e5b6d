// Stand-in for the shared tax module (kd.taxc.bdtaxr): tax main record constants, written from the module's callers.
package kd.taxc.bdtaxr.common.constant.tctb;

public class TaxcMainConstant {
    /** The taxtype of the water resource tax card in tctb_tax_main.categoryentryentity (cards use codes such as "yhs"). */
    public static final String TAXTYPE_SZYS = "szys";
}
