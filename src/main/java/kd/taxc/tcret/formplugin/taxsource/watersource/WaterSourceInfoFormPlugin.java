/*
 * Drives the water-resource tax source form. Its F7 lists are filtered by the user's taxpayer
 * organisations and by the chosen tax authority. Only one of qyshy and tsyslb may be filled, and
 * the permit fields are enabled and required only when qsxkzblqk is "1". Period dates snap to the
 * boundaries set by the payment term jnqx. The bgsy toolbar item runs a change flow.
 * beforeItemClick validates the record and sets a page-cache flag. After a successful save,
 * afterDoOperation opens a new ADDNEW form with the saved id and isFromBGSY=Y. That form's
 * afterBindData copies COPY_KEYS from the saved record. Writes made by the code itself go to the
 * data entity between beginInit and endInit, followed by updateView, so that they do not start
 * further change handling.
 */
package kd.taxc.tcret.formplugin.taxsource.watersource;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.OrgServiceHelper;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 税源-水资源
 *
 */
public class WaterSourceInfoFormPlugin extends AbstractLicenseCheckFormPlugin implements BeforeF7SelectListener {

    /**
     * The three basedata fields whose F7 lists beforeF7Select filters by the tax authority's top
     * segment and by a fixed group id.
     */
    private static final List<String> BASE_DATA_KEY = Lists.newArrayList("qyshy", "tsyslb", "sysedc");
    /**
     * 取水许可字段集合
     */
    private static final List<String> KEYS = Arrays.asList("qsxkzbh", "njhqsl", "nxkqsl", "qsxkyxqq",
            "qsxkyxqz", "qsxkfzjg", "qsxkfzjgxzjb");
    /**
     * 变更申请字段集合
     */
    private static final List<String> COPY_KEYS = Arrays.asList("number", "org", "taxauthority",
            "qsxkzblqk", "qsxkzbh", "njhqsl", "nxkqsl", "qsxkyxqq",
            "qsxkyxqz", "qsxkfzjg", "qsxkfzjgxzjb", "sylx", "qskszdxzqhjdxz", "qskjtdd",
            "qyshy", "tsyslb", "jnqx", "sfsyszyyzdqhczdq", "sysedc",
            "syse", "syxxbgsxrq", "syxxzxrq",  "wblqsxkabzslbsjs", "hlshl");
    /**
     * Custom parameter key that afterDoOperation sets and isFromBGSY reads.
     */
    private static final String isFromBGSY = "isFromBGSY";
    /**
     * Toolbar item key for the change operation, also used as the page-cache key that carries the
     * flag from the click to the save result.
     */
    private static final String BGSY = "bgsy";


