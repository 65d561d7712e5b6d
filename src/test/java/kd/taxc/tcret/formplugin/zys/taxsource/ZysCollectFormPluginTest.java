/*
 * Covers the zys collection bill: rows fetched from the rules once org, office, source and period
 * are set, the computed tax, and the list filtered by org and period. It also covers the header
 * fields refetch needs and the row checks of a batch import. Page tests set org and office inside
 * beginInit/endInit, then set source and start day, which starts the fetch. Import tests run
 * BatchImportPlugin over JSON bills, and each log line shows which row checks follow the org
 * message.
 */
package kd.taxc.tcret.formplugin.zys.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.mvc.form.FormView;
import kd.taxc.tcret.ResourceEnvHost;

class ZysCollectFormPluginTest {

    @Test
    void pickingTheSourceAndPeriodFetchesByTheRulesAndComputesTheTax() {
        ResourceEnvHost.load("zys.json");
        FormView view = ResourceEnvHost.open("tcret_zys_collect");
        IDataModel model = view.getModel();
        model.beginInit();
        model.setValue("org", 100001L);
        model.setValue("taxoffice", 5001L);
        model.endInit();
        model.setValue("taxsource", 7501L);
        // A mid-month start moves to the 1st. The fetch then fills one auto row from the rules,
        // next to one useradd row.
        model.setValue("skssqq", "2026-03-15");
        assertEquals("2026-03-01", model.getDataEntity().getString("skssqq"));
        assertEquals(2, model.getEntryRowCount("entryentity"));
        DynamicObject coal = model.getEntryEntity("entryentity").get(0);
        assertEquals("auto", coal.getString("datasource"));
        // compareTo ignores scale, so the fetched quantities and the computed ynse match whatever
        // scale they are stored with.
        assertEquals(0, new BigDecimal("150.50").compareTo(coal.getBigDecimal("xssl")));
        assertEquals(0, new BigDecimal("50").compareTo(coal.getBigDecimal("gjsl")));
        assertEquals(0, new BigDecimal("502.5").compareTo(coal.getBigDecimal("ynse")));
        assertEquals("useradd", model.getEntryEntity("entryentity").get(1).getString("datasource"));
        assertTrue(view.invokeOperation("save").isSuccess());
        // Both rows, fetched and hand-typed, are stored with the bill.
        assertEquals(2, Store.get("tcret_zys_collect", model.getDataEntity().getPkValue()).getDynamicObjectCollection("entryentity").size());

        // The list opened from the declaration for this org and period shows the saved bill.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("tcret_zys_collect");
        // The custom params filter the list to org 100001 and the tax period. A start of
        // 2026-04-01 matches no saved bill.
        parameter.getCustomParams().put("orgid", "100001");
        parameter.getCustomParams().put("taxType", "zys");
        parameter.getCustomParams().put("skssqq", "2026-03-01");
        parameter.getCustomParams().put("skssqz", "2026-03-31");
        ListView list = ListView.open(parameter);
        assertEquals(1, list.getBillList().queryBillDataCount());
        // The period cell joins start and end with a hyphen.
        assertEquals("2026-03-01-2026-03-31", list.getBillList().getCellValue(0, "skssqq"));
        parameter.getCustomParams().put("skssqq", "2026-04-01");
        assertEquals(0, ListView.open(parameter).getBillList().queryBillDataCount());
    }

    @Test
    void taxIncludedSalesLeaveOutTheVatAndRefetchKeepsTheHandAddedRow() throws Exception {
        ResourceEnvHost.load("zys.json");
        // Loads the extra data that source 7502 reads.
        Store.loadJson("src/test/resources/resource-env/zys-granite.json");
        FormView view = ResourceEnvHost.open("tcret_zys_collect");
        IDataModel model = view.getModel();
        // the licence stand-in refuses every org: the org is set behind its check, inside beginInit/endInit
        model.beginInit();
        model.setValue("org", 100001L);
        model.setValue("taxoffice", 5001L);
        model.endInit();
        model.setValue("taxsource", 7502L);
        model.setValue("skssqq", "2026-03-15");
        // the granite sales rule row is tax-included at 13%: 80000.50 / 1.13
        assertEquals("70796.90", model.getValue("xse", 0).toString());
        // After a hand-added row and newentry, refetch leaves the list as useradd then auto.
        // Hand-entered data survives, and the fetched row is rebuilt after it.
        model.createNewEntryRow("entryentity");
        view.invokeOperation("newentry");
        view.invokeOperation("refetch");
        assertEquals("[useradd, auto]", model.getEntryEntity("entryentity").stream().map(r -> r.getString("datasource")).collect(Collectors.toList()).toString());
    }

    @Test
    void refetchNeedsEveryHeaderField() {
        ResourceEnvHost.load("zys.json");
        FormView view = ResourceEnvHost.open("tcret_zys_collect");
        // On an empty page refetch is cancelled and returns null, with one tip per missing header
        // field in field order.
        assertNull(view.invokeOperation("refetch"));
        assertEquals(Arrays.asList("tip: “税务组织”为空。", "tip: 税源“所属税务机关”为空。", "tip: “税源编号”为空。",
                "tip: “税款所属期起”为空。", "tip: “税款所属期止”为空。"), view.getMessages());
    }

