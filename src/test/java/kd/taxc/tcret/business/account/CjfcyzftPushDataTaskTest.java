/*
 * Runs the push task over April 10 to June 10, 2026 for ORG1, capturing System.err. It then checks
 * the changes stored on house 1101, the untouched house 1102, and the skip reasons in the captured
 * text.
 */
package kd.taxc.tcret.business.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.taxc.tcret.LandPropertyHost;

class CjfcyzftPushDataTaskTest {

    @Test
    void pushesAllocatedMonthsToTheHouseSource() {
        LandPropertyHost.load("cjfcyzft.json");
        Map<String, Object> params = new HashMap<>();
        params.put("startdate", "2026-04-10");
        params.put("enddate", "2026-06-10");
        params.put("orgnumber", "ORG1");
        // The task reports its skips only in the log, which the stand-in writes to System.err.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Autoflush is on, so each line the task prints is in the buffer before the test reads it.
        System.setErr(new PrintStream(log, true));
        try {
            new CjfcyzftPushDataTask().execute(RequestContext.get(), params);
        } finally {
            // Restored in finally, so a failing task does not leave System.err redirected for
            // later tests.
            System.setErr(err);
        }
        DynamicObjectCollection changes = Store.get("tdm_fcs_basic_info", 1101L).getDynamicObjectCollection("bgentryentity");
        // April's change (dated March 31) is updated in place, May's is added; June is refused.
        assertEquals(2, changes.size());
        // compareTo is used, so a scale difference such as 400000.00 against 400000 still counts
        // as equal.
        assertEquals(0, new BigDecimal("400000").compareTo(changes.get(0).getBigDecimal("bghireassertvalue")));
        // The added change is dated at the end of May.
        assertEquals("2026-04-30", changes.get(1).getString("bgdate"));
        assertEquals(0, new BigDecimal("300000").compareTo(changes.get(1).getBigDecimal("bghireassertvalue")));
        String text = new String(log.toByteArray(), StandardCharsets.UTF_8);
        // The message names both the bill and the refused month, which ties June's refusal to
        // FT-1.
        assertTrue(text.contains("单据“FT-1”2026-06的从价计征房产原值大于房产原值，未下推。"));
        // The second ledger names another house management record than its source.
        assertTrue(text.contains("单据“FT-2”状态不一致，下推失败。"));
        // An empty change list on 1102 shows the failed ledger wrote nothing to its house.
        assertTrue(Store.get("tdm_fcs_basic_info", 1102L).getDynamicObjectCollection("bgentryentity").isEmpty());
    }
}
