/*
 * Helpers that load a stamp-duty source data file into the store for org 100001 and open
 * tcret_yhs_tax_source_info as a list, passing custom params given as name and value pairs.
 */
package kd.taxc.tcret.formplugin.taxsource;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.taxc.tcret.TestStore;

/** The stamp-duty tax source tests: fills the store from src/test/resources/yhs-source and opens the stamp-duty tax source list. */
public final class YhsSourceData {
    private YhsSourceData() {
    }

    /**
     * file is a name under src/test/resources/yhs-source.
     */
    public static ListView openList(String file, String... params) throws Exception {
        TestStore.load(100001L, "src/test/resources/yhs-source/" + file);
        return openListOnStore(params);
    }

    public static ListView openListOnStore(String... params) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("tcret_yhs_tax_source_info");
        // params must alternate name and value; with an odd count the last name has no value to
        // read.
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam(params[i], params[i + 1]);
        }
        return ListView.open(p);
    }
}
