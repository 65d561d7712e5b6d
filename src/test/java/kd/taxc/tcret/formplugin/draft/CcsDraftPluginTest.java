/*
 * Tests the vehicle-tax draft form tcret_ccs_taxdraft over a store loaded from draft.json.
 * openDraft opens a new draft with the org, books, office and date that the accrual page passes,
 * and the rows are computed during opening. The tests check the yearly amounts, the stamping of
 * per-vehicle details on save, the switch to a saved draft, the empty-draft guard, the books
 * picker, recalculation, and the declaration lock that blocks delete and unaudit.
 */
package kd.taxc.tcret.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.dataentity.OperateOption;
import kd.taxc.tcret.TestStore;

class CcsDraftPluginTest {

    /** A new vehicle draft for January 2026, opened as the accrual page opens it (org, books, office, date). */
    static FormView openDraft() throws Exception {
        // The store is reloaded on each call, so every test starts from draft.json.
        TestStore.load(100001L, "src/test/resources/declare-reports/draft.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcret_ccs_taxdraft");
        parameter.getCustomParams().put("org", 100001L);
        parameter.getCustomParams().put("accountorg", 200001L);
        parameter.getCustomParams().put("taxoffice", 5001L);
        parameter.getCustomParams().put("collectiondate", "2026-01-15");
        parameter.getCustomParams().put("sourcetype", "ccscl");
        // The rows are computed on opening, before the licence base refuses the org and clears it;
        // the test puts the org back for what follows.
        return TestStore.behindTheLicence(FormView.open(parameter), 100001L);
    }

    @Test
    void newVehicleDraftCalculatesTheYearAndStampsTheSourceDetailsOnSave() throws Exception {
        FormView view = openDraft();
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        // Two rows come from the register, one for each vehicle.
        assertEquals(2, rows.size());
        // 12 months of one vehicle at 480, half relieved
        assertEquals(0, new BigDecimal("480").compareTo(rows.get(0).getBigDecimal("ynse")));
        assertEquals(0, new BigDecimal("240").compareTo(rows.get(0).getBigDecimal("ybtse")));

        view.invokeOperation("save");
        Object draftId = view.getModel().getDataEntity().getPkValue();
        // The details are found by draftid, which save sets to the new draft's primary key.
        List<DynamicObject> stamped = Store.find("tcret_pbt_ccs_sum_tp", new QFilter("draftid", "=", draftId));
        // each vehicle's detail takes its own row's amount: 240 and 225, not 240 twice
        assertEquals(java.util.Arrays.asList("225.00", "240.00"), stamped.stream()
                .map(d -> d.getBigDecimal("ybtse").setScale(2).toString()).sorted().collect(Collectors.toList()));

        // another day of the same month switches to the saved draft
        view.getModel().setValue("collectiondate", "2026-01-20");
        // 2026-01-20 falls in the same month as the saved draft, so the last form opened shows
        // that draft in EDIT status.
        FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals(OperationStatus.EDIT, shown.getStatus());
    }

    @Test
    void emptyDraftIsNotSavedAndBooksPickerOffersTheRelatedEnabledBooks() throws Exception {
        FormView view = openDraft();
        List<Long> offered = view.pickF7("accountorg", -1).stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        // Only books 200001 is offered; the picker keeps the books related to the org that are
        // enabled.
        assertEquals(java.util.Collections.singletonList(200001L), offered);
        // With every row deleted, save is refused with the empty-draft message, which is the last
        // one in the list.
        view.getModel().deleteEntryData("entryentity");
        view.invokeOperation("save");
        assertEquals("error: 计税底稿不能为空。", view.getMessages().get(view.getMessages().size() - 1));
        // recalc rebuilds the rows from the register
        view.invokeOperation("recalc");
        assertEquals(2, view.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void draftLockedByADeclarationCannotBeDeletedOrUnaudited() throws Exception {
        // The store is cleared, so this hand-built draft is the only bill.
        Store.clear();
        DynamicObject draft = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("tcret_ccs_taxdraft"));
        draft.set("billno", "CCS-1");
        draft.set("declarenumber", "SBB-9");
        // A declaration number together with declaration status "B" is what locks the draft.
        draft.set("declarebillstatus", "B");
        Store.save(draft);
        // The operations run through OperationServiceHelper without a form, and their error texts
        // carry the bill number and the declaration number.
        OperationResult delete = OperationServiceHelper.executeOperate("delete", "tcret_ccs_taxdraft", new DynamicObject[] {draft}, OperateOption.create());
        assertEquals("单据（编号：CCS-1）已被申报表锁定，不可删除。", delete.getErrors().get(0));
        OperationResult unaudit = OperationServiceHelper.executeOperate("unaudit", "tcret_ccs_taxdraft", new DynamicObject[] {draft}, OperateOption.create());
        assertEquals("已提交审核（申报表编号：SBB-9）锁定的单据不允许反审核。", unaudit.getErrors().get(0));
        // The refused delete leaves the draft stored.
        assertTrue(Store.get("tcret_ccs_taxdraft", draft.getPkValue()) != null);
    }
}
