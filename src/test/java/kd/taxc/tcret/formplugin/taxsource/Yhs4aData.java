package kd.taxc.tcret.formplugin.taxsource;

import kd.bos.context.RequestContext;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

/** Issue 4 (a) tests: fills the store from src/test/resources/issue4a and opens the stamp-duty tax source list. */
public final class Yhs4aData {
    private Yhs4aData() {
    }

    public static void load(String... files) throws Exception {
        Store.clear();
        for (String f : files) {
            Store.loadJson("src/test/resources/issue4a/" + f);
        }
        RequestContext.set(1L, 100001L);
    }

    public static ListView openList(String file, String... params) throws Exception {
        load(file);
        return openListOnStore(params);
    }

    public static ListView openListOnStore(String... params) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("tcret_yhs_tax_source_info");
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam(params[i], params[i + 1]);
        }
        return ListView.open(p);
    }
}
