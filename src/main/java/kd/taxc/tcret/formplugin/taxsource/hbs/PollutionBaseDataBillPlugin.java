/*
 * Drives a pollution base-data bill form. It narrows the F7 picker lists for pollutant fields by
 * organization, category and water-pollutant kind. It fills the address and tax-office fields from
 * the organization's tax main data. When a category or kind changes on an entry row, it clears the
 * dependent values and applies defaults. Changing a value that was already set opens a confirm
 * dialog, and confirmCallBack then applies or reverts the change; while it reverts, the page-cache
 * key "cancelFlag" holds "Boolean.TRUE" so the change events this fires do not prompt again.
 * Saving with mixed categories or methods across rows is stopped and re-run only after the user
 * confirms.
 */
package kd.taxc.tcret.formplugin.taxsource.hbs;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcret.common.utils.DateCheckUtils;

/**
 * Acts as both the bill plugin and the F7 listener; the field names in pops and this class's other
 * constants come from PollutionBaseDataConstant.
 */
public class PollutionBaseDataBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, PollutionBaseDataConstant {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each name in pops must be a base-data edit control on the form, because the cast to
        // BasedataEdit fails for any other control type.
        pops.forEach(s -> {
            BasedataEdit type = (BasedataEdit) this.getControl(s);
            type.addBeforeF7SelectListener(this);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Builds the list of organizations the user may pick from, which setDefaultValue-style
        // defaulting below falls back on when the current org is not a tax account.
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, Boolean.TRUE);
        Object object = this.getModel().getValue("org");
        Long orgid = null;
        // If no org is set, orgid stays null and the org field is written back as null.
        if (object != null) {
            // An org counts as a tax account only when a bastax_taxorg record references it;
            // otherwise a default org is picked from the permitted list.
            if (isTaxAccount(((DynamicObject)object).getLong("id"))) {
                orgid = ((DynamicObject)object).getLong("id");
            } else {
                orgid = OrgCheckServiceHelper.setDefaultOrg(this.getView(), RequestContext.get().getOrgId(), col);
            }
        }
        this.getModel().setValue("org", orgid);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long id = dataEntity.getLong("id");
        // Only a bill that has not been saved yet (id 0) gets the address and tax office filled
        // in, so existing bills keep their stored values.
        if (id == 0L) {
            this.getModel().setValue("scjyszx",getScjyszx(orgid));
            this.getModel().setValue("pfksszgswjg", getPfksszgswjg(orgid));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        switch (name) {
            case "wrwlb":
                wrwlbF7(evt, formShowParameter);
                break;
            case "swrwzl":
                formShowParameter.setCaption(ResManager.loadKDString("水污染物种类", "PollutionBaseDataBillPlugin_0", "taxc-tcret", new Object[0]));
                // Limits the kind picker to base data whose business definition number is SWRWZL.
                formShowParameter.getListFilterParameter().setFilter(new QFilter("bizdef.number", "=", "SWRWZL"));
                break;
            case "wrwpfljsff":
                wrwpfljsffF7(formShowParameter, evt.getRow());
                break;
            case "wrwmc":
                wrwmcF7(evt, formShowParameter);
                break;
            case "zszm":
                zszmF7(evt, formShowParameter);
                break;
            case "pwxkznum":
                pwxkznumF7(formShowParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is read, so a change spanning several rows is
        // handled for its first row only.
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        Integer rowIndex = changeSet[0].getRowIndex();
        switch (name) {
            case "org":
                orgChanged(newValue);
                break;
            case "startdate":
            case "enddate":
                dateChanged(name, (Date) newValue);
                break;
            case "wrwlb":
                wrwlbChanged(newValue, oldValue, changeSet[0].getRowIndex());
                break;
            case "wrwmc":
                wrwmcChanged();
                break;
            case "swrwzl":
                if (newValue != null) {
                    // A cleared kind (null new value) is ignored, so clearing it neither prompts
                    // nor applies defaults.
                    swrwzlChanged(newValue, oldValue, rowIndex);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("switchwrwlb".equals(callBackId)) {
            // The custom value is the JSON built in wrwlbChanged, where the old category was
            // stored as a whole object and now comes back as a JSONObject carrying its id.
            JSONObject oldObject = JSONObject.parseObject(messageBoxClosedEvent.getCustomVaule());
            int rowIndex = oldObject.getInteger("rowIndex");
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // On confirmation the row's entered data is wiped, the kind is reset, and
                // setDefaultValue refills values based on the new category.
                clearData();
                this.getModel().setValue("swrwzl", null, rowIndex);
                setDefaultValue(rowIndex);
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                this.getPageCache().put("cancelFlag", "Boolean.TRUE");
                Object oldValue = oldObject.get("oldValue");
                if (oldValue != null) {
                    Long oldValueId = ((JSONObject)oldValue).getLong("id");
                    // Restoring the old category inside beginInit/endInit keeps this write from
                    // re-entering wrwlbChanged; updateView then redraws the cell so the user sees
                    // the old value.
                    this.getModel().beginInit();
                    this.getModel().setValue("wrwlb", oldValueId, rowIndex);
                    this.getModel().endInit();
                    this.getView().updateView("wrwlb", rowIndex);
                }
                // The flag is put back to "Boolean.FALSE" so later user edits prompt again.
                this.getPageCache().put("cancelFlag", "Boolean.FALSE");
            }
        }
        if ("switchswrwzl".equals(callBackId)) {
            // For this callback the custom value is the JSON built in swrwzlChanged, holding
            // rowIndex and the id of the previous kind.
            JSONObject oldObject = JSONObject.parseObject(messageBoxClosedEvent.getCustomVaule());
            int rowIndex = oldObject.getInteger("rowIndex");
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                clearData();
                setDefaultValue(rowIndex);
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                // This restore is not wrapped in beginInit, so it fires swrwzlChanged again; with
                // the flag at "Boolean.TRUE" that call skips the prompt and only runs
                // setDefaultValue for the row.
                this.getPageCache().put("cancelFlag", "Boolean.TRUE");
                this.getModel().setValue("swrwzl", oldObject.getLong("oldValueId"), rowIndex);
                this.getPageCache().put("cancelFlag", "Boolean.FALSE");
            }
        }
        if ("savecheckwrwlbandwrwjsff".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // Runs the save operation on the current data entity through the operation service,
            // instead of the form's save action that beforeDoOperation cancelled.
            OperationResult result = OperationServiceHelper.executeOperate("save", this.getView().getEntityId(), new DynamicObject[] { this.getModel().getDataEntity(true) }, OperateOption.create());
            if (result.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "PollutionBaseDataBillPlugin_1", "taxc-tcret", new Object[0]));
            } else {
                this.getView().showOperationResult(result);
            }
        }
    }

    private boolean isTaxAccount(Long orgid) {
        // Checks only whether a tax-organization record exists for the given org id; no fields of
        // it are read.
        QFilter orgFilter = new QFilter("org", "=", orgid);
        return QueryServiceHelper.exists("bastax_taxorg",new QFilter[] {orgFilter});
    }

    private void pwxkznumF7(ListShowParameter formShowParameter) {
        formShowParameter.setCaption(ResManager.loadKDString("排污许可证编号", "PollutionBaseDataBillPlugin_2", "taxc-tcret", new Object[0]));
        List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // With no org selected, id 0 is used for the main-data lookup.
        Long orgid = org != null ? org.getLong("id") : Long.valueOf(0L);
        Boolean hbsEnable = (Boolean)TaxcMainDataServiceHelper.isTaxcMainHjbhsEnableByOrgId(orgid).getData();
        // When the environmental protection tax is not enabled for the org, the list is restricted
        // to id 0 instead of showing the org's records.
        if (!hbsEnable) {
            qFilters.add(new QFilter("id", "=", Long.valueOf(0L)));
        } else {
            DynamicObjectCollection hbsEntity = PollutionBaseDataUtils.getHbsEntity(orgid);
            if (!CollectionUtils.isEmpty(hbsEntity)) {
                // Keeps only the records that have a non-blank hjbhs_number and offers their ids
                // in the permit-number list.
                List<Long> ids = (List) hbsEntity.stream().filter(s -> {
                    return StringUtil.isNotBlank(s.getString("hjbhs_number"));
                }).map(s -> {
                    return s.getLong("id");
                }).collect(Collectors.toList());
                qFilters.add(new QFilter("id", "in", ids));
            } else {
                qFilters.add(new QFilter("id", "=", Long.valueOf(0L)));
            }
        }
    }

    private void zszmF7(BeforeF7SelectEvent evt, ListShowParameter formShowParameter) {
        DynamicObject wrwmcObj = (DynamicObject)this.getModel().getValue("wrwmc", evt.getRow());
        // The collection sub-item depends on the pollutant name in the same row, so the picker is
        // cancelled with a tip until a name is chosen.
        if (wrwmcObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择污染物名称", "PollutionBaseDataBillPlugin_3", "taxc-tcret", new Object[0]));
            evt.setCancel(Boolean.TRUE);
        } else {
            String wrwmcNumber = wrwmcObj.getString("number");
            formShowParameter.setCaption(ResManager.loadKDString("征收子目", "PollutionBaseDataBillPlugin_4", "taxc-tcret", new Object[0]));
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // Shows only the sub-items whose parent number equals the chosen pollutant name's
            // number.
            listFilterParameter.setFilter(new QFilter("parent.number", "=", wrwmcNumber));
        }
    }

    private void wrwmcF7(BeforeF7SelectEvent evt, ListShowParameter formShowParameter) {
        Object value = this.getModel().getValue("wrwlb");
        if (value == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择污染物类别", "PollutionBaseDataBillPlugin_5", "taxc-tcret", new Object[0]));
            evt.setCancel(Boolean.TRUE);
        } else {
            String wrwlbNumber = ((DynamicObject)value).getString("number");
            Object swrwzl = this.getModel().getValue("swrwzl");
            // Category "101" also needs a water-pollutant kind before names can be listed, because
            // appendFilter derives the allowed numbers from both values.
            if ("101".equals(wrwlbNumber) && swrwzl == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“水污染物种类”。", "PollutionBaseDataBillPlugin_6", "taxc-tcret", new Object[0]));
                evt.setCancel(Boolean.TRUE);
            } else {
                formShowParameter.setCaption(ResManager.loadKDString("污染物名称", "PollutionBaseDataBillPlugin_7", "taxc-tcret", new Object[0]));
                ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                // appendFilter adds the allowed name numbers to the list filter's own QFilter list
                // and returns that same list, which is also passed to the tree filter.
                List<QFilter> qFilters = this.appendFilter(listFilterParameter.getQFilters(), evt.getRow());
                TreeFilterParameter treeFilterParameter = formShowParameter.getTreeFilterParameter();
                treeFilterParameter.setQFilters(qFilters);
                // Restricts the result to leaf nodes, so group nodes of the name tree cannot be
                // picked.
                qFilters.add(new QFilter("isleaf", "=", "1"));
            }
        }
    }

    private void wrwpfljsffF7(ListShowParameter formShowParameter, int row) {
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        String wrwlbNum = getF7FieldNum("wrwlb", row);
        // Category "103" allows only methods "201" and "202"; kind "304" adds a filter allowing
        // only "205". Both filters apply together, so a row matching both conditions gets an empty
        // list.
        if ("103".equals(wrwlbNum)) {
            qFilters.add(new QFilter("number", "in", new String[] { "201", "202" }));
        }
        if ("304".equals(getF7FieldNum("swrwzl", row))) {
            qFilters.add(new QFilter("number", "in", new String[] { "205" }));
        }
        // 编码为206的计算方法不在选择列表中显示
        qFilters.add(new QFilter("number", "!=", "206"));
        // Method "206" never appears in the picker; it reaches a row only through setDefaultValue
        // for category "104".
        formShowParameter.setCaption(ResManager.loadKDString("污染物排放量计算方法", "PollutionBaseDataBillPlugin_8", "taxc-tcret", new Object[0]));
    }

    private void wrwlbF7(BeforeF7SelectEvent evt, ListShowParameter formShowParameter) {
        Object org = this.getModel().getValue("org");
        // The category picker is blocked until an org is set, because wrwlbChanged validates the
        // category against that org's tax card.
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织", "PollutionBaseDataBillPlugin_9", "taxc-tcret", new Object[0]));
            evt.setCancel(Boolean.TRUE);
        } else {
            formShowParameter.setCaption(ResManager.loadKDString("污染物种类", "PollutionBaseDataBillPlugin_10", "taxc-tcret", new Object[0]));
        }
    }

