// Stand-in for the shared tax module (kd.taxc.bdtaxr): the inner pages of a stepped declaration
// form, by the form each one opens.
package kd.taxc.bdtaxr.common.taxdeclare;

/** PBT: step 1 the declared items, step 2 the declaration report. */
public enum DeclarePageType {
    PBT_PAGE1("tcret_pbt_declareitem"),
    PBT_PAGE2("bdtaxr_declare_report");

    private final String entity;

    DeclarePageType(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }
}