    @Test
    void importChecksEachRowAgainstTheRegisterAndItsLevy() {
        ResourceEnvHost.load("zys.json");
        // Every org fails the licence check here; its message comes first and the plug-in's own
        // row checks follow in the same log line.
        JSONObject bill = JSON.parseObject(("{'org':{'number':'T001'},'taxoffice':{'number':'TO-TY'},'taxsource':{'number':'ZR-1'},"
                + "'skssqq':'2026-03-01','skssqz':'2026-03-31','entryentity':[{'taxitem':{'code':'ZYS-COAL'},'levy':'cljz','xse':100},"
                + "{'taxitem':{'code':'ZYS-IRON'},'levy':'cljz','taxdeduction':{'number':'06049901'},'jmsxse':1,'jmsxssl':1,'jzbl':2}]}").replace('\'', '"'));
        // A bill lacking a must-input header field (the tax office) is refused by the host.
        JSONObject noOffice = JSON.parseObject(("{'org':{'number':'T001'},'taxsource':{'number':'ZR-1'},'skssqq':'2026-03-01',"
                + "'skssqz':'2026-03-31','entryentity':[{'taxitem':{'code':'ZYS-COAL'},'levy':'cljz'}]}").replace('\'', '"'));
        // Each bill gets one log line, numbered by its first entry row. The first bill's two
        // entries take rows 1 and 2, so the second bill's line is row 3.
        ImportLogger logger = BatchImportPlugin.run("tcret_zys_collect", Arrays.asList(bill, noOffice));
        // Row 1 gives xse on a cljz item. Row 2 gives jmsxse, a relief code not allowed for it,
        // and jzbl 2 outside 0 < jzbl ≤ 1, so row 2 collects three messages.
        assertEquals(Arrays.asList("row 1: 组织“T001”的许可尚未激活。"
                + "“单据体”第“1”行，税目的计征方式为“从量计征”，无需填写“销售额”、“准予扣减的外购应税产品购进金额”、“准予扣除的运杂费”、“减免税销售额”。"
                + "“单据体”第“2”行，税目的计征方式为“从量计征”，无需填写“销售额”、“准予扣减的外购应税产品购进金额”、“准予扣除的运杂费”、“减免税销售额”。"
                + "“单据体”第“2”行，该“减免政策代码”不可选择，请重新填写。"
                + "“单据体”第“2”行，已选择“减免政策代码”，请填写“减征比例”，取值范围：0＜减征比例≤1。", "row 3: taxoffice: must be entered"), logger.getMessages());
        // Neither bill is stored.
        assertTrue(Store.find("tcret_zys_collect").isEmpty());
    }

    @Test
    void importTakesAZeroWrittenWithDecimalsAsEmpty() {
        ResourceEnvHost.load("zys.json");
        // The org's licence message still rejects the bill; no row message may follow it.
        JSONObject bill = JSON.parseObject(("{'org':{'number':'T001'},'taxoffice':{'number':'TO-TY'},'taxsource':{'number':'ZR-1'},"
                + "'skssqq':'2026-03-01','skssqz':'2026-03-31','entryentity':[{'taxitem':{'code':'ZYS-COAL'},'levy':'cljz','xse':'0.00'}]}").replace('\'', '"'));
        // An xse of 0.00 counts as empty, so the cljz row raises no sales message.
        ImportLogger logger = BatchImportPlugin.run("tcret_zys_collect", Collections.singletonList(bill));
        assertEquals(Collections.singletonList("row 1: 组织“T001”的许可尚未激活。"), logger.getMessages());
    }

    @Test
    void importTakesARegisterWithTwoItemsOfOneCode() {
        ResourceEnvHost.load("zys.json");
        // Taiyuan's own item list repeats Shanxi's coal code, and the register lists both items.
        DynamicObject city = BusinessDataServiceHelper.newDynamicObject("tpo_zys_taxitem");
        // A second item list adds item 7301 with the coal code, and register 7501 gains 7301, so
        // one code now matches two register items.
        city.set("admindivision", 1101L);
        DynamicObject coal = city.getDynamicObjectCollection("entryentity").addNew();
        coal.set("id", 7301L);
        coal.set("code", "ZYS-COAL");
        Store.save(city);
        DynamicObject register = Store.get("tcret_zys_register", 7501L);
        register.getDynamicObjectCollection("entryentity").addNew().set("taxitem", 7301L);
        Store.save(register);
        JSONObject bill = JSON.parseObject(("{'org':{'number':'T001'},'taxoffice':{'number':'TO-TY'},'taxsource':{'number':'ZR-1'},"
                + "'skssqq':'2026-03-01','skssqz':'2026-03-31','entryentity':[{'taxitem':{'code':'ZYS-COAL'},'levy':'cljz'}]}").replace('\'', '"'));
        ImportLogger logger = BatchImportPlugin.run("tcret_zys_collect", Collections.singletonList(bill));
        // Two items sharing one code still count as a match, so only the org message is logged.
        assertEquals(Collections.singletonList("row 1: 组织“T001”的许可尚未激活。"), logger.getMessages());
    }

    @Test
    void importLogsARowWithoutATaxItemAsAMismatch() {
        ResourceEnvHost.load("zys.json");
        JSONObject bill = JSON.parseObject(("{'org':{'number':'T001'},'taxoffice':{'number':'TO-TY'},'taxsource':{'number':'ZR-1'},"
                + "'skssqq':'2026-03-01','skssqz':'2026-03-31','entryentity':[{'levy':'cljz'}]}").replace('\'', '"'));
        ImportLogger logger = BatchImportPlugin.run("tcret_zys_collect", Collections.singletonList(bill));
        // A row without taxitem gets the mismatch message, appended to the same log line after the
        // org message.
        assertEquals(Collections.singletonList("row 1: 组织“T001”的许可尚未激活。税目和“税源登记信息”中的“税目”中不匹配。"), logger.getMessages());
    }
}
