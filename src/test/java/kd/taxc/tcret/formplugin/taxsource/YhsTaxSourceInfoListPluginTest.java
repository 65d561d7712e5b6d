/*
 * Tests the list plug-in in the reverse mode it enters when opened with org, tax type and period
 * parameters through YhsSourceData.openList. It checks which rows are shown, the colour of
 * adjusted amounts, the amount drill-down, and the gather operation that reopens the gather dialog
 * for the selected row's org.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class YhsTaxSourceInfoListPluginTest {

    /**
     * Reduces the visible rows to their bill numbers, in list order.
     */
    private static List<String> billnos(ListView list) {
        return list.getBillList().getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    @Test
    void reverseModeFiltersHighlightsDrillsDownAndOpensTheGatherDialog() throws Exception {
        ListView list = YhsSourceData.openList("list.json", "orgid", "100001", "taxType", "yhsaq", "skssqq", "2026-01-01", "skssqz", "2026-03-31");
        assertEquals(Arrays.asList("S1", "S2"), billnos(list));
        List<CellStyle> styles = list.getBillList().getCellStyles();
        assertEquals(1, styles.size());
        // Only row 0's amount is coloured, on field calctaxamount with back colour #DCFAE4.
        assertEquals(Arrays.asList("calctaxamount", 0, "#DCFAE4"), Arrays.asList(styles.get(0).getFieldKey(), styles.get(0).getRow(), styles.get(0).getBackColor()));

        list.clickHyperLink(0, "calctaxamount");
        FormShowParameter detail = list.getShownForms().get(0);
        assertEquals("tcret_yhs_sy_tzcjmx", detail.getFormId());
        // The detail dialog receives the row's gather number G1 as serialno, along with the period
        // start.
        assertEquals(Arrays.asList("G1", "2026-01-01"), Arrays.asList(detail.getCustomParam("serialno"), detail.getCustomParam("skssqq")));

        list.getBillList().clickRow(1);
        list.invokeOperation("taxsourceget");
        FormShowParameter gather = list.getShownForms().get(1);
        assertEquals("tcret_yhs_sy_tzcj", gather.getFormId());
        // The gather dialog gets the selected row's org as selectOrg.
        assertEquals("100001", gather.getCustomParam("selectOrg"));
    }

    @Test
    void perOccurrenceReverseModeShowsOnlyTheReportsOrUnboundRows() throws Exception {
        // With tax type yhsac and sbbid 0, only S3 is shown.
        ListView list = YhsSourceData.openList("list.json", "orgid", "100001", "taxType", "yhsac", "sbbid", "0", "skssqz", "2026-02-28");
        assertEquals(Arrays.asList("S3"), billnos(list));
        list.clickHyperLink(0, "calctaxamount");
        // not gathered from ledgers: the plug-in leaves the link to the host, which opens the bill
        assertEquals("tcret_yhs_tax_source_info", list.getShownForms().get(0).getFormId());
    }
}
