/*
 * Tests the pollution base data bill tcret_pollution_basedata on data that ResourceEnvHost loads
 * from hbs.json. It covers defaults filled from the org, rounding of the period to whole months,
 * entry row pickers that depend on the category, confirm dialogs for mixed categories and category
 * switches, and the save validator. Forms are opened through ResourceEnvHost.open. answerConfirm
 * resumes or drops the action that raised a confirm.
 */
package kd.taxc.tcret.formplugin.taxsource.hbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.dataentity.OperateOption;
import kd.taxc.tcret.ResourceEnvHost;

class PollutionBaseDataBillPluginTest {

    @Test
    void newBillDefaultsRowsAndSavesAfterTheMixedCategoryConfirm() {
        ResourceEnvHost.load("hbs.json");
        FormView view = ResourceEnvHost.open("tcret_pollution_basedata");
        IDataModel model = view.getModel();
        model.setValue("org", 100001L);
        // Choosing the org fills the address field and the tax office 5001 from the org's data,
        // and the permit picker offers the org's permit.
        assertEquals("1 River Road", model.getValue("scjyszx"));
        assertEquals(5001L, model.getDataEntity().getLong("pfksszgswjg.id"));
        assertEquals(9101L, view.pickF7("pwxkznum", 0).get(0).getLong("id"));
        model.setValue("startdate", "2026-01-15");
        // A mid-month start moves to the first day of its month, and the end moves to the last day
        // of its month.
        model.setValue("enddate", "2026-06-10");
        assertEquals("2026-01-01", model.getDataEntity().getString("startdate"));
        assertEquals("2026-06-30", model.getDataEntity().getString("enddate"));

        model.createNewEntryRow("entryentity");
        // The name picker is refused with a tip until the row has a category.
        assertNull(view.pickF7("wrwmc", 0));
        assertEquals("tip: 请先选择污染物类别", view.getMessages().get(0));
        // Choosing this category also fills swrwzl with the entry numbered 408.
        model.setValue("wrwlb", 1215008151309769729L, 0);
        assertEquals("408", ((DynamicObject) model.getValue("swrwzl", 0)).getString("number"));
        // The name picker now offers only the names under the chosen category.
        List<String> names = view.pickF7("wrwmc", 0).stream().map(o -> o.getString("number")).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("102001", "102002"), names);
        model.setValue("wrwmc", 51L, 0);
        model.setValue("wrwpfljsff", 1215009051147361281L, 0);

        // A second row with another category and method makes the bill mixed, which triggers the
        // confirm on save.
        model.createNewEntryRow("entryentity");
        model.setValue("wrwlb", 1215008151309769728L, 1);
        model.setValue("swrwzl", 22L, 1);
        model.setValue("wrwmc", 61L, 1);
        model.setValue("wrwpfljsff", 1215009051147361282L, 1);

