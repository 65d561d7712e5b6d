/*
 * Tests the add-ledger dialog tcret_yhs_tax_account_add, opened by the list's addnew. The dialog
 * fills the tax office from org 200001, snaps the period to the declare type, adds one row per
 * item on the card and, on OK, saves one ledger per row. Two further tests cover the tip for a
 * per-time row with a zero amount and an org set to zero declaration, which gets no ledger.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcret.YhsLedgerData;
import kd.taxc.tcret.TestStore;

class YhsTaxAccountSavePluginTest {
    private ListView list;

    @BeforeEach
    void open() throws Exception {
        // A fresh list and its loaded ledger data for each test.
        list = YhsLedgerData.ledgerList();
    }

    @Test
    void addsOneLedgerPerRowFromTheCard() {
        list.invokeOperation("addnew");
        // The licence base refuses the list's org on opening and clears it; the test puts it back.
        FormView add = TestStore.behindTheLicence(list.openShownForm("tcret_yhs_tax_account_add"), 200001L);
        IDataModel model = add.getModel();
        // Tax office 6001 is filled from org 200001.
        assertEquals(6001L, model.getDataEntity().getLong("taxoffice.id"));
        model.setValue("declaretype", "aqsb");
        // A start inside February snaps to the first quarter, and the card's item fills a row.
        model.setValue("skssqq", "2026-02-10");
        // aqsb declares by quarter, so a start of 2026-02-10 gives the period 2026-01-01 to
        // 2026-03-31. The stored start is snapped as well.
        assertEquals("2026-03-31", model.getDataEntity().getString("skssqz"));
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertEquals("aqhz", model.getValue("taxation", 0));
        model.setValue("calctaxamount", new BigDecimal("8000"), 0);
        assertTrue(add.invokeOperation("btnok").isSuccess());
        assertTrue(add.isClosed());
        assertEquals("success: 新增成功", list.getMessages().get(0));
        // datasource useradd picks the hand-added ledger out from the loaded ones.
        DynamicObject saved = Store.find("tcret_yhs_tax_account", new QFilter("datasource", "=", "useradd")).get(0);
        assertEquals("2026-01-01", saved.getString("skssqq"));
        assertEquals("bdjn", saved.getString("paytype"));
        // The tax is 8000 × 0.05 = 400, and the payment type comes out as bdjn.
        assertEquals(0, new BigDecimal("400").compareTo(saved.getBigDecimal("ynse")));
    }

    @Test
    void perTimeRowWantsAPositiveAmount() {
        list.invokeOperation("addnew");
        FormView add = list.openShownForm("tcret_yhs_tax_account_add");
        add.getModel().setValue("declaretype", "acsb");
        // A zero amount on a per-time row shows the tip as soon as it is entered, before any OK.
        add.getModel().setValue("calctaxamount", BigDecimal.ZERO, 0);
        assertEquals("tip: 按次申报时，计税金额必须大于0，请修改。", add.getMessages().get(add.getMessages().size() - 1));
    }

    @Test
    void zeroDeclarationOrgGetsNoLedger() {
        // An app_parameter for tcret and org 200001 with zerodeclare set to 1 marks that org for
        // zero declaration.
        DynamicObject param = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("app_parameter"));
        param.set("app", "tcret");
        param.set("org", 200001L);
        param.set("zerodeclare", "1");
        Store.save(param);
        list.invokeOperation("addnew");
        FormView add = list.openShownForm("tcret_yhs_tax_account_add");
        assertEquals("error: 印花甲组织的印花税为零申报，不能生成台账。", add.getMessages().get(0));
        // The dialog shows the refusal on opening and clears the org.
        assertEquals(null, add.getModel().getValue("org"));
    }
}
