/*
 * Runs a tax provision draft form: it fills the header (tax org, accounting org, tax office,
 * collection date, small low-profit flag), then either reopens the saved draft for that header or
 * computes new detail rows. afterCreateNewData and propertyChanged check the tax org and the plan
 * first. They then default the accounting org and tax office and route through loadData or
 * showBillForm, which query DraftServiceHelpler for an existing draft by entity name and header
 * values. Recalculation goes through calcDraftData into the calcDraftDetails hook. The detail
 * overload caches the engine's source rows in the page cache under "sourceids", and
 * afterDoOperation reads them back after a successful save to write the draft id and amounts onto
 * them.
 */
package kd.taxc.tcret.formplugin.draft;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.business.serviceImpl.mutex.MutexServiceImpl;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.plugin.ProvisionDimension;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.declare.engine.impl.AbstractEngine;
import kd.taxc.tcret.business.declare.engine.impl.CcsEngineServiceImpl;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;
import kd.taxc.tcret.business.draft.DraftCalculateServiceFactory;
import kd.taxc.tcret.business.draft.DraftServiceHelpler;
import kd.taxc.tcret.common.constant.TcretDraftConstant;
import kd.taxc.tcret.common.enums.CcsTypeEnum;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.utils.TcretSystemParamUtil;

public abstract class AbstractDraftPlugin extends AbstractLicenseCheckFormPlugin implements TcretDraftConstant, ProvisionDimension, BeforeF7SelectListener {

	private static Log logger = LogFactory.getLog(AbstractDraftPlugin.class);
	/**
	 * Custom parameter keys copied into the same-named model fields when the form is created; each
	 * is written only when the parameter is present, so missing keys keep the model default.
	 */
	private List<String> paramKeys = Arrays
			.asList(new String[] { "org", "accountorg", "taxoffice", "collectiondate", "isxxwlqy", "sourcetype" });
	// 个体工商户登记类型编码
	private static final Set<String> GTGSH = new LinkedHashSet<>(Arrays.asList("410", "411", "412", "413"));
	
	/**
	 * Three fixed entries keyed by relief policy name; the map is handed unchanged to addXgm in
	 * getDataByRunEngine.
	 */
	private static final Map<String, Long> itemMap = new HashMap<>();
	static {
		itemMap.put("xgmnsr", 789806550519688192L);
		itemMap.put("gtgsh", 1381170168142543875L);
		itemMap.put("xxwlqy", 1381170168142542852L);
	}

	/**
	 * setTaxOrg runs before the parameter loop so an "org" passed by the caller overrides the
	 * default. Loading stops when org is missing, when the enable check returns true (org is then
	 * cleared), or when the plan check fails. Accounting org and tax office are defaulted only
	 * when no "accountorg" was passed, so caller values are not overwritten. The small low-profit
	 * flag is set before loadData because loadData passes it on to the reopened form.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		setTaxOrg();
		for (String paramKey : paramKeys) {
			// 将页面传入的参数回填到模型
			if (params.get(paramKey) != null) {
				getModel().setValue(paramKey, params.get(paramKey));
			}
		}
		DynamicObject taxOrg = (DynamicObject) getModel().getValue("org");
		if (taxOrg == null) {
			getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "FcsDraftPlugin_1", "taxc-tcret", new Object[0]));
			return;
		}
		if (checkTaxOrgEnable(taxOrg.getLong("id"))) {
			getModel().setValue("org", null);
			return;
		}
		// 计划校验正确才加载数据
		if (checkPlan(getBaseTaxCategory(), taxOrg)) {
			return;
		}

		if (params.get("accountorg") == null) {
			setBaseField();
		}
		setXxwlqy();
		loadData();
	}

	/**
	 * 判断税务组织机构是否启用
	 *
	 * @param orgid
	 */
	private boolean checkTaxOrgEnable(long orgid) {
		// Callers treat a true result as a failed check: they clear "org" and stop loading.
		return OrgCheckUtil.orgEnable(this.getView(), orgid, true);
	}

	/**
	 * Only for entities other than tcret_ccs_taxdraft, and only when org, accounting org and tax
	 * office are all set; it queries the declare items for those values and lets refreshXxwlqy
	 * decide the flag and whether it is editable.
	 */
	private void setXxwlqy() {
		DynamicObject taxOrg = (DynamicObject) getModel().getValue("org");
		DynamicObject accountorg = (DynamicObject) getModel().getValue("accountorg");
		DynamicObject taxoffice = (DynamicObject) getModel().getValue("taxoffice");
		if(!"tcret_ccs_taxdraft".equals(getEntityName())) {
			if (taxOrg != null && accountorg != null && taxoffice != null) {
				DynamicObjectCollection items = getItems(taxOrg.getLong("id"), accountorg.getLong("id"), taxoffice.getLong("id"), (Date) getModel().getValue("collectiondate"));
				refreshXxwlqy(items);
			} 
		}
	}

