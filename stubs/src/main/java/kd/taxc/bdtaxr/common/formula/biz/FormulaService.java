// Stand-in for the shared tax module (kd.taxc.bdtaxr): the formula state a declaration page keeps
// in its page cache while it is edited.
package kd.taxc.bdtaxr.common.formula.biz;

import kd.bos.form.IPageCache;

public class FormulaService {
    /** Cache key of the cell values edited but not saved. */
    private static final String EDITED = "formula_edited_cells";

    /** Leaving edit without saving: the edited cell values are dropped. */
    public static void cancel(IPageCache pageCache) {
        pageCache.remove(EDITED);
    }
}
