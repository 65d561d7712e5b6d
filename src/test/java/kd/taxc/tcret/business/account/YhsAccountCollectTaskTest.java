package kd.taxc.tcret.business.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Store;

class YhsAccountCollectTaskTest {
    @Test
    void unlicensedOrgGetsNoLedger() throws Exception {
        Store.clear();
        Store.loadJson("src/test/resources/issue4b/yhs.json");
        RequestContext.set(1L, 200001L);
        // The stand-in licence check refuses every org, so the task skips createAccount for each
        // period: no gathered rows, and the stored ledgers stay as they were.
        new YhsAccountCollectTask().execute(RequestContext.get(), Collections.singletonMap("collectDate", "2026-04-15"));
        assertTrue(Store.find("tcret_tax_source_yhssm").isEmpty());
        assertEquals(3, Store.find("tcret_yhs_tax_account").size());
    }
}
