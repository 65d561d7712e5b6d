/*
 * Exercises the environmental tax source form, whose pollution data is split over six tabs ticked
 * through type, a comma-wrapped list such as ",first,third,". Ticking a tab loads its page, whose
 * page id is cached under loadtb-<tab>, and edits go to that page's model. Save on the parent
 * collects every ticked page into tdm_pollution_air_water records, marked by templatefrom 1 to 6.
 * Temporary storage writes tdm_airwater_tp and tdm_pollute_airwater_tp instead. Reopening in
 * temporarystorage mode with the same org, month and type brings those rows back until a save
 * clears them.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcret.ResourceEnvHost;

class HbsTaxSourceInfoFormPluginTest {

    /** Batch-new opens with the org in its params, set without the change event and so behind its licence check. */
    private static FormView openBatchNew() {
        // Reloaded per test; hbs.json already holds one saved record, as the later counts of 1 and
        // 2 show.
        ResourceEnvHost.load("hbs.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcret_hbs_tax_source_info");
        parameter.getCustomParams().put("orgid", "100001");
        parameter.getCustomParams().put("status", "batchnew");
        return FormView.open(parameter);
    }

    /**
     * Ticks only the first tab. Its page model exists only after the tick, reached through the
     * cached page id.
     */
    private static IDataModel firstPage(FormView view) {
        view.getModel().setValue("type", ",first,");
        return view.getView(view.getPageCache().get("loadtb-first")).getModel();
    }

    @Test
    void batchNewFillsTheFirstTabFromBaseDataAndLastMonthAndSaves() {
        FormView view = openBatchNew();
        // The month is held as its first day.
        assertEquals("2026-03-01", view.getModel().getDataEntity().getString("taxmonth"));
        IDataModel page = firstPage(view);
        // One row for the base data's one outlet, PWK-1, with its standard and unit tax 1.2 filled
        // in.
        assertEquals(1, page.getEntryRowCount("entryentity"));
        assertEquals("PWK-1", page.getValue("number", 0));
        assertEquals("GB-16297", page.getValue("execstandard", 0));
        assertEquals(0, new BigDecimal("1.2").compareTo((BigDecimal) page.getValue("dwse", 0)));
        page.setValue("fqfspfl", new BigDecimal("1000"), 0);
        page.setValue("scndz", new BigDecimal("50"), 0);
        page.setValue("ydndz", new BigDecimal("50"), 0);
        page.setValue("zgndz", new BigDecimal("60"), 0);
        page.setValue("wrwpfl", new BigDecimal("10"), 0);
        page.setValue("wrwdlz", new BigDecimal("0.95"), 0);

        // With these six values set, save passes the required-value check that refuses the empty
        // row in saveWithAnEmptyRequiredValueIsRefused.
        view.itemClick("toolbara", "save");
        // Filtered by the form's month so that only this save's records are counted.
        List<DynamicObject> saved = Store.find("tdm_pollution_air_water", new QFilter("month", "=", view.getModel().getValue("taxmonth")));
        assertEquals(1, saved.size());
        // templatefrom 1 marks a record that came from the first tab.
        assertEquals("1", saved.get(0).getString("templatefrom"));
        assertEquals(0, new BigDecimal("1000").compareTo(saved.get(0).getBigDecimal("emissions")));
        assertEquals("102001", saved.get(0).getString("wrwmc.number"));
        assertTrue(view.isClosed());
    }

    @Test
    void twoOutletsOnAllSixTabsKeepTheirOwnRowsAndSave() throws Exception {
        FormView view = openBatchNew();
        // a second outlet, with a row on each of the six tabs, and its water row's last month
        Store.loadJson("src/test/resources/resource-env/hbs-outlets.json");
        // All six tabs are ticked in one value, which loads a page for each.
        view.getModel().setValue("type", ",first,second,third,fourth,five,six,");
        for (String tab : new String[] {"first", "second", "third", "fourth", "five", "six"}) {
            IDataModel page = view.getView(view.getPageCache().get("loadtb-" + tab)).getModel();
            for (int row = 0; row < page.getEntryRowCount("entryentity"); row++) {
                // Every numeric key on every row of every page is set to 1, so no tab is left with
                // an empty required value.
                for (String key : "fqfspfl,scndz,ydndz,zgndz,wrwpfl,wrwdlz,dwse,wrwdw,jsjcdw,jsjc,syxs,sdcbbs,qcwrwdw,tzl,qcpwxs,constructionarea,characteristiccoefficien".split(",")) {
                    page.setValue(key, BigDecimal.ONE, row);
                }
            }
        }
        view.itemClick("toolbara", "save");
        List<String> saved = Store.find("tdm_pollution_air_water", new QFilter("month", "=", view.getModel().getValue("taxmonth"))).stream()
                .map(o -> o.getString("templatefrom") + " " + o.getString("number") + " " + o.getString("execstandard")).sorted().collect(Collectors.toList());
        // The sorted "templatefrom number execstandard" strings show that the first tab has a row
        // per outlet and the other tabs only PWK-2. Tabs 2 to 4 store an empty standard, and tabs
        // 5 and 6 store null.
        assertEquals(Arrays.asList("1 PWK-1 GB-16297", "1 PWK-2 GB-8978-1996", "2 PWK-2 ", "3 PWK-2 ", "4 PWK-2 ", "5 PWK-2 null", "6 PWK-2 null"), saved);
    }

    @Test
    void saveWithAnEmptyRequiredValueIsRefused() {
        FormView view = openBatchNew();
        firstPage(view);
        view.itemClick("toolbara", "save");
        // With only the first tab ticked and nothing entered, save stops on row 1 of that tab and
        // adds nothing to hbs.json's one record.
        assertTrue(view.getMessages().get(view.getMessages().size() - 1).startsWith("error: “一类水、二类水、大气污染物-监测计算法”第1行：请按要求填写。"));
        assertEquals(1, Store.find("tdm_pollution_air_water").size());
    }

    /**
     * Reopens in temporarystorage mode with the org, the month 2026-03-01 and the ",first," type
     * that the staging tests store.
     */
    private static FormView openStaged() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcret_hbs_tax_source_info");
        parameter.getCustomParams().put("orgid", "100001");
        parameter.getCustomParams().put("status", "temporarystorage");
        parameter.getCustomParams().put("month", kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate("2026-03-01"));
        parameter.getCustomParams().put("type", ",first,");
        return FormView.open(parameter);
    }

    @Test
    void stagedRowsComeBackInStagedModeAndSavingClearsTheStaging() {
        FormView view = openBatchNew();
        firstPage(view).setValue("fqfspfl", new BigDecimal("1000"), 0);
        view.itemClick("toolbara", "temporarystorage");
        assertEquals("success: 暂存成功。", view.getMessages().get(view.getMessages().size() - 1));
        // Staging keeps the ticked type on the head and one row in the detail table.
        assertEquals(",first,", Store.find("tdm_airwater_tp").get(0).getString("type"));
        assertEquals(1, Store.find("tdm_pollute_airwater_tp").size());

        FormView staged = openStaged();
        // In staged mode the org can no longer be changed.
        assertEquals(Boolean.FALSE, staged.isEnabled("org"));
        IDataModel page = staged.getView(staged.getPageCache().get("loadtb-first")).getModel();
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) page.getValue("fqfspfl", 0)));
        page.setValue("scndz", new BigDecimal("50"), 0);
        page.setValue("ydndz", new BigDecimal("50"), 0);
        page.setValue("zgndz", new BigDecimal("60"), 0);
        page.setValue("wrwpfl", new BigDecimal("10"), 0);
        page.setValue("wrwdlz", new BigDecimal("0.95"), 0);
        staged.itemClick("toolbara", "save");
        // Save adds the staged row beside hbs.json's record and empties both staging tables.
        assertEquals(2, Store.find("tdm_pollution_air_water").size());
        assertTrue(Store.find("tdm_airwater_tp").isEmpty());
        assertTrue(Store.find("tdm_pollute_airwater_tp").isEmpty());
    }

    @Test
    void quittingWithAnEditInsideATabAsksFirst() {
        FormView view = openBatchNew();
        firstPage(view);
        view.itemClick("toolbara", "temporarystorage");
        FormView staged = openStaged();
        staged.getView(staged.getPageCache().get("loadtb-first")).getModel().setValue("fqfspfl", new BigDecimal("5"), 0);
        // An edit made inside a tab page counts as a change to the form, so quit asks first and
        // the form stays open.
        staged.itemClick("toolbara", "quit");
        assertTrue(staged.getMessages().get(staged.getMessages().size() - 1).startsWith("confirm: 检测到您有更改内容，是否不保存直接退出？"));
        assertTrue(!staged.isClosed());
    }

    @Test
    void tickingATabLoadsItsPageAndUntickingAsksFirst() {
        FormView view = openBatchNew();
        view.getModel().setValue("type", ",first,");
        view.getModel().setValue("type", ",first,third,");
        assertTrue(view.getPageCache().get("loadtb-third") != null);
        assertEquals(Boolean.TRUE, view.isVisible("third"));
        // Unticking third asks first, because its page could hold data. Cancel puts type back to
        // both tabs.
        view.getModel().setValue("type", ",first,");
        assertEquals("confirm: 取消勾选修改数据将会被清空，请确认是否取消勾选。", view.getMessages().get(view.getMessages().size() - 1));
        view.answerConfirm(kd.bos.form.MessageBoxResult.Cancel);
        assertEquals(",first,third,", view.getModel().getValue("type"));

        FormView staged = openStaged();
        // Staged mode opens on the first ticked tab.
        assertEquals("first", ((kd.bos.form.container.Tab) staged.getControl("tabap")).getCurrentTab());
    }
}
