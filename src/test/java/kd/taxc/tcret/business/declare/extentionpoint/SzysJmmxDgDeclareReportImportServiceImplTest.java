/*
 * Checks the water-tax relief import service in two steps: the check before saving, and the
 * handling of dynamic rows and of what happens after import. The check helper rebuilds the store
 * from the szys.json data on every call. It then feeds the service an Excel map that holds only
 * the organization and the tax office, together with a result map that adds the January period and
 * the given source numbers.
 */
package kd.taxc.tcret.business.declare.extentionpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.vo.DynRowVo;

class SzysJmmxDgDeclareReportImportServiceImplTest {

    private final SzysJmmxDgDeclareReportImportServiceImpl service = new SzysJmmxDgDeclareReportImportServiceImpl();

    /**
     * Source numbers go into rows numbered from 1, so check("SY-01", "") fills szyssbjmmxb#1#sybh
     * with "SY-01" and szyssbjmmxb#2#sybh with an empty value.
     */
    private String check(String... numbers) throws Exception {
        // The store is cleared before loading, so rows saved by one call never leak into the next.
        Store.clear();
        Store.loadJson("src/test/resources/declare-reports/szys.json");
        Map<String, String> excel = new HashMap<>();
        excel.put("tpo_declare_main_tsd#org", "100001");
        excel.put("tpo_declare_main_tsd#taxauthority", "5001");
        // The result starts as a copy of the Excel map, so it also carries the organization and
        // the tax office that the check matches sources against.
        Map<String, String> result = new HashMap<>(excel);
        result.put("tpo_declare_main_tsd#skssqq", "2026-01-01");
        result.put("tpo_declare_main_tsd#skssqz", "2026-01-31");
        for (int i = 0; i < numbers.length; i++) {
            result.put("szyssbjmmxb#" + (i + 1) + "#sybh", numbers[i]);
        }
        return service.validExcelDataBeforeSave(excel, null, null, result).getMessage();
    }

    @Test
    void sourceNumbersMustBeFilledKnownAtTheOfficeAndUnique() throws Exception {
        // The expected messages cover an empty number, a number unknown at office 5001, and a
        // number repeated in the period; a null message means the rows passed.
        assertEquals("税源编号不能为空。", check("SY-01", ""));
        assertEquals("税源编号：SY-09”和“水资源税基础信息”中的“税务组织”、“税务机关”中不匹配。", check("SY-09"));
        assertEquals("税源编号：SY-01在所属期“2026-01-01至2026-01-31”已存在。", check("SY-01", "SY-01"));
        assertEquals(null, check("SY-01", "SY-02"));
    }

    @Test
    void onlyTheMatchingSheetGetsADynamicBlockAndTheImportReopensTheDeclaration() {
        Map<String, String> excel = new HashMap<>();
        // Two rows of one sheet, keyed out of order as 3 and 1, must still produce a single
        // dynamic block.
        excel.put("申报减免明细#3#sybh", "SY-01");
        excel.put("申报减免明细#1#sybh", "SY-02");
        List<DynRowVo> rows = service.getDynRowList("申报减免明细", excel);
        assertEquals(1, rows.size());
        assertTrue(service.getDynRowList("other", excel).isEmpty());
        Map<String, String> result = new HashMap<>();
        service.afterImportData(null, result);
        assertEquals("A", result.get("tpo_declare_main_tsd#billstatus"));
    }
}
