/*
 * Tests that the relief-detail formula plugin builds one formula per cell from two row blocks: a
 * relief block "szyssbjmmxb#1" and a calculation block "jsmx#1", each row being a map from cell
 * key to value. Before each query the Store is cleared and the szys.json fixture is loaded, so
 * stored water-source records exist. One test changes a stored source before querying. Assertions
 * compare the formula strings in the returned map, keyed by cell, and check that rows without a
 * match get empty formulas instead of another row's.
 */
package kd.taxc.tcret.business.declare.extentionpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

class SzysJmmxbCustomeFormulaPluginTest {

    /**
     * Pairs the arguments as key then value. An odd count makes kv[i + 1] throw
     * ArrayIndexOutOfBoundsException. A repeated key keeps its last value.
     */
    private static Map<String, String> row(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * Wraps the rows under a block number such as "jsmx#1", which the plugin receives alongside
     * the rows.
     */
    private static DynamicRowModel block(String no, List<Map<String, String>> rows) {
        DynamicRowModel model = new DynamicRowModel();
        model.setDynRowNo(no);
        model.setRowList(rows);
        return model;
    }

    /**
     * Clears and reloads the Store first, so each query sees only the fixture's records. The
     * relief block is always passed before the calculation block.
     */
    private static Map<String, FormulaVo> formulas(List<Map<String, String>> relief, List<Map<String, String>> calc) throws Exception {
        Store.clear();
        Store.loadJson("src/test/resources/declare-reports/szys.json");
        return new SzysJmmxbCustomeFormulaPlugin().queryByDeclareRequestModel(new DeclareRequestModel(),
                Arrays.asList(block("szyssbjmmxb#1", relief), block("jsmx#1", calc)));
    }

    @Test
    void calculationRowsKeepTheirOwnNumberAfterABlankRow() throws Exception {
        // an imported calculation sheet whose first row is blank
        Map<String, FormulaVo> f = formulas(
                Arrays.asList(row("szyssbjmmxb#1#sybh", "SY-01", "szyssbjmmxb#1#hlshl", "0")),
                Arrays.asList(row("jsmx#1#sybh", ""), row("jsmx#2#sybh", "SY-01")));
        // The blank first row gets no formula at all, so the lookup returns null rather than an
        // empty formula.
        assertNull(f.get("jsmx#1#gqjse"));
        // Row 2 keeps index 2 in every reference instead of being renumbered 1 after the blank
        // row.
        assertEquals("{Q[jsmx#2#syse]} * {Q[jsmx#2#sybs]}* {Q[jsmx#2#bqqsgqjl]}", f.get("jsmx#2#gqjse").getFormula());
        // the last band of a source has no upper cap
        assertEquals("if({Q[jsmx#2#qslqjxx]} > {Q[szyssbjmmxb#1#bqljqysl]}, 0, {Q[szyssbjmmxb#1#bqljqysl]} - MAX({Q[jsmx#2#qslqjxx]}, {Q[szyssbjmmxb#1#sqljqysl]}))",
                f.get("jsmx#2#bqqsgqjl").getFormula());
        // with a permit (qsxkzblqk 1) and no return water the tax falls back to the plain product
        // when nothing is over the plan, else to the source's over-plan amounts
        assertEquals("if({Q[szyssbjmmxb#1#ljcxkcjhqysl]} == 0, {Q[szyssbjmmxb#1#bqjsqyslfdl]} * {Q[szyssbjmmxb#1#syse]}, {Q[jsmx#2#gqjse]})",
                f.get("szyssbjmmxb#1#bqynse").getFormula());
    }

    @Test
    void sourceWithoutPermitTaxesTheVolumeByItsFactor() throws Exception {
        // Loads the fixture here instead of via formulas() because source 4001 must be edited and
        // saved before the query.
        Store.clear();
        Store.loadJson("src/test/resources/declare-reports/szys.json");
        kd.bos.dataentity.entity.DynamicObject source = Store.get("tcret_water_source", 4001L);
        source.set("qsxkzblqk", "0");
        source.set("wblqsxkabzslbsjs", "3");
        Store.save(source);
        Map<String, FormulaVo> f = new SzysJmmxbCustomeFormulaPlugin().queryByDeclareRequestModel(new DeclareRequestModel(), Arrays.asList(
                block("szyssbjmmxb#1", Arrays.asList(row("szyssbjmmxb#1#sybh", "SY-01", "szyssbjmmxb#1#hlshl", "0.2"))),
                block("jsmx#1", Arrays.asList(row("jsmx#1#sybh", "SY-01")))));
        // The factor 3 saved above becomes the trailing multiplier.
        assertEquals("{Q[szyssbjmmxb#1#bqjsqyslfdl]} * {Q[szyssbjmmxb#1#syse]} * 3", f.get("szyssbjmmxb#1#bqynse").getFormula());
        // The relief row's hlshl of 0.2 enters as (1 - 0.2).
        assertEquals("{Q[szyssbjmmxb#1#bqsjqyslfdl]} * (1 - 0.2)", f.get("jsmx#1#bqqsgqjl").getFormula());
        // Without a permit, the over-plan volume is the constant zero.
        assertEquals("{C[0]}", f.get("szyssbjmmxb#1#ljcxkcjhqysl").getFormula());
    }

    @Test
    void aReliefRowWithoutAStoredSourceGetsNoFormulaOfAnotherRow() throws Exception {
        Map<String, FormulaVo> f = formulas(
                Arrays.asList(row("szyssbjmmxb#1#sybh", "SY-01", "szyssbjmmxb#1#hlshl", "0"),
                        row("szyssbjmmxb#2#sybh", "SY-09", "szyssbjmmxb#2#hlshl", "0")),
                Arrays.asList(row("jsmx#1#sybh", "SY-01")));
        // SY-09 gets an empty formula rather than row 1's.
        assertEquals("", f.get("szyssbjmmxb#2#bqynse").getFormula());
        assertEquals("{C[0]}", f.get("szyssbjmmxb#2#ljcxkcjhbl").getFormula());
    }

    @Test
    void aCalculationRowWithoutAReliefRowGetsNoFormulaOfAnotherRow() throws Exception {
        Map<String, FormulaVo> f = formulas(
                Arrays.asList(row("szyssbjmmxb#1#sybh", "SY-01", "szyssbjmmxb#1#hlshl", "0")),
                Arrays.asList(row("jsmx#1#sybh", "SY-01"), row("jsmx#2#sybh", "SY-09")));
        assertEquals("{Q[jsmx#1#syse]} * {Q[jsmx#1#sybs]}* {Q[jsmx#1#bqqsgqjl]}", f.get("jsmx#1#gqjse").getFormula());
        // SY-09 has no relief row, so row 2's cells are empty while row 1 keeps its own formula.
        assertEquals("", f.get("jsmx#2#gqjse").getFormula());
        assertEquals("", f.get("jsmx#2#bqqsgqjl").getFormula());
    }
}
