/*
 * Drives the clearance-status list and two declaration-report dialogs against data loaded from
 * tdzzs-clear.json. Each test reloads that file first, so no state passes between tests. The
 * dialog tests share report(), whose request data and result cache give the dialogs their org,
 * period and source. Messages on a list or dialog pile up across operations, so each assertion
 * reads the next index rather than index 0.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.taxc.tcret.LandPropertyHost;

class SyQueryListPluginTest {

    /** The declaration report page a cell is clicked on. */
    private static FormView report() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bdtaxr_declare_report");
        // The request fixes org 100001 and the 2026-07-01 to 2026-09-30 period. The cached
        // resultData maps the taxsourceid cell of the first nsrxx row to 3001, the same id the
        // clearing unit uses in the first test.
        p.setCustomParam("declareRequestData", "{\"id\":7001,\"orgId\":100001,\"skssqq\":\"2026-07-01\",\"skssqz\":\"2026-09-30\"}");
        FormView report = FormView.open(p);
        report.getPageCache().put("resultData", "{\"tcvat_nsrxx#1#taxsourceid\":\"3001\"}");
        return report;
    }

    @Test
    void clearanceStatusChangesAndWritesBackRooms() {
        LandPropertyHost.load("tdzzs-clear.json");
        ListView list = LandPropertyHost.list("tcret_tdzzssy_list");
        // Row 1 is record 802, which is not a clearance source, so the change is refused and its
        // clearstatus stays null.
        list.getBillList().userSelectRows(1);
        list.invokeOperation("clearset_cleared");
        assertEquals("tip: 请选择“税源类型”为“土地增值税清算税源”的数据。", list.getMessages().get(0));
        assertNull(Store.get("tcret_tdzzssy_list", 802L).get("clearstatus"));

        // Row 0 is record 801. Marking it cleared also writes back clearing unit 3001, whose first
        // room entry moves to stage yqssb.
        list.getBillList().userSelectRows(0);
        list.invokeOperation("clearset_cleared");
        assertEquals("success: 修改“清算状态”成功。", list.getMessages().get(1));
        assertEquals("cleared", Store.get("tcret_tdzzssy_list", 801L).getString("clearstatus"));
        // Prepaid rooms of the project move on to declared after clearance.
        assertEquals("yqssb", Store.get("tdm_tdzzs_clearing_unit", 3001L).getDynamicObjectCollection("entryentity").get(0).getString("sbjd"));

        // A cleared record may only go back to clearing, so asking for the unsubmitted status is
        // refused.
        list.getBillList().userSelectRows(0);
        list.invokeOperation("clearset_unsubmit");
        assertEquals("error: “已清算”状态只能切换至“清算中”状态。", list.getMessages().get(2));
    }

    @Test
    void cellDetailAdjustsRuleAmount() {
        LandPropertyHost.load("tdzzs-clear.json");
        FormView report = report();
        JSONObject params = new JSONObject();
        params.put("operation", "edit");
        params.put("cellvalue", "1000");
        params.put("entryname", "tcret_tdzzs_wp_det");
        // The cell key and a cellvalue of 1000 open the adjustment dialog, which shows rule R-WP
        // with an amount of 1000.
        new DeductTZDetailFormPlugin().showDetailDialog("tcret_wp#5#ptzz", params, report, new WpxsDeclarePlugin());
        FormView dialog = report.openShownForm("tcret_tdzzs_detail_tz");
        assertEquals("R-WP", dialog.getModel().getValue("titlename", 0));
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) dialog.getModel().getValue("amount", 0)));

        // Adjusting 1000 by -1500 gives a total of -500, which the save refuses.
        dialog.getModel().setValue("adjustamount", new BigDecimal("-1500"), 0);
        dialog.invokeOperation("save");
        assertEquals("error: 调整后合计金额不可为负数。", dialog.getMessages().get(0));
        // A total of 1200 set directly is returned with two decimals as 1200.00, and the stored
        // postadjust is 1200 minus the original 1000, that is 200.
        dialog.getModel().setValue("totalamount", new BigDecimal("1200"), 0);
        dialog.invokeOperation("save");
        assertEquals("1200.00", ((Map<?, ?>) dialog.getReturnData()).get("adjustsumamout"));
        assertEquals(0, new BigDecimal("200").compareTo(Store.find("tcret_tdzzswp_edit_tp").get(0).getBigDecimal("postadjust")));
    }

    @Test
    void reliefDialogNeedsCodeAndReturnsSum() {
        LandPropertyHost.load("tdzzs-clear.json");
        FormView report = report();
        JSONObject params = new JSONObject();
        params.put("operation", "edit");
        // The relief dialog opens with one preloaded row. A new row without a relief code blocks
        // the save.
        new WpxsswJmMsgFormPlugin().showJmMsgMethod("tcret_wp#12#fptzz", params, report, new WpxsDeclarePlugin());
        FormView dialog = report.openShownForm("tcret_tdzzswp_jm_tz");
        assertEquals(1, dialog.getModel().getEntryRowCount("entity"));
        dialog.getModel().createNewEntryRow("entity");
        dialog.invokeOperation("save");
        assertEquals("error: “减免性质代码”为空，请填写。", dialog.getMessages().get(0));
        dialog.getModel().setValue("taxdeduction", 637413745869576192L, 1);
        dialog.getModel().setValue("jmse", new BigDecimal("10.50"), 1);
        dialog.invokeOperation("save");
        // The returned sum covers both rows: 50.50 minus the new row's 10.50 leaves 40.00 from the
        // preloaded row. Both rows are stored.
        assertEquals("50.50", ((Map<?, ?>) dialog.getReturnData()).get("adjustsumamout"));
        assertEquals(2, Store.find("tcret_wp_jm_entry_tp").size());
    }
}
