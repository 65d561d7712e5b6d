package kd.taxc.tcret.business.declare.fetchdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CcxwsZbHbFetchDataPluginTest {

    @Test
    void mainSheetListsTheRowsOfEachTaxTheEnginesTook() throws Exception {
        // the declaration's engines take the January resource-tax collection and water-tax relief detail
        ReportFillData.declare("zysay", "szysay");
        Map<String, String> cells = ReportFillData.fill("tcret_ccxws_zb_hb");
        assertEquals("COAL", cells.get("tcret_ccxws_zb_hb#1#sm"));
        assertEquals("300.01", cells.get("tcret_ccxws_zb_hb#1#ynse"));
        assertEquals("20.00", cells.get("tcret_ccxws_zb_hb#1#jmse"));
        assertEquals("30.00", cells.get("tcret_ccxws_zb_hb#1#yjse"));
        // a levy by value is based on the sales amount, a levy by quantity on the quantity sold
        assertEquals("15000.00", cells.get("tcret_ccxws_zb_hb#1#jsyj"));
        assertEquals("250.01", cells.get("tcret_ccxws_zb_hb#1#ybtse"));
        assertEquals("LIME", cells.get("tcret_ccxws_zb_hb#2#sm"));
        assertEquals("40.00", cells.get("tcret_ccxws_zb_hb#2#jsyj"));
        assertEquals("80.00", cells.get("tcret_ccxws_zb_hb#2#ybtse"));
        assertEquals("GW", cells.get("tcret_ccxws_zb_hb#3#sm"));
        assertEquals("140.00", cells.get("tcret_ccxws_zb_hb#3#ybtse"));
        // December's collection belongs to no January item
        assertNull(cells.get("tcret_ccxws_zb_hb#4#sm"));
    }

    @Test
    void landVatTransferDeclarationsWithoutItemOrDetailRowsStillFillTheMainSheet() throws Exception {
        // two old-house transfer declarations of January without a project number: 601 has no
        // detail rows, 602 has a rate of 0.3
        ReportFillData.declare("tdzzszrjf");
        Map<String, String> cells = ReportFillData.fill("tcret_ccxws_zb_hb");
        assertEquals("0", cells.get("tcret_ccxws_zb_hb#1#sl"));
        assertEquals("0.00", cells.get("tcret_ccxws_zb_hb#1#ynse"));
        assertEquals("0.3", cells.get("tcret_ccxws_zb_hb#2#sl"));
        assertEquals("300.00", cells.get("tcret_ccxws_zb_hb#2#ynse"));
    }

    @Test
    void withoutADeclarationIdTheMainSheetIsEmpty() throws Exception {
        ReportFillData.declare("zysay");
        assertEquals(0, new CcxwsZbHbFetchDataPlugin().query(new kd.taxc.bdtaxr.common.vo.BussinessParamsVo()).size());
    }
}
