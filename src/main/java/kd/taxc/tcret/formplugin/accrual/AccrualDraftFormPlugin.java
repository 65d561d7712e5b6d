/*
 * Runs the accrual draft form: it picks the tax organisation, accounting organisation, tax type
 * and provision plan, works out the tax period from the accrual date and the plan cycle, and then
 * either reopens the stored draft for that organisation and period or has a calculation service
 * for the draft type fill the detail rows. Field changes go through propertyChanged into
 * doTaxOrgChanged, doSetTaxPeriod and doAccrualDateChanged, which end in showBill reloading the
 * page in the current form; the chosen values travel as custom parameters that afterCreateNewData
 * copies back in. A page-cache flag links doSetTaxPeriod to doAccrualDateChanged, and a second
 * flag set by summit silences the locked-status tips after a refresh. For forms other than
 * tcret_fcs_accrual_draft, an edit mutex keyed by the bill id is taken after binding and released
 * on close, save, navigation and around submit or audit steps, while setBtnStatus keeps the
 * toolbar in step with the stored bill status.
 */
package kd.taxc.tcret.formplugin.accrual;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.business.serviceImpl.mutex.MutexServiceImpl;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcret.business.accrual.AccrualCalcService;
import kd.taxc.tcret.business.accrual.AccrualCalcServiceFactory;
import kd.taxc.tcret.business.accrual.AccrualServiceHelper;
import kd.taxc.tcret.business.accrual.impl.YhsAccrualServiceImpl;
import kd.taxc.tcret.common.constant.TcretAccrualConstant;
import kd.taxc.tcret.common.entity.AccrualCalcDto;
import kd.taxc.tcret.common.utils.DateCheckUtils;
import kd.taxc.tcret.common.utils.TcretSystemParamUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 计提底稿编制动态表单插件
 */
public class AccrualDraftFormPlugin extends AbstractLicenseCheckFormPlugin implements TcretAccrualConstant, BeforeF7SelectListener {

    /**
     * Static logger shared by every instance; the mutex helper also uses it because that helper is
     * static.
     */
    private static Log logger = LogFactory.getLog(AccrualDraftFormPlugin.class);
    /**
     * Custom parameter keys copied into the model on new data; showBill and loadData fill the same
     * keys when they reopen the page, so a reload keeps organisation, accrual date and period.
     */
    private List<String> paramKeys = Arrays.asList("org", "accrualdate", "skssqq", "skssqz");

    /**
     * Draft types for which summit runs save, submit, audit and their reversals itself; for any
     * other type summit does nothing.
     */
    private List<String> attachKey = Arrays.asList("yhs", "ccs", "hjbhs", "szys");

