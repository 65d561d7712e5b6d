/*
 * Tests the group accrual form tcret_szys_jtdg on template tcret_szysjtdg over data from
 * szys.json. It opens stored declaration 9201, checks the buttons after save, and fills report
 * cells through DeclareReportFillService. It saves totals through the save extension found by name
 * with PluginProxy, and calls the plugin's beforeOpenDeclarePage check. Other tests drive
 * initPeriod of the template's edit service, and fill sources whose provinces come from a plan
 * configuration loaded on top.
 */
package kd.taxc.tcret.formplugin.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.extplugin.PluginProxy;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.UnifiedDeclareReportEditFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.impl.DefaultUnifiedDeclareReportEditService;
import kd.taxc.bdtaxr.common.refactor.template.DeclareReportFillService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.TestStore;

class SzysJtdgPluginTest {

    @Test
    void groupAccrualFollowsTheDeclarationStatusSumsTheGroupTaxAndRefusesADisabledBranch() throws Exception {
        TestStore.load(100001L, "src/test/resources/declare-reports/szys.json");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("tcret_szys_jtdg");
        // Pk 9201 opens the stored audited declaration, and templatetype selects the accrual
        // template.
        parameter.setPkId(9201L);
        parameter.getCustomParams().put("templatetype", "tcret_szysjtdg");
        FormView view = FormView.open(parameter);
        // A number is set first so the save below goes through.
        view.getModel().getDataEntity().set("number", "JT-1");
        // audited declaration without a business document: a new accrual can be made, none checked
        view.invokeOperation("save");
        assertTrue(view.isVisible("newjtd"));
        assertTrue(view.isEnabled("newjtd"));
        assertFalse(view.isEnabled("checkjtd"));
        assertFalse(view.isVisible("bar_submit"));

        // ext is what the report page passes: the template, a monthly taxlimit, and
        // identityColumnMap, which ties the dynamic row block "szyssbjmmxb#1" to its identity
        // column sybh.
        Map<String, Object> ext = new HashMap<>();
        ext.put("templateType", "tcret_szysjtdg");
        ext.put("taxlimit", "month");
        ext.put("identityColumnMap", Collections.singletonMap("szyssbjmmxb#1", "sybh"));
        Map<String, String> cells = new HashMap<>();
        DeclareReportFillService.fill("tcret_szysjtdg", 9201L, new BussinessParamsVo("100001",
                DateUtils.stringToDate("2026-01-01"), DateUtils.stringToDate("2026-01-31"), ext))
                .forEach(c -> cells.put(c.getString("cellnumber"), c.getString("value")));
        // Cell keys are "sheet#row#column" and values are strings, so the source SY-01 fills row
        // 1.
        assertEquals("SY-01", cells.get("szyssbjmmxb#1#sybh"));
        assertEquals("1.5", cells.get("szyssbjmmxb#1#syse"));
        assertEquals("150.5", cells.get("szyssbjmmxb#1#bqsjqyslfdl"));

        Map<String, Object> result = new HashMap<>();
        // Only the ybtse cells are summed, 100.50 + 20 = 120.50; the bqynse value of 500 is not
        // part of jtynsesum.
        result.put("szyssbjmmxb#1#ybtse", "100.50");
        result.put("szyssbjmmxb#2#ybtse", "20");
        result.put("szyssbjmmxb#1#bqynse", "500");
        PluginProxy.create(null, DeclareReportSaveService.class, "DeclareReportSaveService.tcret_szysjtdg")
                .callReplace(s -> s.saveBusinessData(Collections.singletonMap("Id", 9301L), result));
        // The sum lands on accrual draft 9301, the Id handed to saveBusinessData.
        assertEquals(0, new BigDecimal("120.50").compareTo(Store.get("tcret_fcs_accrual_draft", 9301L).getBigDecimal("jtynsesum")));

        // The cast assumes SzysJtdgPlugin is the first plugin on the view.
        SzysJtdgPlugin plugin = (SzysJtdgPlugin) view.getPluginProxy().getPlugIns().get(0);
        // Returns false and posts an error naming the disabled branch, Branch B.
        assertFalse(plugin.beforeOpenDeclarePage("100001", "2026-01-01", "2026-01-31"));
        assertEquals("error: 存在【Branch B】组织为禁用的税务组织，保存失败，请先前往“基础设置>税务组织管理>汇总方案”进行修改，再同步更新“分支机构税款分摊因素台账”。",
                view.getMessages().get(view.getMessages().size() - 1));
    }

    @Test
    void newAccrualTakesItsPeriodFromTheAccrualPlanAndRefusesAStartOffTheFirst() throws Exception {
        // openNew reloads szys.json and opens a new accrual with no period set.
        FormView view = SzysSbjmmxbPluginTest.openNew("tcret_szys_jtdg", "tcret_szysjtdg");
        view.getModel().setValue("skssqq", DateUtils.stringToDate("2026-02-01"));
        // the host's declaration page sets the new accrual up through the template's edit service
        DefaultUnifiedDeclareReportEditService service = (DefaultUnifiedDeclareReportEditService) UnifiedDeclareReportEditFactory.getInstance(view);
        service.initPeriod("100001", new HashMap<>());
        // initPeriod replaces the February start with the quarter of accrual plan 6102, 2026-01-01
        // to 2026-03-31, and fills the plan and books 200001.
        assertEquals("2026-01-01", DateUtils.format((Date) view.getModel().getValue("skssqq")));
        assertEquals("2026-03-31", DateUtils.format((Date) view.getModel().getValue("skssqz")));
        assertEquals(6102L, view.getModel().getDataEntity().getLong("accrualplan"));
        assertEquals(200001L, view.getModel().getDataEntity().getLong("accountorg.id"));

        // The 15th is not the first day of a month, so initPeriod posts the first-of-month error.
        view.getModel().setValue("skssqq", DateUtils.stringToDate("2026-02-15"));
        service.initPeriod("100001", new HashMap<>());
        assertEquals("error: “所属期起”只能选择每月1号。", view.getMessages().get(view.getMessages().size() - 1));
    }

    @Test
    void sourcesOfTwoCitiesBothTakeTheirProvincesOverPlanConfiguration() throws Exception {
        TestStore.load(100001L, "src/test/resources/declare-reports/szys.json", "src/test/resources/declare-reports/szys-overplan.json");
        Map<String, Object> ext = new HashMap<>();
        ext.put("templateType", "tcret_szysjtdg");
        ext.put("taxlimit", "month");
        // The declaration id goes into ext as sbbid here.
        ext.put("sbbid", 9201L);
        ext.put("identityColumnMap", Collections.singletonMap("szyssbjmmxb#1", "sybh"));
        java.util.Set<String> calculated = new java.util.HashSet<>();
        DeclareReportFillService.fill("tcret_szysjtdg", 9201L, new BussinessParamsVo("100001",
                DateUtils.stringToDate("2026-01-01"), DateUtils.stringToDate("2026-01-31"), ext)).stream()
                .filter(c -> "jsmx#sybh".equals(c.getString("cellnumber"))).forEach(c -> calculated.add(c.getString("value")));
        // Every row of column sybh under "jsmx" has the same cell number, so the set gathers the
        // sources SY-01 and SY-03 from both cities.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("SY-01", "SY-03")), calculated);
    }
}
