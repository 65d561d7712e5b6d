/*
 * Opens the accrual draft forms through FormView against data loaded by TestStore. It follows a
 * vehicle-tax draft from its defaults through save, submit and audit, then checks the period
 * rules, the provision-bill link, the edit lock and the two pickers. open builds a new draft with
 * a fixed mid-April accrual date, and openStored reopens a stored draft by its pk. Both helpers
 * pass the view to TestStore.behindTheLicence with org 100001, and the other accrual test classes
 * reuse them. An operation that refreshes the form, such as submit, needs behindTheLicence called
 * again afterwards.
 */
package kd.taxc.tcret.formplugin.accrual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.bill.OperationStatus;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.accrual.AccrualServiceHelper;
import kd.taxc.tcret.TestStore;

/** A new vehicle-tax accrual draft on its form, computed, saved, submitted and audited. */
class AccrualDraftFormPluginTest {

    @BeforeEach
    void fill() throws Exception {
        // Loads the shared accrual data with 100001 as the login org before every test.
        TestStore.load(100001L, "src/test/resources/accrual/accrual.json");
    }

    static FormView open(String formId, String drafttype) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // The draft type tells the shared draft plugin which tax to handle; the other test classes
        // pass yhs or szys.
        parameter.setCustomParam("drafttype", drafttype);
        // A mid-April accrual date lets the seasonal plan default to the first quarter as the
        // period.
        parameter.setCustomParam("accrualdate", "2026-04-15");
        // The licence base refuses the login org on opening and clears it; the test puts it back.
        return TestStore.behindTheLicence(FormView.open(parameter), 100001L);
    }

    /** Opens the stored draft of the pk on its form, its org 100001 put back behind the licence check. */
    static FormView openStored(String formId, Object pk, String drafttype) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        // Setting the pk makes the form load the stored draft instead of creating new data.
        parameter.setPkId(pk);
        parameter.setCustomParam("drafttype", drafttype);
        return TestStore.behindTheLicence(FormView.open(parameter), 100001L);
    }

    @Test
    void draftAccrualAndCompareFormsRefuseTheOrgOnOpening() throws Exception {
        // Opened with an org (a parameter, or the login org), each form's licence base refuses it
        // on binding, though their afterCreateNewData does not call the base's.
        Store.loadJson("src/test/resources/declare-reports/draft.json");
        FormShowParameter draft = new FormShowParameter();
        draft.setFormId("tcret_fcs_price_taxdraft");
        draft.setCustomParam("org", 100001L);
        draft.setCustomParam("collectiondate", "2026-01-15");
        FormShowParameter accrual = new FormShowParameter();
        accrual.setFormId("tcret_ccs_accrual_draft");
        accrual.setCustomParam("drafttype", "ccs");
        FormShowParameter compare = new FormShowParameter();
        compare.setFormId("tcret_compare_yhs");
        // None of these views goes through behindTheLicence, so each view keeps its refused state
        // for the assertions.
        for (FormShowParameter parameter : new FormShowParameter[] {draft, accrual, compare}) {
            FormView view = FormView.open(parameter);
            assertTrue(view.getMessages().contains("error: 当前组织未获得应用许可，无法使用。"), view.getMessages().toString());
            // The refused org is cleared from the model, not left set.
            assertEquals(null, view.getModel().getValue("org"));
        }
    }

    @Test
    void newDraftIsComputedSavedSubmittedAndAudited() {
        FormView view = open("tcret_ccs_accrual_draft", "ccs");
        IDataModel model = view.getModel();
        // The login org, the plan and the period (January to March, accrued in April) are defaulted.
        assertEquals(100001L, model.getDataEntity().getLong("org.id"));
        assertEquals("2026-01-01", model.getDataEntity().getString("skssqq"));
        assertEquals("2026-03-31", model.getDataEntity().getString("skssqz"));
        // The licence stand-in refuses the org, so loading computes no rows; the test goes on
        // behind that check through the small-enterprise flag, whose change recomputes the rows.
        assertEquals("error: 当前组织未获得应用许可，无法执行当前操作。", view.getMessages().get(0));
        // Clearing the messages lets the save check look only for the empty-detail error.
        view.getMessages().clear();
        view.invokeOperation("save");
        assertTrue(view.getMessages().contains("error: “计提明细”不能为空。"));

        // Changing the flag runs the recomputation that loading skipped, which produces one row.
        model.setValue("isxxwlqy", "0");
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertTrue(view.invokeOperation("save").isSuccess());
        view.invokeOperation("submit");
        // Submit refreshes the form, whose binding refuses the org again: the test puts it back.
        TestStore.behindTheLicence(view, 100001L);
        assertTrue(view.getMessages().contains("success: 提交成功。"));
        // The pk is read after submit, and the same id finds the declare-main record, whose status
        // B shows the draft was submitted.
        Object id = model.getDataEntity().getPkValue();
        assertEquals("B", Store.get("tpo_declare_main_tsd", id).getString("billstatus"));
        view.invokeOperation("audit");
        assertTrue(view.getMessages().contains("success: 审核成功。"));
        DynamicObject stored = Store.get("tcret_ccs_accrual_draft", id);
        // C is the audited status, and the total accrued tax is compared at two decimals, rounded
        // half up.
        assertEquals("C", stored.getString("billstatus"));
        assertEquals("160.00", stored.getBigDecimal("jtynsesum").setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
        // Saved without a number, the draft got one by its coding rule; the service finds it by its template type.
        assertTrue(stored.getString("billno").startsWith("TCRET_CCS_ACCRUAL_DRAFT-"));
        // queryAccrual looks a draft up by org, type and period bounds, so it returns the draft
        // this test saved.
        assertEquals(id, AccrualServiceHelper.queryAccrual(100001L, "ccs", DateUtils.stringToDate("2026-01-01"), DateUtils.stringToDate("2026-03-31")).getPkValue());

        // Reopened, the audited draft is read-only.
        FormView reopened = openStored("tcret_ccs_accrual_draft", id, "ccs");
        assertTrue(reopened.getMessages().contains("tip: 计提底稿已审核，不可修改。"), reopened.getMessages().toString());
    }

    @Test
    void accrualDateOutsideThePlanMonthsClearsThePeriod() {
        FormView view = open("tcret_ccs_accrual_draft", "ccs");
        IDataModel model = view.getModel();
        view.getMessages().clear();
        // Seasonal plan, accrued after the period ends: only January, April, July or October.
        model.setValue("accrualdate", "2026-05-15");
        assertTrue(view.getMessages().get(0).contains("此计提方案是按季且默认为属期终了后计提，请选择1、4、7、10月份，或手动选择所属税期起止日期。"),
                view.getMessages().toString());
        assertEquals(null, model.getValue("skssqq"));
        assertEquals(null, model.getValue("skssqz"));
        // A July date gives the quarter that has just ended, April to June.
        model.setValue("accrualdate", "2026-07-15");
        assertEquals("2026-04-01", model.getDataEntity().getString("skssqq"));
        assertEquals("2026-06-30", model.getDataEntity().getString("skssqz"));
    }

    @Test
    void viewProvisionBillsOfTheDraft() {
        FormView view = open("tcret_ccs_accrual_draft", "ccs");
        view.getModel().setValue("billno", "JT-CCS-9");
        // The provision list is filtered by the draft's number and by a fixed list of tax-type
        // numbers.
        view.invokeOperation("checkjtd");
        kd.bos.list.ListShowParameter list = (kd.bos.list.ListShowParameter) view.getShownForms().get(0);
        assertEquals("itp_proviston_taxes", list.getBillFormId());
        assertEquals("JT-CCS-9", list.getCustomParam("entitynumber"));
        assertEquals("007,008,009,011,018,022", list.getCustomParam("taxtype.number"));
    }

    @Test
    void anotherUsersEditLockStopsRecalculation() throws Exception {
        // The yhs data brings stored draft 3001, and user 1 is saved so that the lock message can
        // show its holder's name.
        Store.loadJson("src/test/resources/accrual/yhs.json");
        kd.bos.dataentity.entity.DynamicObject alice = new kd.bos.dataentity.entity.DynamicObject(
                new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("bos_user"));
        alice.set("id", 1L);
        alice.set("name", "Alice");
        Store.save(alice);
        // User 1 opens the draft first and takes the edit lock without any message.
        FormView first = openStored("tcret_yhs_acccrual", 3001L, "yhs");
        assertTrue(first.getMessages().isEmpty(), first.getMessages().toString());

        // Switches to user 2 in the same org; recal is then refused with a tip naming the holder
        // of the lock.
        RequestContext.set(2L, 100001L);
        FormView second = openStored("tcret_yhs_acccrual", 3001L, "yhs");
        second.getMessages().clear();
        second.invokeOperation("recal");
        assertEquals("[tip: “Alice”正在编辑该记录，请稍后再试或联系系统管理员。]", second.getMessages().toString());

        // Once the holder closes the draft, the lock is gone.
        RequestContext.set(1L, 100001L);
        first.close();
        assertEquals(null, kd.taxc.bdtaxr.business.serviceImpl.mutex.MutexServiceImpl.getMutexData(
                new kd.bos.orm.query.QFilter("objectid", "=", "3001")));
    }

    @Test
    void periodChangeReopensTheStoredDraft() {
        // Stores a first-quarter draft first, so that going back to April later finds it.
        kd.taxc.tcret.business.accrual.AccrualServiceHelper.generate(
                kd.taxc.tcret.business.accrual.AccrualServiceHelperTest.request("ccs", "2026-04-15", "2026-01-01", "2026-03-31"));
        FormView view = open("tcret_ccs_accrual_draft", "ccs");
        IDataModel model = view.getModel();
        view.getMessages().clear();
        // An end in February does not close a whole quarter, so the change is refused with an
        // error.
        model.setValue("skssqz", "2026-02-28");
        assertEquals("[error: 所属税期必须为整季度。]", view.getMessages().toString());
        // A July accrual date moves to the second quarter, which has no draft yet: a new one.
        model.setValue("accrualdate", "2026-07-15");
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals(OperationStatus.ADDNEW, shown.getStatus());
        // Back to April: the first quarter's stored draft opens for editing in this form.
        model.setValue("accrualdate", "2026-04-15");
        // Each change appends a shown form, so the last one in the list is the form this change
        // opened.
        shown = (BillShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        assertEquals(AccrualServiceHelper.queryAccrual(100001L, "ccs", DateUtils.stringToDate("2026-01-01"), DateUtils.stringToDate("2026-03-31")).getPkValue(),
                shown.getPkId());
    }

    @Test
    void accountingOrgPickerOffersTheOrgsTakenOverInThePeriod() {
        FormView view = open("tcret_ccs_accrual_draft", "ccs");
        // Branch D is taken over only from April, after the first quarter.
        assertEquals(java.util.Arrays.asList("C"), view.pickF7("accountorg", 0).stream()
                .map(o -> o.getString("number")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void orgPickerOffersThePermittedTaxOrgsInUse() {
        FormView view = open("tcret_ccs_accrual_draft", "ccs");
        // Of the three orgs, branch C is permitted but its tax org is disabled, and branch D is a
        // tax org in use on which the user holds no permission: only org A is offered.
        assertEquals(java.util.Arrays.asList("A"), view.pickF7("org", 0).stream()
                .map(o -> o.getString("number")).collect(java.util.stream.Collectors.toList()));
    }
}
