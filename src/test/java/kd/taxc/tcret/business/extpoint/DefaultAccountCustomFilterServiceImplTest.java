/*
 * Runs the account detail task over stored output invoices when no custom-filter extension is
 * bound. It checks that the default filters still apply: the organization, the invoice date within
 * the period, and the valid invoice states. The task reads the data source's field roles and the
 * rule's amount setting, then sums the matching amounts into one detail.
 */
package kd.taxc.tcret.business.extpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.taxsource.task.AccountDetailTask;

class DefaultAccountCustomFilterServiceImplTest {
    /**
     * Builds a dynamic object of the given type from alternating field names and values.
     */
    private static DynamicObject obj(String type, Object... fields) {
        DynamicObject o = new DynamicObject(new DynamicObjectType(type));
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        return o;
    }

    /**
     * Every invoice belongs to organization 200001, the same organization as the engine model.
     */
    private static void invoice(long id, String date, String amount, String status) {
        Store.save(obj("tdm_invoice_output", "id", id, "org", 200001L, "invoicedate", DateUtils.stringToDate2(date),
                "amount", new BigDecimal(amount), "invoicestatus", status));
    }

    @Test
    void defaultExtensionKeepsTheFetchFilters() {
        Store.clear();
        // The data source marks org as its organization field and invoicedate as its date field;
        // the task filters on these two fields.
        DynamicObject table = obj("tctb_custom_datasource", "id", 800001L, "name", "tdm_invoice_output");
        table.getDynamicObjectCollection("entryentity").add(obj("entryentity", "fieldname", "org", "orgstate", true));
        table.getDynamicObjectCollection("entryentity").add(obj("entryentity", "fieldname", "invoicedate", "datastate", true));
        Store.save(table);
        // Four invoices test the filter: Feb 1 with status 0, Mar 5 with status 3, Mar 6 with
        // status 1, and Apr 1 with status 0, all inside or outside the period of Jan 1 to Mar 31.
        invoice(1L, "2026-02-01", "1000", "0");
        invoice(2L, "2026-03-05", "500", "3");
        invoice(3L, "2026-03-06", "700", "1");
        invoice(4L, "2026-04-01", "900", "0");

        DynamicObject rule = obj("tcsd_rule_yshtpz", "id", 500001L, "name", "R1");
        DynamicObjectCollection settings = new DynamicObjectCollection(new DynamicObjectType("entryentity"), null);
        // One setting reads the amount field of the invoice table as an amount ("je") in direction
        // "zx", without taking absolute values.
        settings.add(obj("entryentity", "table", Store.get("tctb_custom_datasource", 800001L),
                "amountfield", obj("tdm_datasource_field", "id", 800101L, "fieldname", "amount", "fieldsubname", "tdm_invoice_output"),
                "datatype", "je", "datadirection", "zx", "absolute", false));
        EngineModel model = new EngineModel("200001", "2026-01-01", "2026-03-31");
        // The task reaches the account custom-filter extension point through PluginProxy; with no
        // extension bound, the default implementation runs and leaves the filters as built: the
        // org, the period and the valid invoice states.
        AccountDetailTask task = new AccountDetailTask(new HashMap<>(), new HashMap<>(), rule, model, settings, "S9",
                "tcret_ysh_tax_source_de", "0.05", AccountDetailTask.TCSD_RULE_YSHTPZ, null, 8L, BigDecimal.ZERO);
        List<DynamicObject> details = task.executor(settings);
        assertEquals(1, details.size());
        // Only invoices 1 and 2 are kept, and 1000 + 500 gives 1500. Invoice 3 is dropped for its
        // status and invoice 4 for its date.
        assertEquals(0, new BigDecimal("1500").compareTo(details.get(0).getBigDecimal("amount")));
        assertEquals("amount", details.get(0).getString("fetchtype"));
    }
}