	/**
	 * A SELECT_ORG_ID custom parameter wins. Otherwise the current request's org is used only when
	 * the service call succeeds and reports that org as a tax main and taxpayer; in every other
	 * case "org" is left untouched.
	 */
	private void setTaxOrg() {
		Object selectOrgId = this.getView().getFormShowParameter().getCustomParams().get("SELECT_ORG_ID");
		if (Objects.nonNull(selectOrgId)) {
			this.getModel().setValue("org", selectOrgId);
		} else {
			long orgId = RequestContext.get().getOrgId();
			TaxResult<Boolean> taxcMainByOrgIdAndIsTaxpayer = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgId);
			if (taxcMainByOrgIdAndIsTaxpayer.isSuccess() && taxcMainByOrgIdAndIsTaxpayer.getData()) {
				this.getModel().setValue("org", orgId);
			}
		}
	}

	// 界面新建或修改时，控制界面可编辑性
	@Override
	public void afterBindData(EventObject e) {
		// Re-enables the tax org after every bind, whether the form was opened new or for edit.
		getView().setEnable(Boolean.TRUE, new String[] { "org" });
	}

	@Override
	public void registerListener(EventObject e) {
		// Only the tax org and accounting org pickers get this plugin as their before-F7 listener.
		BasedataEdit taxorgEdit = getView().getControl("org");
		BasedataEdit accountorgEdit = getView().getControl("accountorg");
		taxorgEdit.addBeforeF7SelectListener(this);
		accountorgEdit.addBeforeF7SelectListener(this);
		// Item clicks for recalc and save are routed to this plugin.
		addItemClickListeners("recalc", "save");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only the first entry of the change set is read; an org change with a null new value does
		// nothing here.
		Object newValue = e.getChangeSet()[0].getNewValue();
		if ("org".equals(name) && newValue != null) {
			if (checkTaxOrgEnable(((DynamicObject) newValue).getLong("id"))) {
				getModel().setValue("org", null);
				return;
			}
			// 计划校验正确才加载数据
			if (checkPlan(getBaseTaxCategory(), (DynamicObject) newValue)) {
				return;
			}
			getModel().beginInit();
			setBaseField();
			getModel().endInit();
			showBillForm();
		}
		if ("accountorg".equals(name) || "taxoffice".equals(name) || "collectiondate".equals(name)
				|| "sourcetype".equals(name)) {
			showBillForm();
		}
		if ("isxxwlqy".equals(name)) {
			this.getView().invokeOperation("recalc");
		}
		super.propertyChanged(e);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		if ("accountorg".equals(name)) {
			Object org = getModel().getValue("org");

			if (Objects.isNull(org)) {
				getView().showErrorNotification(ResManager.loadKDString("请先录入“税务组织”。", "FcsDraftPlugin_0", "taxc-tcret", new Object[0]));
				evt.setCancel(true);
				return;
			}
			long taxOrgId = ((DynamicObject) org).getLong("id");
			List<Long> ids = (List<Long>) (OrgRelationDataServiceHelper.getAccountingOrgIdByTaxcOrgId(taxOrgId).getData());
			QFilter enableFilter = new QFilter("enable", "=", "1");
			QFilter accountOrgFilter = new QFilter("id", "in", ids);
			evt.setCustomQFilters(Arrays.asList(enableFilter, accountOrgFilter));
		}
		if ("taxoffice".equals(name)) {
			// The tax office branch only blocks the picker when no tax org is chosen; it adds no
			// filter.
			Object org = getModel().getValue("org");
			if (Objects.isNull(org)) {
				getView().showErrorNotification(ResManager.loadKDString("请先录入“税务组织”。", "FcsDraftPlugin_0", "taxc-tcret", new Object[0]));
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		if ("save".equals(operateKey) || "submit".equals(operateKey)) {
			DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
			if (entryentity.size() <= 0) {
				getView().showErrorNotification(ResManager.loadKDString("计税底稿不能为空。", "FcsDraftPlugin_6", "taxc-tcret", new Object[0]));
				args.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		if ("recalc".equals(operateKey) && args.getOperationResult().isSuccess()) {
			DynamicObject taxOrg = (DynamicObject) getModel().getValue("org");
			DynamicObject accountOrg = (DynamicObject) getModel().getValue("accountorg");
			DynamicObject taxoffice = (DynamicObject) getModel().getValue("taxoffice");
			Date collectionDate = (Date) getModel().getValue("collectiondate");
			if (checkMustField(taxOrg, accountOrg, taxoffice, collectionDate)) {
				getView().setEnable(Boolean.TRUE, new String[] { "accountorg" });
				return;
			}
			// 计划校验正确才加载数据
			if (checkPlan(getBaseTaxCategory(), taxOrg)) {
				return;
			}
			DynamicObjectCollection entryentity = getModel().getDataEntity().getDynamicObjectCollection("entryentity");
			entryentity.clear();
			calcDraftData(taxOrg, taxoffice.getLong("id"), collectionDate);
			getView().updateView();
		}
		// After a successful save, the source rows cached by the last calculation are stamped with
		// the saved draft id. Each source row also takes ybtse and paidtaxes from the entry row
		// whose sourcedetailid equals its id. Example: an entry row with sourcedetailid 5 and
		// ybtse 100 gives source row 5 ybtse 100. When several entry rows share a sourcedetailid,
		// the first one wins. Without a cached value nothing is written.
		if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
			String idstr = getPageCache().get("sourceids");
			if (StringUtil.isNotBlank(idstr)) {
				Object id = getModel().getValue("id");
				List<DynamicObject> sourceDetailList = (List<DynamicObject>) SerializationUtils
						.deSerializeFromBase64(idstr);
				// The array is sized to the list so toArray fills it rather than allocating
				// another.
				DynamicObject[] sd = new DynamicObject[sourceDetailList.size()];
				DynamicObjectCollection entryentity = (DynamicObjectCollection) getModel().getValue("entryentity");
				Map<Long, DynamicObject> sourcedetailidMap = (Map<Long, DynamicObject>) entryentity.stream()
						.collect(Collectors.toMap(k -> k.getLong("sourcedetailid"), v -> v, (k1, k2) -> k1));
				sourceDetailList.forEach(e -> {
					e.set("draftid", id);
					DynamicObject object = sourcedetailidMap.get(e.getLong("id"));
					if (object != null) {
						e.set("ybtse", object.getBigDecimal("ybtse"));
						e.set("paidtaxes", object.getBigDecimal("paidtaxes"));
					}
				});
				SaveServiceHelper.save(sourceDetailList.toArray(sd));
			}
		}

	}

	/**
	 * Needs all four header fields and returns silently after the notice if one is missing. It
	 * passes ids as custom parameters, plus sourcetype for tcret_ccs_taxdraft or the flag for
	 * other entities. If a saved draft matches the header, the form is replaced by that draft in
	 * edit mode. Otherwise the "modify" mutex on the current id is released before a new form is
	 * opened.
	 */
	private void showBillForm() {
		DynamicObject taxOrg = (DynamicObject) getModel().getValue("org");
		DynamicObject accountOrg = (DynamicObject) getModel().getValue("accountorg");
		DynamicObject taxoffice = (DynamicObject) getModel().getValue("taxoffice");
		Date collectionDate = (Date) getModel().getValue("collectiondate");
		if (checkMustField(taxOrg, accountOrg, taxoffice, collectionDate)) {
			return;
		}
		Map<String, Object> customParams = new HashMap<>(8);
		// Stays empty for entities other than tcret_ccs_taxdraft, so the draft lookup then matches
		// on an empty source type.
		String sourceType = "";
		if ("tcret_ccs_taxdraft".equals(getEntityName())) {
			sourceType = (String) getModel().getDataEntity().getString("sourcetype");
			customParams.put("sourcetype", sourceType);
		}
		Long orgId = taxOrg.getLong("id");
		Long accountOrgId = accountOrg.getLong("id");
		Long taxofficeId = taxoffice.getLong("id");
		DynamicObject draftObject = DraftServiceHelpler.queryDraft(getEntityName(), orgId, accountOrgId, taxofficeId, collectionDate, sourceType);
		customParams.put("org", orgId);
		customParams.put("accountorg", accountOrgId);
		customParams.put("taxoffice", taxofficeId);
		customParams.put("collectiondate", collectionDate);
		if(!"tcret_ccs_taxdraft".equals(getEntityName())) {
			customParams.put("isxxwlqy", getModel().getValue("isxxwlqy"));}		
		if (draftObject != null) {
			Long pkId = draftObject.getLong("id");
			PageShowCommon.showBill(ShowType.InCurrentForm, getEntityName(), pkId, getView(), customParams,
					OperationStatus.EDIT);
		} else {
			this.releaseMutex();
			PageShowCommon.showBill(ShowType.InCurrentForm, getEntityName(), null, getView(), customParams,
					OperationStatus.ADDNEW);
		}
	}

	/**
	 * 判断计划有效情况
	 *
	 * @param category 税种
	 * @param taxOrg 税务组织
	 * @return 计划无效时返回 true
	 */
	private boolean checkPlan(Long category, DynamicObject taxOrg) {
		// The collection date comes from the model, not from a parameter. On failure, the
		// accounting org is disabled and both it and the tax office are cleared inside
		// beginInit/endInit so the clearing raises no change events. On success, the accounting
		// org is re-enabled.
		Date collectionDate = (Date) getModel().getValue("collectiondate");
		if (!DraftServiceHelpler.check(getView(), taxOrg, category, collectionDate)) {
			this.getModel().beginInit();
			getView().setEnable(Boolean.FALSE, new String[] { "accountorg" });
			this.getModel().setValue("accountorg", null);
			this.getModel().setValue("taxoffice", null);
			this.getModel().endInit();
			this.getView().updateView();
			return true;
		}
		this.getView().setEnable(Boolean.TRUE, new String[] { "accountorg" });
		return false;
	}

	/**
	 * Picks the accounting org in this order. When relations exist, it uses the default related
	 * org if the user has permission on it, else 0. With no default, it uses the first related org
	 * the user may see, else 0. With no relations, it uses the tax org itself only if it passes
	 * the duty filter with code "10" and is permitted; otherwise it sets 0 and returns before the
	 * tax office is touched. setDataChanged(false) keeps these defaults from marking the form as
	 * modified.
	 */
	private void setBaseField() {
		String formId = getView().getFormShowParameter().getFormId();
		DynamicObject taxOrg = (DynamicObject) getModel().getValue("org");
		long taxOrgId = taxOrg.getLong("id");
		Map<String, Object> orgRelationAccountToTax = OrgRelationDataServiceHelper.getOrgRelationAccountToTax(taxOrgId,
				false);
		List<HashMap<String, Object>> orglist = (List<HashMap<String, Object>>) orgRelationAccountToTax.get("data");
		// Org ids the current user may view in the tcret app for this form, checked against a
		// fixed permission item id; a null result counts as no permission.
		List<Long> permOrgs = (List<Long>) (TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(
				RequestContext.get().getCurrUserId(), "tcret", formId, "47150e89000000ac").getData());
		if (!CollectionUtils.isEmpty(orglist)) {
			// 首先查询默认核算组织的权限,如果有权限自动带出默认核算组织，否则不带出任何组织信息
			Optional<HashMap<String, Object>> first = orglist.stream().filter(o -> (Boolean) o.get("isDefault"))
					.findFirst();
			if (first.isPresent()) {
				// 如果找到了，是不是有权限
				HashMap<String, Object> orgObj = first.get();
				// The id is parsed through its string form so any numeric or string value becomes
				// a Long, for example "123" becomes 123L; a missing id becomes 0.
				Long accorg = orgObj.get("orgId") != null ? Long.parseLong(String.valueOf(orgObj.get("orgId"))) : 0L;
				if (permOrgs != null && permOrgs.contains(accorg)) {
					this.getModel().setValue("accountorg", orgObj.get("orgId"));
				} else {
					this.getModel().setValue("accountorg", 0L);
				}
			} else {
				// 没有默认组织就看有没有权限的组织，有的话返回第一个有权限的，否则默认没有
				Optional<HashMap<String, Object>> firstPerm = orglist.stream().filter(o -> {
					Long accorg = o.get("orgId") != null ? Long.parseLong(String.valueOf(o.get("orgId"))) : 0L;
					return permOrgs != null && permOrgs.contains(accorg);
				}).findFirst();
				if (firstPerm.isPresent()) {
					HashMap<String, Object> orgObj = firstPerm.get();
					this.getModel().setValue("accountorg", orgObj.get("orgId"));
				} else {
					this.getModel().setValue("accountorg", 0L);
				}
			}
		} else {
			List<Long> filterOrgDuty = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList(taxOrgId), "10");
			if (ObjectUtils.isEmpty(filterOrgDuty)) {
				this.getModel().setValue("accountorg", 0L);
				return;
			} else {
				// 判断是否有权限
				if (permOrgs == null || !permOrgs.contains(taxOrgId)) {
					this.getModel().setValue("accountorg", 0L);
					return;
				} else {
					this.getModel().setValue("accountorg", taxOrgId);
				}
			}
		}
		// 根据税务组织查找税务主体登记的主管机构
		TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(taxOrgId);
		// The tax office is taken from the tax main registered for the tax org and is set only
		// when the lookup succeeds with data.
		if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
			this.getModel().setValue("taxoffice", result.getData().getLong("taxoffice.id"));
		}
		this.getModel().setDataChanged(false);
	}

	/**
	 * Like showBillForm, but a missing header field deletes all detail rows. A matching saved
	 * draft is reopened in edit mode with the header objects, not their ids, as parameters. With
	 * no saved draft, rows are computed on the current form.
	 */
	private void loadData() {
		DynamicObject taxOrg = (DynamicObject) getModel().getValue("org");
		DynamicObject accountOrg = (DynamicObject) getModel().getValue("accountorg");
		DynamicObject taxoffice = (DynamicObject) getModel().getValue("taxoffice");
		Date collectionDate = (Date) getModel().getValue("collectiondate");
		if (checkMustField(taxOrg, accountOrg, taxoffice, collectionDate)) {
			getModel().deleteEntryData("entryentity");
			return;
		}
		String sourceType = "";
		if ("tcret_ccs_taxdraft".equals(getEntityName())) {
			sourceType = (String) getModel().getDataEntity().getString("sourcetype");
		}
		Long orgId = taxOrg.getLong("id");
		Long accountOrgId = accountOrg.getLong("id");
		Long taxofficeId = taxoffice.getLong("id");
		DynamicObject draftObject = DraftServiceHelpler.queryDraft(getEntityName(), orgId, accountOrgId, taxofficeId, collectionDate, sourceType);
		if (draftObject != null) {
			Long pkId = draftObject.getLong("id");
			Map<String, Object> customParams = new HashMap<>(8);
			customParams.put("org", taxOrg);
			customParams.put("accountorg", accountOrg);
			customParams.put("taxoffice", taxoffice);
			customParams.put("collectiondate", collectionDate);
			if(!"tcret_ccs_taxdraft".equals(getEntityName())) {
				customParams.put("isxxwlqy", getModel().getValue("isxxwlqy"));}
			PageShowCommon.showBill(ShowType.InCurrentForm, getEntityName(), pkId, getView(), customParams,
					OperationStatus.EDIT);
		} else {
			calcDraftData(taxOrg, taxofficeId, collectionDate);
		}
	}

	/**
	 * Returns true at the first missing field, checked in the order tax org, accounting org, tax
	 * office, collection date, so only one notice is shown per call.
	 */
	private boolean checkMustField(DynamicObject taxOrg, DynamicObject accountOrg, DynamicObject taxoffice,
			Date collectionDate) {
		if (taxOrg == null) {
			getView().showErrorNotification(ResManager.loadKDString("请先录入“税务组织”。", "FcsDraftPlugin_0", "taxc-tcret", new Object[0]));
			return true;
		}
		if (accountOrg == null) {
			getView().showErrorNotification(ResManager.loadKDString("请先录入“核算组织”。", "FcsDraftPlugin_3", "taxc-tcret", new Object[0]));
			return true;
		}
		if (taxoffice == null) {
			getView().showErrorNotification(ResManager.loadKDString("请先录入“税务机关”。", "FcsDraftPlugin_4", "taxc-tcret", new Object[0]));
			return true;
		}
		if (collectionDate == null) {
			getView().showErrorNotification(ResManager.loadKDString("请先录入“采集时间”。", "FcsDraftPlugin_5", "taxc-tcret", new Object[0]));
			return true;
		}
		return false;
	}

	private void calcDraftData(DynamicObject taxOrg, Long taxofficeId, Date collectionDate) {
		// The data entity is fetched with the argument true before its entry collection is cleared
		// and refilled; the elapsed milliseconds of the hook are logged.
		DynamicObject draftObj = getModel().getDataEntity(true);
		DynamicObjectCollection detailList = draftObj.getDynamicObjectCollection("entryentity");
		detailList.clear();
		long start = System.currentTimeMillis();
		calcDraftDetails(draftObj, taxOrg, taxofficeId, collectionDate);
		long end = System.currentTimeMillis();
		logger.info("计算计提底稿明细成功，耗时：" + (end - start));
	}

	/**
	 * 预留方法，计算计提明细
	 * 
	 * @param draftObj
	 * @param taxorg
	 * @param taxofficeId
	 * @param collectionDate
	 */
	public void calcDraftDetails(DynamicObject draftObj, DynamicObject taxorg, Long taxofficeId, Date collectionDate) {}

	/**
	 * @param draftObj
	 * @param taxorg
	 * @param taxofficeId
	 * @param collectionDate
	 * @param selectField    取值字段
	 */
	void calcDraftDetails(DynamicObject draftObj, DynamicObject taxorg, Long taxofficeId, Date collectionDate,String taxtype,String selectField) {
		// Items are queried for the header, with 0 as the accounting org when none is set, then
		// filtered by the plan period and taxtype. With no item left, the method returns and the
		// rows stay empty. The flag is read only for taxtypes not starting with "ccs". The engine
		// rows are serialized into the page cache under "sourceids" before setValue copies the
		// fields named in selectField into the entry.
		long orgid = taxorg.getLong("id");
		DynamicObject accountOrg = (DynamicObject) getModel().getValue("accountorg");
		DynamicObjectCollection items = getItems(orgid, accountOrg != null ? accountOrg.getLong("id") : 0L, taxofficeId, collectionDate);
		List<DynamicObject> enableItems = filterEnableData(taxtype, items);
		if (CollectionUtils.isEmpty(enableItems)) {
			return;
		}
		String isxxwlqy = "";
		if(!taxtype.startsWith("ccs")) {
		isxxwlqy = (String) getModel().getValue("isxxwlqy");}
		Long accountOrgId = (Long) draftObj.getDynamicObject("accountorg").getLong("id");
		List<DynamicObject> sourceDetailList = DraftServiceHelpler.getDataByRunEngine(enableItems, getEntityName(),
				orgid, taxofficeId, collectionDate, isxxwlqy, accountOrgId);
		getPageCache().put("sourceids", SerializationUtils.serializeToBase64(sourceDetailList));
		DynamicObjectCollection detailList = draftObj.getDynamicObjectCollection("entryentity");
		setValue(detailList, sourceDetailList,selectField);
	}

	/**
	 * 根据计税品目，征期过滤计提明细
	 * 
	 * @param items 计税品目
	 */
	private List<DynamicObject> filterEnableData(String taxtype,DynamicObjectCollection items) {
		// Reads the plan period from the page cache; with no plan start an empty list is returned.
		// An item is kept only when its taxtype equals the given one and its period start is not
		// before the plan start. When a plan end exists, both the period start and the period end
		// must also be on or before it. Example: an item that starts inside the plan but ends
		// after the plan end is dropped.
		String planstartdate = this.getPageCache().get("planstartdate");
		String planenddate = this.getPageCache().get("planenddate");
		List<DynamicObject> priceItems = new ArrayList<>(8);
		if (StringUtil.isBlank(planstartdate)) {
			return priceItems;
		}
		for (DynamicObject item : items) {
			Date skssqq = item.getDate("skssqq");
			Date skssqz = item.getDate("skssqz");
			Date startdate = DateUtils.stringToDate2(planstartdate);
			if (skssqq.compareTo(startdate) < 0) {
				continue;
			}

			if (StringUtil.isNotBlank(planenddate)) {
				Date enddate = DateUtils.stringToDate2(planenddate);
				if (skssqq.compareTo(enddate) <= 0 && skssqz.compareTo(enddate) <= 0) {
					if (taxtype.equals(item.getString("taxtype"))) {
						priceItems.add(item);
					}
				}
			} else {
				if (taxtype.equals(item.getString("taxtype"))) {
					priceItems.add(item);
				}
			}
		}
		return priceItems;
	}

	/**
	 * 取值
	 * @param detailList
	 * @param sourceDetailList
	 * @param selectField
	 */
	protected void setValue(DynamicObjectCollection detailList, List<DynamicObject> sourceDetailList , String selectField) {
		// Rows flagged isxgm are grouped by org, number, period start and period end. They get no
		// entry row of their own; instead their currentjmamount is added to the plain row with the
		// same key. Example: a plain row with 10 and two matching isxgm rows with 3 and 2 ends
		// with 15. That plain row's entry also records the first group member's id as
		// xgmsourcedetailid.
		Map<String, List<DynamicObject>> isxgm = sourceDetailList.stream()
				.filter(e -> e.getBoolean("isxgm"))
				.collect(Collectors.groupingBy(e -> e.getString("org")
						+ e.getString("number")
						+ DateUtils.format(e.getDate("skssqq"))
						+ DateUtils.format(e.getDate("skssqz"))) );
		DynamicObject currency = DraftServiceHelpler.getCurrency();
		for (DynamicObject dynamicObject : sourceDetailList) {
			if (dynamicObject.getBoolean("isxgm")) {
				continue;
			}
			DynamicObject detail = detailList.addNew();
			List<DynamicObject> dynamicObjectList = isxgm.get(dynamicObject.getString("org")
					+ dynamicObject.getString("number")
					+ DateUtils.format(dynamicObject.getDate("skssqq"))
					+ DateUtils.format(dynamicObject.getDate("skssqz")));
			if (!CollectionUtils.isEmpty(dynamicObjectList)) {
				BigDecimal sumCurrentjmamount = dynamicObjectList.stream().map(d -> d.getBigDecimal("currentjmamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
				dynamicObject.set("currentjmamount", dynamicObject.getBigDecimal("currentjmamount").add(sumCurrentjmamount));
				detail.set("xgmsourcedetailid", dynamicObjectList.get(0).getLong("id"));
			}
			// selectField is a comma-separated list of field names copied one to one from the
			// source row to the entry row.
			for (String field : selectField.split(",")) {
				detail.set(field, dynamicObject.get(field));
			}
			detail.set("sourcedetailid", dynamicObject.getLong("id"));
			detail.set("currency", currency);
			detail.set("paidtaxes", BigDecimal.ZERO);
			// ybtse is currentpayable minus currentjmamount as read from the entry row, so both
			// fields must be among those copied above. Example: 100 payable and 15 relief give 85.
			// paidtaxes always starts at zero.
			detail.set("ybtse", detail.getBigDecimal("currentpayable").subtract(detail.getBigDecimal("currentjmamount")));
		}

	}

	/**
	 * The query provider is chosen by entity name. Org and tax office ids are passed as strings,
	 * the accounting org as a Long, and the collection date formatted as the declare month.
	 */
	private DynamicObjectCollection getItems(Long orgid, Long accountOrgId, Long taxofficeId, Date collectionDate) {
		Map<String, Object> customParams = new HashMap<>(8);
		customParams.put("orgid", String.valueOf(orgid));
		customParams.put("accountorgid", accountOrgId);
		customParams.put("taxoffice", String.valueOf(taxofficeId));
		customParams.put("declaremonth", DateUtils.format(collectionDate));
		ServiceProvider serviceProvider = DraftCalculateServiceFactory.getProviderServiceMap(getEntityName());
		return serviceProvider.createDeclareItemListService().queryList(customParams);
	}

	/**
	 * 运行计提引擎获取数据
	 */
	private List<DynamicObject> getDataByRunEngine(List<DynamicObject> items, Long orgid, Long taxofficeId,
			Date collectionDate,String taxtype) {
		// Builds an EngineModel for each item's period. Items whose taxtype starts with "ccs" use
		// CcsEngineServiceImpl and yield one row per source object. Other items use the entity's
		// engine with the FcsTypeEnum of the taxtype argument, and their rows get the source
		// object as "sourceid". originalList keeps only the rows built here and is all that is
		// returned. dynamicObjects goes to addXgm, and its isxgm rows then have their relief
		// amounts summed into the matching originalList rows, as in setValue.
		AbstractEngine abstractEngine = DraftCalculateServiceFactory.getService(getEntityName());
		CcsEngineServiceImpl ccsEngineServiceImpl=new CcsEngineServiceImpl();
		List<DynamicObject> detailList = new ArrayList<>(8);
		DynamicObject taxorg = (DynamicObject) TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(orgid).getData();
		Boolean changeEffectCurrentMonth = TcretSystemParamUtil.getChangeEffectCurrentMonth(orgid);
		for (DynamicObject item : items) {
			Date skssqq = item.getDate("skssqq");
			Date skssqz = item.getDate("skssqz");
			String itemTaxtype = item.getString("taxtype");
			String reliefPolicyType = TaxBaseDataUtils.getReliefPolicyType(orgid, skssqq, skssqz, true);
			EngineModel model = new EngineModel(taxorg.getString("id"), DateUtils.format(skssqq),
					DateUtils.format(skssqz));
			String taxlimit = item.getString("taxlimit");
			model.addCustom("taxlimit", taxlimit);
			model.addCustom("declaremonth", collectionDate);
			model.addCustom("taxoffice", String.valueOf(taxofficeId));
			model.addCustom("sbbid", 0L);
			model.addCustom("changeeffectcurrentmonth", changeEffectCurrentMonth);
			DynamicObject[] sourceObjects =itemTaxtype.startsWith("ccs")? ccsEngineServiceImpl.queryData(model,CcsTypeEnum.getByTaxType(itemTaxtype)): abstractEngine.queryData(model, FcsTypeEnum.getByTaxType(taxtype));
			List<DynamicObject> dynamicObjects = new ArrayList<>();
			List<DynamicObject> originalList = new ArrayList<>();
			for (DynamicObject sourceObject : sourceObjects) {
				List<DynamicObject> dynamicObjectList = itemTaxtype.startsWith("ccs")?Collections.singletonList(ccsEngineServiceImpl.initialObj(sourceObject,CcsTypeEnum.getByTaxType(itemTaxtype),model)):abstractEngine.initialObj(taxorg,
						sourceObject, FcsTypeEnum.getByTaxType(taxtype), model);
				if (null != dynamicObjectList) {
					if(!taxtype.startsWith("ccs")) {
						dynamicObjectList.forEach(d -> d.set("sourceid", sourceObject));
					}
					dynamicObjects.addAll(dynamicObjectList);
					originalList.addAll(dynamicObjectList);
				}
			}
			if (!itemTaxtype.startsWith("ccs")) {
				// Chooses the relief policy. A flag of "1" forces xxwlqy. A flag of "0" or empty
				// blanks an xxwlqy policy. Any other case keeps the policy looked up for the
				// period.
				if ("1".equals(this.getModel().getValue("isxxwlqy"))) {
					model.addCustom("reliefPolicy", "xxwlqy");
				} else if (("0".equals(this.getModel().getValue("isxxwlqy"))
						|| "".equals(this.getModel().getValue("isxxwlqy"))) && "xxwlqy".equals(reliefPolicyType)) {
					model.addCustom("reliefPolicy", "");
				} else {
					model.addCustom("reliefPolicy", reliefPolicyType);
				}
				abstractEngine.addXgm(model, dynamicObjects, FcsTypeEnum.getByTaxType(taxtype), itemMap);
				Map<String, List<DynamicObject>> isxgm = dynamicObjects.stream()
						.filter(e -> e.getBoolean("isxgm"))
						.collect(Collectors.groupingBy(e -> e.getString("org")
								+ e.getString("number")
								+ DateUtils.format(e.getDate("skssqq"))
								+ DateUtils.format(e.getDate("skssqz"))));
				for (DynamicObject object : originalList) {
					List<DynamicObject> dynamicObjectList = isxgm.get(object.getString("org")
							+ object.getString("number")
							+ DateUtils.format(object.getDate("skssqq"))
							+ DateUtils.format(object.getDate("skssqz")));
					if (!CollectionUtils.isEmpty(dynamicObjectList)) {
						BigDecimal sumCurrentjmamount = dynamicObjectList.stream().map(d -> d.getBigDecimal("currentjmamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
						object.set("currentjmamount", object.getBigDecimal("currentjmamount").add(sumCurrentjmamount));
					}
				}
			}
			detailList.addAll(originalList);
		}
		return detailList;
	}

	/**
	 * Releases the "modify" mutex held by the current user on the current record id; showBillForm
	 * calls it before replacing the form with a new one.
	 */
	private void releaseMutex() {
		MutexServiceImpl.releaseMutexLocks(String.valueOf(getModel().getValue("id")), "modify",
				RequestContext.get().getCurrUserId());
	}

	/**
	 * The view's entity id; tcret_ccs_taxdraft is the only value this class treats specially.
	 */
	protected String getEntityName() {
		return getView().getEntityId();
	}

	/**
	 * With no declare items the flag is disabled and left as it is. With no tax main it is set to
	 * "0" and disabled. When the collection year is not after the registration year, the flag is
	 * enabled and taken from the tax main info. Example: registered in year N, collected in year
	 * N+1, so the second branch runs: it derives a period, reads the change record in it and sets
	 * "1", "0" or null. When no period is found, the flag is set to "0" and disabled.
	 */
	private void refreshXxwlqy(List<DynamicObject> declareQueryCollection) {
		if (declareQueryCollection.size() > 0) {
			DynamicObject taxOrg = (DynamicObject) getModel().getValue("org");
			String orgId = taxOrg.getString("id");
			// 通过税务组织获取税务主体信息
			DynamicObject taxMainInfo = (DynamicObject) TaxcMainDataServiceHelper
					.queryTaxcMainByOrgId(Long.valueOf(orgId)).getData();
			if (null == taxMainInfo) {
				getModel().setValue("isxxwlqy", "0");
				getView().setEnable(Boolean.FALSE, new String[] { "isxxwlqy" });
				return;
			}
			// 获取采集时间和登记年度进行对比
			int year = DateUtils.getYearOfDate((Date) getModel().getValue("collectiondate"));
			int registerYear = DateUtils.getYearOfDate(taxMainInfo.getDate("registertime"));
			if (year <= registerYear) {
				// 所属期为登记当年内的，按税务主体信息判断是否小微企业
				getView().setEnable(Boolean.TRUE, new String[] { "isxxwlqy" });
				String result = TaxBaseDataUtils.checkXxwlqyByTaxMainInfo(taxMainInfo);
				if ("1".equals(result)) {
					getModel().setValue("isxxwlqy", "1");
				} else {//判断结果为否
					getModel().setValue("isxxwlqy", "0");
				} 
			}else {
				// 所属期为登记当年外：
				HashMap<String, Date> xxwlqyDate = DraftServiceHelpler.getXxwlqyDate(declareQueryCollection, taxMainInfo, (DynamicObject) getModel().getValue("org"));
				if (!xxwlqyDate.isEmpty()) {
					Date skssqq = xxwlqyDate.get("skssqq");
					Date skssqz = xxwlqyDate.get("skssqz");
					getView().setEnable(Boolean.TRUE, new String[] { "isxxwlqy" });
					// 查看所属期内的变更记录
					DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgId, skssqq, skssqz);
					String xxwlqy = TaxBaseDataUtils.queryQysdsXxwlqy(Long.valueOf(orgId), skssqq, skssqz, dynamicObject, taxMainInfo);
					if ("1".equals(xxwlqy)) {
						getModel().setValue("isxxwlqy", "1");
					} else if("0".equals(xxwlqy)){
						getModel().setValue("isxxwlqy", "0");
					} else {
						// 其他结果时置空
						getModel().setValue("isxxwlqy", null);
					}
				} else {
					getModel().setValue("isxxwlqy", "0");
					getView().setEnable(Boolean.FALSE, new String[] { "isxxwlqy" });
				}
			}
		} else {
			getView().setEnable(Boolean.FALSE, new String[] { "isxxwlqy" });
		}
	}

	private HashMap<String, Date> getXxwlqyDate(List<DynamicObject> declareQueryCollection, DynamicObject taxMainInfo) {
		// Expects a non-empty list, since get(0) throws on an empty one. It spans the earliest
		// period start and latest period end of all items. That span is returned only when the
		// change record in it shows a general taxpayer (taxpayertype "ybnsr") whose register type
		// is not in GTGSH; otherwise the map is empty.
		Date start = declareQueryCollection.get(0).getDate("skssqq");
		Date end = declareQueryCollection.get(0).getDate("skssqz");
		for (DynamicObject dynamicObject : declareQueryCollection) {
			if (dynamicObject.getDate("skssqq").before(start)) {
				start = dynamicObject.getDate("skssqq");
			}
			if (dynamicObject.getDate("skssqz").after(end)) {
				end = dynamicObject.getDate("skssqz");
			}
		}
		DynamicObject taxOrg = (DynamicObject) getModel().getValue("org");
		String orgId = taxOrg.getString("id");
		// 取所属期内的变更记录，为一般纳税人且非个体工商户时返回所属期，否则返回空
		DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgId, start, end);
		if (dynamicObject != null) {
			String taxpayertype = dynamicObject.getString("taxpayertype");
			// A null tax main passed in is looked up again; if still null, the register type is
			// treated as empty.
			if (taxMainInfo == null) {
				taxMainInfo = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgId))
						.getData();
			}
			String registertype = (null != taxMainInfo) ? taxMainInfo.getString("registertype.number") : "";
			if ("ybnsr".equals(taxpayertype) && !GTGSH.contains(registertype)) {
				HashMap<String, Date> map = new HashMap<String, Date>();
				map.put("skssqq", start);
				map.put("skssqz", end);
				return map;
			}
		}
		return new HashMap<String, Date>();
	}

}
