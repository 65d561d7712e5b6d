/*
 * Drives a collection form for one tax source over one tax period. A tax source picked by
 * organisation and tax office, plus period start and end dates (skssqq, skssqz), are turned into
 * rows of the "entryentity" grid. loadDetailData is the hub: creating the form, changing the
 * source or dates, the "refetch" operation and the confirmed "recal" dialog all read org,
 * taxsource, skssqq and skssqz from the model and call it. setDate derives both period dates from
 * the source's taxperiod and a reference date, and checks them against the source's validity
 * range. The F7 handlers narrow lookups to values that fit the current org, office, source and
 * period.
 */
package kd.taxc.tcret.formplugin.zys.taxsource;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.zys.ZysCollectEngine;
import kd.taxc.tcret.business.zys.ZysService;

/**
 * Registers itself as the F7 listener for three lookup fields, so beforeF7Select is shared and
 * branches on the property name.
 */
public class ZysCollectFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * All three lookups must be registered here; any field left out would open its list without
     * the filters built in beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit taxsource = this.getControl("taxsource");
        taxsource.addBeforeF7SelectListener(this);
        BasedataEdit taxdeduction = this.getControl("taxdeduction");
        taxdeduction.addBeforeF7SelectListener(this);
        BasedataEdit taxitem = this.getControl("taxitem");
        taxitem.addBeforeF7SelectListener(this);
    }

    /**
     * Locks the whole entry grid when the linked bill (sbbid) has status "B" or "C". Any other
     * status, or no bill, leaves the grid editable.
     */
    @Override
    public void afterBindData(EventObject e) {
        DynamicObject sbb = (DynamicObject) this.getModel().getValue("sbbid");
        if (sbb != null) {
            String billstatus = sbb.getString("billstatus");
            if ("B".equals(billstatus) || "C".equals(billstatus)) {
                this.getView().setEnable(false, "entryentity");
            }
        }
    }

    /**
     * Fills a new form in order, and each step depends on the one before. The tax office comes
     * from the organisation's tax main data. The first tax source registered for that office is
     * then taken. Today's date gives the period, and the rows are loaded. If the organisation is
     * empty, nothing is filled.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            // 查询该组织下的所属税务机关
            long orgId = org.getLong("id");
            // The office is only overwritten on a successful lookup with data. Otherwise any
            // existing taxoffice value is kept and still used below.
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
            if (result.isSuccess() && result.getData() != null) {
                DynamicObject taxMain = result.getData();
                this.getModel().setValue("taxoffice", taxMain.get("taxoffice"));
            }
            // Re-read from the model rather than from taxMain, so a pre-set office still works
            // when the lookup failed.
            DynamicObject taxoffice = (DynamicObject) this.getModel().getValue("taxoffice");
            if (taxoffice != null) {
                // 根据税务机关带出第一个税源编号
                DynamicObjectCollection collection = ZysService.queryZysRegisterByTaxoffice(orgId, taxoffice.getLong("id"));
                // With no registered source the field is set to null, which skips the period and
                // row loading below.
                this.getModel().setValue("taxsource", EmptyCheckUtils.isNotEmpty(collection) ? collection.get(0).getLong("id") : null);
            }
            DynamicObject taxsource = (DynamicObject) this.getModel().getValue("taxsource");
            if (taxsource != null) {
                // The current date decides which period is proposed. setDate writes skssqq and
                // skssqz only when that period lies inside the source's validity range, so the
                // reads below may return null and loadDetailData then does nothing.
                Date date = new Date();
                String taxlimit = taxsource.getString("taxperiod");
                setDate(taxsource, taxlimit, date);
                Date skssqq = (Date) this.getModel().getValue("skssqq");
                Date skssqz = (Date) this.getModel().getValue("skssqz");
                loadDetailData(org, taxsource, skssqq, skssqz, false);
            }
        }
    }

    /**
     * Applies a list filter before each lookup opens. Tax sources are limited to enabled ones of
     * the current org and office. Deductions must cover the whole period. Tax items must belong to
     * the chosen source.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("taxsource".equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject taxoffice = (DynamicObject) this.getModel().getValue("taxoffice");
            // "enable" = "1" is always applied; the org and office conditions are added to it.
            QFilter qFilter = new QFilter("enable", "=", "1");
            if (taxoffice != null && org != null) {
                QFilter taxofficeQfilter = new QFilter("taxoffice", "=", taxoffice.getLong("id"));
                QFilter orgQfilter = new QFilter("org", "=", org.getLong("id"));
                qFilter.and(taxofficeQfilter).and(orgQfilter);
            } else {
                QFilter taxofficeQfilter = new QFilter("taxoffice", "=", 0L);
                qFilter.and(taxofficeQfilter);
            }
            formShowParameter.getListFilterParameter().setFilter(qFilter);
        } else if ("taxdeduction".equals(name)) {
            // Both dates may be null here, and the filter is still built from them as they are.
            Date skssqq = (Date) this.getModel().getValue("skssqq");
            Date skssqz = (Date) this.getModel().getValue("skssqz");
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter skssqqFilter = new QFilter("startdate", "<=", skssqq);
            // A deduction qualifies when it started on or before the period start and ends on or
            // after the period end, or has no end date. For example, a deduction running from
            // January to December fits a March period.
            QFilter skssqzFilter = new QFilter("enddate", ">=", skssqz).or(new QFilter("enddate", "=", null));
            formShowParameter.getListFilterParameter().setFilter(skssqqFilter.and(skssqzFilter));
        } else if ("taxitem".equals(name)) {
            // 获取当前选择的税源编号
            DynamicObject taxsource = (DynamicObject) this.getModel().getValue("taxsource");
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (taxsource != null) {
                // 获取税源分录中的所有税目id
                DynamicObjectCollection taxsourceCollection = taxsource.getDynamicObjectCollection("entryentity");
                // Ids are collected from the source's own entry rows, so only items registered on
                // that source can be chosen. Duplicates in the list do not change the "in" match.
                List<Long> ids = taxsourceCollection.stream().map(a -> a.getLong("taxitem.id")).collect(Collectors.toList());
                formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", ids));
            } else {
                // With no source chosen, the list is filtered on id 0 instead of the source's
                // items.
                formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "=", 0L));
            }
        }
    }

    /**
     * Guards "recal" and "refetch" before they run; other operations pass through unchecked.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 校验基础数据
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // Each check runs even after an earlier one fails. Several empty fields therefore show
        // several tips, and any one failure cancels the operation.
        if ("recal".equals(operateKey) || "refetch".equals(operateKey)) {
            check(args, "org", ResManager.loadKDString("“税务组织”为空。", "ZysCollectFormPlugin_2", "taxc-tcret", new Object[0]));
            check(args, "taxoffice", ResManager.loadKDString("税源“所属税务机关”为空。", "ZysCollectFormPlugin_3", "taxc-tcret", new Object[0]));
            check(args, "taxsource", ResManager.loadKDString("“税源编号”为空。", "ZysCollectFormPlugin_4", "taxc-tcret", new Object[0]));
            check(args, "skssqq", ResManager.loadKDString("“税款所属期起”为空。", "ZysCollectFormPlugin_5", "taxc-tcret", new Object[0]));
            check(args, "skssqz", ResManager.loadKDString("“税款所属期止”为空。", "ZysCollectFormPlugin_6", "taxc-tcret", new Object[0]));

            // 重新取数时，校验是否已配置取数规则
            if ("refetch".equals(operateKey)) {
                // "refetch" also needs existing grid rows and at least one fetch rule for the org
                // and source. Passing null as the item list queries rules for the whole source.
                check(args, "entryentity", ResManager.loadKDString("“税源信息”为空，重新取数失败。", "ZysCollectFormPlugin_7", "taxc-tcret", new Object[0]));

                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                DynamicObject taxsource = (DynamicObject) this.getModel().getValue("taxsource");

                if (org != null && taxsource != null) {
                    // Runs only when org and source are set. If either is null, the earlier checks
                    // have already cancelled the operation.
                    DynamicObjectCollection ruleCollection = ZysService.queryRule(org.getLong("id"), taxsource.getLong("id"), null);
                    if (CollectionUtils.isEmpty(ruleCollection)) {
                        getView().showMessage(ResManager.loadKDString("该税源未配置取数规则，请前往“财产和行为税-基础设置-资源税项目配置”中配置取数规则。",
                                "ZysCollectFormPlugin_11", "taxc-tcret", new Object[0]));
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * Cancels the operation and shows msg when the model value of field is null. It does not stop
     * the caller, so later checks still run.
     */
    public void check(BeforeDoOperationEventArgs args, String field, String msg) {
        Object object = this.getModel().getValue(field);
        if (object == null) {
            args.setCancel(true);
            this.getView().showTipNotification(msg);
        }
    }

    /**
     * Reacts to three operation keys after they have run: "newentry", "refetch" and "recal".
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if ("newentry".equals(afterDoOperationEventArgs.getOperateKey())) {
            EntryGrid entryentity = getControl("entryentity");
            // A row the user adds by hand is marked "useradd" at the focused row. "refetch" later
            // keeps it, because it deletes only "auto" rows.
            int focusRow = entryentity.getEntryState().getFocusRow();
            this.getModel().setValue("datasource", "useradd", focusRow);

        } else if ("refetch".equals(afterDoOperationEventArgs.getOperateKey())) {
            // 重新取数
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // Entry seq is 1-based and deleteEntryRows takes 0-based indices. Auto rows at seq 1
            // and 3 therefore become indices 0 and 2, and manual rows stay.
            int[] rows = entryentity.stream()
                    .filter(e -> "auto".equals(e.getString("datasource")))
                    .map(e -> e.getInt("seq"))
                    .mapToInt(i -> i - 1)
                    .toArray();
            this.getModel().deleteEntryRows("entryentity", rows);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject taxsource = (DynamicObject) this.getModel().getValue("taxsource");
            Date skssqq = (Date) this.getModel().getValue("skssqq");
            Date skssqz = (Date) this.getModel().getValue("skssqz");
            // refetch=true keeps the surviving manual rows and appends fresh rule rows. Items with
            // no rule get no new blank row.
            loadDetailData(org, taxsource, skssqq, skssqz, true);

        } else if ("recal".equals(afterDoOperationEventArgs.getOperateKey())) {
            // "recal" does not reload here. It only asks for confirmation, and the reload happens
            // in confirmCallBack under the same "recal" id.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("recal", this);
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(),
                    ResManager.loadKDString("取消", "ZysCollectFormPlugin_8", "taxc-tcret", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("确认", "ZysCollectFormPlugin_9", "taxc-tcret", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.YesNo;
            String msg = ResManager.loadKDString("“重置”将清空所有数据，并按照取数规则重新取数，请确认。", "ZysCollectFormPlugin_10", "taxc-tcret", new Object[0]);
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
        }

    }

    /**
     * Handles the "recal" dialog callback. Only Yes reloads; No or closing the dialog leaves the
     * grid unchanged.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key = messageBoxClosedEvent.getCallBackId();

        if ("recal".equals(key)) {
            // refetch=false makes loadDetailData clear the whole entry first, including "useradd"
            // rows, before rebuilding it.
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                DynamicObject taxsource = (DynamicObject) this.getModel().getValue("taxsource");
                Date skssqq = (Date) this.getModel().getValue("skssqq");
                Date skssqz = (Date) this.getModel().getValue("skssqz");
                loadDetailData(org, taxsource, skssqq, skssqz, false);
            }
        }
    }

    /**
     * 加载页签数据
     */
    private void loadDetailData(DynamicObject org, DynamicObject taxsource, Date skssqq, Date skssqz, boolean refetch) {
        // Rebuilds grid rows from the source's entry rows and its fetch rules. Each matched rule
        // gets its own row, filled with engine amounts and computed tax fields. If any argument is
        // null, it returns without touching the grid.
        if (org == null || taxsource == null || skssqq == null || skssqz == null) {
            return;
        }

        // 查询取数规则
        DynamicObjectCollection taxsourceCollection = taxsource.getDynamicObjectCollection("entryentity");
        // A source with no entry rows leaves the grid as it is, even when refetch is false.
        if (taxsourceCollection.size() > 0) {
            List<Long> taxitemIds = taxsourceCollection.stream().map(a -> a.getLong("taxitem.id")).collect(Collectors.toList());
            DynamicObjectCollection ruleCollection = ZysService.queryRule(org.getLong("id"), taxsource.getLong("id"), taxitemIds);
            // Rules are grouped by item and sub-item. The row loop below builds the same key from
            // the source row's "taxitem.id" and "taxsubitem", and a key with no group produces no
            // rule rows.
            Map<String, List<DynamicObject>> ruleMap = ruleCollection.stream().collect(Collectors.groupingBy(a -> a.getString("taxitem") + "_" + a.getString("taxsubitem")));

            // 调用资源税取数引擎
            Map<String, BigDecimal> calculateRuleAccessResult = new HashMap<>();
            // The engine runs only when at least one rule exists. Otherwise every amount lookup
            // below falls back to zero.
            if (EmptyCheckUtils.isNotEmpty(ruleCollection)) {
                RuleFetchMainDto ruleFetchMainDto = ZysCollectEngine.runEngine(org.getLong("id"), skssqq, skssqz, taxsource.getLong("id"), taxitemIds);
                // Each amount is keyed by rule id and report item, such as "<ruleId>_xse". Null
                // amounts become zero, and others are rounded to 2 places HALF_UP, so 12.345
                // becomes 12.35. On duplicate keys the later cell wins.
                calculateRuleAccessResult = ruleFetchMainDto.getRuleFetchCellSummaryList().stream().collect(
                        Collectors.toMap(
                                cell -> cell.getRuleId() + "_" + cell.getReportItem(),
                                cell -> cell.getAmount() == null ? BigDecimal.ZERO : cell.getAmount().setScale(2, RoundingMode.HALF_UP),
                                (key, key2) -> key2
                        )
                );
            }

            // 赋值
            this.getModel().beginInit();

            // On refetch the caller has already removed the "auto" rows, so manual rows are kept.
            // Otherwise everything is cleared.
            if (!refetch) {
                this.getModel().deleteEntryData("entryentity");
            }
            // The writes from here run between beginInit and endInit, and the grid is refreshed
            // explicitly with updateView after endInit.
            for (DynamicObject dynamicObject : taxsourceCollection) {
                List<DynamicObject> ruleObjectList = ruleMap.get(dynamicObject.getString("taxitem.id") + "_" + dynamicObject.getString("taxsubitem"));
                // A source row with two matching rules yields two grid rows, each with its own
                // bizname, ruleid and amounts.
                if (CollectionUtils.isNotEmpty(ruleObjectList)) {
                    for (DynamicObject ruleObject : ruleObjectList) {
                        // 创建一行
                        int rowIndex = this.getModel().createNewEntryRow("entryentity");
                        // 赋值
                        this.getModel().setValue("taxitem", dynamicObject.get("taxitem"), rowIndex);
                        this.getModel().setValue("taxsubitem", dynamicObject.get("taxsubitem"), rowIndex);
                        BigDecimal taxrate = dynamicObject.getBigDecimal("taxrate");
                        this.getModel().setValue("taxrate", taxrate, rowIndex);
                        this.getModel().setValue("unit", dynamicObject.get("unit"), rowIndex);
                        String levy = dynamicObject.getString("levy");
                        this.getModel().setValue("levy", levy, rowIndex);
                        // 获取取数规则 业务分类名称
                        this.getModel().setValue("bizname", ruleObject.get("name"), rowIndex);
                        // 取数规则ID
                        this.getModel().setValue("ruleid", String.valueOf(ruleObject.get("id")), rowIndex);
                        // 数据来源
                        this.getModel().setValue("datasource", "auto", rowIndex);
                        // 减免性质代码--优惠事项
                        if (ruleObject.getDate("taxdeduction.startdate") != null && ZysService.isEffectiveDate(skssqq, skssqz, ruleObject.getDate("taxdeduction.startdate"), ruleObject.getDate("taxdeduction.enddate"))) {
                            // The rule's deduction is copied only when it has a start date and is
                            // effective over skssqq to skssqz. Otherwise the row's taxdeduction
                            // stays empty, and the deduction fields below are skipped.
                            this.getModel().setValue("taxdeduction", ruleObject.get("taxdeduction"), rowIndex);
                        }
                        // 取规则数
                        BigDecimal xssl = calculateRuleAccessResult.getOrDefault(ruleObject.getString("id") + "_xssl", BigDecimal.ZERO);
                        BigDecimal gjsl = calculateRuleAccessResult.getOrDefault(ruleObject.getString("id") + "_gjsl", BigDecimal.ZERO);
                        BigDecimal xse = calculateRuleAccessResult.getOrDefault(ruleObject.getString("id") + "_xse", BigDecimal.ZERO);
                        BigDecimal yzf = calculateRuleAccessResult.getOrDefault(ruleObject.getString("id") + "_yzf", BigDecimal.ZERO);
                        BigDecimal gjje = calculateRuleAccessResult.getOrDefault(ruleObject.getString("id") + "_gjje", BigDecimal.ZERO);
                        BigDecimal jzbl = calculateRuleAccessResult.getOrDefault(ruleObject.getString("id") + "_jzbl", BigDecimal.ZERO);
                        // Any report item the engine did not return for this rule is written as
                        // zero.
                        this.getModel().setValue("xssl", xssl, rowIndex);
                        this.getModel().setValue("gjsl", gjsl, rowIndex);
                        this.getModel().setValue("xse", xse, rowIndex);
                        this.getModel().setValue("yzf", yzf, rowIndex);
                        this.getModel().setValue("gjje", gjje, rowIndex);
                        this.getModel().setValue("jzbl", jzbl, rowIndex);

                        // 根据计征方式，计算计税销售额，计税销售数量，应纳税额及减免相关字段
                        DynamicObject taxdeduction = (DynamicObject) this.getModel().getValue("taxdeduction", rowIndex);
                        // The levy value decides which base is used. "cjjz" works from amounts and
                        // "cljz" from quantities. Any other value leaves jsxse, jsxssl and ynse
                        // unset.
                        if ("cjjz".equals(levy)) {
                            // 从价计征 计税销售额=xse-yzf-gjje
                            BigDecimal jsxse = xse.subtract(yzf).subtract(gjje);
                            // Example: xse 1000, yzf 100 and gjje 50 give jsxse 850. With taxrate
                            // 0.06, ynse is 850 × 0.06 = 51, computed by
                            // BigDecimalUtil.multiplyObject with 4 passed as its last argument.
                            this.getModel().setValue("jsxse", jsxse, rowIndex);
                            this.getModel().setValue("jsxssl", BigDecimal.ZERO, rowIndex);
                            // 应纳税额
                            this.getModel().setValue("ynse", BigDecimalUtil.multiplyObject(jsxse, taxrate, 4), rowIndex);
                            // When the deduction's type is "1", the whole taxable base is
                            // deducted. jmse then equals ynse, and jzbl is overwritten with 1.
                            if (taxdeduction != null && "1".equals(taxdeduction.getString("deductiontype"))) {
                                this.getModel().setValue("jmsxse", jsxse, rowIndex);
                                this.getModel().setValue("jmsxssl", BigDecimal.ZERO, rowIndex);
                                this.getModel().setValue("jzbl", BigDecimal.ONE, rowIndex);
                                this.getModel().setValue("jmse", BigDecimalUtil.multiplyObject(jsxse, taxrate, 4), rowIndex);
                            }
                        } else if ("cljz".equals(levy)) {
                            // 从量计征 计税销售数量=xssl-gjsl
                            BigDecimal jsxssl = xssl.subtract(gjsl);
                            // In this branch the amount base is zero and the quantity base carries
                            // the tax. For example, xssl 500 and gjsl 20 give jsxssl 480, and ynse
                            // is 480 × taxrate.
                            this.getModel().setValue("jsxse", BigDecimal.ZERO, rowIndex);
                            this.getModel().setValue("jsxssl", jsxssl, rowIndex);
                            // 应纳税额
                            this.getModel().setValue("ynse", BigDecimalUtil.multiplyObject(jsxssl, taxrate, 4), rowIndex);
                            if (taxdeduction != null && "1".equals(taxdeduction.getString("deductiontype"))) {
                                this.getModel().setValue("jmsxse", BigDecimal.ZERO, rowIndex);
                                this.getModel().setValue("jmsxssl", jsxssl, rowIndex);
                                this.getModel().setValue("jzbl", BigDecimal.ONE, rowIndex);
                                this.getModel().setValue("jmse", BigDecimalUtil.multiplyObject(jsxssl, taxrate, 4), rowIndex);
                            }
                        }
                        // 应补（退）税额=应纳税额-减免税额-已缴税额
                        BigDecimal ynse = (BigDecimal) this.getModel().getValue("ynse", rowIndex);
                        BigDecimal jmse = (BigDecimal) this.getModel().getValue("jmse", rowIndex);
                        BigDecimal yjse = (BigDecimal) this.getModel().getValue("yjse", rowIndex);
                        // The values are read back from the model because the branches above set
                        // them per row. For example, ynse 51, jmse 0 and yjse 20 give ybtse 31.
                        this.getModel().setValue("ybtse", ynse.subtract(jmse).subtract(yjse), rowIndex);

                    }
                } else {
                    // 未匹配到取数规则
                    if (refetch) {
                        // 重新取数时，不新增行
                        continue;
                    } else {
                        // 创建一行
                        int rowIndex = this.getModel().createNewEntryRow("entryentity");
                        // 赋值
                        this.getModel().setValue("taxitem", dynamicObject.get("taxitem"), rowIndex);
                        // This row is reached only when refetch is false. It copies the source
                        // item without amounts and is marked "useradd", so a later "refetch" keeps
                        // it.
                        this.getModel().setValue("taxsubitem", dynamicObject.get("taxsubitem"), rowIndex);
                        this.getModel().setValue("taxrate", dynamicObject.get("taxrate"), rowIndex);
                        this.getModel().setValue("unit", dynamicObject.get("unit"), rowIndex);
                        this.getModel().setValue("levy", dynamicObject.get("levy"), rowIndex);
                        // 数据来源
                        this.getModel().setValue("datasource", "useradd", rowIndex);
                    }
                }
            }

            // Closes the init block opened above. updateView is then needed for the grid to show
            // the rebuilt rows.
            this.getModel().endInit();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Keeps the period and grid consistent with the chosen source. Date or source changes
     * re-derive the period and reload the rows, and an office change clears the source.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject taxsource = (DynamicObject) this.getModel().getValue("taxsource");
        if ("skssqq".equals(name) || "skssqz".equals(name)) {
            // 修改【税款所属期起|税款所属期至】后，刷新页签数据
            Date changedate = (Date) this.getModel().getValue(name);
            // A null date, for example after the dates are cleared below, returns at once without
            // reloading.
            if (changedate == null) {
                return;
            }
            if (taxsource != null) {
                String taxlimit = taxsource.getString("taxperiod");
                // The changed date, whether start or end, is only a reference. setDate recomputes
                // both ends of the period that contains it, so editing either field snaps the pair
                // to a whole period.
                boolean isReset = setDate(taxsource, taxlimit, changedate);
                if (!isReset) {
                    getView().showErrorNotification(ResManager.loadKDString("该“税源编号”的有效期起止不包含所选的税款所属期起止，请修改“税款所属期起止”时间。",
                            "ZysCollectFormPlugin_1", "taxc-tcret", new Object[0]));
                    // 清除税款所属起止
                    this.getModel().setValue("skssqq", null);
                    this.getModel().setValue("skssqz", null);
                }
                // After a failed check both dates are null, so this reload returns at once and the
                // grid keeps its rows.
                Date skssqq = (Date) this.getModel().getValue("skssqq");
                Date skssqz = (Date) this.getModel().getValue("skssqz");
                loadDetailData(org, taxsource, skssqq, skssqz, false);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“税源编号“。", "ZysCollectFormPlugin_0",
                        "taxc-tcret", new Object[0]));
                // 清除税款所属起止
                this.getModel().setValue("skssqq", null);
                this.getModel().setValue("skssqz", null);
            }
        } else if ("taxsource".equals(name)) {
            // Clearing the source does nothing here, and the dates and rows stay as they were.
            if (taxsource != null) {
                String taxlimit = taxsource.getString("taxperiod");
                Date date = new Date();
                boolean isReset = setDate(taxsource, taxlimit, date);

                if (!isReset) {
                    getView().showErrorNotification(ResManager.loadKDString("该“税源编号”的有效期起止不包含所选的税款所属期起止，请修改“税款所属期起止”时间。",
                            "ZysCollectFormPlugin_1", "taxc-tcret", new Object[0]));
                    // 清除税款所属起止
                    this.getModel().setValue("skssqq", null);
                    this.getModel().setValue("skssqz", null);
                } else {
                    Date skssqq = (Date) this.getModel().getValue("skssqq");
                    Date skssqz = (Date) this.getModel().getValue("skssqz");
                    loadDetailData(org, taxsource, skssqq, skssqz, false);
                }
            }
        } else if ("taxoffice".equals(name)) {
            // The old source may not belong to the new office, so it is cleared and must be picked
            // again.
            this.getModel().setValue("taxsource", null);
        }
    }

    /**
     * 根据缴款期限设置税款所属期起止，并校验是否在税源有效期内
     */
    private boolean setDate(DynamicObject taxsource, String taxlimit, Date date) {
        // Returns false for a missing source or date. Callers treat false as "period not valid for
        // this source" and show an error.
        if (taxsource == null || date == null) {
            return false;
        } else {

            // 根据缴款周期返回申报日期范围
            Map<String, Date> period = DateUtils.getPeriodByTaxLimit(date, taxlimit);
            // For taxperiod "count" the period is the single truncated day, so start and end are
            // the same date.
            if ("count".equals(taxlimit)) {
                period.put("startDate", DateUtils.trunc(date));
                period.put("endDate", DateUtils.trunc(date));
            }
            // 校验申报日期范围是否包含在选择的税源编号有效期范围
            if (EmptyCheckUtils.isNotEmpty(period) && ZysService.isEffectiveDate(
                    period.get("startDate"), period.get("endDate"),
                    taxsource.getDate("startdate"), taxsource.getDate("enddate"))) {
                // Both dates are written only when the period lies within the source's startdate
                // and enddate. On false the model dates are left unchanged, and clearing them is
                // the caller's job.
                this.getModel().setValue("skssqq", period.get("startDate"));
                this.getModel().setValue("skssqz", period.get("endDate"));
                return true;
            } else {
                return false;
            }
        }
    }

}
