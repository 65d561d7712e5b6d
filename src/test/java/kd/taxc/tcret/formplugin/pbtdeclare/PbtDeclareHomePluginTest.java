package kd.taxc.tcret.formplugin.pbtdeclare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

class PbtDeclareHomePluginTest {

    // Org 100001 declares with the zero-declaration parameter on: the home page then checks the
    // org (zeroDeclareCheck) without the licence, and its items are the stamp-duty ones.
    @Test
    void newDeclarationRunsTheEngineAndShowsTheReport() throws Exception {
        PbtHome.load("home");
        FormView home = PbtHome.open("orgid", "100001", "declaremonth", "2026-05-31");
        // The user's mistake: a month before the declaration began is refused and set back (the
        // set-back month makes a new empty declaration, as any month change does).
        home.getModel().setValue("declaremonth", "2021-05-01");
        assertEquals("error: 财产和行为税纳税申报从2021年6月1日开始执行。", home.getMessages().get(0));
        assertEquals("2026-05-31", home.getPageCache().get("declaremonth"));
        String sbbid = home.getPageCache().get("sbbid");
        List<DynamicObject> mains = Store.find("tcret_declare_main_tp", new QFilter("sbbid", "=", Long.valueOf(sbbid)));
        assertEquals(1, mains.size());
        assertEquals("1", mains.get(0).getString("status"));
        assertEquals("tcret_pbt_declareitem", PbtHome.page(home).getFormShowParameter().getFormId());

        FormView page1 = PbtHome.pickAllItems(home);
        assertEquals("yhsac", page1.getModel().getValue("taxtype", 0));
        home.itemClick("toolbarap", "next");

        // The stamp-duty engine bound the per-time source to the declaration, the main record
        // reached step 2 with its item, and page 2 shows the report of that declaration.
        DynamicObject source = Store.get("tcret_yhs_tax_source_info_tp", 801L);
        assertEquals(Long.parseLong(sbbid), source.getLong("sbbid"));
        DynamicObject main = Store.find("tcret_declare_main_tp", new QFilter("sbbid", "=", Long.valueOf(sbbid))).get(0);
        assertEquals("2", main.getString("status"));
        assertEquals("yhsac", main.getDynamicObjectCollection("entryentity").get(0).getString("taxtype"));
        assertEquals("2", home.getPageCache().get("focuspage"));
        FormShowParameter report = PbtHome.page(home).getFormShowParameter();
        assertEquals("bdtaxr_declare_report", report.getFormId());
        assertTrue(report.<String>getCustomParam("declareRequestData").contains("\"skssqq\":\"2026-05-10\""));
    }
}