    /**
     * Sets the window caption before the form opens, so the title already matches the draft type
     * on first paint.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        super.preOpenForm(e);
        doSetTitle(e);
    }

    /**
     * Picks the caption from the drafttype custom parameter, or from the stored bill when the
     * parameter is absent; only fcs, cztdsys and yhs get a caption, and other types keep the
     * default one.
     */
    private void doSetTitle(PreOpenFormEventArgs e) {

        String draftType = (String)e.getFormShowParameter().getCustomParam("drafttype");
        // The fallback casts the show parameter to BillShowParameter and reads drafttype from
        // tcret_fcs_accrual_draft by primary key, so it only applies when an existing bill is
        // opened without the parameter.
        if (null == draftType) {// 未传入底稿类型时按单据主键查询
            FormShowParameter showParameter = (FormShowParameter)e.getSource();
            Object pkid = ((BillShowParameter)showParameter).getPkId();
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcret_fcs_accrual_draft", "drafttype",
                new QFilter[] {new QFilter("id", "=", pkid)});
            draftType = dynamicObject.getString("drafttype");
        }
        switch (draftType) {
            case "fcs":
                e.getFormShowParameter()
                    .setCaption(ResManager.loadKDString("房产税计提底稿编制", "AccrualDraftFormPlugin_0", "taxc-tcret", new Object[0]));
                break;
            case "cztdsys":
                e.getFormShowParameter()
                    .setCaption(ResManager.loadKDString("土地使用税计提底稿编制", "AccrualDraftFormPlugin_1", "taxc-tcret", new Object[0]));
                break;
            case "yhs":
                e.getFormShowParameter()
                    .setCaption(ResManager.loadKDString("印花税计提底稿编制", "AccrualDraftFormPlugin_2", "taxc-tcret", new Object[0]));
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the detail rows from scratch: clearing the entry collection first means rows from
     * an earlier calculation never mix with the new ones.
     */
    private void doCalcAccrualDetails() {
        DynamicObject accrualDraftObj = getModel().getDataEntity(true);
        DynamicObjectCollection detailList = accrualDraftObj.getDynamicObjectCollection("entryentity");
        detailList.clear();

        long start = System.currentTimeMillis();
        // The service is chosen by draft type and fills rows straight into the data entity taken
        // above; updateView afterwards pushes those in-memory changes to the screen.
        AccrualCalcService service = AccrualCalcServiceFactory.getService(getAccrualDraftType());
        service.doCalcAccrualDetails(accrualDraftObj);
        long end = System.currentTimeMillis();
        // The logged duration is in milliseconds, measured only around the service call.
        logger.info("计算计提底稿明细成功，耗时：" + (end - start));
        getView().updateView();
    }

    /**
     * Wires the two organisation pickers to beforeF7Select, which filters their lookup lists, and
     * toolbar clicks to beforeItemClick, where the edit mutex is released.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners("accrualplan");
        BasedataEdit accountorgBase = (BasedataEdit)getView().getControl("accountorg");
        accountorgBase.addBeforeF7SelectListener(this);

        BasedataEdit base = (BasedataEdit)getView().getControl("org");
        base.addBeforeF7SelectListener(this);

        this.addItemClickListeners("tbmain");
    }

    /**
     * Dispatches field edits: an organisation change triggers a full reload of the draft, an
     * accrual date change re-derives the period, a period date change reloads the bill, and a
     * change to isxxwlqy reruns the calculation.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();

        switch (name) {
            case "org":
                doTaxOrgChanged(e);
                break;
            case "accrualdate":
                // With a plan already chosen, only the period is recomputed and the same-period
                // flag may be set; without one, doSetAccrualItem first looks up a plan for the new
                // date and derives the period from its cycle.
                DynamicObject plan = (DynamicObject)getModel().getValue("accrualplan");
                if (plan != null) {
                    doSetTaxPeriod(plan.getString("cycle"), false);
                } else {
                    doSetAccrualItem();
                }
                break;
            // Both period dates share one handler; the page-cache flag set by doSetTaxPeriod makes
            // the first of the two resulting events return early, so the bill reloads once, after
            // the second date is in place.
            case "skssqq":
                doAccrualDateChanged();
                break;
            case "skssqz":
                doAccrualDateChanged();
                break;
            case "isxxwlqy":
                doCalcAccrualDetails();
                break;
            default:
                break;
        }
    }

    /**
     * Releases the edit lock for this bill id and current user whenever the form closes, whether
     * or not the lock was taken here.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        releaseMutex();
    }

    /**
     * Custom parameters are copied before any defaults are computed, so an organisation or period
     * passed in by showBill or loadData wins over the derived defaults; a null parameter leaves
     * the field unchanged.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        for (String paramKey : paramKeys) {
            if (params.get(paramKey) != null) {
                getModel().setValue(paramKey, params.get(paramKey));
            }
        }

        // Defaults are filled first because loadData needs the organisation and both period dates;
        // if any of them is still empty, loadData only clears the entries.
        doSetBaseField();
        loadData();
    }

    /**
     * After each bind, shows the locked-status tip, sets the buttons from the bill as stored in
     * the database, hides the toolbar inside a workflow, and sets the dimension fields.
     */
    public void afterBindData(EventObject e) {
        this.showWhileEdit(getModel().getDataEntity());
        this.setBtnStatus(AccrualServiceHelper.queryAccrualById(getModel().getDataEntity().getLong("id")), getAccrualDraftType());
        if (getView().getFormShowParameter().getCustomParams().get("isFormViewFlow") != null) {
            // 流程中打开时不显示工具栏
            getView().setVisible(false, "tbmain");
        }

        // 设置核算组织及核算维度字段、值
        setDimensionField();

        //房产税税码转税率字段赋值
        String formId = getView().getFormShowParameter().getFormId();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String drafttype = (String)customParams.getOrDefault("drafttype", "");
        // For every form id other than tcret_fcs_accrual_draft the edit mutex is taken here and
        // the numeric rate column is hidden; on that form an fcs draft shows the numeric column
        // and hides the text one.
        if (!"tcret_fcs_accrual_draft".equals(formId)) {
            addMutex();
            getView().setVisible(Boolean.FALSE, "taxrate1");
        } else if ("fcs".equalsIgnoreCase(drafttype)) {
            DynamicObject entry = null;
            String taxrate = null;
            DynamicObjectCollection detailList = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // The dirty flag is read before the rate copy so it can be restored: filling taxrate1
            // from stored data should not make an untouched bill ask to be saved on close.
            boolean dataChanged = this.getView().getModel().getDataChanged();
            for (int size = detailList.size(), i = 0; i < size; ++i) {
                entry = (DynamicObject)detailList.get(i);
                taxrate = entry.getString("taxrate");
                if (StringUtils.isNotBlank(taxrate)) {
                    // Each row's text rate is parsed into the numeric column, so "0.012" becomes
                    // 0.012; blank rates are skipped, and a non-numeric string throws
                    // NumberFormatException.
                    this.getModel().setValue("taxrate1", Double.parseDouble(taxrate), i);
                }
            }
            if (!dataChanged) {
                this.getView().getModel().setDataChanged(false);
            }
            getView().setVisible(Boolean.FALSE, "taxrate");
            getView().updateView("entryentity");
        } else {
            getView().setVisible(Boolean.FALSE, "taxrate1");
        }
    }

    /**
     * Locks this bill for the "modify" operation on the tcret_fcs_accrual_draft entity; the result
     * is not used by the callers in this class.
     */
    private boolean addMutex() {
        return addMutexLock(getView(), String.valueOf(getModel().getValue("id")), "tcret_fcs_accrual_draft", "modify");
    }

    /**
     * Returns true only when another user already holds the lock and a tip naming that user has
     * been shown. It returns false for an unsaved bill (id "0"), when the lock is obtained, when
     * the lock holder is the current user or cannot be found, and when any exception is caught and
     * logged.
     */
    private static boolean addMutexLock(IFormView view, String billId, String entity, String operateKey) {
        if ("0".equals(billId)) {
            return false;
        } else {
            try {
                MutexServiceImpl mutexService = new MutexServiceImpl();
                Map<String, String> customparam = new HashMap<>();
                customparam.put("dataObjId", billId);
                customparam.put("entityKey", entity);
                customparam.put("operationKey", operateKey);
                // All locks taken here share the declare_edit group together with the bill id,
                // entity and operation key.
                customparam.put("groupId", "declare_edit");
                mutexService.setMutexLockInfo(customparam);
                boolean isSuccessLock = mutexService.setMutexLock();
                logger.info("DynamicEntity:{},Entity:{} lock : {}", entity, entity, isSuccessLock);
                if (isSuccessLock) {
                    return false;
                } else {
                    // When locking fails, the existing lock record is looked up by object id to
                    // decide whether it belongs to the current user or to someone else.
                    DynamicObject dynamicObject = MutexServiceImpl.getMutexData(new QFilter("objectid", "=", billId));
                    if (dynamicObject == null) {
                        return false;
                    } else if (Objects.equals(String.valueOf(RequestContext.get().getCurrUserId()), dynamicObject.getString("user.id"))) {
                        return false;
                    } else {
                        String user = dynamicObject.getString("user.name");
                        view.showTipNotification(String.format(
                            ResManager.loadKDString("“%s”正在编辑该记录，请稍后再试或联系系统管理员。", "AccrualDraftFormPlugin_3", "taxc-tcret", new Object[0]),
                            user));
                        return true;
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
                return false;
            }
        }
    }

    /**
     * The first provision share plan row valid for the organisation, tax type and period decides
     * which dimension fields are shown. With no organisation or no plan, the accounting
     * organisation and every business dimension field are hidden, and accorg keeps whatever
     * visibility it had.
     */
    private void setDimensionField() {
        DynamicObject taxorg = (DynamicObject)getModel().getValue("org");
        if (taxorg != null) {
            // The tax type is read whenever an organisation is set; doSetBaseField fills it only
            // when the tax category is enabled.
            Long taxTypeId = ((DynamicObject)getModel().getValue("taxtype")).getLong("id");
            TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                Collections.singletonList(taxorg.getLong("id")), taxTypeId, AccrualConstant.TAXSYSTEM_CHINA,
                getModel().getDataEntity().getDate("skssqq"), getModel().getDataEntity().getDate("skssqz"));
            if (EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                DynamicObject entry = ((DynamicObjectCollection)taxResult.getData()).get(0);
                boolean isdimprovision = ((DynamicObject)entry).getBoolean("ruleentity.rule.isdimprovision");
                String provisiondimension = ((DynamicObject)entry).getString("ruleentity.rule.provisiondimension");
                // accorg and accountorg are shown as a pair that never both appear:
                // dimension-based provision that includes accountorg shows accorg, and every other
                // case shows accountorg.
                if (isdimprovision && provisiondimension.contains("accountorg")) {
                    this.getView().setVisible(Boolean.TRUE, new String[] {"accorg"});
                    this.getView().setVisible(Boolean.FALSE, new String[] {"accountorg"});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[] {"accorg"});
                    this.getView().setVisible(Boolean.TRUE, new String[] {"accountorg"});
                }
                // For stamp duty only the single busdimension field is shown; for other tax types
                // the type/name pair is shown, and both sets are hidden unless the plan provisions
                // by businessdimension.
                if (isdimprovision && provisiondimension.contains("businessdimension")) {
                    if (DeclareTaxType.YHS.getBaseTaxId().equals(taxTypeId)) {// 印花税只显示业务维度字段busdimension
                        this.getView().setVisible(Boolean.FALSE, new String[] {"bizdimensiontype", "bizdimensionname"});
                        this.getView().setVisible(Boolean.TRUE, new String[] {"busdimension"});
                    } else {
                        this.getView().setVisible(Boolean.TRUE, new String[] {"bizdimensiontype", "bizdimensionname"});
                        this.getView().setVisible(Boolean.FALSE, new String[] {"busdimension"});
                    }
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[] {"bizdimensiontype", "bizdimensionname", "busdimension"});
                }
            } else {
                this.getView().setVisible(Boolean.FALSE,
                    new String[] {"accountorg", "bizdimensiontype", "bizdimensionname", "bizdimensionid", "busdimension"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE,
                new String[] {"accountorg", "bizdimensiontype", "bizdimensionname", "bizdimensionid", "busdimension"});
        }
    }

    /**
     * The order of the defaults matters: the accounting organisation needs the tax organisation,
     * the accrual plan lookup sets the period dates through doSetTaxPeriod, and doSetIsxxwlqy
     * needs both the dates and the plan's cycle.
     */
    private void doSetBaseField() {

        // 默认税务组织
        if (getModel().getValue("org") == null) {
            // The tax organisation is defaulted only when no custom parameter supplied one, and
            // then it is taken from the organisations the user may access.
            HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
            doSetTaxOrg(hasPermOrgs);

        }
        // 默认核算组织
        doSetAccountOrg();

        // 默认值
        doSetDefaultValue();

        // 设置默认税种
        Long taxtypeId = AccrualListEnum.getBaseTaxIdByCategory(getAccrualDraftType());
        // The tax type is set only if a bd_taxcategory row with that id exists and has enable =
        // "1"; otherwise the field stays empty.
        QFilter q1 = new QFilter("id", "=", taxtypeId);
        QFilter q2 = new QFilter("enable", "=", "1");
        DynamicObject taxcategory = QueryServiceHelper.queryOne("bd_taxcategory", "enable", new QFilter[] {q1, q2});
        if (taxcategory != null) {
            getModel().setValue("taxtype", taxtypeId);
        }

        // 默认计提方案
        doSetAccrualItem();

        // 默认小型微利企业
        doSetIsxxwlqy();
    }

    /**
     * Fills isxxwlqy for yhs, fcs and cztdsys drafts from the tax base data, and falls back to the
     * previous audited draft outside July. It returns without change if the organisation or either
     * period date is missing.
     */
    private void doSetIsxxwlqy() {
        // A missing tax type becomes 0 and a missing plan gives an empty cycle, so the lookups
        // below never see null for these two values.
        Long taxTypeId = (Long)Optional.ofNullable((DynamicObject)getModel().getValue("taxtype")).map(s -> s.getLong("id"))
            .orElseGet(() -> 0L);
        String cycle = (String)Optional.ofNullable((DynamicObject)getModel().getValue("accrualplan")).map(s -> s.getString("cycle"))
            .orElseGet(() -> "");

        String accrualDraftType = this.getAccrualDraftType();
        if ("yhs".equals(accrualDraftType) || StringUtils.equals("fcs", accrualDraftType)
            || StringUtils.equals("cztdsys", accrualDraftType)) {
            DynamicObject taxorg = (DynamicObject)getModel().getValue("org");
            Date skssqq = (Date)getModel().getValue("skssqq");
            Date skssqz = (Date)getModel().getValue("skssqz");
            if (taxorg == null || skssqq == null || skssqz == null) {
                return;
            }

            AccrualCalcDto accrualCalcDto = new AccrualCalcDto();
            accrualCalcDto.setSkssqz(skssqz);
            accrualCalcDto.setSkssqq(skssqq);
            accrualCalcDto.setOrgId(taxorg.getLong("id"));
            accrualCalcDto.setTaxType(taxTypeId);
            Map<String, String> map = new YhsAccrualServiceImpl().getTaxBaseData(accrualCalcDto);

            // 减免
            String reliefPolicyType = map.get("reliefPolicyType");
            // 小型微利
            String isxxwlqy = map.get("isxxwlqy");

            // The month is taken from the period start in the server default time zone; in July
            // the base-data value is used even when it is blank.
            LocalDate localDate = accrualCalcDto.getSkssqq().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            int value = localDate.getMonth().getValue();

            // 非七月且未取到小型微利状态时，沿用上一期已审核底稿的状态
            if (value != 7 && StringUtils.isBlank(isxxwlqy)) {
                // The previous-period draft is read from tcret_yhs_acccrual for yhs and from
                // tcret_fcs_accrual_draft for the other two types, filtered by tax type,
                // organisation and status C.
                String entityName = "yhs".equals(getAccrualDraftType()) ? "tcret_yhs_acccrual"
                    : "tcret_fcs_accrual_draft";

                QFilter qFilter = new QFilter("taxtype.id", "=", taxTypeId);
                qFilter.and("billstatus", "=", "C");
                qFilter.and("org.id", "=", taxorg.getLong("id"));

                // The previous period's start and end dates come from the current start date and
                // the plan cycle, and the query must match both exactly; the newest skssqz is
                // taken first.
                Map<String, Date> skssqzMap = DateUtils.getPrePeriodByTaxLimit(skssqq, cycle);
                qFilter.and("skssqq", "=", skssqzMap.get("startDate"));
                qFilter.and("skssqz", "=", skssqzMap.get("endDate"));

                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName, "id,isxxwlqy,skssqz", qFilter.toArray(),
                    "skssqz desc");
                if (dynamicObjects.length > 0) {
                    DynamicObject dynamicObjecte = dynamicObjects[0];
                    // Any row found replaces the blank value, even when its own isxxwlqy is also
                    // blank.
                    isxxwlqy = Objects.nonNull(dynamicObjecte) ? dynamicObjecte.getString("isxxwlqy") : map.get("isxxwlqy");
                }
            }

            // Either relief policy type, or an isxxwlqy of "1", forces the field to "1"; for
            // example, reliefPolicyType "gtgsh" with isxxwlqy "0" still stores "1". Otherwise the
            // value is stored as found, which may be null or blank.
            if ("xgmnsr".equals(reliefPolicyType) || "gtgsh".equals(reliefPolicyType) || "1".equals(isxxwlqy)) {
                getModel().setValue("isxxwlqy", "1");
            } else {
                getModel().setValue("isxxwlqy", isxxwlqy);
            }
        }
    }

    /**
     * 设置默认值
     */
    private void doSetDefaultValue() {
        // Fixed header defaults: the China tax system and area group, an empty account set type,
        // status A, pzhc "0", and the draft type from the custom parameter.
        getModel().setValue("taxsystem", AccrualConstant.TAXSYSTEM_CHINA);
        getModel().setValue("taxareagroup", AccrualConstant.TAXAREAGROUP_CHINA);
        getModel().setValue("accountsettype", "");
        getModel().setValue("billstatus", "A");
        getModel().setValue("pzhc", "0");
        getModel().setValue("drafttype", getAccrualDraftType());
    }

    /**
     * 设置默认核算组织
     */
    private void doSetAccountOrg() {
        // No tax organisation means no accounting organisation; otherwise the default relation's
        // id is stored, and a null result clears the field.
        Long taxOrg = (Long)Optional.ofNullable((DynamicObject)getModel().getValue("org")).map(s -> s.getLong("id")).orElse(null);
        if (taxOrg == null) {
            return;
        }
        Date startDate = (Date)getModel().getValue("skssqq");
        Date endDate = (Date)getModel().getValue("skssqz");
        Long orgRelation = (Long)OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(taxOrg).getData();
        getModel().setValue("accountorg", orgRelation);
    }

    /**
     * Narrows the lookup lists: tax organisations to those the user may access, and accounting
     * organisations to those related to the chosen tax organisation over the current period.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        if ("org".equals(beforeF7SelectEvent.getProperty().getName())) {
            HasPermOrgResult permOrgResult = PermissionUtils.getAllPermOrgs(getView());

            // The id filter is added only when the user lacks permission for all organisations;
            // OrgUtils then applies its own conditions in both cases.
            if (EmptyCheckUtils.isNotEmpty(permOrgResult) && !permOrgResult.hasAllOrgPerm()) {
                List<Long> orgList = permOrgResult.getHasPermOrgs();
                List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
                customQFilters.add(new QFilter("id", "in", orgList));
            }

            OrgUtils.addFilterByConditionBeforeF7Select(beforeF7SelectEvent, getView(), null, null, null);

        } else if ("accountorg".equals(beforeF7SelectEvent.getProperty().getName())) {// 核算组织带关系校验
            // Without a tax organisation the accounting organisation lookup stays unfiltered.
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            if (org == null) {
                return;
            }
            Long taxOrg = org.getLong("id");
            Date startDate = (Date)getModel().getValue("skssqq");
            Date endDate = (Date)getModel().getValue("skssqz");

            // The related organisations depend on the period dates, so changing skssqq or skssqz
            // can change which accounting organisations are offered.
            List<Long> orgRelations = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(taxOrg), startDate,
                endDate);
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            customQFilters.add(new QFilter("id", "in", orgRelations));
        }

    }

    /**
     * Picks a default tax organisation and checks the form's permission item for it; on refusal
     * that organisation is removed from the permitted list and the method calls itself, so each
     * retry queries the list again without the rejected organisation.
     */
    private void doSetTaxOrg(HasPermOrgResult hasPermOrgs) {
        // 有权限的组织列表
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        // 取当前登录组织，为空则取所有组织的第一个
        Long orgid = OrgCheckUtil.setDefaultOrg(getView(), RequestContext.get().getOrgId(), col);
        if (orgid != null) {
            // The form id comes from the formId custom parameter, not from the view itself, and
            // only a result of 1 counts as permitted.
            int permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgid, "tcret",
                (String)this.getView().getFormShowParameter().getCustomParams().get("formId"), "47156aff000000ac");
            if (permission == 1) {
                getModel().setValue("org", orgid);
            } else {
                hasPermOrgs.getHasPermOrgs().remove(orgid);
                doSetTaxOrg(hasPermOrgs);
            }
        }
    }

