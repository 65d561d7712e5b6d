/*
 * Backs a form that lists, one card per tax rule, the source detail amounts loaded for the org,
 * skssqq, skssqz, serial number and fetchtype passed in as custom parameters, and lets the user
 * adjust each rule's total plus a manual adjustment value. On creation it loads the detail records
 * and any stored adjustment records, groups the details by rule into cards, appends the manual
 * card last, and fills the lower detail list for one rule. Clicking a card reloads that list, and
 * clicking a fetched amount opens a data details page. Edits keep each card's adjustamount and
 * totalamount in step and keep adjustsumamount equal to the sum of all card totals. Saving
 * replaces the stored adjustment records and writes that sum into the linked account bill.
 */
package kd.taxc.tcret.formplugin.taxsource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FieldTip;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.datadetails.DataDetailsOpenUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.utils.YhsUtils;

/**
 * Form plugin that drives the card entry (one card per rule, plus a trailing manual card) and the
 * detail list beneath it; it reads every key it needs from the form show parameters' custom
 * params.
 */
public class TaxSourceTZDetailFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener, RowClickEventListener, HyperLinkClickListener {
    private static final String ORG = "org";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String ACCOUNTORG = "accountorg";
    private static final String BIZDIMENSIONID = "bizdimensionid";
    private static final String RULEID = "ruleid";
    private static final String ENTRYENTITY_CARD = "entryentitycard";
    private static final String ENTRYENTITY_LIST = "entryentitylist";
    private static final String TCRET_YSH_TAX_SOURCE_DE = "tcret_ysh_tax_source_de";
    private static final String SERIALNO = "serialno";
    private static final String TCRET_SYCJ_ADJUST_DETAIL = "tcret_sycj_adjust_detail";
    /**
     * Maps a detail record's type value to the rule entity holding its name and taxitem; a type
     * outside "1", "2" and "3" gives a null entity name.
     */
    private static final HashMap<String, String> ruleTypeMap = new HashMap<>();
    private static final String TCRET_YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";

