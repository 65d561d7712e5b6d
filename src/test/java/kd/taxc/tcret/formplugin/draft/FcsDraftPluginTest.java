package kd.taxc.tcret.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.taxc.tcret.TestStore;

class FcsDraftPluginTest {

    @Test
    void houseTaxDraftCalculatesTheMonthOfTheHouseByItsValue() throws Exception {
        TestStore.load(100001L, "src/test/resources/issue8/draft.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcret_fcs_price_taxdraft");
        // opened with its org, so it starts behind the licence check of a change of org
        parameter.getCustomParams().put("org", 100001L);
        parameter.getCustomParams().put("accountorg", 200001L);
        parameter.getCustomParams().put("taxoffice", 5001L);
        parameter.getCustomParams().put("collectiondate", "2026-01-15");
        FormView view = FormView.open(parameter);
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        // 1 200 000 x 70 % / 12 months x 1.2 %
        assertEquals(1, rows.size());
        assertEquals(0, new BigDecimal("70000").compareTo(rows.get(0).getBigDecimal("taxbasis")));
        assertEquals(0, new BigDecimal("840").compareTo(rows.get(0).getBigDecimal("ybtse")));

        // the user marks the org a small low-profit enterprise: the draft is recalculated with half relieved
        view.getModel().setValue("isxxwlqy", "1");
        rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals(0, new BigDecimal("420").compareTo(rows.get(0).getBigDecimal("currentjmamount")));
        assertEquals(0, new BigDecimal("420").compareTo(rows.get(0).getBigDecimal("ybtse")));
    }
}