    /**
     * Returns the related accounting organisation ids without duplicates, or a one-element list
     * holding 0 when there are none; for example, [5, 5, 9] becomes [5, 9].
     */
    private List<Long> setDefaultAccountOrg(Long taxOrg, Date startDate, Date endDate) {
        List<Long> orgRelations = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(taxOrg), startDate, endDate);

        return !CollectionUtils.isEmpty(orgRelations)
            ? (orgRelations.stream().distinct().collect(Collectors.toList())) : (Lists.newArrayList(new Long[] {0L}));
    }

    /**
     * Looks up the provision plan for the organisation and draft tax type at a single date, stores
     * the plan, and derives the period from its cycle. An error tip is shown when no enabled plan
     * exists.
     */
    private void doSetAccrualItem() {
        Long taxOrg = (Long)Optional.ofNullable((DynamicObject)getModel().getValue("org")).map(s -> s.getLong("id")).orElse(0L);
        Long taxtype = AccrualListEnum.getBaseTaxIdByCategory(getAccrualDraftType());

        if (getModel().getValue("org") == null) {
            return;
        }

        // The in-period flag decides which month is used for the plan lookup: when it is false,
        // accruals cover the period that has already ended, so the lookup date moves back one
        // month, and a March accrual date searches with a February date.
        Boolean parameter = TcretSystemParamUtil.getInTaxPeriodJT(taxOrg);

        Date date = ((Date)getModel().getDataEntity().getDate("accrualdate"));
        if (date == null) {
            return;
        }
        if (!parameter) {
            date = DateUtils.addMonth(date, -1);
        }

        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection)ProvisionSharePlanDataServiceHelper
            .queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Lists.newArrayList(taxOrg), taxtype, AccrualConstant.TAXSYSTEM_CHINA,
                date, date)
            .getData();
        // Only the first plan row is used; a rule with enable "0" counts as no plan.
        if (dynamicObjectCollection.size() != 0
            && !((DynamicObject)dynamicObjectCollection.get(0)).getString("ruleentity.rule.enable").equals("0")) {
            getModel().setValue("accrualplan", ((DynamicObject)dynamicObjectCollection.get(0)).get("ruleentity.rule"));
            String accrualCycle = ((DynamicObject)dynamicObjectCollection.get(0)).getString("ruleentity.rule.cycle");
            // Passing true stops doSetTaxPeriod from setting the same-period flag, so the
            // date-change handlers are not told to skip an event.
            doSetTaxPeriod(accrualCycle, true);
            return;
        }
        getView().showErrorNotification(ResManager.loadKDString("当前组织无可用计提方案。", "AccrualDraftFormPlugin_4", "taxc-tcret", new Object[0]));
    }

    /**
     * Turns the accrual date and cycle into period start and end dates through month offsets, and
     * the offsets differ by the in-period system parameter. needCheckSkssqq false marks a
     * re-derivation whose changed dates should trigger only one reload.
     */
    private void doSetTaxPeriod(String cycle, Boolean needCheckSkssqq) {
        DynamicObject taxOrg = (DynamicObject)getModel().getValue("org");
        Date accrualDate = (Date)getModel().getValue("accrualdate");
        if (taxOrg == null || accrualDate == null) {
            return;
        }
        Long orgId = taxOrg.getLong("id");
        Boolean parameter = TcretSystemParamUtil.getInTaxPeriodJT(orgId);
        Date startDate = null;
        Date endDate = null;
        switch (cycle) {
            case "month":
                // In-period monthly accrual uses offset 0 for both ends; after-period accrual uses
                // offset -1 for both.
                if (parameter) {
                    startDate = DateUtils.getMinDateBeforeSomeMonth(accrualDate, 0);
                    endDate = DateUtils.getMaxDateBeforeSomeMonth(accrualDate, 0);
                } else {
                    startDate = DateUtils.getMinDateBeforeSomeMonth(accrualDate, -1);
                    endDate = DateUtils.getMaxDateBeforeSomeMonth(accrualDate, -1);
                }
                break;
            case "season":
                // When a month check fails, a tip is shown and the break leaves both dates null,
                // so the period fields are cleared and must be picked by hand.
                if (!DateUtils.isFirstMonthWithinSeason(accrualDate) && !parameter) {
                    getView().showTipNotification(
                        ResManager.loadKDString("此计提方案是按季且默认为属期终了后计提，请选择1、4、7、10月份，或手动选择所属税期起止日期。", "AccrualDraftFormPlugin_5",
                            "taxc-tcret", new Object[0]));
                    break;
                } else if (!isInPeriodParamWithinSeason(accrualDate) && parameter) {
                    getView().showTipNotification(
                        ResManager.loadKDString("此计提方案是按季且默认为属期内计提，请选择3、6、9、12月份，或手动选择所属税期起止日期。", "AccrualDraftFormPlugin_6",
                            "taxc-tcret", new Object[0]));
                    break;
                } else if (!parameter) {
                    startDate = DateUtils.getMinDateBeforeSomeMonth(accrualDate, -3);
                    endDate = DateUtils.getMaxDateBeforeSomeMonth(accrualDate, -1);
                } else {
                    startDate = DateUtils.getMinDateBeforeSomeMonth(accrualDate, -2);
                    endDate = DateUtils.getMaxDateBeforeSomeMonth(accrualDate, 0);
                }
                break;
            case "year":
                if (!DateUtils.isFirstMonthWithinYear(accrualDate) && !parameter) {
                    getView().showTipNotification(
                        ResManager.loadKDString("此计提方案是按年且默认为属期终了后计提，请选择1月份，或手动选择所属税期起止日期。", "AccrualDraftFormPlugin_7",
                            "taxc-tcret", new Object[0]));
                    break;
                }
                // Yearly in-period accrual needs month 12 and uses offsets -11 to 0; after-period
                // accrual uses -12 to -1.
                if (!isInPeriodParamWithinYear(accrualDate) && parameter) {
                    getView().showTipNotification(
                        ResManager.loadKDString("此计提方案是按年且默认为属期内计提，请选择12月份，或手动选择所属税期起止日期。", "AccrualDraftFormPlugin_8",
                            "taxc-tcret", new Object[0]));
                    break;
                }
                if (!parameter) {
                    startDate = DateUtils.getMinDateBeforeSomeMonth(accrualDate, -12);
                    endDate = DateUtils.getMaxDateBeforeSomeMonth(accrualDate, -1);
                } else {
                    startDate = DateUtils.getMinDateBeforeSomeMonth(accrualDate, -11);
                    endDate = DateUtils.getMaxDateBeforeSomeMonth(accrualDate, 0);
                }
                break;
            // 半年度判断
            case "halfyear":
                if (!DateCheckUtils.isFirstMonthWithinYear(accrualDate) && !parameter) {
                    getView().showTipNotification(
                        ResManager.loadKDString("此计提方案是按“半年”且默认为“属期终了后”计提，请选择1、7月份。",
                            "AccrualDraftFormPlugin_20", "taxc-tcret", new Object[0]));
                    break;
                }
                // Half-year accrual uses offsets -5 to 0 in-period and -6 to -1 after-period; each
                // month check relies on DateCheckUtils rather than DateUtils.
                if (!DateCheckUtils.isInPeriodParamWithinHalfYear(accrualDate) && parameter) {
                    getView().showTipNotification(
                        ResManager.loadKDString("此“计提方案”是“半年”且默认为“属期内计提”，请选择6、12月份。",
                            "AccrualDraftFormPlugin_21", "taxc-tcret", new Object[0]));
                    break;
                }
                if (!parameter) {
                    startDate = DateUtils.getMinDateBeforeSomeMonth(accrualDate, -6);
                    endDate = DateUtils.getMaxDateBeforeSomeMonth(accrualDate, -1);
                } else {
                    startDate = DateUtils.getMinDateBeforeSomeMonth(accrualDate, -5);
                    endDate = DateUtils.getMaxDateBeforeSomeMonth(accrualDate, 0);
                }
                break;
            default:
                break;
        }
        // The flag is set only when at least one date really changes; doAccrualDateChanged then
        // skips the event for skssqq and reacts to the event for skssqz.
        if (!needCheckSkssqq) {
            if (!Objects.equals(getModel().getValue("skssqq"), startDate) || !Objects.equals(getModel().getValue("skssqz"), endDate)) {
                getPageCache().put("is_same_periodchange", "is_same_periodchange");
            }
        }
        getModel().setValue("skssqq", startDate);
        getModel().setValue("skssqz", endDate);
    }

    /**
     * Loads or builds the draft for the current organisation and period. Missing inputs clear the
     * rows; an organisation that fails the check stops here.
     */
    private void loadData() {
        DynamicObject taxOrg = (DynamicObject)getModel().getValue("org");
        Date skssqq = (Date)getModel().getValue("skssqq");
        Date skssqz = (Date)getModel().getValue("skssqz");

        if (taxOrg == null || skssqq == null || skssqz == null) {
            getModel().deleteEntryData("entryentity");
            return;
        }
        Long orgId = taxOrg.getLong("id");

        // OrgCheckUtil.check returns true when the organisation fails the tax-card check, so true
        // means stop.
        boolean isNotPass = OrgCheckUtil.check(getView(), String.valueOf(orgId), "tcret", getTaxCardTaxName(),
            getAccrualDraftType());
        if (isNotPass) {
            return;
        }

        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection)ProvisionSharePlanDataServiceHelper
            .queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Lists.newArrayList(orgId),
                AccrualListEnum.getBaseTaxIdByCategory(getAccrualDraftType()), AccrualConstant.TAXSYSTEM_CHINA,
                getModel().getDataEntity().getDate("skssqq"), getModel().getDataEntity().getDate("skssqz"))
            .getData();
        // With an enabled plan, the edit buttons are made visible and then may be hidden again by
        // showWhileEdit and setBtnStatus according to status.
        if (dynamicObjectCollection.size() != 0
            && !((DynamicObject)dynamicObjectCollection.get(0)).getString("ruleentity.rule.enable").equals("0")) {
            DynamicObject accrual = getModel().getDataEntity(true);
            getView().setVisible(true, new String[] {"recal", "save"});
            this.showWhileEdit(accrual);

            DynamicObject accrualDraftObject = AccrualServiceHelper.queryAccrual(taxOrg.getLong("id"), getAccrualDraftType(), skssqq,
                skssqz);
            this.setBtnStatus(accrualDraftObject, getAccrualDraftType());
            // An existing draft for the same organisation, type and period is reopened in edit
            // mode in the current form instead of being calculated again; without an accrual date
            // nothing is opened.
            if (accrualDraftObject != null) {
                Long pkId = accrualDraftObject.getLong("id");

                Map<String, Object> customParams = new HashMap<>();
                customParams.put("org", accrualDraftObject.getDynamicObject("org").get("id"));
                Object accrualDate = getModel().getValue("accrualdate");
                if (accrualDate == null) {
                    return;
                }
                customParams.put("accrualdate", accrualDate);
                customParams.put("skssqq", skssqq);
                customParams.put("skssqz", skssqz);
                customParams.put("drafttype", getAccrualDraftType());

                PageShowCommon.showBill(ShowType.InCurrentForm, getEntityName(), pkId, getView(), customParams, OperationStatus.EDIT);
                return;
            } else {
                // 计算计提底稿明细
                doCalcAccrualDetails();
            }
            return;
        }
        getView().showErrorNotification(ResManager.loadKDString("当前组织无可用计提方案。", "AccrualDraftFormPlugin_4", "taxc-tcret", new Object[0]));
    }

    /**
     * Maps the draft type to the name used by the tax-card check: fcs and cztdsys share
     * "fcscztdsys", ccs gives null, and any other type is passed through unchanged.
     */
    private String getTaxCardTaxName() {

        String accrualDraftType = this.getAccrualDraftType();
        if ("fcs".equals(accrualDraftType) || "cztdsys".equals(accrualDraftType)) {
            return "fcscztdsys";
        } else if ("ccs".equals(accrualDraftType)) {
            return null;
        }
        return accrualDraftType;
    }

    /**
     * Hides recal and save and shows a tip for submitted (B) or audited (C) drafts; once summit
     * has put "refresh" in the page cache, the tip and hiding are skipped on later binds of this
     * page.
     */
    protected void showWhileEdit(DynamicObject accrual) {
        if ("B".equals(accrual.getString("billstatus")) && getPageCache().get("refresh") == null) {

            getView().setVisible(Boolean.FALSE, new String[] {"recal", "save"});
            getView().showTipNotification(ResManager.loadKDString("计提底稿已提交，不可修改。", "AccrualDraftFormPlugin_9", "taxc-tcret", new Object[0]));
        }
        if ("C".equals(accrual.getString("billstatus")) && getPageCache().get("refresh") == null) {
            getView().setVisible(Boolean.FALSE, new String[] {"recal", "save"});
            getView().showTipNotification(ResManager.loadKDString("计提底稿已审核，不可修改。", "AccrualDraftFormPlugin_10", "taxc-tcret", new Object[0]));
        }
    }

    /**
     * @param args 操作事件参数
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // taxorg is read up front; only the recal and checkjtd branches dereference it.
        String operateKey = args.getOperateKey();
        DynamicObject taxorg = (DynamicObject)getModel().getValue("org");
        switch (operateKey) {
            case "recal":
                // 检查税务组织
                Long orgId = taxorg.getLong("id");
                boolean isNotPass = OrgCheckUtil.check(getView(), String.valueOf(orgId), "tcret",
                    getTaxCardTaxName(), getAccrualDraftType());
                if (isNotPass) {
                    return;
                }

                DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection)ProvisionSharePlanDataServiceHelper
                    .queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Lists.newArrayList(orgId),
                        AccrualListEnum.getBaseTaxIdByCategory(getAccrualDraftType()), AccrualConstant.TAXSYSTEM_CHINA,
                        getModel().getDataEntity().getDate("skssqq"), getModel().getDataEntity().getDate("skssqz"))
                    .getData();
                // Recal stores the current plan again, then recalculates only when the period fits
                // that plan's cycle; checkPeriod shows its own message otherwise.
                if (dynamicObjectCollection.size() != 0
                    && !((DynamicObject)dynamicObjectCollection.get(0)).getString("ruleentity.rule.enable").equals("0")) {
                    getModel().setValue("accrualplan", ((DynamicObject)dynamicObjectCollection.get(0)).get("ruleentity.rule"));
                    // 计提时间校验
                    if (checkPeriod(((DynamicObject)dynamicObjectCollection.get(0)).getString("ruleentity.rule.cycle"))) {
                        // 计算计提底稿明细
                        doCalcAccrualDetails();
                    }

                    return;
                }
                // 没有找到计提方案，清空属期起止日期和计提明细
                getView().showErrorNotification(ResManager.loadKDString("当前组织无可用计提方案。", "AccrualDraftFormPlugin_4", "taxc-tcret", new Object[0]));
                // With no plan, both dates are cleared and the rows removed, so a later save fails
                // the empty-detail check in beforeDoOperation.
                getModel().setValue("skssqq", null);
                getModel().setValue("skssqz", null);
                // 刷新表单视图
                DynamicObjectCollection entryentity = getModel().getDataEntity().getDynamicObjectCollection("entryentity");
                entryentity.clear();
                getView().updateView();
                break;
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                String formId = getView().getFormShowParameter().getFormId();
                // Outside tcret_fcs_accrual_draft the lock is dropped before summit runs its save
                // and status operations, and taken again afterwards.
                if (!"tcret_fcs_accrual_draft".equals(formId)) {
                    releaseMutex();
                }
                this.summit(operateKey, getModel().getDataEntity());
                if (!"tcret_fcs_accrual_draft".equals(formId)) {
                    addMutex();
                }

                // Buttons are set from the bill reread by id, so they reflect the status the
                // operations just wrote.
                DynamicObject object = AccrualServiceHelper.queryAccrualById(getModel().getDataEntity().getLong("id"));
                setBtnStatus(object, getAccrualDraftType());
                break;
            case "save":
            case "newjtd":
            case "deletejtd":
                setBtnStatus(AccrualServiceHelper.queryAccrualById(getModel().getDataEntity().getLong("id")), getAccrualDraftType());
                break;
            case "checkjtd":
                // Opens the provision list filtered by the organisation, tax system and this
                // draft's bill number.
                this.openProvistonBillPage(taxorg.getString("id"), getModel().getDataEntity().getString("taxsystem.id"),
                    getModel().getDataEntity().getString("billno"));
                break;
            default:
                break;
        }
    }

    /**
     * Reacts to a period date edit: the first event after doSetTaxPeriod changed the dates is
     * skipped, and otherwise the rows are cleared and, if the plan and organisation are set and
     * the period fits the cycle, the bill for the new period is opened.
     */
    private void doAccrualDateChanged() {
        if (Objects.equals(getPageCache().get("is_same_periodchange"), "is_same_periodchange")) {
            getPageCache().remove("is_same_periodchange");
            return;
        }
        getModel().deleteEntryData("entryentity");

        // 检查计提时间
        DynamicObject plan = (DynamicObject)getModel().getValue("accrualplan");
        DynamicObject taxOrg = (DynamicObject)getModel().getValue("org");
        if (plan != null && taxOrg != null) {
            Boolean result = checkPeriod(plan.getString("cycle"));
            if (result) {
                // 打开已有或新增计提底稿
                showBill();
            }
        }
    }

    /**
     * Opens the stored draft for the organisation, type and period in edit mode, or a new one when
     * none exists; the new page's afterCreateNewData takes the values from these custom
     * parameters.
     */
    private void showBill() {
        DynamicObject taxOrg = (DynamicObject)getModel().getValue("org");
        Date skssqq = (Date)getModel().getValue("skssqq");
        Date skssqz = (Date)getModel().getValue("skssqz");

        if (taxOrg == null || skssqq == null || skssqz == null) {
            return;
        }

        DynamicObject accrualDraftObject = AccrualServiceHelper.queryAccrual(taxOrg.getLong("id"), getAccrualDraftType(), skssqq,
            skssqz);

        // 打开或者新增单据
        Long pkId = null;
        OperationStatus operationStatus = OperationStatus.ADDNEW;
        Map<String, Object> customParams = new HashMap<>();
        if (accrualDraftObject != null) {
            pkId = accrualDraftObject.getLong("id");
            operationStatus = OperationStatus.EDIT;
        }

        customParams.put("org", taxOrg.getLong("id"));
        customParams.put("accrualdate", getModel().getValue("accrualdate"));
        customParams.put("skssqq", skssqq);
        customParams.put("skssqz", skssqz);
        customParams.put("drafttype", getAccrualDraftType());

        // The lock on the current bill id is released before the page is replaced, because
        // beforeClosed is not reached when the content changes in the current form.
        releaseMutex();
        PageShowCommon.showBill(ShowType.InCurrentForm, getEntityName(), pkId, getView(), customParams, operationStatus);

    }

    /**
     * Validates before save or submit and blocks recal while another user holds the edit lock;
     * each failing check cancels and may add its own message.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        // Submit can also arrive as a Donothing operation with key "submit", so that case counts
        // as a submit too.
        boolean isSubmit =
            args.getSource() instanceof Donothing && "submit".equals(((Donothing)args.getSource()).getOperateKey());

        if (args.getSource() instanceof Save || args.getSource() instanceof Submit || isSubmit) {// 保存、提交时检查数据

            // Every detail row gets updaco "1" before the checks, even when a later check cancels
            // the operation.
            for (int i = 0; i < this.getModel().getEntryEntity("entryentity").size(); i++) {
                getModel().setValue("updaco", "1", i);
            }

            // 检查计提时间
            DynamicObject plan = (DynamicObject)getModel().getValue("accrualplan");
            // A bill without a plan skips the period check; one with a plan must have a period
            // that checkPeriod accepts for the plan's cycle.
            if (plan != null && !checkPeriod(plan.getString("cycle"))) {
                args.setCancel(true);
            }

            if (CollectionUtils.isEmpty(getModel().getEntryEntity("entryentity"))) {
                args.setCancel(true);
                getView().showErrorNotification(
                    ResManager.loadKDString("“计提明细”不能为空。", "AccrualDraftFormPlugin_11", "taxc-tcret", new Object[0]));
            }
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            if (org != null) {
                // The tax organisation must pass the tax main data check; a set but failing
                // organisation cancels the operation.
                if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                    getView().showErrorNotification(
                        ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "AccrualDraftFormPlugin_12", "taxc-tcret", new Object[0]));
                    args.setCancel(true);
                }
            }
        }

        // Recal is cancelled only when a lock record for this bill exists and belongs to a
        // different user; no record, or the current user's own lock, lets it run.
        boolean isRecal = args.getSource() instanceof Donothing && "recal".equals(((Donothing)args.getSource()).getOperateKey());
        // 重算
        if (isRecal) {
            String billId = String.valueOf(getModel().getValue("id"));
            DynamicObject dynamicObject = MutexServiceImpl.getMutexData(new QFilter("objectid", "=", billId));
            if (dynamicObject == null) {
                return;
            } else if (Objects.equals(String.valueOf(RequestContext.get().getCurrUserId()), dynamicObject.getString("user.id"))) {
                return;
            }
            String user = dynamicObject.getString("user.name");
            getView().showTipNotification(String.format(
                ResManager.loadKDString("“%s”正在编辑该记录，请稍后再试或联系系统管理员。", "AccrualDraftFormPlugin_3", "taxc-tcret", new Object[0]), user));
            args.setCancel(true);
        }

    }

    /**
     * Save and close drop the edit lock before the click is handled, on every form id except
     * tcret_fcs_accrual_draft.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        String formId = getView().getFormShowParameter().getFormId();
        if (!"tcret_fcs_accrual_draft".equals(formId) && ("save".equals(key) || "bar_close".equals(key))) {
            releaseMutex();
        }
    }

    /**
     * 释放互斥锁
     */
    private void releaseMutex() {
        // The release is keyed by bill id, the "modify" operation and the current user; an unsaved
        // bill passes id "0".
        MutexServiceImpl.releaseMutexLocks(String.valueOf(getModel().getValue("id")), "modify", RequestContext.get().getCurrUserId());
    }

    /**
     * Sets the accounting organisation and the plan-derived period between beginInit and endInit,
     * then calls showBill once, after all values are set, to open the matching draft.
     */
    private void doTaxOrgChanged(PropertyChangedArgs e) {
        // 补填核算组织，设置默认计提方案及所属税期，打开已有或新增计提底稿
        getModel().beginInit();
        doSetAccountOrg();
        doSetAccrualItem();
        getModel().endInit();
        showBill();

    }

    /**
     * The entity id of the current view, used when reopening the bill.
     */
    protected String getEntityName() {
        return this.getView().getEntityId();
    }

    /**
     * The draft type comes only from the drafttype custom parameter; doSetTitle alone reads it
     * from the stored bill when the parameter is missing.
     */
    protected String getAccrualDraftType() {
        return this.getCustomParam("drafttype");
    }

    protected String getCustomParam(String field) {
        return (String)this.getView().getFormShowParameter().getCustomParam(field);
    }

    /**
     * Returns DateUtils' verdict on whether the period covers a whole unit of the cycle; month,
     * season and year get a specific error, while halfyear or any other cycle fails without a
     * message.
     */
    protected Boolean checkPeriod(String taxLimit) {
        Date startDate = (Date)getModel().getValue("skssqq");
        Date endDate = (Date)getModel().getValue("skssqz");
        boolean result = DateUtils.validDateRange(taxLimit, startDate, endDate);
        if (!result) {
            // 属期不是整月、整季、整年
            switch (taxLimit) {
                case "month":
                    getView().showErrorNotification(
                        ResManager.loadKDString("所属税期必须为整月度。", "AccrualDraftFormPlugin_13", "taxc-tcret", new Object[0]));
                    break;
                case "season":
                    getView().showErrorNotification(
                        ResManager.loadKDString("所属税期必须为整季度。", "AccrualDraftFormPlugin_14", "taxc-tcret", new Object[0]));
                    break;
                case "year":
                    getView().showErrorNotification(
                        ResManager.loadKDString("所属税期必须为整年度。", "AccrualDraftFormPlugin_15", "taxc-tcret", new Object[0]));
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * True when DateUtils reports month 3, 6, 9 or 12; for example, a September date gives 9 and
     * passes, while August fails.
     */
    private static boolean isInPeriodParamWithinSeason(final Date date) {
        final int monthOfDate = DateUtils.getMonthOfDate(date);
        return Arrays.asList(3, 6, 9, 12).contains(monthOfDate);
    }

    /**
     * True only when DateUtils reports month 12.
     */
    private static boolean isInPeriodParamWithinYear(final Date date) {
        return 12 == DateUtils.getMonthOfDate(date);
    }

    /**
     * 执行提交、撤销、审核、反审核操作
     */
    private void summit(String itemKey, DynamicObject object) {
        if (object != null && attachKey.contains(getAccrualDraftType())) {
            OperationResult result;
            // Submit first saves the current data through the operation service; a failed save
            // shows its result and returns before any submit or page refresh.
            if (itemKey.equals("submit")) {
                // 先保存
                OperationResult saveResult = OperationServiceHelper.executeOperate("save", getModel().getDataEntityType().getName(),
                    new DynamicObject[] {getModel().getDataEntity()}, OperateOption.create());
                if (!saveResult.isSuccess()) {
                    getView().showOperationResult(saveResult);
                    return;
                }
                // 再提交
                result = OperationServiceHelper.executeOperate("submit", "tcret_fcs_accrual_draft", new Object[] {object.get("id")},
                    OperateOption.create());
            } else {
                result = OperationServiceHelper.executeOperate(itemKey, "tcret_fcs_accrual_draft", new Object[] {object.get("id")},
                    OperateOption.create());
            }

            boolean isSuccess = result.isSuccess();
            boolean isAuditSuccess = true;
            // When the bill parameter submitandaudit is true, a successful submit is followed at
            // once by an audit; a missing parameter counts as false.
            boolean isSubmitandaudit = Optional.ofNullable(ParameterReader.getBillParameter("tcret_fcs_accrual_draft"))
                .map(e -> e.getBoolean("submitandaudit")).orElse(false);
            if (itemKey.equals("submit")) {
                // 经参数配置的提交自动审核
                if (isSuccess && isSubmitandaudit) {
                    result = OperationServiceHelper.executeOperate("audit", "tcret_fcs_accrual_draft", new Object[] {object.get("id")},
                        OperateOption.create());
                    isAuditSuccess = result.isSuccess();
                }
                // Success is reported only when the submit and any follow-up audit both succeed;
                // for example, a submit that passes with a failed audit shows the audit's result
                // and no success tip.
                if (isSuccess && isAuditSuccess) {
                    String msg = isSubmitandaudit
                        ? ResManager.loadKDString("审核成功。", "AccrualDraftFormPlugin_16", "taxc-tcret", new Object[0])
                        : ResManager.loadKDString("提交成功。", "AccrualDraftFormPlugin_17", "taxc-tcret", new Object[0]);
                    getView().showSuccessNotification(msg);
                }
                if (!isSuccess || !isAuditSuccess) {
                    getView().showOperationResult(result);
                }
            } else {
                if (!isSuccess) {
                    getView().showOperationResult(result);
                } else {
                    // For non-submit operations, a successful audit or unaudit gets its own tip,
                    // and every other key, such as unsubmit, gets the undo tip.
                    String msg = itemKey.equals("audit") ? ResManager.loadKDString("审核成功。", "AccrualDraftFormPlugin_16", "taxc-tcret", new Object[0])
                        : itemKey.equals("unaudit")
                            ? ResManager.loadKDString("反审核成功。", "AccrualDraftFormPlugin_18", "taxc-tcret", new Object[0])
                            : ResManager.loadKDString("撤销成功。", "AccrualDraftFormPlugin_19", "taxc-tcret", new Object[0]);
                    getView().showSuccessNotification(msg);
                }
            }
            // The "refresh" key stops showWhileEdit from repeating the locked-status tip when the
            // refresh operation rebinds the page.
            getPageCache().put("refresh", "1");
            getView().invokeOperation("refresh");
        }

    }

    /**
     * Sets toolbar visibility and enabled state from the stored bill: A is editable and
     * submittable, B can be unsubmitted or audited, C can be unaudited and manage its provision
     * document, and a null bill is treated as not yet saved.
     */
    private void setBtnStatus(DynamicObject dynamicObject, String draftType) {
        if (dynamicObject != null) {
            String billstatus = dynamicObject.getString("billstatus");

            if ("A".equals(billstatus)) {
                getView().setVisible(Boolean.TRUE, new String[] {"bar_submit", "save", "recal"});
                getView().setVisible(Boolean.FALSE, new String[] {"bar_audit", "newjtd"});

                getView().setEnable(Boolean.FALSE, new String[] {"bar_unsubmit"});
                getView().setEnable(Boolean.TRUE, new String[] {"bar_submit"});
                // A status A bill with id 0 has not been stored, so submit is hidden until it is
                // saved.
                if (dynamicObject.getLong("id") == 0) {
                    getView().setVisible(Boolean.FALSE, new String[] {"bar_submit"});
                }

            }
            if ("B".equals(billstatus)) {
                getView().setVisible(Boolean.TRUE, new String[] {"bar_submit", "bar_audit"});
                getView().setVisible(Boolean.FALSE, new String[] {"save", "recal", "newjtd"});

                getView().setEnable(Boolean.FALSE, new String[] {"bar_submit", "bar_unaudit"});
                getView().setEnable(Boolean.TRUE, new String[] {"bar_unsubmit", "bar_audit"});

            }
            if ("C".equals(billstatus)) {

                // For an audited bill, a generatebusinessdoc value of the string "false" means no
                // provision document exists yet, so only creation and unaudit are enabled; any
                // other value, or no such property, enables viewing and deleting instead.
                if (dynamicObject.containsProperty("generatebusinessdoc")
                    && dynamicObject.getString("generatebusinessdoc").equals("false")) {// 新增
                    getView().setVisible(Boolean.TRUE, new String[] {"newjtd", "bar_audit"});
                    getView().setVisible(Boolean.FALSE, new String[] {"save", "recal"});

                    getView().setEnable(Boolean.TRUE, new String[] {"newjtd", "bar_unaudit"});
                    getView().setEnable(Boolean.FALSE, new String[] {"checkjtd", "deletejtd", "bar_audit"});
                } else {// 查看
                    getView().setVisible(Boolean.TRUE, new String[] {"newjtd"});
                    getView().setVisible(Boolean.FALSE, new String[] {"bar_audit"});
                    getView().setEnable(Boolean.TRUE, new String[] {"checkjtd", "deletejtd"});
                    getView().setEnable(Boolean.FALSE, new String[] {"newjtd"});
                }
                getView().setVisible(Boolean.FALSE, new String[] {"bar_submit"});
            }
        } else {
            getView().setVisible(Boolean.TRUE, new String[] {"bar_submit"});
            getView().setVisible(Boolean.FALSE, new String[] {"newjtd", "bar_audit"});
            getView().setEnable(Boolean.FALSE, new String[] {"bar_unsubmit"});
        }
    }

    /**
     * Opens the provision tax list in a new main tab; the list reads the draft bill number,
     * organisation, tax system and a fixed set of tax type numbers from the custom parameters.
     */
    private void openProvistonBillPage(String orgId, String taxsystem, String draftBillNo) {

        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("itp_proviston_taxes");
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        Map<String, Object> hashMap = Maps.newHashMap();
        hashMap.put("isFromDraft", "true");
        hashMap.put("entitynumber", draftBillNo);
        hashMap.put("orgId", orgId);
        hashMap.put("taxsystem", taxsystem);
        hashMap.put("taxtype.number", "007,008,009,011,018,022");
        listShowParameter.setCustomParams(hashMap);

        getView().showForm(listShowParameter);
    }

}