    private void swrwzlChanged(Object newValue, Object oldValue, Integer rowIndex) {
        String cancelFlag = (String) this.getPageCache().get("cancelFlag");
        // A prompt is needed only when the row already had a kind and this change is not the
        // revert issued from confirmCallBack.
        boolean modifyExistBill = !"Boolean.TRUE".equals(cancelFlag) && oldValue != null;
        if (modifyExistBill && !newValue.equals(oldValue)) {
            JSONObject oldObject = new JSONObject();
            oldObject.put("rowIndex", rowIndex);
            // Only the old id is stored, because the cancel branch in confirmCallBack restores the
            // kind by id.
            oldObject.put("oldValueId", ((DynamicObject) oldValue).getLong("id"));
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("switchswrwzl", this);
            String msg = ResManager.loadKDString("当前切换“水污染物种类”会清空已录入数据，请问是否切换？", "PollutionBaseDataBillPlugin_11", "taxc-tcret", new Object[0]);
            this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener, new HashMap(), SerializationUtils.toJsonString(oldObject));
        } else {
            // A first-time kind, an unchanged value or the revert path goes straight to
            // default-filling.
            setDefaultValue(rowIndex);
        }
    }

    private void wrwmcChanged() {
        // A new pollutant name invalidates the sub-item, which zszmF7 filters by the name's
        // number.
        this.getModel().setValue("zszm", null);
    }

    private void wrwlbChanged(Object newValue, Object oldValue, Integer rowIndex) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        Object value = this.getModel().getValue("wrwlb");
        String number = value != null ? ((DynamicObject)value).getString("number") : "";
        // The tax-card field hjbhs_pollutanttype holds comma-separated category numbers; for
        // example, "101,103" accepts category "103" but rejects "104".
        Predicate<DynamicObject> predicate = s ->
                Arrays.stream(s.getString("hjbhs_pollutanttype").split(","))
                        .collect(Collectors.toList()).contains(number);
        // Reads org without a null check, relying on wrwlbF7 having blocked category selection
        // while org is empty.
        boolean valid = PollutionBaseDataUtils.validHbsEntityBaseData(org.getLong("id"), predicate);
        if (!valid) {
            // A category missing from the org's tax card is cleared right away and an error is
            // shown, so no confirm dialog opens for it.
            this.getModel().setValue("wrwlb", null);
            this.getView().showErrorNotification(ResManager.loadKDString("税种卡片中未包含当前选择的“污染物类别”。", "PollutionBaseDataBillPlugin_12", "taxc-tcret", new Object[0]));
        } else {
            String cancelFlag = (String) this.getPageCache().get("cancelFlag");
            boolean modifyExistBill = !"Boolean.TRUE".equals(cancelFlag) && oldValue != null;
            if (modifyExistBill && newValue != null && !newValue.equals(oldValue)) {
                JSONObject oldObject = new JSONObject();
                oldObject.put("rowIndex", rowIndex);
                // The whole old category object goes into the JSON so the cancel branch in
                // confirmCallBack can read its id back.
                oldObject.put("oldValue", oldValue);
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("switchwrwlb", this);
                String msg = ResManager.loadKDString("当前切换“污染物类别”会清空已录入数据，请问是否切换？", "PollutionBaseDataBillPlugin_13", "taxc-tcret", new Object[0]);
                this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener, new HashMap(), SerializationUtils.toJsonString(oldObject));
            } else {
                setDefaultValue(rowIndex);
            }
        }
    }

    private void dateChanged(String name, Date newValue) {
        Date startdate = "startdate".equals(name) ? newValue : (Date)this.getModel().getValue("startdate");
        Date enddate = "enddate".equals(name) ? newValue : (Date)this.getModel().getValue("enddate");
        // Start dates are snapped to the first day of their month. Example: picking a mid-month
        // day writes the 1st, which fires this handler again. On that pass the value already
        // equals the first day, so control falls through to checkDate.
        if ("startdate".equals(name) && startdate != null && !startdate.equals(DateUtils.getFirstDateOfMonth(startdate))) {
            this.getModel().setValue("startdate", DateUtils.getFirstDateOfMonth(startdate));
        } else if ("enddate".equals(name) && enddate != null && !enddate.equals(DateUtils.getLastDateOfMonth2(enddate))) {
            this.getModel().setValue("enddate", DateUtils.getLastDateOfMonth2(enddate));
        } else {
            // The range check runs only when the changed date already sat on its month boundary,
            // so each edit validates once, after any snapping.
            DateCheckUtils.checkDate(false, startdate, enddate, this.getView());
        }
    }

    private void orgChanged(Object newValue) {
        // A cleared org is looked up as id 0, and the address and tax office are always
        // overwritten from that lookup.
        long orgId = newValue != null ? ((DynamicObject)newValue).getLong("id") : 0L;
        this.getModel().setValue("scjyszx", getScjyszx(Long.valueOf(orgId)));
        this.getModel().setValue("pfksszgswjg", getPfksszgswjg(Long.valueOf(orgId)));
    }

    private void setDefaultValue(Integer row) {
        // The rules go by category number: "104" defaults the method to "206", "103" defaults the
        // name to "408" under NOTMATCH, and every category except "101" defaults the kind to "408"
        // under NOTMATCH.
        String number = getF7FieldNum("wrwlb", row);
        if ("104".equals(number)) {
            this.getModel().setValue("wrwpfljsff", getDefaultValue("WRWPFLJSFF", "206"), row.intValue());
        }
        if ("103".equals(number)) {
            this.getModel().setValue("wrwmc", getDefaultValue("NOTMATCH", "408"), row.intValue());
        }
        if (!"101".equals(number)) {
            this.getModel().setValue("swrwzl", getDefaultValue("NOTMATCH", "408"), row.intValue());
        }
        // This check runs after the kind default above, so for categories other than "101" it
        // reads the just-written kind; a kind numbered "304" defaults the method to "205".
        if ("304".equals(getF7FieldNum("swrwzl", row))) {
            this.getModel().setValue("wrwpfljsff", getDefaultValue("WRWPFLJSFF", "205"), row.intValue());
        }
    }

    /**
     * Returns "" instead of null when the field is empty, so the callers' number comparisons with
     * literals never fail on null.
     */
    private String getF7FieldNum(String field, int row) {
        DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue(field, row);
        return dynamicObject != null ? dynamicObject.getString("number") : "";
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Save) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // A bill with zero or one entry row is saved without this check.
            if (!CollectionUtils.isEmpty(entryentity) && entryentity.size() > 1) {
                Set<String> wrwlbSet = Sets.newHashSet();
                Set<String> wrwjsffSet = Sets.newHashSet();
                // Rows with an empty category or method are skipped, so only filled values count
                // toward uniqueness.
                entryentity.forEach(s -> {
                    if (s.getDynamicObject("wrwlb") != null) {
                        wrwlbSet.add(s.getDynamicObject("wrwlb").getString("number"));
                    }
                    if (s.getDynamicObject("wrwpfljsff") != null) {
                        wrwjsffSet.add(s.getDynamicObject("wrwpfljsff").getString("number"));
                    }
                });
                // Example: two rows with categories "101" and "103" make wrwlbSet hold 2 numbers,
                // so the save is cancelled and the confirm dialog decides whether confirmCallBack
                // saves anyway.
                if (wrwlbSet.size() > 1 || wrwjsffSet.size() > 1) {
                    args.setCancel(true);
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("savecheckwrwlbandwrwjsff", this);
                    String msg = ResManager.loadKDString("当前排污口信息“污染物类别”或“污染物排放量计算方法”不唯一，可能与税局登记资料不符，确定要继续保存该记录吗？", "PollutionBaseDataBillPlugin_14", "taxc-tcret", new Object[0]);
                    this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener, new HashMap(), "");
                }
            }
        }
    }

    private Long getDefaultValue(String parentNumebr, String number) {
        // Looks up base-data entries under the given parent number that match the single number
        // given.
        DynamicObjectCollection dynamicObjects = PollutionBaseDataUtils.getHbsEntryLists(parentNumebr, Lists.newArrayList(new String[] { number }));
        // Returns the entry_detail id of the first match, or null when nothing matches, so the
        // caller then writes an empty value.
        return !CollectionUtils.isEmpty(dynamicObjects) ? ((DynamicObject)dynamicObjects.get(0)).getLong("entry_detail.id") : null;
    }

    private List<QFilter> appendFilter(List<QFilter> qFilters, int row) {
        // The allowed name numbers come from the row's category and kind numbers, with "" passed
        // for an empty field.
        List<String> numbers = PollutionBaseDataUtils.getNumber(getF7FieldNum("wrwlb", row), getF7FieldNum("swrwzl", row));
        // When no numbers come back, no number filter is added and only the caller's other filters
        // apply.
        if (!CollectionUtils.isEmpty(numbers)) {
            QFilter filter = new QFilter("number", "in", numbers);
            qFilters.add(filter);
        }
        return qFilters;
    }

    /**
     * These writes pass no row index, unlike the row-based writes in confirmCallBack and
     * setDefaultValue; the two amount fields are reset to 0 instead of null.
     */
    private void clearData() {
        this.getModel().setValue("wrwmc", null);
        this.getModel().setValue("wrwpfljsff", null);
        this.getModel().setValue("zszm", null);
        this.getModel().setValue("mark", "");
        this.getModel().setValue("bzndz", Integer.valueOf(0));
        this.getModel().setValue("dwse", Integer.valueOf(0));
    }

    private String getScjyszx(Long orgid) {
        // Returns the main data's actual address, or null when the org has no tax main data.
        DynamicObject taxMain = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgid).getData();
        return taxMain != null ? taxMain.getString("actualaddress") : null;
    }

    private Long getPfksszgswjg(Long orgid) {
        DynamicObject taxMain = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgid).getData();
        // Returns the id of the main data's tax office, or null when either the main data or its
        // tax office is missing.
        return taxMain != null ? taxMain.getDynamicObject("taxoffice") != null ? taxMain.getDynamicObject("taxoffice").getLong("id") : null : null;
    }
}
