package kd.taxc.tcret.formplugin.zys.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.taxc.tcret.Issue3Host;

class ZysCollectFormPluginTest {

    @Test
    void pickingTheSourceAndPeriodFetchesByTheRulesAndComputesTheTax() {
        Issue3Host.load("zys.json");
        FormView view = Issue3Host.open("tcret_zys_collect");
        IDataModel model = view.getModel();
        model.beginInit();
        model.setValue("org", 100001L);
        model.setValue("taxoffice", 5001L);
        model.endInit();
        model.setValue("taxsource", 7501L);
        model.setValue("skssqq", "2026-03-15");
        assertEquals("2026-03-01", model.getDataEntity().getString("skssqq"));
        assertEquals(2, model.getEntryRowCount("entryentity"));
        DynamicObject coal = model.getEntryEntity("entryentity").get(0);
        assertEquals("auto", coal.getString("datasource"));
        assertEquals(0, new BigDecimal("150.50").compareTo(coal.getBigDecimal("xssl")));
        assertEquals(0, new BigDecimal("50").compareTo(coal.getBigDecimal("gjsl")));
        assertEquals(0, new BigDecimal("502.5").compareTo(coal.getBigDecimal("ynse")));
        assertEquals("useradd", model.getEntryEntity("entryentity").get(1).getString("datasource"));
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals(2, Store.get("tcret_zys_collect", model.getDataEntity().getPkValue()).getDynamicObjectCollection("entryentity").size());
    }
}
