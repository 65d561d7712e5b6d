/*
 * Opens the tdzzs declaration pages for org 100001 and project 3001 and checks what picking a
 * start day does. The period is widened, details are fetched into temporary tables tagged with the
 * page's cached sbbid, and save writes a tcvat_nsrxx row. Each test reloads tdzzs-declare.json, so
 * saved rows do not leak between tests.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tcret.LandPropertyHost;
import kd.taxc.tcret.common.utils.EngineUtils;

class TdzzsDeclarePagesTest {

    /**
     * Sets org, project and start day in that order. The tests read the derived end day and the
     * fetched details straight after, so both come out of these calls.
     */
    private static FormView page(String formId, String day) {
        FormView page = LandPropertyHost.form(formId);
        page.getModel().setValue("org", 100001L);
        page.getModel().setValue("tdzzsxm", 3001L);
        page.getModel().setValue("skssqq", day);
        return page;
    }

    @Test
    void tailPlatePageFetchesItsRulesAndSaves() {
        LandPropertyHost.load("tdzzs-declare.json");
        FormView page = page("declare_latwp", "2026-08-15");
        // The quarterly project widens the picked day to its quarter.
        assertEquals("2026-09-30", page.getModel().getDataEntity().getString("skssqz"));
        List<DynamicObject> details = Store.find("tcret_tdzzs_wp_det_tp");
        assertEquals(1, details.size());
        // Only the Q3 ledger of the project counts: 150000 tax included at 9% gives 137614.68.
        assertEquals(0, new BigDecimal("150000").compareTo(details.get(0).getBigDecimal("fetchamount")));
        // 150000 / 1.09 = 137614.678…, kept to two places as 137614.68. assertEquals on BigDecimal
        // also demands scale 2 here.
        assertEquals(new BigDecimal("137614.68"), details.get(0).getBigDecimal("amount"));
        assertEquals(page.getPageCache().get("sbbid"), details.get(0).getString("sbbid"));

        // Saving records one declaration row of type latwp that points at source 3001.
        assertTrue(page.invokeOperation("save").isSuccess());
        DynamicObject nsrxx = Store.find("tcvat_nsrxx").get(0);
        assertEquals("latwp", nsrxx.getString("type"));
        assertEquals(3001L, nsrxx.getLong("taxsourceid"));
    }

    @Test
    void prepayPageRefusesSaveAfterClearanceAndPrepayEngineFetches() {
        LandPropertyHost.load("tdzzs-declare.json");
        // The prepay page refuses to save because the project's clearance source is already
        // cleared, and no declaration row is written.
        FormView page = page("declare_latyj", "2026-08-15");
        page.invokeOperation("save");
        assertEquals("error: 该项目的“清算税源”已完成清算，请选择“尾盘税源表”进行“税源采集”。", page.getMessages().get(0));
        assertTrue(Store.find("tcvat_nsrxx").isEmpty());

        // Nothing in the tree starts the prepay engine: it is run as EngineUtils' outside caller would.
        EngineModel model = new EngineModel("100001", "2026-07-01", "2026-09-30");
        // FromClass picks the engine to run, yjxm names project 3001, and sbbid ties the fetched
        // details to the refused page's id.
        model.getCustom().put("FromClass", "TdzzsYjAutoCollectEngine");
        model.addCustom("yjxm", 3001L);
        model.addCustom("sbbid", page.getPageCache().get("sbbid"));
        EngineUtils.execute(Collections.singletonList(model));
        List<DynamicObject> details = Store.find("tcret_tdzzs_yj_det_tp");
        assertEquals(1, details.size());
        // The prepay detail keeps the 150000 ledger figure at scale 2, with no 9% division as on
        // the tail-plate page.
        assertEquals(new BigDecimal("150000.00"), details.get(0).getBigDecimal("amount"));
    }

    @Test
    void clearancePageChecksPeriodOrderAndPickerNeedsOrg() {
        LandPropertyHost.load("tdzzs-declare.json");
        FormView qs = page("declare_latqs", "2026-08-15");
        // An end day before the 2026-08-15 start is refused with a tip and cleared from the model.
        qs.getModel().setValue("skssqz", "2026-07-15");
        assertEquals("tip: 所属税期填写不正确。", qs.getMessages().get(0));
        assertNull(qs.getModel().getValue("skssqz"));
        // A valid end day opens the declaration template of type latqs and leaves a non-empty
        // sbbid in the page cache.
        qs.getModel().setValue("skssqz", "2026-12-31");
        assertEquals("latqs", qs.getShownForms().get(qs.getShownForms().size() - 1).getCustomParam("templatetype"));
        assertFalse(qs.getPageCache().get("sbbid").isEmpty());

        // Opening the project picker before any org is chosen cancels it with a tip.
        FormView zr = LandPropertyHost.form("declare_latzrjf");
        assertNull(zr.pickF7("tdzzsxm", 0), "the picker is cancelled");
        assertEquals("tip: 请先选择税务组织", zr.getMessages().get(0));
    }
}
