/*
 * Checks that both water-tax save implementations refuse a call when either the id map or the cell
 * map is empty. The refused saves must leave the stored relief list 9101 and the accrual draft
 * 9301 unchanged.
 */
package kd.taxc.tcret.business.declare.extentionpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.host.Store;

class TcretSzyssbjmmxbReportSaveImplTest {

    @Test
    void savesWithoutCellsAreRefusedAndChangeNothing() throws Exception {
        Store.clear();
        Store.loadJson("src/test/resources/declare-reports/szys.json");
        // The id is present but there are no cells, so the save is refused.
        assertEquals("Illegal params!", new TcretSzyssbjmmxbReportSaveImpl()
                .saveBusinessData(Collections.singletonMap("Id", 9101L), new HashMap<>()).getMessage());
        // A cell is present but there is no id, so the save is refused.
        assertEquals("Illegal params!", new TcretSzysJtdgReportSaveImpl()
                .saveBusinessData(new HashMap<>(), Collections.singletonMap("szyssbjmmxb#1#ybtse", "1")).getMessage());
        assertEquals(0, Store.get("tcret_szys_sbjmmx_list", 9101L).getDynamicObjectCollection("entryentity").size());
        assertEquals(null, Store.get("tcret_fcs_accrual_draft", 9301L).get("jtynsesum"));
    }
}
