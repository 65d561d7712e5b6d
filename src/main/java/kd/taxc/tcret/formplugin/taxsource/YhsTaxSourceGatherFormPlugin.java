/*
 * Drives a dialog where the user picks one tax organisation and a date. Picking either stages that
 * organisation's collectable "yhs" tax items for the month before the date. getGatherList finds
 * the matching tax-main rows and has YhsAccountServiceHelper narrow them. It then fills the entry
 * grid and saves the items as tcret_tax_source_yhssm records tagged with a gather number. That
 * gather number lives in the page cache, beside an "okflag" marker. On OK, confirmed rows are
 * checked against collection rules, then accounts are created and the org ids and date go back to
 * the parent. Closing without okflag set deletes the staged records for that gather number.
 */
package kd.taxc.tcret.formplugin.taxsource;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;
import kd.taxc.tcret.common.utils.RuleUtils;
import kd.taxc.tcret.common.utils.YhsUtils;

/**
 * 采集凭证页面插件
 *
 */
public class YhsTaxSourceGatherFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(YhsTaxSourceGatherFormPlugin.class);
    private static final String BTNOK = "btnok";
    private static final String ORG = "org";
    private static final String DATE = "date";
    private static final String AQSB = "aqsb";
    private static final String ORGID = "orgid";
    /**
     * 有效期起
     */
    private static final String EFFECTIVEDATE = "effectivedate";
    /**
     * 有效期止
     */
    private static final String EXPIRYDATE = "expirydate";
    private static final String ENTRYENTITY = "entryentity";
    private static final String TAX_SOURCE_YHSSM = "tcret_tax_source_yhssm";
    private static final String GATHERNUMBER = "gathernumber";
    /**
     * Period codes in sort order: updateFormEntity ranks rows by their index here, so a code
     * missing from the list gets -1 and sorts before "month".
     */
    private static final List<String> periodList = new ArrayList<>(8);

    private static final String TCRET_YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";
    private static final String TCSD_RULE_CONFIGS = "tcsd_rule_configs";
    private static final String TCSD_CONTRACT_VOUCHER = "tcsd_rule_yshtpz";
    private static final String TCSD_TRANSFER_DOCUMENTS = "tcsd_rule_cqzysj";
    private static final String TCSD_MONEY_ACCOUNT_BOOK = "tcsd_rule_zjzb";
    public static final String YSHTPZ = "yshtpz";
    public static final String CQZYSJ = "cqzysj";
    public static final String ZJZB = "zjzb";
    private static final String YHS_TZ_CHECK_RULE = "tcret_yhs_tz_check_rule";
    private static final String HDZS = "hdzs";
    private static final String AQHZ = "aqhz";

    /**
     * Tax item numbers left out of both staging (findFitTaxItem) and the rule check (checkRule),
     * so such items never reach the grid or the rule dialog.
     */
    private static final Set<String> NOCONTAINLIST = new LinkedHashSet<>();

    static {
        // The insertion order is the display order of periods within one organisation, so new
        // codes must be added in the position they should sort.
        periodList.add("month");
        periodList.add("season");
        periodList.add("halfyear");
        periodList.add("year");
        periodList.add("single");

        NOCONTAINLIST.add("013");
        NOCONTAINLIST.add("014");
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the org field gets the F7 hook, which is why beforeF7Select still checks the
        // property name before filtering.
        BasedataEdit amountfield = this.getControl("org");
        amountfield.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[]{BTNOK});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The cast assumes the org F7 opens a list form; the filter object taken from it is
        // changed in place, so no setter call is needed afterwards.
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // 得到过滤条件
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        // Single selection keeps the org collection to one entry, which the rest of the plugin
        // relies on by reading only index 0.
        formShowParameter.setMultiSelect(false);

        if (beforeF7SelectEvent.getProperty().getName().equals(ORG)) {
            // The org list is narrowed only when the user lacks all-org permission. An empty list
            // of permitted orgs leaves nothing to pick. Otherwise no filter is set.
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs("tcret", "tcret_yhssycj_comfirm", "47150e89000000ac");

            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
                if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult.getHasPermOrgs())) {
                    listFilterParameter.setFilter(new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs()));
                } else {
                    listFilterParameter.setFilter(new QFilter("id", "=", 0L));
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The opener may pass the org id as a string custom parameter; without it the form starts
        // empty and the grid is only filled once the user picks an org.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String org = (String) customParams.get(ORG);
        // The default date is today, so the first collection covers the month before the current
        // one.
        this.getModel().setValue(DATE, new Date());
        if (StringUtil.isNotEmpty(org)) {
            // The zero-declare check runs before the org is set; on a true result the org stays
            // empty, so no gather number is created and nothing is staged.
            boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", Long.parseLong(org));
            if (zeroDeclare) {
                String orgname = OrgUtils.getOrgNameById(org);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("组织“%s”的印花税为零申报，不能生成台账。", "YhsTaxSourceGatherFormPlugin_0", "taxc-tcret", new Object[]{}), orgname));
                return;
            }
            this.getModel().setValue(ORG, new Long[]{Long.valueOf(org)});
            YhsUtils.checkYhsCardEnable(this.getView(), Long.parseLong(org));
            // Called explicitly after the org and date are both set, so the grid and staged
            // records exist as soon as the dialog opens.
            this.getGatherList();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // A true result from the license check clears the preset org, which leaves the grid
        // without a source organisation.
        DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
        if (EmptyCheckUtils.isNotEmpty(org)) {
            String orgid = org.get(0).getString("fbasedataid_id");
            boolean isOrgAuth = LicenseCheckServiceHelper.check(orgid, this.getView(), "tcret");
            if (isOrgAuth) {
                this.getModel().setValue(ORG, new Long[]{});
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // The OK flow first checks the tax-main state and the card setting, then the rules, then
        // creates accounts. It then returns the org ids and date to the parent and closes.
        Object source = evt.getSource();
        if ((source instanceof Button) && ((Button) source).getKey().equals(BTNOK)) {
            DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue(ORG);
            if(EmptyCheckUtils.isNotEmpty(org)) {
                String orgid = org.get(0).getString("fbasedataid_id");
                // Both checks run only when an org is selected; with no org the flow falls through
                // to return an empty org list.
                if(StringUtils.isNotEmpty(orgid) && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.parseLong(orgid)).isSuccess()){
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "YhsTaxSourceGatherFormPlugin_1", "taxc-tcret", new Object[0]));
                    return;
                }
                if (!YhsUtils.checkYhsCardEnable(this.getView(), Long.parseLong(orgid))) {
                    return;
                }
            }

            // A gather number exists only after getGatherList has run, so with nothing staged no
            // account is created but the dialog still returns and closes.
            String getFlag =  this.getPageCache().get(GATHERNUMBER);
            if(StringUtil.isNotEmpty(getFlag)){
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
                // A false result means either that the org is empty, that a transfer rule blocked
                // collection, or that the missing-rule dialog was opened. In the last case
                // closedCallBack finishes the work.
                boolean checkRule = checkRule(entryEntity);
                if (!checkRule) {
                    return;
                }

                String gathernumber = this.getPageCache().get(GATHERNUMBER);
                YhsAccountServiceHelper.createAccount(entryEntity, gathernumber);
            }

            // Set before close so beforeClosed keeps the staged records that createAccount has
            // just used.
            this.getPageCache().put("okflag", "true");
            Date date = (Date) this.getModel().getValue(DATE);
            Map<String, Object> returnData = new HashMap<>();
            // A null org collection still yields an empty list, so the parent always receives the
            // "org" key.
            List<String> orgIds = org != null
                    ? org.stream().map(a -> a.getString("fbasedataid_id")).collect(Collectors.toList())
                    : new ArrayList<>();
            returnData.put(ORG, orgIds);
            returnData.put(DATE, date);
            returnData.put("okflag", "true");
            this.getView().returnDataToParent(returnData);
            this.getView().close();

            String operateName = ResManager.loadKDString("确认", "YhsTaxSourceGatherFormPlugin_2", "taxc-tcret", new Object[0]);
            String operateDescription = ResManager.loadKDString("印花税台账自动取数成功。", "YhsTaxSourceGatherFormPlugin_3", "taxc-tcret", new Object[0]);
            OperatorDialogUtils.operateDialog("ccxws", TCRET_YHS_TAX_ACCOUNT, operateName, operateDescription);
        }
    }

    /**
     * Returns true only when every confirmed row with paytype "bdjn" has a matching rule. Excluded
     * tax item numbers and unconfirmed rows are skipped. Each row's key is its tax item id plus a
     * taxation code. For example, item id 100 with verifyrate 0.3 becomes "100_hdzs", and the same
     * item with rate 0 or null becomes "100_aqhz". Keys not found in collectRuleList's map are the
     * rows that have no rule.
     */
    private boolean checkRule(DynamicObjectCollection entryEntity) {
        DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue(ORG);
        if(EmptyCheckUtils.isNotEmpty(org)) {
            String orgid = org.get(0).getString("fbasedataid_id");
            Map<String, DynamicObject> taxItemList = this.collectRuleList(orgid);
            if (taxItemList == null) {
                return false;
            }

            List<DynamicObject> noRuleItems = entryEntity.stream().filter(object -> object.getString("paytype").equals("bdjn"))
                    .filter(object -> {
                        if (object.getBoolean("getconfirm")) {
                            if (NOCONTAINLIST.contains(object.getString("taxitem.number"))) {
                                return false;
                            }
                            // A positive verifyrate means hdzs; a null or zero rate falls back to
                            // aqhz, matching the codes used for the rule map keys.
                            String taxation = object.getBigDecimal("verifyrate") != null && object.getBigDecimal("verifyrate").compareTo(BigDecimal.ZERO) > 0 ? HDZS : AQHZ;
                            String key = object.getString("taxitem.id") + "_" + taxation;
                            return taxItemList.get(key) == null;
                        }
                        return false;
                    }).collect(Collectors.toList());

            // The modal gets the rows without rules and the org id; its answer comes back through
            // closedCallBack under the action id "checkNoRuleCard", and false is returned so click
            // stops here.
            if (noRuleItems.size() > 0) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(YHS_TZ_CHECK_RULE);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, "checkNoRuleCard"));
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("noRuleItems", noRuleItems);
                customParams.put(ORGID, orgid);
                parameter.setCustomParams(customParams);
                this.getView().showForm(parameter);
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // An empty or null return leaves the dialog open. "goconfig" opens the private rule list
        // in the parent view without creating accounts, and because okflag stays unset the staged
        // records are deleted on close. "directaccess" creates accounts despite the missing rules
        // and sets okflag first.
        Map<String, String> map = (Map<String, String>) event.getReturnData();
        if ("checkNoRuleCard".equals(event.getActionId()) && map != null && !map.isEmpty()) {
            if (Objects.equals(map.get("flag"), "goconfig")) {
                Map<String, Object> customParams = new HashMap<>();
                DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue(ORG);
                if(EmptyCheckUtils.isNotEmpty(org)) {
                    String orgid = org.get(0).getString("fbasedataid_id");
                    customParams.put(ORGID, orgid);
                }
                customParams.put("ruletype", "private");
                PageShowCommon.showBillList("bos_templatetreelist", ShowType.MainNewTabPage, "tcret_yspz_rule_config", this.getView().getParentView(), customParams, null);
            } else if (Objects.equals(map.get("flag"), "directaccess")) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);

                String gathernumber =this.getPageCache().get(GATHERNUMBER);
                YhsAccountServiceHelper.createAccount(entryEntity, gathernumber);
                this.getPageCache().put("okflag", "true");
            }
            this.getView().close();
        }
    }

    /**
     * 归集所有计税的采集规则(当前税务组织使用的计税方式) 私有优先与公共规则
     *
     * @param orgId 组织id
     * @return 规则列表
     */
    public Map<String, DynamicObject> collectRuleList(String orgId) {
        DynamicObjectCollection voucherPrivates = RuleUtils.getRuleList(orgId, "private", TCSD_CONTRACT_VOUCHER, "nssb");
        DynamicObjectCollection transferPrivates = RuleUtils.getRuleList(orgId, "private", TCSD_TRANSFER_DOCUMENTS, "nssb");
        DynamicObjectCollection bookPrivates = RuleUtils.getRuleList(orgId, "private", TCSD_MONEY_ACCOUNT_BOOK, "nssb");
        // 合并私有和公共规则
        voucherPrivates.addAll(RuleUtils.getPublicRules(orgId, YSHTPZ, "nssb"));
        transferPrivates.addAll(RuleUtils.getPublicRules(orgId, CQZYSJ, "nssb"));
        bookPrivates.addAll(RuleUtils.getPublicRules(orgId, ZJZB, "nssb"));
        Map<String, DynamicObject> map = new HashMap<>();

        // 产权转移书据规则的子目未配置时，提示并中止
        boolean anyMatch = transferPrivates.stream().filter(s -> "02001".equals(s.getString("tnumber"))).anyMatch(s -> "0".equals(s.getString("subtaxitem")));
        if (anyMatch) {
            this.getView().showTipNotification(ResManager.loadKDString("“产权转移书据”取数规则的“子目”为空，请先配置。", "YhsTaxSourceGatherFormPlugin_4", "taxc-tcret", new Object[]{}));
            return null;
        }

        // The key built here uses the same "taxitem_taxation" format that checkRule builds from
        // tax item id and taxation code.
        voucherPrivates.stream().forEach(s -> {
            DynamicObject object = map.computeIfAbsent(s.getString("taxitem") + "_" + s.getString("taxation"), k -> s);
        });
        transferPrivates.stream().forEach(s -> {
            DynamicObject object = map.computeIfAbsent(s.getString("taxitem") + "_" + s.getString("taxation"), k -> s);
        });
        bookPrivates.stream().forEach(s -> {
            DynamicObject object = map.computeIfAbsent(s.getString("taxitem") + "_" + s.getString("taxation"), k -> s);
        });

        return map;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Staged records are removed only when collection happened and no OK path set okflag, so a
        // plain cancel leaves no staged rows behind.
        String gathernumber = this.getPageCache().get(GATHERNUMBER);
        String okflag = this.getPageCache().get("okflag");
        if(StringUtil.isNotEmpty(gathernumber) && StringUtil.isEmpty(okflag)){
            // 关闭时删除采集号的数据
            DeleteServiceHelper.delete(TAX_SOURCE_YHSSM, new QFilter(GATHERNUMBER, "=", gathernumber).toArray());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the set is examined; for the org field that is the single
        // selected value.
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        if (ORG.equals(name)) {
            // A rejected org (zero declaration or a true license result) is reverted to the
            // previous org, or cleared if there was none, without refreshing the grid. A failed
            // card check clears the org only when there was no previous one. An emptied org skips
            // all checks and refreshes the grid, which then has no organisation ids.
            MulBasedataDynamicObjectCollection newValue = (MulBasedataDynamicObjectCollection) changeData.getNewValue();
            MulBasedataDynamicObjectCollection oldValue = (MulBasedataDynamicObjectCollection) changeData.getOldValue();
            if (newValue.size() > 0) {
                Long oldOrgid = null;
                if (oldValue.size() > 0) {
                    oldOrgid = Optional.of(oldValue).map(s -> s.get(0).getDynamicObject("fbasedataid").getLong("id")).orElse(null);
                }
                // With a non-empty collection the Optional always yields the first org's id and
                // name; the 0 and "" fallbacks only apply if that mapping returns null.
                Long orgid = Optional.ofNullable(newValue).map(s -> s.get(0).getDynamicObject("fbasedataid").getLong("id")).orElse(0L);
                String orgname = Optional.ofNullable(newValue).map(s -> s.get(0).getDynamicObject("fbasedataid").getString("name")).orElse("");
                boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare",orgid);
                if (zeroDeclare) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("组织“%s”的印花税为零申报，不能生成台账。", "YhsTaxSourceGatherFormPlugin_0", "taxc-tcret", new Object[]{}), orgname));
                    // 回到之前的组织
                    if(oldOrgid == null){
                        this.getModel().setValue(ORG, new Long[]{});
                    }else{
                        this.getModel().setValue(ORG, new Long[]{oldOrgid});
                    }
                    return;
                }
                boolean isOrgAuth = LicenseCheckServiceHelper.check(orgid, this.getView(), "tcret");
                if (isOrgAuth) {
                    if(oldOrgid == null){
                        this.getModel().setValue(ORG, new Long[]{});
                    }else{
                        this.getModel().setValue(ORG, new Long[]{oldOrgid});
                    }
                    return;
                }
                // An org id of 0 skips the card check and goes straight to the refresh.
                if(orgid != 0L){
                    if (!YhsUtils.checkYhsCardEnable(this.getView(), orgid)) {
                        if(oldOrgid == null){
                            this.getModel().setValue(ORG, new Long[]{});
                        }
                        return;
                    }
                }
            }
            this.getGatherList();
        } else if (DATE.equals(name) || AQSB.equals(name)) {
            this.getGatherList();
        } else if ("getconfirm".equals(name)) {
            Object taxlimit = changeData.getDataEntity().get("taxlimit");
            Object taxorg = changeData.getDataEntity().get("taxorg.id");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            entryEntity.forEach(a -> {
                if (Objects.equals(taxlimit, a.get("taxlimit")) && Objects.equals(taxorg, a.get("taxorg.id"))) {
                    a.set("getconfirm", changeData.getNewValue());
                }
            });
            this.getView().updateView(ENTRYENTITY);
        }
    }

    /**
     * Nothing happens until both org and date are set. The gather number is created once per page
     * and reused, so each rerun overwrites the same staged set instead of adding a new one.
     */
    private void getGatherList() {
        Object org = this.getModel().getValue(ORG);
        Object date = this.getModel().getValue(DATE);
        if (org == null || date == null) {
            return;
        }
        DynamicObjectCollection orgs = (DynamicObjectCollection) org;
        List<Long> ids = (List<Long>) orgs.stream().map(a -> a.getLong("fbasedataid_id")).collect(Collectors.toList());
        // Collection targets the month before the chosen date; for example, a date of 15 March
        // gives a February date, and findFitTaxItem then works with February's bounds.
        Date month = DateUtils.addMonth((Date) date, -1);
        // The helper fills this map with one entry per tax item id, holding "taxoffice" and
        // "paytype". updateFormEntity and saveFitTaxItems both read from it and expect an entry
        // for every item they get.
        Map<String, Map<String, String>> extendMap = new HashMap<>();
        List<DynamicObject> fitTaxItem = findFitTaxItem(month, ids);
        List<DynamicObject> fitCollectTaxItem = YhsAccountServiceHelper.findFitCollectTaxItem(fitTaxItem, ids, null, null, extendMap);
        this.updateFormEntity(fitCollectTaxItem, extendMap, ids);

        String gathernumber = this.getPageCache().get(GATHERNUMBER);
        if(StringUtil.isEmpty(gathernumber)){
            gathernumber = UUID.randomUUID();
            this.getPageCache().put(GATHERNUMBER, gathernumber);
        }
        this.saveFitTaxItems(fitCollectTaxItem, gathernumber, extendMap);
    }

    /**
     * Builds one record per item, all carrying the same gather number and creation time. The
     * delete and the save run in one transaction, so a rerun replaces the earlier set. On any
     * failure the transaction is marked for rollback and the error is only logged, so the grid can
     * show rows that were not saved.
     */
    private void saveFitTaxItems(List<DynamicObject> fitTaxItem, String gathernumber, Map<String, Map<String, String>> extendMap) {
        ArrayList<DynamicObject> arrayList = new ArrayList<>(fitTaxItem.size());
        Date now = new Date();
        for (DynamicObject object : fitTaxItem) {
            DynamicObject taxItem = new DynamicObject(MetadataServiceHelper.getDataEntityType(TAX_SOURCE_YHSSM));
            taxItem.set("taxitem", object.get("taxrate.id"));
            taxItem.set("declaretype", object.get("declaretype"));
            taxItem.set("taxlimit", object.get("period"));
            taxItem.set("isverify", object.get("isverify"));
            taxItem.set("hdrate", object.get("hdrate"));
            taxItem.set(EFFECTIVEDATE, object.get(EFFECTIVEDATE));
            taxItem.set(EXPIRYDATE, object.get(EXPIRYDATE));
            taxItem.set(GATHERNUMBER, gathernumber);
            taxItem.set("createtime", now);
            // The item's parent is its tax-main record, which supplies the organisation id.
            DynamicObject taxMain = (DynamicObject) object.getParent();
            taxItem.set("org", taxMain.get("taxorg.id"));
            taxItem.set("taxoffice", extendMap.get(object.getString("id")).get("taxoffice"));
            taxItem.set("paytype", extendMap.get(object.getString("id")).get("paytype"));
            arrayList.add(taxItem);
        }
        // 保存数据
        try (TXHandle txHandle = TX.required(); ) {
            try {
                DeleteServiceHelper.delete(TAX_SOURCE_YHSSM, new QFilter(GATHERNUMBER, "=", gathernumber).toArray());
                SaveServiceHelper.save(arrayList.toArray(new DynamicObject[arrayList.size()]));
            } catch (Throwable e) {
                txHandle.markRollback();
                LOGGER.error("采集失败", e);
            }
        }
    }

    /**
     * Rebuilds the grid from scratch, sorted by tax organisation id and then by period rank from
     * periodList. Then it marks each row against existing accounts of the selected organisations.
     * A row with an account is unticked, shows the highest bill status, and is locked when that
     * status is "B" or "C". A row without one is ticked and editable.
     */
    private void updateFormEntity(List<DynamicObject> fitTaxItem, Map<String, Map<String, String>> extendMap, List<Long> orgIds) {
        this.getModel().deleteEntryData(ENTRYENTITY);
        // 根据有效期和税种进行合并，只取一条
        List<DynamicObject> collect1 = fitTaxItem.stream()
                .sorted(Comparator.comparing((DynamicObject a) -> ((DynamicObject) a.getParent()).getString("taxorg.id"))
                        .thenComparing(b -> periodList.indexOf(b.getString("period")))).collect(Collectors.toList());
        this.getModel().beginInit();
        Map<String, Object> keyMap = new HashMap<>();
        for (int i = 0; i < collect1.size(); i++) {
            DynamicObject object = collect1.get(i);
            DynamicObject taxMain = (DynamicObject) object.getParent();
            // The organisation id and tax office are joined with no separator, and the rest is
            // joined with "_". Only the first item per key becomes a row, so duplicates from
            // different tax-main entries collapse.
            String key = taxMain.getString("taxorg.id") + extendMap.get(object.getString("id")).get("taxoffice") + "_" + object.getString("period") + "_" + DateUtils.format(object.getDate(EFFECTIVEDATE)) + "_" + DateUtils.format(object.getDate(EXPIRYDATE)) + "_" + object.getString("taxrate.id") + "_" + extendMap.get(object.getString("id")).get("paytype");
            // 只显示一条
            if (!keyMap.containsKey(key)) {
                int index = this.getModel().createNewEntryRow(ENTRYENTITY);
                this.getModel().setValue("taxorg", taxMain.get("taxorg.id"), index);
                this.getModel().setValue("declaretype", object.get("declaretype"), index);
                this.getModel().setValue("taxlimit", object.get("period"), index);
                this.getModel().setValue("skssqq", object.get(EFFECTIVEDATE), index);
                this.getModel().setValue("skssqz", object.get(EXPIRYDATE), index);
                this.getModel().setValue("taxitem", object.get("taxrate.id"), index);
                this.getModel().setValue("verifyrate", object.get("hdrate"), index);
                this.getModel().setValue("taxation", object.getBoolean("isverify") ? HDZS : AQHZ, index);
                this.getModel().setValue("taxoffice", extendMap.get(object.getString("id")).get("taxoffice"), index);
                this.getModel().setValue("paytype", extendMap.get(object.getString("id")).get("paytype"), index);
                keyMap.put(key, object);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // All accounts of the organisations are loaded at once and matched in memory, instead of
        // running one query per row.
        DynamicObjectCollection accounts = isCreated(orgIds);

        // The grouping key must line up field by field with the row key built in the loop below.
        // verifyrate is scaled to two decimals on both sides, so stored values such as 0.3 and
        // 0.30 produce the same key.
        Map<String, List<DynamicObject>> accountsMap = accounts.stream().collect(Collectors.groupingBy(a -> a.getLong("org") + "_" + DateUtils.format(a.getDate("skssqq")) + "_" + DateUtils.format(a.getDate("skssqz")) + "_" + a.getLong("taxitem") + "_" + BigDecimalUtil.setScale(a.get("verifyrate"), 2) + "_" + a.getLong("taxoffice") + "_" + a.getString("paytype")));

        // The counter serves as the row index for setEnable, so it depends on the entry collection
        // iterating in row order.
        int i = 0;
        for (DynamicObject object : entryEntity) {
            List<DynamicObject> dynamicObjects = accountsMap.get(object.getLong("taxorg.id") + "_" + DateUtils.format(object.getDate("skssqq")) + "_" + DateUtils.format(object.getDate("skssqz")) + "_" + object.getLong("taxitem.id") + "_" + BigDecimalUtil.setScale(object.get("verifyrate"), 2) + "_" + object.getLong("taxoffice.id") + "_" + object.getString("paytype"));
            if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                object.set("iscreated", "yes");
                object.set("getconfirm", false);
                // Takes the greatest non-blank bill status in string order; for example, accounts
                // with statuses "A" and "C" give "C", which locks the checkbox.
                String s = dynamicObjects.stream().filter(a -> StringUtils.isNotBlank(a.getString("sbbid.billstatus"))).sorted(Comparator.comparing((DynamicObject s1) -> s1.getString("sbbid.billstatus")).reversed()).map(a -> a.getString("sbbid.billstatus")).findFirst().orElseGet(() -> "");
                object.set("billstatus", s);
                this.getView().setEnable(!"B".equals(s) && !"C".equals(s) ? Boolean.TRUE : Boolean.FALSE, i, "getconfirm");
            } else {
                object.set("iscreated", "no");
                object.set("getconfirm", true);
                object.set("billstatus", "");
                this.getView().setEnable(Boolean.TRUE, i, "getconfirm");
            }
            i++;
        }
        this.getView().updateView();
    }

    /**
     * Checks for one account with exactly these period dates, tax item, rate, organisation, tax
     * office and paytype, counting only data sources "system" and "prepay".
     */
    private boolean isCreated(long org, Date start, Date end, Object taxitem, Object verifyrate, Long taxoffice, String paytype) {
        QFilter qFilter = new QFilter("skssqq", "=", start).and("skssqz", "=", end).and("taxitem", "=", taxitem).and
                ("verifyrate", "=", verifyrate).and("datasource", "in", Lists.newArrayList("system", "prepay")).and("org", "=", org).and("taxoffice", "=", taxoffice).and("paytype", "=", paytype);
        return QueryServiceHelper.exists(TCRET_YHS_TAX_ACCOUNT, qFilter.toArray());
    }

    /**
     * No date or data-source filter is applied, so accounts of any period and source take part in
     * the match.
     */
    private DynamicObjectCollection isCreated(List<Long> orgIds) {
        QFilter qFilter = new QFilter("org", "in", orgIds);
        return QueryServiceHelper.query(TCRET_YHS_TAX_ACCOUNT, "id,org,skssqq,skssqz,taxitem,verifyrate,datasource,taxoffice,paytype,sbbid.billstatus", qFilter.toArray());
    }

    /**
     * Gathers the yhs detail rows of the tax-main data for organisations that have yhs enabled. It
     * keeps rows whose validity covers the whole month of jzsq and resets their dates to the
     * period containing jzsq. Only rows whose period ends in that month are kept, so a quarterly
     * row in February gives Jan 1 to Mar 31 and is dropped, while in March it stays.
     */
    private List<DynamicObject> findFitTaxItem(Date jzsq, List<Long> orgs) {
        List<Long> enableOrgList = TaxBaseDataUtils.filterEnableOrgsByTaxType(orgs,"yhs");
        TaxResult<List<DynamicObject>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(enableOrgList);
        List<DynamicObject> collection = new ArrayList<>();
        if(listTaxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(listTaxResult.getData())) {
            for (DynamicObject dynamicObject : listTaxResult.getData()) {
                collection.addAll(dynamicObject.getDynamicObjectCollection("yhsentity"));
            }
        }
        // 根据计税的有效期和jzsq匹配
        List<DynamicObject> orgTaxItems = collection.stream().filter(a1 -> {
            // 过滤掉不参与采集的税目
            if (NOCONTAINLIST.contains(a1.getString("taxrate.number"))) {
                return false;
            }
            if (jzsq != null) {
                Date startDate = DateUtils.getFirstDateOfMonth(jzsq);
                Date endDate = DateUtils.getLastDateOfMonth2(jzsq);

                Date effectivedate = a1.getDate(EFFECTIVEDATE);
                Date expirydate = a1.getDate(EXPIRYDATE);

                if(effectivedate != null && expirydate != null){
                    return effectivedate.compareTo(startDate)<=0 && expirydate.compareTo(endDate)>=0;
                }
            }
            return false;
        }).collect(Collectors.toList());
        // 将当前的有效期重新计算
        for (DynamicObject a : orgTaxItems) { // 重新计算有效期
            if (jzsq != null) {
                String taxLimit = a.getString("period");
                Date start = a.getDate(EFFECTIVEDATE);
                Date end = a.getDate(EXPIRYDATE);
                switch (taxLimit) {
                    case "month":
                        start = DateUtils.getFirstDateOfMonth(jzsq);
                        end = DateUtils.getLastDateOfMonth(jzsq);
                        break;
                    case "season":
                        start = DateUtils.getFirstDateOfSeason(jzsq);
                        end = DateUtils.getLastDateOfSeason(jzsq);
                        break;
                    case "halfyear":
                        start = DateUtils.getFirstDateOfHalfYear(jzsq);
                        end = DateUtils.getLastDateOfHalfYear(jzsq);
                        break;
                    case "year":
                        start = DateUtils.getFirstDateOfYear(jzsq);
                        end = DateUtils.getLastDateOfYear(jzsq);
                        break;
                    default:
                        break;
                }
                // Truncation is applied in every case, so the dates used in grid keys and account
                // matching do not depend on the time of day.
                a.set(EFFECTIVEDATE, DateUtils.trunc(start));
                a.set(EXPIRYDATE, DateUtils.trunc(end));
            }
        }

        // 过滤在jzsq的月份上
        List<DynamicObject> collect = orgTaxItems.stream().filter(a1 -> {
            // Only month numbers are compared, not years; a "single" row ending in February of
            // another year still passes for a February jzsq.
            String monthOfend = DateUtils.getMonthOfDate(a1.getDate(EXPIRYDATE)) + "";
            String month = DateUtils.getMonthOfDate(jzsq) + "";
            return Objects.equals(month, monthOfend);
        }).collect(Collectors.toList());
        // 根据税种，申报类型，有效期分组只获取一个数据
        List<DynamicObject> uniqueCollect = collect.stream().collect(Collectors.toMap(a1 -> a1.getString("taxrate.id") + "_" + a1.getString("declaretype") + "_" + a1.getString("period") + "_" + a1.get("isverify"), obj -> obj, (existing, replacement) -> existing)).values().stream().collect(Collectors.toList());
        return uniqueCollect;
    }

}
