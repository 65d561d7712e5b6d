/*
 * Checks the resource-tax registration import at two levels: a full batch import of four JSON
 * bills, and the plug-in's non-public validData called directly by reflection. validData takes a
 * list of ImportBillData and a logger. It logs unknown tax items and tax offices for each row,
 * drops those rows from the list, and writes the resolved item id into the JSON of the rows it
 * keeps. The second test adds another enabled item list whose code repeats a known one, and shows
 * that a different code still resolves.
 */
package kd.taxc.tcret.formplugin.zys.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.ResourceEnvHost;

class ZysRegisterImportPluginTest {

    @Test
    void importsKnownItemsAndRejectsUnknownOnesAndTheUnlicensedOrg() throws Exception {
        ResourceEnvHost.load("zys.json");
        // Every bill meets the licence check: the stand-in refuses every org, and a bill without
        // an org cannot be licensed, so each is logged failed and none is saved.
        List<JSONObject> bills = Arrays.asList(
                bill("{'org':{'number':'T001'},'taxoffice':{'number':'TO-TY'},'startdate':'2026-01-01','enddate':'2026-12-31','entryentity':[{'taxitem':{'code':'ZYS-COAL'}}]}"),
                bill("{'taxoffice':{'number':'TO-TY'},'startdate':'2026-01-01','enddate':'2026-12-31','entryentity':[{'taxitem':{'code':'ZYS-SALT'}}]}"),
                bill("{'taxoffice':{'number':'TO-XX'},'startdate':'2026-01-01','enddate':'2026-12-31','entryentity':[{'taxitem':{'code':'ZYS-COAL'}}]}"),
                bill("{'taxoffice':{'number':'TO-TY'},'startdate':'2026-01-01','enddate':'2026-12-31','entryentity':[{'taxitem':{'code':'ZYS-IRON'}}]}"));
        // Each logged message starts with the 1-based position of its bill in the list passed in.
        ImportLogger logger = BatchImportPlugin.run("tcret_zys_register", bills);
        assertEquals(Arrays.asList("row 1: 组织“T001”的许可尚未激活。", "row 2: 组织“”不存在。", "row 3: 组织“”不存在。", "row 4: 组织“”不存在。"), logger.getMessages());
        // None of the four bills was saved, so the one registration found is one the loaded
        // zys.json data already holds.
        assertEquals(1, Store.find("tcret_zys_register").size());

        // The plug-in's own checks start behind the licence check: its validData, which the base's
        // check guards, on the last three bills.
        List<ImportBillData> behind = new ArrayList<>();
        for (int i = 1; i < bills.size(); i++) {
            // Row numbers go in as i + 1, the same numbers the batch run gave these bills, so
            // messages from both runs line up.
            behind.add(new ImportBillData(bills.get(i), i + 1));
        }
        ImportLogger own = new ImportLogger();
        // validData is not public, so it is found by its exact parameter types and opened with
        // setAccessible before it is invoked.
        Method validData = ZysRegisterImportPlugin.class.getDeclaredMethod("validData", List.class, ImportLogger.class);
        validData.setAccessible(true);
        validData.invoke(new ZysRegisterImportPlugin(), behind, own);
        assertEquals(Arrays.asList("row 2: 税目ZYS-SALT不存在，请修改。", "row 3: 税务机关TO-XX不存在，请修改。"), own.getMessages());
        // validData removes failing rows from the list it is given; only the ZYS-IRON bill is
        // left, and its item code has been resolved in place to id 7102.
        assertEquals(1, behind.size());
        assertEquals(7102L, behind.get(0).getData().getJSONArray("entryentity").getJSONObject(0).getJSONObject("taxitem").getLongValue("id"));

        // A row without a tax item is logged as unknown instead of ending the import.
        List<ImportBillData> noItem = new ArrayList<>(Arrays.asList(new ImportBillData(bill("{'taxoffice':{'number':'TO-TY'},'startdate':'2026-01-01','entryentity':[{}]}"), 1)));
        ImportLogger noItemLog = new ImportLogger();
        validData.invoke(new ZysRegisterImportPlugin(), noItem, noItemLog);
        // With no taxitem on the row, the message carries an empty code.
        assertEquals(Arrays.asList("row 1: 税目不存在，请修改。"), noItemLog.getMessages());
    }

    @Test
    void aCodeRepeatedByTheCitysItemListStillImports() throws Exception {
        ResourceEnvHost.load("zys.json");
        // Taiyuan's own item list repeats Shanxi's coal code: both lists belong to the province.
        DynamicObject city = BusinessDataServiceHelper.newDynamicObject("tpo_zys_taxitem");
        // Only the division, start date, enable flag and one entry code are set; the list has no
        // end date.
        city.set("admindivision", 1101L);
        city.set("startdate", DateUtils.stringToDate("2020-01-01"));
        city.set("enable", "1");
        city.getDynamicObjectCollection("entryentity").addNew().set("code", "ZYS-COAL");
        // Saved before validData runs, so the extra list is present when the item codes are looked
        // up.
        Store.save(city);
        List<ImportBillData> rows = new ArrayList<>(Arrays.asList(new ImportBillData(
                bill("{'taxoffice':{'number':'TO-TY'},'startdate':'2026-01-01','enddate':'2026-12-31','entryentity':[{'taxitem':{'code':'ZYS-IRON'}}]}"), 1)));
        ImportLogger own = new ImportLogger();
        Method validData = ZysRegisterImportPlugin.class.getDeclaredMethod("validData", List.class, ImportLogger.class);
        validData.setAccessible(true);
        validData.invoke(new ZysRegisterImportPlugin(), rows, own);
        assertEquals(0, own.getMessages().size());
        // ZYS-IRON still resolves to 7102 and nothing is logged, so the repeated ZYS-COAL code
        // does not make the lookup fail for this bill.
        assertEquals(7102L, rows.get(0).getData().getJSONArray("entryentity").getJSONObject(0).getJSONObject("taxitem").getLongValue("id"));
    }

    private static JSONObject bill(String json) {
        // Lets the JSON be written with single quotes inside Java strings; every single quote
        // becomes a double quote, so no value in these bills may contain an apostrophe.
        return JSON.parseObject(json.replace('\'', '"'));
    }
}
