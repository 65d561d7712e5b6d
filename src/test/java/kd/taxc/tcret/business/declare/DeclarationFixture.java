/*
 * Shared by the declaration tests. load resets the store into org 100001 from a named JSON file,
 * and item builds an in-memory pending item of tax type, period and tax limit for the engines and
 * the generator. mapped and rows read back what a declaration id owns, through the source mapping
 * table or through an entity's own sbbid.
 */
package kd.taxc.tcret.business.declare;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.TestStore;

/** Store filling and reading shared by the tests that generate declarations, run their engines and act on the declaration list. */
public final class DeclarationFixture {
    private DeclarationFixture() {
    }

    /** Clears the store, loads src/test/resources/declarations/NAME.json and sets user 1 in org 100001. */
    public static void load(String name) throws Exception {
        TestStore.load(100001L, "src/test/resources/declarations/" + name + ".json");
    }

    public static DynamicObject item(String taxtype, String skssqq, String skssqz, String taxlimit) {
        // The object is built in memory only and never saved to the store.
        DynamicObject item = new DynamicObject(new DynamicObjectType("tcret_pbt_items"));
        item.set("taxtype", taxtype);
        // Both period bounds are parsed from strings such as 2026-04-01.
        item.set("skssqq", DateUtils.stringToDate(skssqq));
        item.set("skssqz", DateUtils.stringToDate(skssqz));
        item.set("taxlimit", taxlimit);
        return item;
    }

    /** The source ids mapped to the declaration from the entity. */
    public static List<Long> mapped(long sbbid, String entity) {
        // Both filters must match; the ids are sorted, so an assertion can compare against a fixed
        // ascending list whatever the store's order.
        return Store.find("bdtaxr_source_mapping", new QFilter("sbbid", "=", sbbid), new QFilter("sourceentity", "=", entity))
                .stream().map(o -> o.getLong("taxsourceid")).sorted().collect(Collectors.toList());
    }

    public static List<DynamicObject> rows(String entity, long sbbid) {
        // Rows come back in store order, unsorted, unlike mapped.
        return Store.find(entity, new QFilter("sbbid", "=", sbbid));
    }
}
