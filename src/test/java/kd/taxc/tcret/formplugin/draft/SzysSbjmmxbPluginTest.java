/*
 * Tests the water-resource relief detail declaration tcret_szyssbjmmxb over data from szys.json.
 * openNew opens the form with only a template type, and the org, period, number and office are
 * then set by model changes or by the edit service's initPeriod. The main test goes on to fill the
 * report cells and formulas through DeclareReportFillService, save the row totals through the save
 * extension, and check the Excel import's validation. The other tests cover the previous-month
 * default, the missing tax card, and a tax card without a deadline.
 */
package kd.taxc.tcret.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.DeclareReportImportService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.UnifiedDeclareReportEditFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.impl.DefaultUnifiedDeclareReportEditService;
import kd.taxc.bdtaxr.common.refactor.template.DeclareReportFillService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;
import kd.taxc.tcret.TestStore;

class SzysSbjmmxbPluginTest {

    /** A new declaration of the template on its form, over the store filled from declare-reports/szys.json. */
    static FormView openNew(String formId, String templatetype) {
        // Reloads szys.json on each call, so callers always start from the same data.
        TestStore.load(100001L, "src/test/resources/declare-reports/szys.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getCustomParams().put("templatetype", templatetype);
        return FormView.open(parameter);
    }

    @Test
    void reliefDetailDeclarationSnapsThePeriodFillsTheSourceRowsAndSavesTheTotals() throws Exception {
        FormView view = openNew("tcret_szyssbjmmxb", "tcret_szyssbjmmxb");
        IDataModel model = view.getModel();
        // Setting the org fills tax authority 5001.
        model.setValue("org", 100001L);
        assertEquals(5001L, model.getDataEntity().getLong("taxauthority.id"));
        model.setValue("skssqq", DateUtils.stringToDate("2026-01-15"));
        // A start date of 2026-01-15 sets the end of the period to 2026-01-31.
        assertEquals("2026-01-31", DateUtils.format((java.util.Date) model.getValue("skssqz")));

        // The main-table params are copied into a new map, so the puts below leave the service's
        // own map unchanged.
        Map<String, Object> ext = new HashMap<>(UnifiedDeclareReportEditFactory.getInstance(view).getMainTableExtendParams());
        ext.put("templateType", "tcret_szyssbjmmxb");
        ext.put("taxlimit", "month");
        // the report page hands the identity columns of its dynamic rows
        ext.put("identityColumnMap", java.util.Collections.singletonMap("szyssbjmmxb#1", "sybh"));
        // The new declaration's id is kept in the page cache as "sbbid", and the fill reads its
        // cells by that id.
        Long id = Long.valueOf(view.getPageCache().get("sbbid"));
        Map<String, String> cells = new HashMap<>();
        for (DynamicObject c : DeclareReportFillService.fill("tcret_szyssbjmmxb", id, new BussinessParamsVo("100001",
                DateUtils.stringToDate("2026-01-01"), DateUtils.stringToDate("2026-01-31"), ext))) {
            cells.put(c.getString("cellnumber"), c.getString("value"));
        }
        // the enabled source SY-01 becomes relief row 1 with its rate; the disabled SY-02 is left out
        assertEquals("SY-01", cells.get("szyssbjmmxb#1#sybh"));
        assertEquals("1.5", cells.get("szyssbjmmxb#1#syse"));
        // There are no earlier months, so the cumulative volume starts at "0".
        assertEquals("0", cells.get("szyssbjmmxb#1#sqljqysl"));
        // the source's rule fetched January's metered volume and relieved volume, with its deduction
        assertEquals("150.5", cells.get("szyssbjmmxb#1#bqsjqyslfdl"));
        assertEquals("20", cells.get("szyssbjmmxb#1#bqjmsqyslfdl"));
        assertEquals("83", cells.get("szyssbjmmxb#1#jmzcdmjmc"));
        // Row 2 stays empty because the disabled source SY-02 is left out.
        assertEquals(null, cells.get("szyssbjmmxb#2#sybh"));
        Map<String, String> formulas = new HashMap<>();
        // Formulas are stored per declaration by entryid; the ratio cell divides the cumulative
        // volume by 1000.
        Store.find(DeclareReportFillService.FORMULA_ENTITY, new QFilter("entryid", "=", id))
                .forEach(f -> formulas.put(f.getString("formulakey"), f.getString("formula")));
        assertEquals("{Q[szyssbjmmxb#1#ljcxkcjhqysl]} / 1000", formulas.get("szyssbjmmxb#1#ljcxkcjhbl"));

        // the user saves the report: the relief list gets the sums of the rows
        Map<String, Object> result = new HashMap<>();
        // bqynse sums the szyssbjmmxb rows, 150 + 50.5 = 200.5. The jsmx cell of 999 is not
        // counted, and ybtse takes only the 140 given.
        result.put("szyssbjmmxb#1#bqynse", "150");
        result.put("szyssbjmmxb#2#bqynse", "50.5");
        result.put("szyssbjmmxb#1#bqjmse", "10");
        result.put("szyssbjmmxb#1#ybtse", "140");
        result.put("jsmx#1#bqynse", "999");
        PluginProxy.create(null, DeclareReportSaveService.class, "DeclareReportSaveService.tcret_szyssbjmmxb")
                .callReplace(s -> s.saveBusinessData(java.util.Collections.singletonMap("Id", 9101L), result));
        DynamicObject entry = Store.get("tcret_szys_sbjmmx_list", 9101L).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(0, new BigDecimal("200.5").compareTo(entry.getBigDecimal("bqynse")));
        assertEquals(0, new BigDecimal("140").compareTo(entry.getBigDecimal("ybtse")));

        // an Excel file without the tax authority is refused with the import's own message
        ValidDataResultVo check = PluginProxy.create(null, DeclareReportImportService.class, "DeclareReportImportService.tcret_szyssbjmmxb")
                .callReplace(s -> s.validExcelDataBeforeSave(new HashMap<>(), null, null, new HashMap<>())).get(0);
        // With empty maps and null arguments the import refuses on the missing tax authority, and
        // its first result carries the message.
        assertEquals("请填写税务机关。", check.getMessage());
    }

    @Test
    void newDeclarationTakesThePreviousMonthItsNumberAndOfficeAndNeedsTheWaterTaxCard() throws Exception {
        FormView view = openNew("tcret_szyssbjmmxb", "tcret_szyssbjmmxb");
        // the host's declaration page sets a new declaration up through the template's edit service
        DefaultUnifiedDeclareReportEditService service = (DefaultUnifiedDeclareReportEditService) UnifiedDeclareReportEditFactory.getInstance(view);
        service.initPeriod("100001", new HashMap<>());
        // The expected start is the first day of the month before today, computed the same way as
        // in initPeriod.
        java.util.Date lastMonth = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new java.util.Date(), -1));
        assertEquals(DateUtils.format(lastMonth), DateUtils.format((java.util.Date) view.getModel().getValue("skssqq")));
        assertEquals(5001L, view.getModel().getDataEntity().getLong("taxauthority.id"));
        // The number is taken from the "billno" page-cache entry, which the next line checks is
        // set.
        assertEquals(view.getPageCache().get("billno"), view.getModel().getDataEntity().getString("number"));
        assertEquals(true, view.getPageCache().get("billno") != null);

        // Org 100009 has no water-resource tax card, so initPeriod posts the card error.
        service.initPeriod("100009", new HashMap<>());
        assertEquals("error: 当前税务组织尚未启用水资源税税种卡片，请前往“基础设置>税务组织管理>纳税主体信息”中启用税种卡片。",
                view.getMessages().get(view.getMessages().size() - 1));
    }

    @Test
    void aWaterTaxCardWithoutADeadlineStillGetsItsNumberAndOffice() throws Exception {
        FormView view = openNew("tcret_szyssbjmmxb", "tcret_szyssbjmmxb");
        // Tax main 3001 loses the deadline on its first category entry before initPeriod runs,
        // which still fills the number and office.
        DynamicObject taxMain = Store.get("tctb_tax_main", 3001L);
        taxMain.getDynamicObjectCollection("categoryentryentity").get(0).set("deadline", null);
        Store.save(taxMain);
        ((DefaultUnifiedDeclareReportEditService) UnifiedDeclareReportEditFactory.getInstance(view)).initPeriod("100001", new HashMap<>());
        assertEquals(true, view.getPageCache().get("billno") != null);
        assertEquals(5001L, view.getModel().getDataEntity().getLong("taxauthority.id"));
    }
}