    static {
        // 明细类型 -> 规则实体
        ruleTypeMap.put("1", "tcsd_rule_yshtpz");
        ruleTypeMap.put("2", "tcsd_rule_cqzysj");
        ruleTypeMap.put("3", "tcsd_rule_zjzb");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Card row clicks reload the detail list for the clicked rule.
        CardEntry entryentitycard = getControl(ENTRYENTITY_CARD);
        entryentitycard.addRowClickListener(this);
        EntryGrid entryGrid = getControl(ENTRYENTITY_LIST);
        // Hyperlink clicks on the list are handled in hyperLinkClick, which only reacts to the
        // fetchamount column.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //按钮过滤
        String sbbBillstatus = (String) customParams.get("sbbBillstatus");
        // The content panel is locked when the incoming status is B or C and unlocked for any
        // other value, including a missing one.
        if (sbbBillstatus != null && ("B".equals(sbbBillstatus) || "C".equals(sbbBillstatus))) {
            this.getView().setEnable(false, "contentpanel");
        } else {
            this.getView().setEnable(true, "contentpanel");
        }
        //按钮过滤—权限
        if (!PermissionUtils.hasSpecificPerm(this.getView().getParentView(), "4715a0df000000ac")) {
            this.getView().setEnable(false, "btnok");
        } else {
            //再次打开权限可用
            this.getView().setEnable(true, "btnok");
        }
        //传入 btclose 为真时隐藏取消、确定按钮，否则隐藏关闭按钮
        Object btclose = customParams.get("btclose");
        // Exactly one button set stays visible: close alone when btclose is true, otherwise cancel
        // and OK.
        if (Objects.nonNull(btclose) && (Boolean) btclose) {
            this.getView().setVisible(false, "btncancel", "btnok");
        } else {
            this.getView().setVisible(false, "btclose");
        }
        // fetchtype defaults to "amount"; "count" switches titles, column headers, validation and
        // the summary field written on save.
        String fetchtype = (String) customParams.getOrDefault("fetchtype", "amount");
        String serialno = (String) customParams.get("serialno");
        DynamicObject[] adjustDetails = getAdjustData(customParams);
        DynamicObject[] genericObjects = loadDetailData(customParams);
        // With no detail records only the manual card is built, so the lower list stays empty.
        if (genericObjects.length == 0) {
            appendCard(serialno, adjustDetails, null, fetchtype);
            // 按数量取数且无调整记录时，合计值取传入的凭证数量
            if ("count".equals(fetchtype) && adjustDetails.length == 0) {
                Object vouchernum = customParams.get("vouchernum");
                this.getModel().setValue("sumamount", vouchernum);
                this.getModel().setValue("adjustsumamount", vouchernum);
            }
            return;
        }

        // groupingBy builds a HashMap, so cards follow hash order of the rule ids, not id order;
        // the id sort only orders records inside each group, making get(0) the lowest-id record of
        // that rule.
        Map<String, List<DynamicObject>> map = Arrays
            .stream(genericObjects)
            .sorted(Comparator.comparing(d -> d.getLong("id")))
            .collect(Collectors.groupingBy(s -> s.getString(RULEID)));
        // beginInit/endInit suppress change events while rows are filled, so propertyChanged does
        // not recompute totals from half-set rows.
        this.getModel().beginInit();
        for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
            int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
            DynamicObject detail = entry.getValue().get(0);
            // 获取类型体表数据
            String ruleEntity = ruleTypeMap.get(detail.getString("type"));
            // The rule id is parsed as a Long, so a non-numeric rule id on a detail record throws
            // here.
            DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(detail.getString(RULEID)), ruleEntity);
            this.getModel().setValue(RULEID, detail.get(RULEID), rowIndex);
            this.getModel().setValue("titlename", rule.getString("name"), rowIndex);
            this.getModel().setValue("taxitem", rule.getDynamicObject("taxitem").getString("name"), rowIndex);
            this.getModel().setValue(SERIALNO, serialno, rowIndex);
            this.getModel().setValue("amount", getAmount(detail.getString(RULEID), entry.getValue()), rowIndex);
            this.getModel().setValue("adjustamount", getAdjustamount(detail.getString(RULEID), serialno, adjustDetails), rowIndex);
            // A stored adjustment for this rule wins; with none, totalamount equals amount and
            // adjustamount is zero.
            this.getModel().setValue("totalamount", getTotalamount(detail, serialno, adjustDetails, entry.getValue()), rowIndex);
        }
        this.getModel().endInit();
        getView().updateView(ENTRYENTITY_CARD);
        // The manual card is appended after the rule cards, so it is always the last row, which
        // the click handlers rely on to skip it.
        appendCard(serialno, adjustDetails, genericObjects, fetchtype);
        // 默认选中第一条数据
        Map.Entry<String, List<DynamicObject>> first = (Map.Entry<String, List<DynamicObject>>) map.entrySet().stream().findFirst().get();
        clearEntry(ENTRYENTITY_LIST);
        setEntryentitylist(first.getKey());
    }

    /**
     * Loads stored adjustment records with the same org, period, serial number and fetchtype
     * filters as the details, but without the business dimension filters.
     */
    private DynamicObject[] getAdjustData(Map<String, Object> customParams) {
        String selectPrope = "serialno," + RULEID + ",adjustamount,totalamount";
        Object orgid = customParams.get(ORG);
        // The org custom param must be a numeric String; a missing value makes parseLong throw.
        QFilter orgFilter = new QFilter(ORG, "=", Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter(SKSSQQ, "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter(SKSSQZ, "=", skssqz);
        String serialno = (String) customParams.get(SERIALNO);
        QFilter serialnoFilter = new QFilter(SERIALNO, "=", serialno);
        QFilter fetchTypeFilter = new QFilter("fetchtype", "=", customParams.getOrDefault("fetchtype", "amount"));
        QFilter[] filters = {orgFilter, startFilter, endFilter, serialnoFilter, fetchTypeFilter};
        return BusinessDataServiceHelper.load(TCRET_SYCJ_ADJUST_DETAIL, selectPrope, filters);
    }

    /**
     * Loads full detail records (not query rows) because afterCreateNewData reads type, ruleid and
     * amount from them.
     */
    private DynamicObject[] loadDetailData(Map<String, Object> customParams) {
        String selectProperties = "type,ruleid,serialno,skssqq,table,amountfield,datatype,"
            + "datadirection,amount,fetchamount,filtercondition,conditionjson,advancedconfjson,taxitem,subtaxitem,busdimensionmap,busdimension,accountorg";
        List<QFilter> qFilters = buildQFilters(customParams);
        return BusinessDataServiceHelper.load(TCRET_YSH_TAX_SOURCE_DE, selectProperties, qFilters.toArray(new QFilter[0]));
    }

    /**
     * Builds the shared filter list used both for the initial load and for each per-rule list
     * reload, so both see the same record set.
     */
    private List<QFilter> buildQFilters(Map<String, Object> customParams) {
        List<QFilter> qFilters = new ArrayList<>();
        Object orgid = customParams.get(ORG);
        QFilter orgFilter = new QFilter(ORG, "=", Long.parseLong((String) orgid));
        qFilters.add(orgFilter);
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter(SKSSQQ, "=", skssqq);
        qFilters.add(startFilter);
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter(SKSSQZ, "=", skssqz);
        qFilters.add(endFilter);
        String serialno = (String) customParams.get(SERIALNO);
        QFilter serialnoFilter = new QFilter(SERIALNO, "=", serialno);
        qFilters.add(serialnoFilter);
        String bizdimensionid = (String) customParams.get(BIZDIMENSIONID);
        // bizdimensionid narrows the query only when it is present and not blank.
        if (StringUtil.isNotBlank(bizdimensionid)) {
            QFilter bizdimensionidFilter = new QFilter(BIZDIMENSIONID, "=", bizdimensionid);
            qFilters.add(bizdimensionidFilter);
        }
        // A missing busdimension or busdimensionmap param becomes "0", and zero means no filter;
        // e.g. busdimension "0" or absent adds nothing, "123" adds busdimension = 123.
        Long busdimension = Long.parseLong((String) Optional.ofNullable(customParams.get("busdimension")).orElse("0"));
        Long busdimensionmap = Long.parseLong((String) Optional.ofNullable(customParams.get("busdimensionmap")).orElse("0"));
        if (0 != busdimension) {
            qFilters.add(new QFilter("busdimension", "=", busdimension));
        }
        if (0 != busdimensionmap) {
            qFilters.add(new QFilter("busdimensionmap", "=", busdimensionmap));
        }
        // The fetchtype filter keeps amount-type and count-type records apart under the same keys.
        QFilter fetchTypeFilter = new QFilter("fetchtype", "=", customParams.getOrDefault("fetchtype", "amount"));
        qFilters.add(fetchTypeFilter);
        return qFilters;
    }

    /**
     * Sums totalamount over every card, the manual card included, which is why appendCard calls it
     * only after adding that card.
     */
    private Object calcAdjustsumamount() {
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        BigDecimal totalamount =
            entryentitycard.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO,
                (a, b) -> a.add(b));
        return totalamount;
    }

    /**
     * Builds the trailing manual card and sets both header sums; genericObjects may be null when
     * there are no detail records.
     */
    private void appendCard(String serialno, DynamicObject[] adjustDetails, DynamicObject[] genericObjects, String fetchtype) {
        // The manual card's stored adjustment is the record with an empty rule id for this serial
        // number, since rule cards always carry a rule id.
        Optional<DynamicObject> optional =
            Arrays.stream(adjustDetails).filter(s -> StringUtil.equals(s.getString(RULEID), "") && s.getString(SERIALNO).equals(serialno)).findFirst();
        DynamicObject dynamicObject = optional.isPresent() ? optional.get() : null;
        int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
        String titleName = "count".equals(fetchtype) ? ResManager.loadKDString("手工录入调整值", "TaxSourceTZDetailFormPlugin_2", "taxc-tcret", new Object[0]) : ResManager.loadKDString("手工录入调整金额", "TaxSourceTZDetailFormPlugin_0", "taxc-tcret", new Object[0]);
        this.getModel().setValue("titlename", titleName, rowIndex);
        this.getModel().setValue(SERIALNO, serialno, rowIndex);
        // The manual card has no source amount, so its totalamount equals its adjustamount when
        // saved through propertyChanged.
        this.getModel().setValue("amount", BigDecimal.ZERO, rowIndex);
        this.getModel().setValue("totalamount", dynamicObject != null ? dynamicObject.getBigDecimal("totalamount") : BigDecimal.ZERO, rowIndex);
        this.getModel().setValue("adjustamount", dynamicObject != null ? dynamicObject.getBigDecimal("adjustamount") : BigDecimal.ZERO, rowIndex);
        // sumamount is the unadjusted total of all detail amounts, while adjustsumamount is the
        // sum of card totals after adjustment.
        this.getModel().setValue("sumamount", calcSumAmount(genericObjects));
        this.getModel().setValue("adjustsumamount", calcAdjustsumamount());
        // In count mode the list's column headers are renamed to fit counted values instead of
        // amounts.
        if ("count".equals(fetchtype)) {
            String amountFieldName = ResManager.loadKDString("统计字段", "TaxSourceTZDetailFormPlugin_6", "taxc-tcret", new Object[0]);
            String fetchAmountName = ResManager.loadKDString("取数数值", "TaxSourceTZDetailFormPlugin_7", "taxc-tcret", new Object[0]);
            EntryGrid entryGrid = getControl(ENTRYENTITY_LIST);
            entryGrid.setColumnProperty("amountfield", "header", new LocaleString(amountFieldName));
            entryGrid.setColumnProperty("fetchamount", "header", new LocaleString(fetchAmountName));
        }
    }

    /**
     * Returns the stored totalamount for this rule and serial number if an adjustment exists, used
     * as-is even if the current amount differs; otherwise the freshly summed amount.
     */
    private BigDecimal getTotalamount(DynamicObject detail, String serialno, DynamicObject[] adjustDetails, List<DynamicObject> genericObjects) {
        String ruleid = detail.getString(RULEID);
        Optional<DynamicObject> optional = Arrays.stream(adjustDetails).filter(s -> StringUtil.equals(s.getString(RULEID), ruleid) && s.getString(SERIALNO).equals(serialno)).findFirst();
        BigDecimal result;
        if (optional.isPresent()) {
            result = optional.get().getBigDecimal("totalamount");
        } else {
            result = getAmount(ruleid, genericObjects);
        }
        return result;
    }

    /**
     * Returns the stored adjustamount for the rule and serial number, or zero when nothing was
     * saved before.
     */
    private BigDecimal getAdjustamount(String ruleid, String serialno, DynamicObject[] adjustDetails) {
        Optional<DynamicObject> optional = Arrays.stream(adjustDetails).filter(s -> StringUtil.equals(s.getString(RULEID), ruleid) && s.getString(SERIALNO).equals(serialno)).findFirst();
        if (optional.isPresent()) {
            return optional.get().getBigDecimal("adjustamount");
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Returns zero for a null or empty array, which happens when appendCard runs without detail
     * records.
     */
    private BigDecimal calcSumAmount(DynamicObject[] genericObjects) {
        if (genericObjects == null || genericObjects.length == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal sum = Arrays.stream(genericObjects)
            .map(s -> s.getBigDecimal("amount"))
            .reduce(BigDecimal.ZERO, (a, b) -> a.add(b));
        // Rounded to two places half-up, e.g. 10.005 + 2 = 12.005 becomes 12.01.
        return sum.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Sums amount over the records whose rule id matches, rounded like calcSumAmount; the caller
     * already passes one rule's group, so the filter keeps every record.
     */
    private BigDecimal getAmount(String ruleid, List<DynamicObject> genericObjects) {
        BigDecimal sum = genericObjects.stream()
            .filter(s -> StringUtil.equals(s.getString(RULEID), ruleid))
            .map(s -> s.getBigDecimal("amount"))
            .reduce(BigDecimal.ZERO, (a, b) -> a.add(b));
        return sum.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the change set is handled.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if ("adjustamount".equals(name) || "totalamount".equals(name) || "otheradjustamount".equals(name)) {
            // Editing adjustamount sets totalamount = amount + adjustamount, e.g. amount 100.00
            // with adjustment 5 gives 105.00.
            if ("adjustamount".equals(name)) {
                BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
                this.getModel().setValue("totalamount", adjustamount.add(amount), rowIndex);
            }
            // Editing totalamount back-derives adjustamount = totalamount − amount, e.g. total 90
            // on amount 100 gives −10.
            if ("totalamount".equals(name)) {
                BigDecimal totalamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
                this.getModel().setValue("adjustamount", totalamount.subtract(amount), rowIndex);
            }
            // Any of the three fields, otheradjustamount included, refreshes the header sum from
            // all card totals.
            refreshAdjustSumAmount();
        } else if ("adjustsumamount".equals(name)) {
            Boolean mustPositiveInteger = (Boolean) this.getView().getFormShowParameter().getCustomParam("mustPositiveInt");
            // Integer validation runs only when the opener passed mustPositiveInt as true, and its
            // message comes from the same params.
            if (mustPositiveInteger != null && mustPositiveInteger) {
                String notPositiveIntMsg = (String) this.getView().getFormShowParameter().getCustomParam("notPositiveIntMsg");
                BigDecimal newValue = (BigDecimal) changeData.getNewValue();
                // A nonzero remainder by one means a fractional value, e.g. 2.5 leaves 0.5 and
                // shows the message.
                if (newValue.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) != 0) {
                    FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "adjustamount", notPositiveIntMsg);
                    this.getView().showFieldTip(tip);
                    this.getView().showTipNotification(notPositiveIntMsg);
                } else if (newValue.compareTo(BigDecimal.ZERO) < 0) {
                    FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "adjustamount", notPositiveIntMsg);
                    this.getView().showFieldTip(tip);
                    this.getView().showTipNotification(notPositiveIntMsg);
                } else {
                    // A valid value shows an empty success tip, replacing any earlier warning on
                    // the field.
                    FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "adjustamount", "");
                    tip.setSuccess(true);
                    this.getView().showFieldTip(tip);
                }
            }
        }

    }

    /**
     * Same sum as calcAdjustsumamount, but written straight into adjustsumamount.
     */
    private void refreshAdjustSumAmount() {
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        BigDecimal adjustsumamount =
            entryentitycard.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO,
                (a, b) -> a.add(b));
        this.getModel().setValue("adjustsumamount", adjustsumamount);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 是保存操作
        if (args.getSource() instanceof Donothing && "save".equals(((Donothing) args.getSource()).getOperateKey())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object orgid = customParams.get(ORG);
            Object skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
            Object skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));

            DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
            List<DynamicObject> datas = new ArrayList<>();
            if (!CollectionUtils.isEmpty(entryentitycard)) {
                // Every card carries the serial number set at creation, so the first card's value
                // stands for all.
                String serialno = entryentitycard.get(0).getString(SERIALNO);
                BigDecimal adjustsumamount = (BigDecimal) this.getModel().getValue("adjustsumamount");
                String fetchtype = (String) customParams.getOrDefault("fetchtype", "amount");
                if ("count".equals(fetchtype)) {
                    BigDecimal calctaxamount = (BigDecimal) customParams.getOrDefault("calctaxamount", BigDecimal.ZERO);
                    // In count mode a positive calctaxamount requires a positive adjusted sum,
                    // e.g. calctaxamount 500 with sum 0 is rejected.
                    if (calctaxamount.compareTo(BigDecimal.ZERO) > 0 && BigDecimal.ZERO.compareTo(adjustsumamount) >= 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("“计税金额”＞0时，“应税凭证数量”＞0。", "TaxSourceTZDetailFormPlugin_3", "taxc-tcret", new Object[0]));
                        // Returning before any delete or save leaves stored data untouched and the
                        // form open.
                        return;
                    }
                } else {
                    // In amount mode only a negative sum is rejected; zero is allowed.
                    if (BigDecimal.ZERO.compareTo(adjustsumamount) > 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("“计税金额”不可为负数，请修改。", "TaxSourceTZDetailFormPlugin_1", "taxc-tcret", new Object[0]));
                        return;
                    }
                }

                // The card enablement check may stop the save; it runs before deletion so nothing
                // is removed on failure.
                if (!YhsUtils.checkYhsCardEnable(this.getView(), Long.parseLong(orgid.toString()))) {
                    return;
                }

                // 先删除
                deleteDetail((String) orgid, skssqq, skssqz, serialno, fetchtype);
                for (DynamicObject dynamicObject : entryentitycard) {
                    // 调整金额为0的，不保存
                    if (dynamicObject.getBigDecimal("adjustamount").compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(TCRET_SYCJ_ADJUST_DETAIL));
                    object.set("ruleid", dynamicObject.getString(RULEID));
                    object.set(SERIALNO, dynamicObject.getString(SERIALNO));
                    object.set("titlename", dynamicObject.getString("titlename"));
                    object.set("taxitem", dynamicObject.getString("taxitem"));
                    object.set("amount", dynamicObject.getBigDecimal("amount"));
                    object.set("adjustamount", dynamicObject.getBigDecimal("adjustamount"));
                    object.set("totalamount", dynamicObject.getBigDecimal("totalamount"));
                    object.set(ORG, orgid);
                    object.set(SKSSQQ, skssqq);
                    object.set(SKSSQZ, skssqz);
                    object.set("fetchtype", customParams.getOrDefault("fetchtype", "amount"));
                    datas.add(object);
                }
                // The summary bill is saved before the adjustment rows, using the header sum
                // rounded to two places inside updateSummary.
                updateSummary(adjustsumamount, customParams.get("billid"), (String) customParams.getOrDefault("fetchtype", "amount"));
            }
            // Runs even when the card entry is empty, saving an empty array before the form
            // closes.
            SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
            this.getView().close();
        }
    }

    /**
     * Writes the adjusted sum into vouchernum in count mode, otherwise calctaxamount, then runs
     * the YhsUtils recalculations before saving; a billid that loads nothing skips the update.
     */
    private void updateSummary(BigDecimal adjustsumamount, Object billid, String fetchtype) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle(billid, TCRET_YHS_TAX_ACCOUNT);
        if (object != null) {
            String field = "count".equals(fetchtype) ? "vouchernum" : "calctaxamount";
            object.set(field, adjustsumamount.setScale(2, BigDecimal.ROUND_HALF_UP));
            YhsUtils.calcTzYnse(object);
            YhsUtils.calcTzJmse(object);
            SaveServiceHelper.save(new DynamicObject[]{object});
        }
    }

    /**
     * Deletes with the same keys getAdjustData reads by, minus nothing else, so exactly the
     * records shown on open are replaced.
     */
    private void deleteDetail(String orgid, Object skssqq, Object skssqz, String serialno, String fetchtype) {
        DeleteServiceHelper.delete(TCRET_SYCJ_ADJUST_DETAIL, new QFilter[]{
            new QFilter(SKSSQQ, "=", skssqq)
            .and(new QFilter(SKSSQZ, "=", skssqz))
            .and(new QFilter(ORG, "=", Long.valueOf(orgid)))
            .and(new QFilter(SERIALNO, "=", serialno))
            .and(new QFilter("fetchtype", "=", fetchtype))
        });
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        CardEntry cardEntry = (CardEntry) evt.getSource();
        List<Integer> rows = evt.getNewRows();
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        // An empty selection leaves the list as it is.
        if (rows.isEmpty()) {
            return;
        }
        // Selecting the last card, the manual one, keeps the list unchanged because it has no rule
        // id or detail records.
        if ((entryentitycard.size() - 1) == rows.get(0)) {
            return;
        }
        clearEntry(ENTRYENTITY_LIST);
        // The rule id is read from the card model without a row index; a null id leaves the list
        // cleared.
        String ruleid = (String) cardEntry.getModel().getValue(RULEID);
        if (ruleid == null) {
            return;
        }
        setEntryentitylist(ruleid);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry cardEntry = (CardEntry) evt.getSource();
        int rowindex = evt.getRow();
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        // Same last-row skip as selectRowsChange, here with the clicked row index.
        if ((entryentitycard.size() - 1) == rowindex) {
            return;
        }
        clearEntry(ENTRYENTITY_LIST);
        String ruleid = (String) cardEntry.getModel().getValue(RULEID);
        if (ruleid == null) {
            return;
        }
        setEntryentitylist(ruleid);
    }

    private void clearEntry(String... entryNames) {
        for (String entry : entryNames) {
            // Removes all rows so the next fill does not append to an earlier rule's rows.
            this.getModel().deleteEntryData(entry);
        }
    }

    /**
     * Reloads the detail list for one rule with the shared filters plus a rule id filter, as plain
     * query rows.
     */
    private void setEntryentitylist(String ruleid) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        QFilter ruleFilter = new QFilter(RULEID, "=", ruleid);
        List<QFilter> qFilters = buildQFilters(customParams);
        qFilters.add(ruleFilter);
        String selectProperties = "skssqq,absolute,bizname,table,datatype,amountfield,"
            + "datadirection,fetchamount,amount,filtercondition,ruleid,serialno,taxperiod,conditionjson,advancedconfjson,taxitem,subtaxitem,busdimensionmap,busdimension,accountorg";
        DynamicObjectCollection collection = QueryServiceHelper.query(TCRET_YSH_TAX_SOURCE_DE, selectProperties, qFilters.toArray(new QFilter[]{}));
        this.getModel().beginInit();
        for (DynamicObject object : collection) {
            int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_LIST);
            this.getModel().setValue("taxperiod", object.get("taxperiod"), rowIndex);
            this.getModel().setValue("bizname", object.get("bizname"), rowIndex);
            this.getModel().setValue("table", object.get("table"), rowIndex);
            this.getModel().setValue("amountfield", object.get("amountfield"), rowIndex);
            this.getModel().setValue("datatype", object.getString("datatype"), rowIndex);

            this.getModel().setValue("absolute", object.get("absolute"), rowIndex);
            this.getModel().setValue("datadirection", object.get("datadirection"), rowIndex);
            // The record's amount field feeds the list column fetchamount, which is the hyperlink
            // column handled by hyperLinkClick.
            this.getModel().setValue("fetchamount", object.get("amount"), rowIndex);
            this.getModel().setValue("filtercondition", object.get("filtercondition"), rowIndex);
            // filtercondition is copied to both the field and its _tag companion so both show the
            // same value.
            this.getModel().setValue("filtercondition_tag", object.get("filtercondition"), rowIndex);
            this.getModel().setValue("conditionjson", object.get("conditionjson"), rowIndex);
            this.getModel().setValue("advancedconfjson", object.get("advancedconfjson"), rowIndex);
            // taxitem lands in taxitemid, the name hyperLinkClick reads it back from.
            this.getModel().setValue("taxitemid", object.get("taxitem"), rowIndex);
            this.getModel().setValue("subtaxitem", object.get("subtaxitem"), rowIndex);
            this.getModel().setValue("busdimensionmap", object.get("busdimensionmap"), rowIndex);
            this.getModel().setValue("busdimension", object.get("busdimension"), rowIndex);
            this.getModel().setValue("accountorg", object.get("accountorg"), rowIndex);
        }
        // endInit then updateView pushes the rows filled without events to the client.
        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY_LIST);
    }

    @Override
    public void afterBindData(EventObject e) {
        CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
        // Selects the first card after binding and fires the selection change for row 0, which is
        // skipped when that card is the manual one.
        entryentitycard.selectCard(0);
        entryentitycard.selectRowsChanged(Collections.singletonList(0), null);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        if (!"fetchamount".equals(evt.getFieldName())) {
            return;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing org falls back to 0 rather than failing.
        long orgid = customParams.get(ORG) != null ? Long.parseLong(
            String.valueOf(customParams.get(ORG))) : 0L;
        // Without both period params no details page is opened.
        if (customParams.get(SKSSQQ) == null || customParams.get(SKSSQZ) == null) {
            return;
        }
        // These dates are parsed with stringToDate2, unlike the other handlers which use
        // stringToDate.
        Date skssqq = DateUtils.stringToDate2(String.valueOf(customParams.get(SKSSQQ)));
        Date skssqz = DateUtils.stringToDate2(String.valueOf(customParams.get(SKSSQZ)));
        int rowIndex = evt.getRowIndex();
        // table and amountfield are dereferenced below, so a row needs both set for the link to
        // work.
        DynamicObject table = (DynamicObject) this.getModel().getValue("table", rowIndex);
        DynamicObject amountfield = (DynamicObject) this.getModel().getValue("amountfield", rowIndex);
        String conditionJson = (String) this.getModel().getValue("conditionjson", rowIndex);
        String advancedconfjson = (String) this.getModel().getValue("advancedconfjson", rowIndex);

        DynamicObject taxitemid = (DynamicObject) this.getModel().getValue("taxitemid", rowIndex);
        DynamicObject subtaxitem = (DynamicObject) this.getModel().getValue("subtaxitem", rowIndex);
        DynamicObject busdimensionmap = (DynamicObject) this.getModel().getValue("busdimensionmap", rowIndex);
        DynamicObject busdimension = (DynamicObject) this.getModel().getValue("busdimension", rowIndex);
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg", rowIndex);

        Map<String, Object> businessParams = new HashMap<>();
        // Missing taxitem references are sent as empty strings, while dimension and accountorg
        // references default to "0".
        businessParams.put("taxitem", taxitemid != null ? taxitemid.getString("id") : "");
        businessParams.put("subtaxitem", subtaxitem != null ? subtaxitem.getString("id") : "");
        businessParams.put("busdimensionmap", busdimensionmap != null ? busdimensionmap.getString("id") : "0");
        businessParams.put("busdimension", busdimension != null ? busdimension.getString("id") : "0");
        businessParams.put("accountorg", accountorg != null ? accountorg.getString("id") : "0");
        DataDetailsOpenUtils.openDataDetailsPage(true, BaseTaxCategory.YHS, orgid, null, skssqq, skssqz, table.getLong("id"), amountfield.getString("fieldname"), conditionJson, advancedconfjson, "", this.getView(), businessParams);
    }

}
