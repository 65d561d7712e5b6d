/*
 * Exercises the resource-tax source registration form through a form view opened before each test
 * on fixture data for org 100001. Each test sets fields as a user would and checks how the form
 * responds: fields that are defaulted or cleared, error and confirm messages, the tax items the
 * picker offers, and the saved bill. Each test reads the view's first message right after the
 * change that raised it. fillHeaderAndEntry brings the form to a state that saves: org, a 2026
 * period and one entry row with item 7101, which saves as ZYS-COAL.
 */
package kd.taxc.tcret.formplugin.zys.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.taxc.tcret.TestStore;

class ZysRegisterFormPluginTest {
    private FormView view;
    private IDataModel model;

    @BeforeEach
    void open() throws Exception {
        // The fixture is loaded before the form opens, so the defaulted office and the picker's
        // items all come from this data.
        TestStore.load(100001L, "examples/data.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcret_zys_register");
        view = FormView.open(parameter);
        model = view.getModel();
    }

    private void fillHeaderAndEntry() {
        model.setValue("org", 100001L);
        model.setValue("startdate", "2026-01-01");
        model.setValue("enddate", "2026-12-31");
        model.createNewEntryRow("entryentity");
        model.setValue("taxitem", 7101L, 0);
    }

    @Test
    void registersWithDefaultedOfficeAndRejectsEndBeforeStart() {
        model.setValue("org", 100001L);
        // Choosing the org alone fills the tax office; 5001 is the office the fixture data gives
        // org 100001.
        assertEquals(5001L, model.getDataEntity().getLong("taxoffice.id"));

        model.setValue("startdate", "2026-01-01");
        // An end date before the start date is refused with an error and set back to null, so a
        // valid end date must be entered again before saving.
        model.setValue("enddate", "2025-06-30");
        assertEquals("error: “税源有效期起”必须在“税源有效期止”之前。", view.getMessages().get(0));
        assertNull(model.getValue("enddate"));
        model.setValue("enddate", "2026-12-31");

        model.createNewEntryRow("entryentity");
        // The codes are compared as an ordered list, so the order in which the picker returns
        // items matters.
        List<String> offered = view.pickF7("taxitem", 0).stream().map(o -> o.getString("code")).collect(Collectors.toList());
        assertEquals(Arrays.asList("ZYS-COAL", "ZYS-IRON"), offered);
        model.setValue("taxitem", 7101L, 0);

        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject saved = Store.get("tcret_zys_register", model.getDataEntity().getPkValue());
        assertEquals(100001L, saved.getLong("org.id"));
        assertEquals(5001L, saved.getLong("taxoffice.id"));
        assertEquals("ZYS-COAL", saved.getDynamicObjectCollection("entryentity").get(0).getString("taxitem.code"));
    }

    @Test
    void orgWithoutEnabledCardIsCleared() {
        // Org 100002 has no enabled resource-tax card in the fixture, so the org is cleared and
        // the office that would follow from it stays empty.
        model.setValue("org", 100002L);
        assertNull(model.getValue("org"));
        assertNull(model.getValue("taxoffice"));
        assertTrue(view.getMessages().get(0).startsWith("error: 当前税务组织尚未启用资源税税种卡片"));
    }

    @Test
    void changingDatesWithEntriesAsksFirst() {
        fillHeaderAndEntry();
        // With an entry row present, changing the start date first asks for confirmation; No
        // restores 2026-01-01 and keeps the row, and Yes keeps the new date and empties the entry.
        model.setValue("startdate", "2026-03-01");
        assertTrue(view.getMessages().get(0).startsWith("confirm: "));
        view.answerConfirm(MessageBoxResult.No);
        assertEquals("2026-01-01", model.getDataEntity().getString("startdate"));
        assertEquals(1, model.getEntryRowCount("entryentity"));

        model.setValue("startdate", "2026-03-01");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("2026-03-01", model.getDataEntity().getString("startdate"));
        assertEquals(0, model.getEntryRowCount("entryentity"));
    }

    @Test
    void pickerExcludesSavedItemsAndNeedsBaseInfo() {
        model.createNewEntryRow("entryentity");
        // With no org or period entered, the picker offers nothing and reports an error instead.
        assertTrue(view.pickF7("taxitem", 0).isEmpty());
        assertEquals("error: 请先选择“基础信息”。", view.getMessages().get(0));

        // The test has already made a row, so fillHeaderAndEntry adds a second one; only row 0
        // gets item 7101.
        fillHeaderAndEntry();
        view.invokeOperation("save");
        List<String> offered = view.pickF7("taxitem", 0).stream().map(o -> o.getString("code")).collect(Collectors.toList());
        // Once a registration for ZYS-COAL is saved, the picker leaves that item out, so only
        // ZYS-IRON remains.
        assertEquals(Arrays.asList("ZYS-IRON"), offered);
    }
}
