/*
 * Exercises the water source bill through its page, its list and direct save and delete
 * operations, all on data from water.json. Page tests go through openBehindLicence and fill. fill
 * supplies every field a save needs, with dates deliberately off month boundaries. Operation tests
 * build bills with source() and send them through save(). The checks cover snapping dates to whole
 * months, the change form opened after saving, the rate range, period overlap per source number,
 * the cancelled-source rule and the reference check on delete.
 */
package kd.taxc.tcret.formplugin.taxsource.watersource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.tcret.ResourceEnvHost;

class WaterSourceInfoFormPluginTest {

    /** The default org the plug-in sets is refused by the licence check; the test then sets org,
     *  office and deadline inside beginInit/endInit, as a licensed host would have defaulted them. */
    private static FormView openBehindLicence() {
        ResourceEnvHost.load("water.json");
        FormView view = ResourceEnvHost.open("tcret_water_source");
        // The licence check rejects the default org, so the page opens with org empty and the
        // refusal as its first message.
        assertNull(view.getModel().getValue("org"));
        assertEquals("error: 当前组织未获得应用许可，无法使用。", view.getMessages().get(0));
        IDataModel model = view.getModel();
        model.beginInit();
        model.setValue("org", 100001L);
        model.setValue("taxauthority", 5001L);
        model.setValue("jnqx", "aysb");
        model.endInit();
        return view;
    }

    /**
     * The dates are mid-month so the test can see the page snap the start to the 1st and the end
     * to the month's last day. A syse of 1.5 lies inside the allowed range.
     */
    private static void fill(IDataModel model) {
        model.setValue("number", "WS-1");
        model.setValue("qsxkzblqk", "0");
        model.setValue("syyxqq", "2026-01-15");
        model.setValue("syyxqz", "2026-06-10");
        model.setValue("syse", new BigDecimal("1.5"));
        model.setValue("wblqsxkabzslbsjs", BigDecimal.ONE);
        model.setValue("hlshl", new BigDecimal("0.05"));
    }

    @Test
    void savesChangesTheSourceAndListsItsRange() {
        FormView view = openBehindLicence();
        IDataModel model = view.getModel();
        // The org picker offers only 100001, and with office 5001 set the industry picker offers
        // only 601.
        List<Long> orgs = view.pickF7("org", 0).stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        assertEquals(Arrays.asList(100001L), orgs);
        List<Long> industries = view.pickF7("qyshy", 0).stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        assertEquals(Arrays.asList(601L), industries);
        fill(model);
        model.setValue("qyshy", 601L);
        // Choosing industry 601 disables tsyslb.
        assertEquals(Boolean.FALSE, view.isEnabled("tsyslb"));
        assertEquals("2026-01-01", model.getDataEntity().getString("syyxqq"));
        // 2026-06-10 becomes June's last day. Only the prefix is compared, because the stored
        // string may carry a time part.
        assertTrue(model.getDataEntity().getString("syyxqz").startsWith("2026-06-30"));

        // The bgsy toolbar item saves the bill, then opens a change form of the same type seeded
        // from it.
        view.itemClick("tbmain", "bgsy", "save");
        Object pk = model.getDataEntity().getPkValue();
        assertEquals("WS-1", Store.get("tcret_water_source", pk).getString("number"));
        // Once stored, the bill reopens with the tax office locked.
        assertEquals(Boolean.FALSE, ResourceEnvHost.openStored("tcret_water_source", pk).isEnabled("taxauthority"));
        FormView change = view.openShownForm("tcret_water_source");
        assertEquals("WS-1", change.getModel().getValue("number"));
        // The change starts the day after the saved end of 2026-06-30, so on 2026-07-01, and
        // leaves its own end empty.
        assertEquals("2026-07-01", change.getModel().getDataEntity().getString("syyxqq"));
        assertNull(change.getModel().getValue("syyxqz"));

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("tcret_water_source");
        ListView list = ListView.open(parameter);
        // The list joins start and end into one cell with a tilde.
        assertEquals("2026-01-01~2026-06-30", list.getBillList().getCellValue(0, "syyxqq"));
    }

