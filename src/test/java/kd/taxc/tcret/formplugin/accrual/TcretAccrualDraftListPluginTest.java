/*
 * Opens the shared accrual-draft list and form with the stamp-duty and water-resource data loaded.
 * It checks the list rows, the provision-bill link, the redirect to each draft type's own form and
 * the export of an environment-tax draft. The list and the form route each stored draft by its
 * drafttype value to the form of that tax.
 */
package kd.taxc.tcret.formplugin.accrual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.taxc.tcret.TestStore;

/** The accrual draft list and the workflow view redirect. */
class TcretAccrualDraftListPluginTest {

    @BeforeEach
    void fill() throws Exception {
        TestStore.load(100001L, "src/test/resources/accrual/accrual.json", "src/test/resources/accrual/yhs.json", "src/test/resources/accrual/szys.json");
    }

    @Test
    void listsDraftsOpensThemAndTheirProvisionBills() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("tcret_fcs_accrual_draft");
        ListView list = ListView.open(parameter);
        // Every draft type is one stored bill; the list shows both drafts with their whole period.
        assertEquals(2, list.getBillList().getRows().size());
        assertEquals("2026-01-01~2026-03-31", list.getBillList().getCellValue(0, "skssqq"));

        // checkjtd needs exactly one selected row; with two it gives a tip and opens nothing.
        list.getBillList().selectRows(new int[] {0, 1});
        list.invokeOperation("checkjtd");
        assertEquals("[tip: 请选择一条数据]", list.getMessages().toString());
        list.getBillList().selectRows(new int[] {0});
        list.invokeOperation("checkjtd");
        // The first shown form is the provision list, filtered by the draft number and by the org
        // id passed as a string.
        FormShowParameter provisions = list.getShownForms().get(0);
        assertEquals("itp_proviston_taxes", ((ListShowParameter) provisions).getBillFormId());
        assertEquals("JT-YHS-1", provisions.getCustomParam("entitynumber"));
        assertEquals("100001", provisions.getCustomParam("orgId"));

        // A stamp-duty draft opens in its own form, not the list's.
        list.clickHyperLink(0, "billno");
        // The form opened by the hyperlink is appended after the provision list, so it is taken
        // from the end.
        List<FormShowParameter> shown = list.getShownForms();
        BillShowParameter bill = (BillShowParameter) shown.get(shown.size() - 1);
        assertEquals("tcret_yhs_acccrual", bill.getFormId());
        assertEquals(3001L, ((Number) bill.getPkId()).longValue());
        // The drafttype parameter tells the opened form which tax it shows.
        assertEquals("yhs", bill.getCustomParam("drafttype"));
    }

    @Test
    void workflowViewReopensTheDraftReadOnlyInItsOwnForm() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("tcret_fcs_accrual_draft");
        parameter.setPkId(5001L);
        // Opening draft 5001 in the shared form does not display it there; the water-resource form
        // is shown instead.
        FormView view = FormView.open(parameter);
        FormShowParameter redirect = view.getShownForms().get(0);
        assertEquals("tcret_szys_accrual_draft", redirect.getFormId());
        // The redirected form opens in view status, and the opened form hides its main toolbar.
        assertEquals(OperationStatus.VIEW, redirect.getStatus());
        FormView flow = view.openShownForm("tcret_szys_accrual_draft");
        assertEquals(Boolean.FALSE, flow.isVisible("tbmain"));
    }

    @Test
    void exportShowsTheEnvironmentTaxRateAsText() throws Exception {
        // Category 18 with number 018 is the record that the draft's taxtype points to.
        kd.bos.dataentity.entity.DynamicObject category = new kd.bos.dataentity.entity.DynamicObject(
                new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("bd_taxcategory"));
        category.set("id", 18L);
        category.set("number", "018");
        Store.save(category);
        kd.bos.dataentity.entity.DynamicObject draft = new kd.bos.dataentity.entity.DynamicObject(
                new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("tcret_hbs_accrual_draft"));
        draft.set("drafttype", "hjbhs");
        draft.set("taxtype", 18L);
        // The environment draft keeps its rate in hbssl, and export returns that rate under
        // taxrate as text.
        draft.getDynamicObjectCollection("entryentity").addNew().set("hbssl", new java.math.BigDecimal("1.20"));
        Store.save(draft);

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("tcret_fcs_accrual_draft");
        ListView list = ListView.open(parameter);
        java.util.List<kd.bos.dataentity.entity.DynamicObject> exported = list.export();
        // Picks the environment draft out of all exported drafts by its drafttype.
        kd.bos.dataentity.entity.DynamicObject hbs = exported.stream().filter(o -> "hjbhs".equals(o.getString("drafttype"))).findFirst().get();
        assertEquals("1.20", hbs.getDynamicObjectCollection("entryentity").get(0).getString("taxrate"));
    }
}
