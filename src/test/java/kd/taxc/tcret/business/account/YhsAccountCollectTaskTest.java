/*
 * Tests both sides of the collect task's licence gate. Running the task on a collect date writes
 * no gathered rows and leaves the three stored ledgers. Calling createAccount directly for the
 * first quarter gathers one row, with its item, seasonal limit, tax office and payment type.
 */
package kd.taxc.tcret.business.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;
import kd.taxc.tcret.YhsLedgerData;

class YhsAccountCollectTaskTest {
    @Test
    void unlicensedOrgGetsNoLedger() throws Exception {
        YhsLedgerData.load();
        // The stand-in licence check refuses every org, so the task skips createAccount for each
        // period: no gathered rows, and the stored ledgers stay as they were.
        new YhsAccountCollectTask().execute(RequestContext.get(), Collections.singletonMap("collectDate", "2026-04-15"));
        assertTrue(Store.find("tcret_tax_source_yhssm").isEmpty());
        assertEquals(3, Store.find("tcret_yhs_tax_account").size());

        // What the check guards, called as the task calls it for a licensed org and the first
        // quarter: the card's item is gathered for the engine, with the org's own office and
        // local payment.
        YhsAccountServiceHelper.createAccount(200001L, DateUtils.stringToDate2("2026-01-01"), DateUtils.stringToDate2("2026-03-31"));
        // Exactly one row is found because the task run above gathered none.
        List<DynamicObject> gathered = Store.find("tcret_tax_source_yhssm");
        assertEquals(1, gathered.size());
        assertEquals(9001L, gathered.get(0).getLong("taxitem"));
        // The quarterly range passed in gives the row the seasonal tax limit.
        assertEquals("season", gathered.get(0).getString("taxlimit"));
        assertEquals(6001L, gathered.get(0).getLong("taxoffice"));
        assertEquals("bdjn", gathered.get(0).getString("paytype"));
    }
}