        // Save returns null while the confirm is pending, and the confirm is the last message.
        assertNull(view.invokeOperation("save"));
        assertTrue(view.getMessages().get(view.getMessages().size() - 1).startsWith("confirm: 当前排污口信息“污染物类别”或“污染物排放量计算方法”不唯一"));
        // Answering Yes resumes the save, which stores both rows and reports success.
        view.answerConfirm(MessageBoxResult.Yes);
        DynamicObject saved = Store.get("tcret_pollution_basedata", model.getDataEntity().getPkValue());
        DynamicObjectCollection rows = saved.getDynamicObjectCollection("entryentity");
        assertEquals("102001", rows.get(0).getString("wrwmc.number"));
        assertEquals("302001", rows.get(1).getString("wrwmc.number"));
        assertEquals("success: 保存成功。", view.getMessages().get(view.getMessages().size() - 1));
    }

    @Test
    void categoryMissingFromTheCardIsCleared() {
        ResourceEnvHost.load("hbs.json");
        FormView view = ResourceEnvHost.open("tcret_pollution_basedata");
        view.getModel().setValue("org", 100001L);
        view.getModel().createNewEntryRow("entryentity");
        // Category 13 is not on the tax card, so it is cleared at once with an error.
        view.getModel().setValue("wrwlb", 13L, 0);
        assertNull(view.getModel().getValue("wrwlb", 0));
        assertEquals("error: 税种卡片中未包含当前选择的“污染物类别”。", view.getMessages().get(0));
    }

    @Test
    void validatorRejectsMidMonthStartAndSolidWasteWithAnotherNameAndMethod() {
        ResourceEnvHost.load("hbs.json");
        // The bill is built directly and saved through OperationServiceHelper, skipping the form
        // plug-in, so the mid-month start reaches the validator unrounded.
        DynamicObject bill = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("tcret_pollution_basedata"));
        bill.set("org", Store.get("bos_org", 100001L));
        bill.set("startdate", kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate("2026-01-15"));
        bill.set("enddate", kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate("2026-06-30"));
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("wrwlb", Store.get("tpo_hbs_bizdef.entry_detail", 14L));
        row.set("wrwmc", Store.get("tpo_hbs_bizdef.entry_detail", 51L));
        row.set("wrwpfljsff", Store.get("tpo_hbs_bizdef.entry_detail", 1215009051147361281L));
        OperationResult result = OperationServiceHelper.executeOperate("save", "tcret_pollution_basedata", new DynamicObject[] {bill}, OperateOption.create());
        // The period error comes first, then the row's two errors: a name that does not belong to
        // solid waste, and a method other than 206.
        assertEquals(java.util.Arrays.asList("“税款所属期起”必须是月初。", "当前选择的“污染物名称”不属于“固体废物”。", "固体废物的污染物排放量计算方法编码为206。"), result.getErrors());
        assertEquals(1, Store.find("tcret_pollution_basedata").size());
    }

    @Test
    void validatorChecksTheBillAfterOneWithAnUnusableOrg() {
        ResourceEnvHost.load("hbs.json");
        DynamicObject otherOrg = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("bos_org"));
        otherOrg.set("id", 100002L);
        DynamicObject first = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("tcret_pollution_basedata"));
        // The saved org holds only an id, so the first bill fails the org check. The validator
        // still checks the second bill, whose mid-month start gives the second error.
        first.set("org", Store.save(otherOrg));
        DynamicObject second = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("tcret_pollution_basedata"));
        second.set("org", Store.get("bos_org", 100001L));
        second.set("startdate", kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate("2026-01-15"));
        second.set("enddate", kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate("2026-06-30"));
        OperationResult result = OperationServiceHelper.executeOperate("save", "tcret_pollution_basedata", new DynamicObject[] {first, second}, OperateOption.create());
        assertEquals(java.util.Arrays.asList("当前“税务组织”未审核或不可用，无法执行当前操作。", "“税款所属期起”必须是月初。"), result.getErrors());
        assertEquals(1, Store.find("tcret_pollution_basedata").size());
    }

    @Test
    void switchingTheCategoryAsksThenClearsTheRowAndSetsItsDefaults() {
        ResourceEnvHost.load("hbs.json");
        FormView view = ResourceEnvHost.open("tcret_pollution_basedata");
        IDataModel model = view.getModel();
        model.setValue("org", 100001L);
        model.createNewEntryRow("entryentity");
        model.setValue("wrwlb", 1215008151309769729L, 0);
        model.setValue("wrwmc", 51L, 0);
        // The row already has a name, so switching its category asks for confirmation first.
        model.setValue("wrwlb", 14L, 0);
        assertEquals("confirm: 当前切换“污染物类别”会清空已录入数据，请问是否切换？", view.getMessages().get(0));
        // Yes clears the name, then sets category 104 and its default method 206.
        view.answerConfirm(MessageBoxResult.Yes);
        assertNull(model.getValue("wrwmc", 0));
        assertEquals("104", ((DynamicObject) model.getValue("wrwlb", 0)).getString("number"));
        assertEquals("206", ((DynamicObject) model.getValue("wrwpfljsff", 0)).getString("number"));
        model.setValue("wrwlb", 1215008151309769729L, 0);
        // Cancel drops the switch, so the row keeps category 104.
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals("104", ((DynamicObject) model.getValue("wrwlb", 0)).getString("number"));
    }

    @Test
    void cancellingTheWaterKindSwitchPutsTheOldKindBack() {
        ResourceEnvHost.load("hbs.json");
        FormView view = ResourceEnvHost.open("tcret_pollution_basedata");
        IDataModel model = view.getModel();
        model.setValue("org", 100001L);
        model.createNewEntryRow("entryentity");
        model.setValue("wrwlb", 1215008151309769728L, 0);
        model.setValue("swrwzl", 22L, 0);
        // Switching the water kind from 22 to 48 asks for confirmation; Cancel puts 302 back and
        // leaves category 101 as it was.
        model.setValue("swrwzl", 48L, 0);
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals("101", ((DynamicObject) model.getValue("wrwlb", 0)).getString("number"));
        assertEquals("302", ((DynamicObject) model.getValue("swrwzl", 0)).getString("number"));
    }
}
