// Stand-in for the shared tax module (kd.taxc.bdtaxr): tax-source relation entities, written from the module's callers.
package kd.taxc.bdtaxr.common.constant;

public class SourceRelationConstant {
    /** Entity mapping a declaration (sbbid) to its tax sources (taxsourceid, taxtype); a plain name. */
    public static final String BDTAXR_SOURCE_MAPPING = "bdtaxr_source_mapping";
}
