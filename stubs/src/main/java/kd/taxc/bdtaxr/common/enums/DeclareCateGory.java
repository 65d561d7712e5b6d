// Stand-in for the shared tax module (kd.taxc.bdtaxr): declaration categories, written from the module's callers.
package kd.taxc.bdtaxr.common.enums;

public enum DeclareCateGory {
    /** Property and behaviour taxes. */
    CCXWS("ccxws");

    private final String category;

    DeclareCateGory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }
}
