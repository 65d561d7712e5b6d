package kd.taxc.tcret.formplugin.zys.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Store;
import kd.taxc.tcret.Issue3Host;

class ZysRegisterImportPluginTest {

    @Test
    void importsKnownItemsAndRejectsUnknownOnesAndTheUnlicensedOrg() {
        Issue3Host.load("zys.json");
        // Bills naming an org meet the licence check, which refuses every org here; the other
        // bills start behind it and reach the plug-in's own checks.
        List<JSONObject> bills = Arrays.asList(
                bill("{'org':{'number':'T001'},'taxoffice':{'number':'TO-TY'},'startdate':'2026-01-01','enddate':'2026-12-31','entryentity':[{'taxitem':{'code':'ZYS-COAL'}}]}"),
                bill("{'taxoffice':{'number':'TO-TY'},'startdate':'2026-01-01','enddate':'2026-12-31','entryentity':[{'taxitem':{'code':'ZYS-SALT'}}]}"),
                bill("{'taxoffice':{'number':'TO-XX'},'startdate':'2026-01-01','enddate':'2026-12-31','entryentity':[{'taxitem':{'code':'ZYS-COAL'}}]}"),
                bill("{'taxoffice':{'number':'TO-TY'},'startdate':'2026-01-01','enddate':'2026-12-31','entryentity':[{'taxitem':{'code':'ZYS-IRON'}}]}"));
        ImportLogger logger = BatchImportPlugin.run("tcret_zys_register", bills);
        assertEquals(Arrays.asList("row 1: 组织“T001”的许可尚未激活。", "row 2: 税目ZYS-SALT不存在，请修改。", "row 3: 税务机关TO-XX不存在，请修改。"), logger.getMessages());
        List<DynamicObject> saved = Store.find("tcret_zys_register", new kd.bos.orm.query.QFilter("id", "!=", 7501L));
        assertEquals(1, saved.size());
        assertEquals("ZYS-IRON", saved.get(0).getDynamicObjectCollection("entryentity").get(0).getString("taxitem.code"));
    }

    private static JSONObject bill(String json) {
        return JSON.parseObject(json.replace('\'', '"'));
    }
}