    @Test
    void f7NeedsTheOfficeAndChangeRefusesACancelledSource() {
        ResourceEnvHost.load("water.json");
        FormView fresh = ResourceEnvHost.open("tcret_water_source");
        // With the office cleared, the industry picker refuses. The licence message holds index 0,
        // so this error sits at index 1.
        fresh.getModel().setValue("taxauthority", null);
        assertNull(fresh.pickF7("qyshy", 0));
        assertEquals("error: 请先填写”税务机关“。", fresh.getMessages().get(1));

        FormView view = openBehindLicence();
        fill(view.getModel());
        // A cancellation date replaces the end of the period with that day.
        view.getModel().setValue("syxxzxrq", "2026-05-31");
        assertEquals("2026-05-31", view.getModel().getDataEntity().getString("syyxqz"));
        // A cancelled source cannot be changed, and the refusal also keeps the bill from being
        // stored.
        view.itemClick("tbmain", "bgsy", "save");
        assertEquals("error: 税源已注销，请勿变更。", view.getMessages().get(view.getMessages().size() - 1));
        assertTrue(Store.find("tcret_water_source").isEmpty());
    }

    @Test
    void saveChecksRateDatesAndOverlapAndDeleteChecksReferences() {
        ResourceEnvHost.load("water.json");
        DynamicObject source = source("2026-01-01", "2026-06-30", "0");
        // A rate of 0 falls outside 0 < syse ≤ 100.
        assertEquals(Arrays.asList("适用税额需满足条件：0＜录入值≤100。"), save(source).getErrors());
        // 100 sits on the inclusive upper bound and passes, which leaves only the first-of-month
        // rule to fail on the 2nd.
        source.set("syse", new BigDecimal("100"));
        source.set("syyxqq", kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate("2026-01-02"));
        assertEquals(Arrays.asList("税源有效期起只能选择月初1号。"), save(source).getErrors());
        source.set("syyxqq", kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate("2026-01-01"));
        assertTrue(save(source).isSuccess());
        // The same number WS-1 with 2026-06-01 to 2026-12-31 overlaps the stored 2026-01-01 to
        // 2026-06-30 in June. Its rate of 2 is valid, so the overlap is the only error.
        assertEquals(Arrays.asList("“税源编号：WS-1” 已存在税源有效期起止时间重合的数据，请修改。"),
                save(source("2026-06-01", "2026-12-31", "2")).getErrors());

        // A declaration detail whose value is the source id as a string counts as a reference. It
        // blocks deletion until it is removed.
        DynamicObject detail = new DynamicObject(new DynamicObjectType("tpo_declare_detail_tsd"));
        detail.set("value", String.valueOf(source.getPkValue()));
        Store.save(detail);
        OperationResult refused = OperationServiceHelper.executeOperate("delete", "tcret_water_source", new Object[] {source.getPkValue()}, OperateOption.create());
        assertEquals(Arrays.asList("数据被引用无法删除。"), refused.getErrors());
        Store.delete("tpo_declare_detail_tsd", detail.getPkValue());
        assertTrue(OperationServiceHelper.executeOperate("delete", "tcret_water_source", new Object[] {source.getPkValue()}, OperateOption.create()).isSuccess());
        assertTrue(Store.find("tcret_water_source").isEmpty());
    }

    @Test
    void aBatchChecksEverySourceAfterAFailingOne() {
        ResourceEnvHost.load("water.json");
        DynamicObject second = source("2026-01-01", "2026-06-30", "0");
        second.set("number", "WS-2");
        // Both bills carry rate 0 and each gets its own error, so validation goes on past the
        // first failure. Neither bill is stored.
        OperationResult r = OperationServiceHelper.executeOperate("save", "tcret_water_source",
                new DynamicObject[] {source("2026-01-01", "2026-06-30", "0"), second}, OperateOption.create());
        assertEquals(Arrays.asList("适用税额需满足条件：0＜录入值≤100。", "适用税额需满足条件：0＜录入值≤100。"), r.getErrors());
        assertTrue(Store.find("tcret_water_source").isEmpty());
    }

    /**
     * Builds an unsaved source for org 100001 with the given period and rate, numbered WS-1 unless
     * the caller overwrites it.
     */
    private static DynamicObject source(String from, String to, String syse) {
        DynamicObject o = new DynamicObject(new DynamicObjectType("tcret_water_source"));
        o.set("number", "WS-1");
        o.set("org", Store.get("bos_org", 100001L));
        o.set("jnqx", "aysb");
        o.set("syse", new BigDecimal(syse));
        o.set("wblqsxkabzslbsjs", BigDecimal.ONE);
        o.set("hlshl", BigDecimal.ZERO);
        o.set("syyxqq", kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate(from));
        o.set("syyxqz", kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate(to));
        return o;
    }

    /**
     * Runs save on one bill and returns the result so the caller can read its errors.
     */
    private static OperationResult save(DynamicObject o) {
        return OperationServiceHelper.executeOperate("save", "tcret_water_source", new DynamicObject[] {o}, OperateOption.create());
    }
}
