/*
 * Checks the tcret_yhs_sy_tzcjmx detail dialog that a source record's amount link opens. The
 * dialog lists the ledgers gathered into the source, marks which amounts drill down further and
 * how they are coloured, and on OK applies an adjustment to the source and records it. The test
 * builds its state in a fixed order. It loads the ledger data, marks one ledger as entered by
 * hand, and saves an adjustment for the same org and period. It then runs the module's
 * gatherTaxSource, so the source and its ledger copies exist before the list and the dialog are
 * opened.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.taxsource.YhsTaxSourceServiceHelper;
import kd.taxc.tcret.YhsLedgerData;

class YhsTaxSourceGetDetailFormPluginTest {
    @Test
    void adjustsTheGatheredSource() throws Exception {
        YhsLedgerData.load();
        // A ledger entered by hand, and an adjustment saved on the fetch detail of a system one.
        DynamicObject byHand = Store.get("tcret_yhs_tax_account", 300002L);
        // A useradd ledger has no fetch detail, which is why its row ends up without a link
        // further down.
        byHand.set("datasource", "useradd");
        Store.save(byHand);
        // This adjustment matches the system ledger's serialno S1 and period, and it is what marks
        // that ledger's row as adjusted.
        DynamicObject tzAdjust = new DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("tcret_sycj_adjust_detail"));
        tzAdjust.set("org", 200001L);
        tzAdjust.set("skssqq", DateUtils.stringToDate2("2026-01-01"));
        tzAdjust.set("skssqz", DateUtils.stringToDate2("2026-03-31"));
        tzAdjust.set("serialno", "S1");
        tzAdjust.set("fetchtype", "amount");
        Store.save(tzAdjust);
        // The module's own gathering makes the source and its ledger copies.
        YhsTaxSourceServiceHelper.gatherTaxSource(200001L, DateUtils.stringToDate2("2026-01-01"), DateUtils.stringToDate2("2026-03-31"),
                null, new ArrayList<>(), false, new HashSet<>(), "season");
        // Filtering on tax office 6001 selects the source this test built.
        DynamicObject source = Store.find("tcret_yhs_tax_source_info", new QFilter("taxoffice", "=", 6001L)).get(0);

        // The source list opens the detail with these parameters when its amount link is clicked.
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setBillFormId("tcret_yhs_tax_source_info");
        ListView sources = ListView.open(listParameter);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcret_yhs_sy_tzcjmx");
        // These parameters copy what the list passes when its amount link is clicked, so the
        // dialog opens as it would from the list.
        parameter.setCustomParam("billid", source.getPkValue());
        parameter.setCustomParam("org", "200001");
        parameter.setCustomParam("skssqq", "2026-01-01");
        parameter.setCustomParam("skssqz", "2026-03-31");
        parameter.setCustomParam("originalamount", source.getBigDecimal("calctaxamount"));
        parameter.setCustomParam("serialno", source.getString("gathernumber"));
        FormView detail = sources.openForm(parameter);
        IDataModel model = detail.getModel();
        // One row per gathered ledger; the link of a system ledger opens its fetch detail.
        assertEquals(2, model.getEntryRowCount("entryentity"));
        // The total 15000 is the sum of both ledger rows. The system ledger's fetch detail shows
        // 10000, so the hand-entered ledger contributes 5000.
        assertEquals(0, new BigDecimal("15000").compareTo((BigDecimal) model.getValue("totalamount")));
        // Only the system ledger's amount is a link, coloured as it was adjusted.
        EntryGrid grid = detail.getControl("entryentity");
        // Row index 1 is the hand-entered ledger, and calctaxamount is the only key in its no-link
        // list.
        List<String> unlinked = grid.packageData().stream().filter(p -> p.getRowIndex() == 1)
                .flatMap(p -> p.getNoLinkKey().stream()).collect(Collectors.toList());
        assertEquals(Collections.singletonList("calctaxamount"), unlinked);
        // Exactly one cell is coloured, on row 0, the system ledger that the saved adjustment
        // matches.
        assertEquals(1, grid.getCellStyles().size());
        assertEquals(0, grid.getCellStyles().get(0).getRow());
        detail.hyperLinkClick("entryentity", "calctaxamount", 0);
        FormView tz = detail.openShownForm("tcret_tax_source_tz");
        assertEquals(0, new BigDecimal("10000").compareTo((BigDecimal) tz.getModel().getValue("amount", 0)));
        // The fetch detail opens for viewing only, with its OK button hidden; isVisible returns a
        // Boolean, hence the comparison with Boolean.FALSE.
        assertTrue(tz.isVisible("btnok") == Boolean.FALSE);

        // An adjustment of -20000 would take the 15000 total below zero, so OK is refused with an
        // error and the dialog stays open.
        model.setValue("adjustamount", new BigDecimal("-20000"));
        detail.click("btnok");
        assertEquals("error: 计税金额不可为负数。", detail.getMessages().get(0));
        // An adjustment of -1000 gives 15000 - 1000 = 14000, and the source's ynse is recalculated
        // to 700 on that new base.
        model.setValue("adjustamount", new BigDecimal("-1000"));
        detail.click("btnok");
        assertTrue(detail.isClosed());
        DynamicObject adjusted = Store.get("tcret_yhs_tax_source_info", source.getPkValue());
        assertEquals(0, new BigDecimal("14000").compareTo(adjusted.getBigDecimal("calctaxamount")));
        assertEquals(0, new BigDecimal("700").compareTo(adjusted.getBigDecimal("ynse")));
        // The adjustment is recorded with type tcsdtaxsource, and its ruleid holds the source's
        // primary key as text.
        DynamicObject adjust = Store.find("tcret_sycj_adjust_detail", new QFilter("type", "=", "tcsdtaxsource")).get(0);
        assertEquals("tcsdtaxsource", adjust.getString("type"));
        assertEquals(String.valueOf(source.getPkValue()), adjust.getString("ruleid"));
    }
}