    /**
     * Routes F7 selection on org and on each BASE_DATA_KEY field to beforeF7Select, and routes
     * clicks on the tbmain toolbar to beforeItemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit channelEdit = this.getControl("org");
        channelEdit.addBeforeF7SelectListener(this);

        BASE_DATA_KEY.forEach(s -> {
            BasedataEdit type = this.getControl(s);
            type.addBeforeF7SelectListener(this);
        });

        this.addItemClickListeners("tbmain");
    }

    /**
     * True only when both conditions hold: the form is in ADDNEW status and the isFromBGSY
     * parameter equals "Y", ignoring case. A missing parameter becomes the string "null" and
     * yields false.
     */
    public boolean isFromBGSY() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        return "Y".equalsIgnoreCase(String.valueOf(customParams.get(isFromBGSY)))
                && OperationStatus.ADDNEW.equals(status);
    }

    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        if (this.isFromBGSY()) {
            // The id parameter is the saved record's id, which afterDoOperation passes as a
            // string.
            long id = Long.parseLong(String.valueOf(customParams.get("id")));
            DynamicObject oldDyo = BusinessDataServiceHelper.loadSingle(id, "tcret_water_source");
            for (String copyKey : COPY_KEYS) {
                this.getModel().setValue(copyKey, oldDyo.get(copyKey));
            }
            // 税费所属期起：自动默认 【税费所属期止】那期的下一个自然月。自动出现在编辑态即可
            Date syyxqq = oldDyo.getDate("syyxqz") == null ? null : DateUtils.getFirstDateOfMonth(DateUtils.addMonth(oldDyo.getDate("syyxqz"), 1));
            this.getModel().setValue("syyxqq", syyxqq);
            // The end is cleared so the user enters the new period. The copied identity fields and
            // the derived start are locked.
            this.getModel().setValue("syyxqz", null);
            this.getView().setEnable(false, Arrays.asList("number", "org", "taxauthority", "syyxqq").toArray(new String[0]));
        } else if (OperationStatus.ADDNEW.equals(status)) {
            // Copied records keep the organisation they were copied with, so only fresh adds get
            // the default organisation.
            if (!"true".equals(String.valueOf(customParams.get("iscopy")))) {
                Long defaultOrg = getDefaultOrg();
                if (null != defaultOrg) {
                    this.getModel().setValue("org", defaultOrg);
                    // 设置纳税人后，默认带出【税务机关】、【缴纳期限】
                    setDefaultValueByOrg(defaultOrg);
                }
            }
        } else {
            // Existing records, opened for view or edit, cannot change their number, organisation
            // or tax authority.
            this.getView().setEnable(false, Arrays.asList("number", "org", "taxauthority").toArray(new String[0]));

        }
        // Whichever of qyshy and tsyslb holds a value disables the other and makes it optional.
        // When both are empty, both stay enabled and required.
        this.getView().setEnable((this.getModel().getValue("qyshy") == null), "tsyslb");
        ((FieldEdit) this.getControl("tsyslb")).setMustInput(this.getModel().getValue("qyshy") == null);
        this.getView().setEnable((this.getModel().getValue("tsyslb") == null), "qyshy");
        ((FieldEdit) this.getControl("qyshy")).setMustInput(this.getModel().getValue("tsyslb") == null);
        // Permit fields are enabled and required only for "1". Any other value, including null,
        // disables them and makes them optional.
        String qsxkzblqk = (String) this.getModel().getValue("qsxkzblqk");
        boolean ybl = "1".equalsIgnoreCase(qsxkzblqk);
        this.getView().setEnable(ybl, KEYS.toArray(new String[0]));
        for (String key : KEYS) {
            ((FieldEdit) this.getControl(key)).setMustInput(ybl);
        }
        // 当“取水许可证办理情况”选择“1已办理”时，wblqsxkabzslbsjs不可编辑，值：1
        setStatusOfwblqsxkabzslbsjs(qsxkzblqk);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        DynamicObject taxAuthority = (DynamicObject) this.getModel().getValue("taxauthority");
        if (StringUtils.equals(fieldKey, "org")) {
            // Limits the organisation F7 to taxpayer organisations the current user may access. An
            // empty list gives an id filter with no values.
            List<Long> orgList = queryTaxcMainOrgIdByIsTaxpayerWithPerm();
            QFilter idsFilter = new QFilter("id", "in", orgList);
            beforeF7SelectEvent.addCustomQFilter(idsFilter);

        } else if (BASE_DATA_KEY.contains(fieldKey)) {
            // Without a tax authority that has a longnumber, the F7 is cancelled, because the
            // filters below depend on it.
            if (taxAuthority == null || StringUtils.isEmpty(taxAuthority.getString("longnumber"))) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("请先填写”税务机关“。", "WaterSourceInfoFormPlugin_0", "taxc-tcret", new Object[0]));
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            Date now = new Date();
            // Keeps only the segment before the first dot, so "A.B.C" becomes "A".
            String longnumber = Arrays.asList(taxAuthority.getString("longnumber").split("\\.")).get(0);

            Long groupId = 0L;
            if ("qyshy".equals(fieldKey)) {
                groupId = 2203605277004100608L;
                formShowParameter.setCaption(ResManager.loadKDString("取用水行业", "WaterSourceInfoFormPlugin_1", "taxc-tcret", new Object[0]));
            } else if ("tsyslb".equals(fieldKey)) {
                groupId = 2203605172742091776L;
                formShowParameter.setCaption(ResManager.loadKDString("特殊用水类别", "WaterSourceInfoFormPlugin_2", "taxc-tcret", new Object[0]));
            } else {
                groupId = 2203605350085653504L;
                formShowParameter.setCaption(ResManager.loadKDString("适用税额等次", "WaterSourceInfoFormPlugin_3", "taxc-tcret", new Object[0]));
            }

            // Only leaf entries that are valid now are considered: validfrom is null or not later
            // than now, and expired is null or not earlier than now.
            List<QFilter> qFilters = new ArrayList<>(8);
            qFilters.add(new QFilter("isleaf", "=", "1"));
            qFilters.add(new QFilter("validfrom", "<=", now).or(new QFilter("validfrom", "is null", null)));
            qFilters.add(new QFilter("expired", ">=", now).or(new QFilter("expired", "is null", null)));

            DynamicObjectCollection filter = QueryServiceHelper.query("tpo_szys_bizdef_entr_cxs", "id,largefilter_tag", qFilters.toArray(new QFilter[0]));
            // An entry is kept when its largefilter_tag, built into a filter over tctb_tax_main,
            // has a value equal to the top segment (for a String or Long value) or contains it
            // (for a List value). Blank tags and other value types drop the entry.
            List<Long> ids = filter.stream().filter(d -> {
                // 获取 largefilter_tag 字段值
                String filterStr = d.getString("largefilter_tag");
                if (StringUtil.isNotBlank(filterStr)) {
                    QFilter q1 = FilterBuilderUtils.buildFilter(filterStr, "tctb_tax_main");
                    Object value = q1.getValue();
                    if (value instanceof String || value instanceof Long) {
                        return longnumber.equals(String.valueOf(value));
                    } else if (value instanceof List) {
                        Set<String> values = ((List<?>) value).stream()
                                .filter(Objects::nonNull)
                                .map(String::valueOf)
                                .collect(Collectors.toSet());
                        return values.contains(longnumber);
                    }
                }
                return false;
            }).map(m -> m.getLong("id")).collect(Collectors.toList());
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", ids));

            // The second id filter holds the entry_detail ids of enabled definitions in the
            // field's group. Duplicates are removed because one definition returns one row per
            // entry.
            QFilter and = new QFilter("group", "=", groupId).and("enable", "=", "1");
            DynamicObjectCollection entryList = QueryServiceHelper.query("tpo_szys_bizdef_cxs", "id,entry_detail.id", and.toArray());
            List<Long> entryIds = entryList.stream().map(m -> m.getLong("entry_detail.id")).distinct().collect(Collectors.toList());
            beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", entryIds));

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // An empty organisation becomes 0, which setDefaultValueByOrg treats as a request to clear
        // tax authority and jnqx.
        long orgId = this.getModel().getValue("org") == null ? 0L : (long) this.getModel().getDataEntity(true).getLong("org.id");
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("org".equalsIgnoreCase(name)) {
            setDefaultValueByOrg(orgId);
        } else if ("qsxkzblqk".equals(name)) {
            // Null or "0" wipes every permit field. Switching to "1" keeps whatever values they
            // already hold.
            if (null == newValue || "0".equals(newValue.toString())) {
                for (String key : KEYS) {
                    this.getModel().setValue(key, null);
                }
            }
            // The new value is cast to String here, so the field is expected to hold string
            // values.
            boolean ybl = "1".equalsIgnoreCase((String) newValue);
            this.getView().setEnable(ybl, KEYS.toArray(new String[0]));
            for (String key : KEYS) {
                ((FieldEdit) this.getControl(key)).setMustInput(ybl);
            }
            // 当“取水许可证办理情况”选择“1已办理”时，wblqsxkabzslbsjs不可编辑，值：1
            setStatusOfwblqsxkabzslbsjs(newValue);
            //是否属于城镇集合集中供水
            setStatusOfsycjhljjz();

        } else if ("qyshy".equals(name)) {
            // The value is cleared on the data entity inside init rather than through setValue.
            // This way no tsyslb change event runs, and the tsyslb branch does not clear qyshy in
            // turn.
            this.getModel().beginInit();
            this.getModel().getDataEntity(true).set("tsyslb", null);
            this.getModel().endInit();
            this.getView().updateView("tsyslb");
            this.getView().setEnable(newValue == null, "tsyslb");
            ((FieldEdit) this.getControl("tsyslb")).setMustInput(newValue == null);
            //是否属于城镇集合集中供水
            setStatusOfsycjhljjz();

        } else if ("tsyslb".equals(name)) {
            // Mirror of the qyshy branch: clearing qyshy quietly keeps the two fields from
            // clearing each other back and forth.
            this.getModel().beginInit();
            this.getModel().getDataEntity(true).set("qyshy", null);
            this.getModel().endInit();
            this.getView().updateView("qyshy");
            this.getView().setEnable(newValue == null, "qyshy");
            ((FieldEdit) this.getControl("qyshy")).setMustInput(newValue == null);
            //是否属于城镇集合集中供水
            setStatusOfsycjhljjz();

        } else if ("syxxzxrq".equals(name) && null != newValue) {
            // A cancellation date also becomes the period end. Clearing the cancellation date
            // leaves the end as it is.
            this.getModel().beginInit();
            this.getModel().getDataEntity(true).set("syyxqz", newValue);
            this.getModel().endInit();
            this.getView().updateView("syyxqz");
        } else if ("syyxqq".equals(name) && null != newValue) {
            //按企业缴纳期限初始化
            String jnqx = (String) this.getModel().getValue("jnqx");
            this.getModel().beginInit();
            // aysb snaps to the first day of the month, ajsb to the first day of the season, ansb
            // to the first day of the year; any other jnqx keeps the date. For example, with aysb
            // a date on the 17th becomes the 1st of that month. Writing inside init keeps this
            // branch from running again for its own write.
            this.getModel().getDataEntity(true).set("syyxqq", "aysb".equals(jnqx) ? DateUtils.getFirstDateOfMonth((Date) newValue) : (
                    "ajsb".equals(jnqx) ? DateUtils.getFirstDateOfSeason((Date) newValue) : ("ansb".equals(jnqx) ? DateUtils.getFirstDateOfYear((Date) newValue) : newValue)));
            this.getModel().endInit();
            this.getView().updateView("syyxqq");
        } else if ("syyxqz".equals(name) && null != newValue) {
            //按企业缴纳期限初始化
            String jnqx = (String) this.getModel().getValue("jnqx");
            this.getModel().beginInit();
            // The same rule applies to the end, snapping to the last day of the month, season or
            // year.
            this.getModel().getDataEntity(true).set("syyxqz", "aysb".equals(jnqx) ? DateUtils.getLastDateOfMonth((Date) newValue) : (
                    "ajsb".equals(jnqx) ? DateUtils.getLastDateOfSeason((Date) newValue) : ("ansb".equals(jnqx) ? DateUtils.getLastDateOfYear((Date) newValue) : newValue)));
            this.getModel().endInit();
            this.getView().updateView("syyxqz");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // The change is refused when either period date is empty or a cancellation date is set.
        if (BGSY.equals(itemKey)) {
            DynamicObject dyo = this.getModel().getDataEntity(true);
            // 变更前校验：1.【税源有效期起】【税源有效期止】为空时，不可以做本操作 2.【税源注销日期】非空时，不可以做本操作
            if (dyo.get("syyxqq") == null || dyo.get("syyxqz") == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("“税源有效期起、税源有效期止”时间为空，请输入后再变更税源。", "WaterSourceInfoFormPlugin_4", "taxc-tcret", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (dyo.get("syxxzxrq") != null) {
                this.getView().showErrorNotification(ResManager.loadKDString("税源已注销，请勿变更。", "WaterSourceInfoFormPlugin_5", "taxc-tcret", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // The flag only survives until the next afterDoOperation, which reads it and removes
            // it.
            this.getPageCache().put(BGSY, "Y");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        // The flag is removed after any operation, so a different or failed operation after the
        // click ends the change flow.
        String bgsy = this.getPageCache().get(BGSY);
        this.getPageCache().remove(BGSY);
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            String operateKey = operate.getOperateKey();
            // Only a successful save that follows a bgsy click opens the change form. It opens in
            // a new main tab with the saved record's id.
            if ("save".equalsIgnoreCase(operateKey) && "Y".equalsIgnoreCase(bgsy)) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.ADDNEW);
                showParameter.setFormId("tcret_water_source");
                showParameter.setCustomParam("id", this.getModel().getDataEntity(true).getString("id"));
                showParameter.setCustomParam(isFromBGSY, "Y");
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * @Description 切换纳税人反写字段
     **/
    private void setDefaultValueByOrg(Long defaultOrg) {
        // Org null or 0 clears tax authority and jnqx. Otherwise they come from the first tax main
        // record's taxoffice and the deadline of its first category entry. If no record or entry
        // is found, the previous values stay.
        this.getModel().beginInit();
        if (null == defaultOrg || 0L == defaultOrg){
            this.getModel().getDataEntity(true).set("taxauthority",null);
            this.getModel().getDataEntity(true).set("jnqx",null);
        }else{
            List<DynamicObject> data = (List<DynamicObject>) TaxcMainDataServiceHelper.queryTaxcMainSzysByOrgId(Collections.singletonList(defaultOrg)).getData();
            if (CollectionUtils.isNotEmpty(data)) {
                DynamicObject taxMain = data.get(0);
                this.getModel().getDataEntity(true).set("taxauthority",taxMain.get("taxoffice"));
                //获取缴纳期限
                DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
                if (CollectionUtils.isNotEmpty(categoryentryentity)) {
                    this.getModel().getDataEntity(true).set("jnqx",categoryentryentity.get(0).getString("deadline"));
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView("org");
        this.getView().updateView("taxauthority");
        this.getView().updateView("jnqx");
    }

    /**
     * 获取组织信息登记表中纳税人名称的信息
     */
    public static List<Long> queryTaxcMainOrgIdByIsTaxpayerWithPerm() {
        // 只获取组织信息登记表中存在纳税人信息且当前用户有多组织权限功能的组织
        long currUserId = RequestContext.get().getCurrUserId();
        // The permitted list is returned only when the result is present and carries the success
        // code. Any other outcome yields an empty list.
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(currUserId);
        if (EmptyCheckUtils.isNotEmpty(taxResult) && kd.bos.dataentity.utils.StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            return taxResult.getData();
        }
        return new ArrayList<>();
    }

    /**
     * 获取默认组织
     */
    private Long getDefaultOrg() {
        // The current organisation wins if it is a permitted taxpayer. Otherwise the first
        // permitted tree node that is a taxpayer is used, in the order the nodes are returned.
        // Null means no match, and afterBindData then leaves org unset.
        Long currOrgId = RequestContext.get().getOrgId();
        // 获取组织信息登记表中纳税人名称的信息
        List<Long> allTaxOrgs = queryTaxcMainOrgIdByIsTaxpayerWithPerm();
        // 判定当前组织是否是纳税人，不是再在权限范围中找第一个为纳税人的默认给
        if (CollectionUtils.isNotEmpty(allTaxOrgs) && allTaxOrgs.contains(currOrgId)) {
            return currOrgId;
        }

        // 获取所有有权限的组织
        String appId = this.getView().getFormShowParameter().getAppId();
        List<TreeNode> nodeList = OrgServiceHelper.getAllPermNodes(appId, this.getView().getEntityId(), null);
        for (TreeNode node : nodeList) {
            if (allTaxOrgs.contains(Long.parseLong(node.getId()))) {
                currOrgId = Long.parseLong(node.getId());
                return currOrgId;
            }
        }
        return null;
    }

    /**
     * 当“取水许可证办理情况”选择“1已办理”时，wblqsxkabzslbsjs不可编辑，值：1
     *
     * @param newValue 取水许可证办理情况 newValue值
     */
    private void setStatusOfwblqsxkabzslbsjs(Object newValue) {
        // Any value other than "1" re-enables the field but keeps the value it already has.
        this.getView().setEnable(!"1".equalsIgnoreCase(String.valueOf(newValue)), "wblqsxkabzslbsjs");
        if ("1".equalsIgnoreCase(String.valueOf(newValue))) {
            this.getModel().beginInit();
            this.getModel().getDataEntity(true).set("wblqsxkabzslbsjs", BigDecimal.ONE);
            this.getModel().endInit();
            this.getView().updateView("wblqsxkabzslbsjs");
        }
    }

    /**
     * 取水许可证已办理时，若特殊用水类别含疏干排水或水力发电（非水力发电除外），
     * 或取用水行业含城镇公共供水，则sycjhljjz为否；
     * <p>
     * 其他情形sycjhljjz为是
     */

    private void setStatusOfsycjhljjz() {
        // Clearing qsxkzblqk, qyshy or tsyslb runs this again and recomputes sycjhljjz from the
        // current names. The name checks compare against localised strings, so they depend on the
        // active language's texts.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String qsxkzblqk = dataEntity.getString("qsxkzblqk");
        String tsyslbName = dataEntity.getString("tsyslb.projectname");//特殊用水类别
        String qyshyName = dataEntity.getString("qyshy.projectname");//取用水行业
        //默认值为True（勾选“是”）
        boolean sycjhljjz = true;
        //1.已办理
        if ("1".equalsIgnoreCase(qsxkzblqk)) {
            // 特殊用水类别为疏干排水或水力发电（非水力发电除外）
            if (tsyslbName != null && (tsyslbName.contains(ResManager.loadKDString("疏干排水", "SzysWaterSourceInfoFormPlugin_0", "taxc-tcret", new Object[0])) ||
                    (tsyslbName.contains(ResManager.loadKDString("水力发电", "SzysWaterSourceInfoFormPlugin_1", "taxc-tcret", new Object[0])) && !tsyslbName.contains(ResManager.loadKDString("非水力发电", "SzysWaterSourceInfoFormPlugin_3", "taxc-tcret", new Object[0]))))) {
                // The extra check is needed because a name containing the non-hydropower text also
                // contains the hydropower text as a substring.
                sycjhljjz = false;
                // 取用水行业为城镇公共供水
            } else if (qyshyName != null && qyshyName.contains(ResManager.loadKDString("城镇公共供水", "SzysWaterSourceInfoFormPlugin_2", "taxc-tcret", new Object[0]))) {
                sycjhljjz = false;
            }
        }
        // The result is always written, so any case that does not match ends with sycjhljjz set to
        // true.
        this.getModel().beginInit();
        this.getModel().getDataEntity(true).set("sycjhljjz", sycjhljjz);
        this.getModel().endInit();
        this.getView().updateView("sycjhljjz");
    }
}
