/*
 * Fills the land-VAT and the resource-tax relief sheets for January after three engines have run.
 * It then checks the relief code and amount on each row, the order of the rows, and where the rows
 * end.
 */
package kd.taxc.tcret.business.declare.fetchdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ReliefSheetsFetchDataTest {

    @Test
    void landVatAndResourceTaxReliefSheetsSumTheReliefOfTheDeclaration() throws Exception {
        ReportFillData.declare("zysay", "szysay", "tdzzszrjf");
        Map<String, String> tdzzs = ReportFillData.fill("tcret_ccxws_tdzzs_fb");
        assertEquals("XM-01", tdzzs.get("tcret_ccxws_tdzzs_fb#1#itemnumber"));
        assertEquals("0011R", tdzzs.get("tcret_ccxws_tdzzs_fb#1#jmxzdm"));
        // The amounts are compared with compareTo, so "20" and "20.00" count as equal whatever
        // scale the sheet writes.
        assertEquals(0, new java.math.BigDecimal("20").compareTo(new java.math.BigDecimal(tdzzs.get("tcret_ccxws_tdzzs_fb#1#jmse"))));

        Map<String, String> zys = ReportFillData.fill("tcret_ccxws_zys_fb");
        // the 06049902 row with no relief is dropped; the water-tax row follows with its deduction's code and name
        assertEquals("06049901D1", zys.get("tcret_ccxws_zys_fb#1#jmxzdm"));
        assertEquals("20.00", zys.get("tcret_ccxws_zys_fb#1#jmse"));
        assertEquals("0999W", zys.get("tcret_ccxws_zys_fb#2#jmxzdm"));
        // The water-tax relief amount is written as "10", without the two decimals of the
        // resource-tax row.
        assertEquals("10", zys.get("tcret_ccxws_zys_fb#2#jmse"));
        assertNull(zys.get("tcret_ccxws_zys_fb#3#jmxzdm"));
    }
}
