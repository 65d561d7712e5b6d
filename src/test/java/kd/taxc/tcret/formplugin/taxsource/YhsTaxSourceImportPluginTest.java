/*
 * Runs the batch import of tcret_yhs_tax_source_info through BatchImportPlugin.run and compares
 * the import log line by line. row builds one complete quarterly row for item 01003, and each test
 * breaks it in one way. The log shows that rows are reported in order and that each row stops at
 * the first check stage it fails.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.host.Store;
import kd.taxc.tcret.TestStore;

class YhsTaxSourceImportPluginTest {

    private static JSONObject row(String org) {
        JSONObject r = JSON.parseObject("{\"declaretype\":\"aqsb\",\"vouchernum\":\"1\",\"taxitem\":{\"number\":\"01003\"},"
                + "\"skssqq\":\"2026-04-01\",\"skssqz\":\"2026-06-30\",\"calctaxamount\":\"1000\"}");
        // A null org leaves the org key out entirely, which is what the import reports as a
        // missing tax org.
        if (org != null) {
            r.put("org", JSON.parseObject("{\"number\":\"" + org + "\"}"));
        }
        return r;
    }

    /** The import's rows pass their own checks up to the licence check, which the stand-in refuses
     *  for every org, as it must: no row past it is imported, so nothing is stored. */
    @Test
    void rowsAreCheckedInOrderAndStopAtTheLicence() throws Exception {
        TestStore.load(100001L, "src/test/resources/yhs-source/base.json");
        // Removing two fields from one row produces two messages for that row, in field order.
        JSONObject incomplete = row("ORG1");
        incomplete.remove("declaretype");
        incomplete.remove("vouchernum");
        // Row 1 lacks the org, row 2 lacks two fields, row 3 names an unknown org, and row 4 is
        // complete, so only row 4 reaches the licence check.
        List<JSONObject> rows = Arrays.asList(row(null), incomplete, row("NOPE"), row("ORG1"));
        ImportLogger log = BatchImportPlugin.run("tcret_yhs_tax_source_info", rows);
        assertEquals(Arrays.asList(
                "row 1: 请填写税务组织",
                "row 2: 请填写申报期限类型",
                "row 2: 请填写应税凭证数量",
                "row 3: “税务组织”数据不存在：编码“NOPE”。",
                "row 4: “ORG1”组织的许可尚未激活。"), log.getMessages());
        assertTrue(Store.find("tcret_yhs_tax_source_info").isEmpty());
    }

    /** A row whose processing fails (here a count given as a number, not as text) is refused with the
     *  reason, not imported half-checked. */
    @Test
    void aRowThatFailsInProcessingIsRefused() throws Exception {
        TestStore.load(100001L, "src/test/resources/yhs-source/base.json");
        JSONObject numeric = row("ORG1");
        // Writing the count as an Integer instead of the text "1" makes processing fail rather
        // than validation.
        numeric.put("vouchernum", 1);
        ImportLogger log = BatchImportPlugin.run("tcret_yhs_tax_source_info", Arrays.asList(numeric));
        assertEquals(1, log.getMessages().size());
        // Only the prefix is compared, because the rest of the message carries the exception text.
        assertTrue(log.getMessages().get(0).startsWith("row 1: 导入数据处理异常："));
        assertTrue(Store.find("tcret_yhs_tax_source_info").isEmpty());
    }
}
