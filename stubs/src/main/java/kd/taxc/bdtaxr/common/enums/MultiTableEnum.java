// Stand-in for the shared tax module (kd.taxc.bdtaxr): multi-table declaration templates and their tables, written from the module's callers.
package kd.taxc.bdtaxr.common.enums;

public enum MultiTableEnum {
    /** Water resource tax: main table tpo_declare_main_tsd, detail table tpo_declare_detail_tsd (the module's own names). */
    TSD001("tpo_declare_detail_tsd");

    private final String declareDetailTabled;

    MultiTableEnum(String declareDetailTabled) {
        this.declareDetailTabled = declareDetailTabled;
    }

    public String getDeclareDetailTabled() {
        return declareDetailTabled;
    }
}
