/*
 * Feeds JSON rows straight into the batch import of the stamp-duty ledger. It checks which rows
 * are stored, what the import logger reports and which fields the import fills in by itself.
 * YhsLedgerData.load supplies the org, office and tax-item data the rows refer to. The row helper
 * builds a quarterly row for org YH01 and office TO2; only its start date and voucher count vary
 * from test to test.
 */
package kd.taxc.tcret.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcret.YhsLedgerData;

class YhsTaxImportPluginTest {
    /**
     * Builds a row in which the period end, the taxable amount of 3000.00, the tax item and the
     * quarterly declare type are fixed.
     */
    private static JSONObject row(String skssqq, String vouchernum) {
        return JSON.parseObject("{\"org\":{\"number\":\"YH01\"},\"taxoffice\":{\"number\":\"TO2\"},\"declaretype\":\"aqsb\","
                + "\"taxitem\":{\"number\":\"01001\"},\"skssqq\":\"" + skssqq + "\",\"skssqz\":\"2026-03-31\","
                + "\"vouchernum\":\"" + vouchernum + "\",\"calctaxamount\":\"3000.00\"}");
    }

    @Test
    void importsCheckedRowsWithDerivedFields() throws Exception {
        YhsLedgerData.load();
        List<JSONObject> rows = Arrays.asList(row("2026-01-01", "2"), row("2026-02-29", "x"));
        ImportLogger logger = BatchImportPlugin.run("tcret_yhs_tax_account", rows);
        // The second row: a count that is no number and 29 February of a common year.
        assertEquals(1, logger.getMessages().size());
        // All errors of one row arrive in a single message, one per line, after the row's 1-based
        // number. The invalid start date also makes the tax-item lookup for that period fail.
        assertEquals("row 2: “应税凭证数量”：格式不正确，必须为自然数。\n“税款所属期起”:日期格式错误,正确格式为: YYYY-MM-DD。\n"
                + "当前税款所属期印花税税目信息“借款合同”不存在，请先在基础设置进行维护税种信息。\n", logger.getMessages().get(0));
        // Counts only the ledgers whose data source is import, so records already loaded by the
        // fixture do not change the size.
        List<DynamicObject> saved = Store.find("tcret_yhs_tax_account", new QFilter("datasource", "=", "import"));
        assertEquals(1, saved.size());
        DynamicObject ledger = saved.get(0);
        // The office is not the org's own, so the ledger is paid elsewhere; the rate and limit come from the card.
        assertEquals("ydjn", ledger.getString("paytype"));
        assertEquals("season", ledger.getString("taxlimit"));
        assertEquals("0.05", ledger.getString("taxrate"));
        // 150 is the base of 3000.00 times the rate of 0.05.
        assertEquals(0, new java.math.BigDecimal("150").compareTo(ledger.getBigDecimal("ynse")));
    }

    @Test
    void perTimeRowWithAMalformedAmountIsRefusedAlone() throws Exception {
        YhsLedgerData.load();
        // A per-time row whose amount contains a letter while its other fields are valid.
        JSONObject perTime = JSON.parseObject("{\"org\":{\"number\":\"YH01\"},\"taxoffice\":{\"number\":\"TO2\"},\"declaretype\":\"acsb\","
                + "\"taxitem\":{\"number\":\"01001\"},\"skssqq\":\"2026-03-31\",\"skssqz\":\"2026-03-31\",\"voucherdate\":\"2026-03-31\","
                + "\"vouchernum\":\"1\",\"calctaxamount\":\"12a\"}");
        ImportLogger logger = BatchImportPlugin.run("tcret_yhs_tax_account", Arrays.asList(row("2026-01-01", "2"), perTime));
        // Only the amount error is reported, and the first row is still saved, so a bad row does
        // not undo the good row before it.
        assertEquals(Arrays.asList("row 2: 计税金额：格式不正确\n"), logger.getMessages());
        assertEquals(1, Store.find("tcret_yhs_tax_account", new QFilter("datasource", "=", "import")).size());
    }
}
