/*
 * Tests the batch import of two land and property base-data forms through BatchImportPlugin.run,
 * which takes JSON rows, saves the rows that pass to Store and returns an ImportLogger. The logger
 * holds one message per refused row, listing every fault of that row. Each test first loads
 * import.json, so the tax offices and property types that the rows name by number (TO-1, TO-2,
 * LVAT-fclx-01) come from that file. Store.find then shows what the import kept.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.host.Store;
import kd.taxc.tcret.LandPropertyHost;

class BaseDataImportTest {

    @Test
    void landLevelRowsNeedAnEnabledOfficeAndANonNegativeStandard() {
        // The saved-count asserts below rely on this load leaving no earlier rows of these forms
        // in the store.
        LandPropertyHost.load("import.json");
        ImportLogger log = BatchImportPlugin.run("tcret_land_level", Arrays.asList(
                JSON.parseObject("{\"number\":\"L1\",\"group\":{\"number\":\"TO-1\"},\"taxstandard\":\"1200.50\"}"),
                JSON.parseObject("{\"number\":\"L2\",\"group\":{\"number\":\"TO-2\"},\"taxstandard\":\"-3\"}"),
                JSON.parseObject("{\"number\":\"L3\",\"group\":{\"number\":\"TO-9\"},\"taxstandard\":\"x\"}")));
        // Only rows 2 and 3 are logged, each fault on its own line. TO-2 exists but is not
        // enabled, and -3 is below zero. TO-9 is unknown, and "x" is not a number. Rows count from
        // 1, so L1 passes without a message.
        assertEquals(Arrays.asList(
                "row 2: 税务机关未启用：编码“TO-2”。\n税额标准输入值要≥0。\n",
                "row 3: 税务机关数据不存在，编码“TO-9”。\n税额标准（元/平方米）：格式不正确\n"), log.getMessages());
        List<DynamicObject> saved = Store.find("tcret_land_level");
        assertEquals(1, saved.size());
        assertEquals(new BigDecimal("1200.50"), saved.get(0).getBigDecimal("taxstandard"));
        // The office reference is resolved from its number TO-1 to its stored id 5001.
        assertEquals(5001L, saved.get(0).getLong("group.id"));
    }

    @Test
    void propertyTypeMustBeALandVatTypeWithARateFromZeroToOne() {
        LandPropertyHost.load("import.json");
        ImportLogger log = BatchImportPlugin.run("tcret_fclxzm", Arrays.asList(
                JSON.parseObject("{\"fclxmc\":{\"number\":\"LVAT-fclx-01\"},\"group\":{\"number\":\"TO-1\"},\"yzl\":\"1\"}"),
                JSON.parseObject("{\"fclxmc\":{\"number\":\"LVAT-fclx-09\"},\"group\":{\"number\":\"TO-1\"},\"yzl\":\"1.5\"}")));
        assertEquals(Arrays.asList("row 2: “房产类型”数据不存在：编码LVAT-fclx-09。\n0≤“预征率”≤1。\n"), log.getMessages());
        List<DynamicObject> saved = Store.find("tcret_fclxzm");
        assertEquals(1, saved.size());
        // compareTo rather than equals, so the scale of the stored rate (1 against 1.00) does not
        // matter.
        assertEquals(0, BigDecimal.ONE.compareTo(saved.get(0).getBigDecimal("yzl")));
    }

    @Test
    void aRowWithoutTypeOrOfficeIsLoggedAndTheOthersAreSaved() {
        LandPropertyHost.load("import.json");
        ImportLogger log = BatchImportPlugin.run("tcret_fclxzm", Arrays.asList(
                JSON.parseObject("{\"group\":{\"number\":\"TO-1\"},\"yzl\":\"0.5\"}"),
                JSON.parseObject("{\"fclxmc\":{\"number\":\"LVAT-fclx-01\"},\"group\":{\"number\":\"TO-1\"},\"yzl\":\"1\"}")));
        // A row with no fclxmc object still reaches the type lookup, and its message shows the
        // missing code as null. The second row is still saved.
        assertEquals(Arrays.asList("row 1: “房产类型”数据不存在：编码null。\n"), log.getMessages());
        assertEquals(1, Store.find("tcret_fclxzm").size());
        log = BatchImportPlugin.run("tcret_land_level", Arrays.asList(
                JSON.parseObject("{\"number\":\"L1\",\"taxstandard\":\"1\"}"),
                JSON.parseObject("{\"number\":\"L2\",\"group\":{\"number\":\"TO-1\"},\"taxstandard\":\"1\"}")));
        // The same holds for a missing group: the office lookup logs the code as null, and L2
        // alone is saved.
        assertEquals(Arrays.asList("row 1: 税务机关数据不存在，编码“null”。\n"), log.getMessages());
        assertEquals(1, Store.find("tcret_land_level").size());
    }
}
