/*
 * Shows one card per fetch rule found among the tax-source detail rows picked by the dialog's
 * custom parameters, then a last card for a manually entered adjustment, plus a list of the detail
 * rows behind the selected card. afterCreateNewData loads saved adjustments and the adjustment
 * log, groups detail rows by rule id and fills each card with the fetched amount, the adjustment
 * and the total, then appends the manual card. afterBindData selects card 0 so that
 * selectRowsChange can refill the list. Editing a card keeps total = amount + adjustment on that
 * row and recomputes the header sum of all totals. Save is refused when the bill status is B or C
 * or the sum is negative; otherwise the cards go to the service and the custom parameters, with
 * the sum added, are returned to the parent before the dialog closes.
 */
package kd.taxc.tcret.formplugin.taxsource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.taxsource.tdzzs.TdzzsTaxSourceService;

/**
 * Registers itself in initialize as the card entry's row-selection listener, so picking a card can
 * reload the detail list for that card's rule.
 */
public class TcretDeductTZDetailFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener {

	private static final String SBBID = "sbbid";
	private static final String ORG = "org";
	private static final String SKSSQQ = "skssqq";
	private static final String SKSSQZ = "skssqz";
	private static final String RULEID = "ruleid";
	private static final String ENTRYENTITY_CARD = "entryentitycard";
	private static final String ENTRYENTITY_LIST = "entryentitylist";
	private static final String TCRET_TDZZSYJ_ADJUST_DE = "tcret_tdzzsyj_adjust_de";
	//上房土地增值税税源明细表
	private static final String TCRET_TDZZS_YJ_DET = "tcret_tdzzs_yj_det";
	//上房土地增值税调整编辑表（用来显示调整日志）
	private static final String TCRET_TDZZDYJ_EDIT = "tcret_tdzzdyj_edit";
	private static final String TCRET_LVAT_RULE = "tcret_lvat_rule";
	//是否允许改变值
	private static boolean ENABLE = true;

	/**
	 * Maps the caller's entryname to the base entity holding the adjustment log; an unknown or
	 * empty entryname falls back to TCRET_TDZZDYJ_EDIT, and the result is then resolved with the
	 * operation through EntityMappingUtils.
	 */
	private static final Map<String,String> EDIT_LOG_ENTRY_MAP = new HashMap<String,String>(){
		{
			put("tcret_tdzzs_wp_det","tcret_tdzzswp_edit");
			put("tccit_dg_a100000_1_det","tcret_tdzzdyj_edit");
		}
	};
	/**
	 * Maps entryname to the base detail entity, defaulting to TCRET_TDZZS_YJ_DET; loadDetailData
	 * and setEntryentitylist pick their filter set by whether the resolved name starts with the
	 * first key.
	 */
	private static final Map<String,String> FETCH_ENTRY_MAP = new HashMap<String,String>(){
		{
			put("tcret_tdzzs_wp_det","tcret_tdzzs_wp_det");
			put("tccit_dg_a100000_1_det","tcret_tdzzs_yj_det");
		}
	};

	/**
	 * Maps entryname to the entity type used to load rule objects by id, defaulting to
	 * TCRET_LVAT_RULE.
	 */
	private static final Map<String,String> RULE_ENTRY_MAP = new HashMap<String,String>(){
		{
			put("tcret_tdzzs_wp_det","tcret_wp_rule");
			put("tccit_dg_a100000_1_det","tcret_lvat_rule");
		}
	};
	@Override
	public void initialize() {
		CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
		entryentitycard.addSelectRowsListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

		//表单类型
		String operation = (String) customParams.get("operation");
		// A missing entryname becomes an empty string, so every map lookup below takes its default
		// entity.
		String entryname = customParams.get("entryname") == null ? "" : (String) customParams.get("entryname");
		// 查询调整明细
		DynamicObject[] adjustDetails = TdzzsTaxSourceService.getAdjustData(customParams,entryname,operation);
		//查询调整日志
		doSetAdjusRecordtList(customParams);

		//税源明细表实体编码
		String yjDetEntity = EntityMappingUtils.getEntityName(operation,
				FETCH_ENTRY_MAP.getOrDefault(entryname, TCRET_TDZZS_YJ_DET));
		// 查询预缴明细
		DynamicObject[] genericObjects = loadDetailData(customParams,yjDetEntity);

		// With no detail rows there are no rule cards: only the manual card is added, and
		// appendCard takes its amounts from cellvalue or from a saved manual adjustment; the
		// detail list stays empty.
		if (genericObjects.length == 0) {
			appendCard(adjustDetails, null, customParams);

			return;
		}
		//规则实体编码
		String ruleEntryId = RULE_ENTRY_MAP.getOrDefault(entryname, TCRET_LVAT_RULE);

		// 提数规则的id
		Map<String, List<DynamicObject>> map =
				Arrays.stream(genericObjects).sorted(Comparator.comparing(d -> d.getLong("id")))
						.collect(Collectors.groupingBy(s -> s.getString("ruleid")));
		// The detail rows are sorted by id before grouping, so each rule's list keeps ascending id
		// order, but groupingBy builds a HashMap, so card order and the first entry used below
		// follow hash order, not id order. Every ruleid must be a numeric string, or
		// Long.parseLong throws.
		Object[] ruidArray =
				map.keySet().stream().map(ruleKey-> Long.parseLong(ruleKey)).toArray();
		// Rules are keyed by their id string so the keys line up with the rule-id keys of map.
		DynamicObject[] load = BusinessDataServiceHelper.load(ruidArray,
				MetadataServiceHelper.getDataEntityType(ruleEntryId));
		Map<String, List<DynamicObject>> ruleMap =
				Arrays.stream(load).sorted(Comparator.comparing(d -> d.getLong("id")))
						.collect(Collectors.groupingBy(s -> s.getString("id")));
		this.getModel().beginInit();
		Iterator<Map.Entry<String, List<DynamicObject>>> iterator1 = map.entrySet().iterator();
		while (iterator1.hasNext()) {
			Map.Entry<String, List<DynamicObject>> entry = iterator1.next();
			// A rule id with no loaded rule gets no card, yet its detail amounts still count in
			// sumamount, because appendCard sums every detail row through calcSumAmount.
			if (!ruleMap.containsKey(entry.getKey())) {
				continue;
			}
			// detail only supplies the rule id and the fallback total; the amount column adds up
			// every row in the group.
			DynamicObject detail = entry.getValue().get(0);
			DynamicObject rule = ruleMap.get(entry.getKey()).get(0);
			int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
			this.getModel().setValue(RULEID, rule.getLong("id"), rowIndex);
			entry.getValue().get(0).getDynamicObject(ORG);
			// Org comes from the custom parameters as a numeric string; the same parse is repeated
			// for the manual card.
			this.getModel().setValue(ORG, Long.parseLong((String) customParams.get(ORG)), rowIndex);
			this.getModel().setValue("titlename", rule.getString("name"), rowIndex);
			Object tdzzsxmid = customParams.get("tdzzsxmid");
			// The clearing unit is loaded again for each card using the same tdzzsxmid, so each
			// card shows the same item name.
			DynamicObject object = BusinessDataServiceHelper.loadSingle(tdzzsxmid, "tdm_tdzzs_clearing_unit");
			this.getModel().setValue("itemname", object.getString("name"), rowIndex);
			this.getModel().setValue("amount", getAmount(detail.getString(RULEID), entry.getValue()), rowIndex);
			// Example: a group with amounts 100.00 and 50.005 gives amount 150.01 (150.005 rounded
			// half up); with no saved adjustment for this rule the adjustment is 0 and the total
			// falls back to 150.01.
			this.getModel().setValue("adjustamount", getAdjustamount(rule.getString("id"), adjustDetails), rowIndex);
			this.getModel().setValue("totalamount", getTotalamount(detail, adjustDetails, entry.getValue()), rowIndex);
			this.getModel().setValue("cardadjustexplain", getAdjustExplain(rule.getString("id"), adjustDetails),
					rowIndex);
			this.getView().setEnable(ENABLE, rowIndex, "adjustamount");
			this.getView().setEnable(ENABLE, rowIndex, "totalamount");
		}

		this.getModel().endInit();
		getView().updateView(ENTRYENTITY_CARD);
		// The manual card is appended after the rule cards, so it is always last; selectRowsChange
		// relies on this and skips the last index. Its adjustsumamount adds the totals of all
		// cards, the manual one included.
		appendCard(adjustDetails, genericObjects, customParams);

		// 将提数规则左侧第一个信息展示对应的提数规则
		Map.Entry<String, List<DynamicObject>> first =
				map.entrySet().stream().findFirst().get();
		// Fills the list for the first map key. afterBindData later selects card 0, which is the
		// first key that had a rule, so the list is rebuilt for that card.
		clearEntry(ENTRYENTITY_LIST);
		setEntryentitylist(first.getKey(),yjDetEntity);
	}

	/**
	 * 填充调整日志数据
	 * @param  customParams
	 */
	private void doSetAdjusRecordtList(Map<String, Object> customParams){
		// Fetches the log rows matching the form's numeric sbbid, project, rowindex and
		// columntype, and appends one row per record to the log entry; with no records the log
		// entry is left untouched.
		String selectPrope =
				"adjusttype,itemname,org,preadjust,postadjust,adjustexplain,creator,createtime";
		String operation = (String) customParams.get("operation");
		String entryname = customParams.get("entryname") == null ? "" : (String) customParams.get("entryname");
		//调整日志实体编码
		String yjEditEntity = EntityMappingUtils.getEntityName(operation,
				EDIT_LOG_ENTRY_MAP.getOrDefault(entryname, TCRET_TDZZDYJ_EDIT));
		DynamicObject[] adjustDetails = getAdjustEditData(customParams,yjEditEntity,selectPrope);
		if(adjustDetails == null || adjustDetails.length == 0){
			return;
		}
		for(DynamicObject adjustDetail:adjustDetails){
			int rowIndex = this.getModel().createNewEntryRow("entryentity");
			this.getModel().setValue("adjusttype", adjustDetail.get("adjusttype"), rowIndex);
			this.getModel().setValue("title", adjustDetail.get("itemname"), rowIndex);
			this.getModel().setValue("orgname", adjustDetail.get("org"), rowIndex);
			this.getModel().setValue("preadjust", adjustDetail.get("preadjust"), rowIndex);
			this.getModel().setValue("postadjust", adjustDetail.get("postadjust"), rowIndex);
			this.getModel().setValue("adjustexplain", adjustDetail.get("adjustexplain"), rowIndex);
			// The creator column is filled from the creator_id value of the loaded record.
			this.getModel().setValue("creator", adjustDetail.get("creator_id"), rowIndex);
			this.getModel().setValue("createtime", adjustDetail.get("createtime"), rowIndex);
		}
	}

	/**
	 * 获取预缴调整编辑日志列表
	 * @param customParams
	 * @param entryname
	 * @param selectPrope
	 * @return
	 */
	private DynamicObject[] getAdjustEditData(Map<String, Object> customParams,String entryname, String selectPrope){

		// The second parameter is an entity name, not an entryname. sbbid must be a numeric
		// string; a null or non-numeric value makes Long.parseLong throw.
		String sbbid = (String) customParams.get(SBBID);
		QFilter filterSbbId = new QFilter(SBBID, QCP.equals, Long.parseLong(sbbid));
		QFilter filterTdzzsItemName = new QFilter("yjxm", QCP.equals,customParams.get("tdzzsxmid"));
		QFilter filterRowindex = new QFilter("rowindex", QCP.equals,customParams.get("rowindex"));
		QFilter filterColumntype = new QFilter("columntype", QCP.equals,customParams.get("columntype"));
		QFilter[] filters = {filterSbbId,filterTdzzsItemName,filterRowindex,filterColumntype};

		return BusinessDataServiceHelper.load(entryname, selectPrope, filters);
	}

	/**
	 * 加载税源明细数据
	 * @param customParams
	 * @param detEntity
	 * @return
	 */
	private DynamicObject[] loadDetailData(Map<String, Object> customParams,String detEntity) {

		String sbbId = (String) customParams.get(SBBID);
		QFilter filterSbbid = new QFilter(SBBID, QCP.equals, Long.parseLong(sbbId));
		QFilter filterTdzzsItemName = new QFilter("yjxm", QCP.equals,customParams.get("tdzzsxmid"));
		QFilter filterBuildingType = new QFilter("buildingtype", QCP.equals,
				Long.parseLong((String) customParams.get("buildingtype")));
		String selectProperties =
				"ruleid,serialno,skssqq,table,amountfield,datatype,datadirection,amount,fetchamount,filtercondition,org";
		QFilter[] filter;
		// Detail entities under the first FETCH_ENTRY_MAP key are filtered by declare item; all
		// others by sub building type and by an income type chosen from columntype.
		if(detEntity.startsWith("tcret_tdzzs_wp_det")){
			//申报项目
			QFilter filterDeclareItem  = new QFilter("declareitem", QCP.equals,
					Long.parseLong((String) customParams.get("declareitem")));
			filter = new QFilter[]{filterSbbid, filterTdzzsItemName, filterBuildingType,filterDeclareItem};

		}else{
			QFilter filterSubBuildingType = new QFilter("subbuildingtype", QCP.equals,customParams.get("subbuildingtype"));
			// 按列类型确定收入类型
			Long srlxId = 1361447775962687488L;
			Object columntype = customParams.get("columntype");
			// "swjqtsr" and "stxssr" each select a different income type id; any other columntype,
			// null included, keeps the first id.
			if ("swjqtsr".equals(columntype)) {
				srlxId = 1361447775962687489L;
			} else if ("stxssr".equals(columntype)) {
				srlxId = 1361447775962687490L;
			}
			QFilter filtersr = new QFilter("incometype", QCP.equals,srlxId);
			filter = new QFilter[]{filterSbbid, filterTdzzsItemName, filterBuildingType,filterSubBuildingType,filtersr};
		}
		// The amount property loaded here feeds getAmount and calcSumAmount, and ruleid feeds the
		// grouping in afterCreateNewData.
		return BusinessDataServiceHelper.load(detEntity, selectProperties, filter);
	}

	/**
	 * Returns the sum of totalamount over all cards, which is the same figure that
	 * refreshAdjustSumAmount writes after each edit.
	 */
	private Object calcAdjustsumamount() {
		DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
		BigDecimal totalamount = entryentitycard.stream()
				.map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
		return totalamount;
	}

	/**
	 * 添加一行手工录入调整金额行
	 * @param adjustDetails 调整明细
	 * @param genericObjects 税源明细
	 * @param customParams 自定义参数
	 */
	private void appendCard(DynamicObject[] adjustDetails, DynamicObject[] genericObjects, Map<String, Object> customParams) {
		// The manual card's saved adjustment is the first record whose ruleid is "0", matching the
		// 0L rule id stored on that card below.
		Optional<DynamicObject> optional = Arrays.stream(adjustDetails).filter(s -> "0".equals(s.getString(RULEID))).findFirst();
		DynamicObject dynamicObject = optional.isPresent() ? optional.get() : null;
		this.getModel().beginInit();
		int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
		this.getModel().setValue("titlename", ResManager.loadKDString("手工录入调整金额", "TcretDeductTZDetailFormPlugin_0", "taxc-tcret", new Object[0]), rowIndex);
		this.getModel().setValue("cardadjustexplain", dynamicObject != null ? dynamicObject.getString("adjustexplain") : "", rowIndex);
		this.getModel().setValue("totalamount", dynamicObject != null ? dynamicObject.getBigDecimal("totalamount") : BigDecimal.ZERO,
				rowIndex);
		this.getModel().setValue("adjustamount", dynamicObject != null ? dynamicObject.getBigDecimal("adjustamount") : BigDecimal.ZERO,
				rowIndex);
		this.getModel().setValue(RULEID, 0L, rowIndex);
		this.getModel().setValue(ORG, Long.parseLong((String) customParams.get(ORG)), rowIndex);
		Object tdzzsxmid = customParams.get("tdzzsxmid");
		Object cellvalue = customParams.get("cellvalue");
		DynamicObject object = BusinessDataServiceHelper.loadSingle(tdzzsxmid, "tdm_tdzzs_clearing_unit");
		this.getModel().setValue("itemname", object.getString("name"), rowIndex);
		// With no detail rows and a cellvalue present: if no manual adjustment was saved, amount,
		// sumamount and adjustsumamount all take cellvalue; otherwise amount comes from the saved
		// record and adjustsumamount adds its adjustment, e.g. amount 200 and adjustment -30 give
		// a sumamount of 200 and an adjustsumamount of 170.
		if (genericObjects == null && cellvalue != null) {
			if (dynamicObject == null) {
				this.getModel().setValue("amount", cellvalue, rowIndex);
				this.getModel().setValue("sumamount", cellvalue);
				this.getModel().setValue("adjustsumamount", cellvalue);
			} else {
				BigDecimal amount = dynamicObject.getBigDecimal("amount");
				BigDecimal adjustamoun = dynamicObject.getBigDecimal("adjustamount");
				this.getModel().setValue("amount", amount, rowIndex);
				this.getModel().setValue("sumamount", amount);
				this.getModel().setValue("adjustsumamount", amount.add(adjustamoun));
			}

		} else {
			// Here the manual card has amount 0, so its total equals its adjustment. If
			// genericObjects is null because no rows were found but cellvalue is also null,
			// calcSumAmount returns zero.
			this.getModel().setValue("amount", 0, rowIndex);
			this.getModel().setValue("sumamount", calcSumAmount(genericObjects));
			this.getModel().setValue("adjustsumamount", calcAdjustsumamount());
		}
		this.getModel().endInit();
		getView().updateView();
		this.getView().setEnable(ENABLE, rowIndex, "adjustamount");
		this.getView().setEnable(ENABLE, rowIndex, "totalamount");
	}

	/**
	 * Prefers the saved total of the first adjustment with the same rule id; without one, the
	 * total equals the fetched amount for that rule.
	 */
	private BigDecimal getTotalamount(DynamicObject detail, DynamicObject[] adjustDetails, List<DynamicObject> genericObjects) {
		String ruleid = detail.getString(RULEID);
		Optional<DynamicObject> optional =
				Arrays.stream(adjustDetails).filter(s -> StringUtil.equals(s.getString("ruleid"), ruleid))
						.findFirst();
		BigDecimal result;
		if (optional.isPresent()) {
			result = optional.get().getBigDecimal("totalamount");
		} else {
			result = getAmount(ruleid, genericObjects);
		}
		return result;
	}

	/**
	 * Returns zero when no saved adjustment matches the rule id.
	 */
	private BigDecimal getAdjustamount(String ruleid, DynamicObject[] adjustDetails) {
		Optional<DynamicObject> optional =
				Arrays.stream(adjustDetails).filter(s -> StringUtil.equals(s.getString("ruleid"), ruleid))
						.findFirst();
		if (optional.isPresent()) {
			return optional.get().getBigDecimal("adjustamount");
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Returns the saved explanation of the first matching adjustment, or null when none matches.
	 */
	private String getAdjustExplain(String ruleid, DynamicObject[] adjustDetails) {
		Optional<DynamicObject> optional =
				Arrays.stream(adjustDetails).filter(s -> StringUtil.equals(s.getString(RULEID), ruleid)).findFirst();
		return (String) Optional.ofNullable(optional).map(dynamicObject -> dynamicObject.isPresent() ? dynamicObject.get().getString("adjustexplain") : null).orElse(null);
	}

	private BigDecimal calcSumAmount(DynamicObject[] genericObjects) {
		if (genericObjects == null || genericObjects.length == 0) {
			return BigDecimal.ZERO;
		}
		BigDecimal sum = Arrays.stream(genericObjects).map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO,
				BigDecimal::add);
		// Rounding mode 4 is BigDecimal.ROUND_HALF_UP: 1.234 + 2.001 = 3.235 becomes 3.24. Null or
		// empty input gives zero.
		return sum.setScale(2, 4);
	}

	private BigDecimal getAmount(String ruleid, List<DynamicObject> genericObjects) {
		// Filters by rule id again, so the sum also holds when the list mixes rules; callers pass
		// a list already grouped by that id.
		BigDecimal sum = genericObjects.stream().filter(s -> StringUtil.equals(s.getString(RULEID), ruleid)).map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
		return sum.setScale(2, 4);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only the first change in the set is used, so the row index is the edited card.
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		if ("adjustamount".equals(name) || "totalamount".equals(name) || "otheradjustamount".equals(name)) {
			// Example: amount 100 with an adjustment of 20 entered gives a total of 120; entering
			// a total of 90 instead gives an adjustment of -10.
			if ("adjustamount".equals(name)) {
				BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();
				BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
				this.getModel().setValue("totalamount", adjustamount.add(amount), rowIndex);
			}

			if ("totalamount".equals(name)) {
				BigDecimal totalamount = (BigDecimal) changeData.getNewValue();
				BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
				this.getModel().setValue("adjustamount", totalamount.subtract(amount), rowIndex);
			}
			//修改合计金额
			refreshAdjustSumAmount();
		}
	}

	private void refreshAdjustSumAmount() {
		DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
		BigDecimal adjustsumamount = entryentitycard.stream()
				.map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
		this.getModel().setValue("adjustsumamount", adjustsumamount);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only a no-op operation with key "save" is handled; every other operation passes through
		// unchanged.
		if (args.getSource() instanceof Donothing && "save".equals(((Donothing) args.getSource()).getOperateKey())) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			String billstatus = (String) customParams.get("billstatus");
			// Status C and status B each block saving with their own message; a null or other
			// status continues.
			if (billstatus != null) {
				if ("C".equals(billstatus)) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("税源已审核，不支持修改。", "TcretDeductTZDetailFormPlugin_1", "taxc-tcret", new Object[0]));
					return;
				}

				if ("B".equals(billstatus)) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("税源已提交，不支持修改。", "TcretDeductTZDetailFormPlugin_2", "taxc-tcret", new Object[0]));
					return;
				}
			}

			DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
			List<DynamicObject> datas = new ArrayList<>();
			if (!CollectionUtils.isEmpty(entryentitycard)) {
				BigDecimal adjustsumamount = (BigDecimal) this.getModel().getValue("adjustsumamount");
				// The sum of card totals must be zero or more; a negative sum stops the save
				// before anything is persisted.
				if (BigDecimal.ZERO.compareTo(adjustsumamount) > 0) {
					this.getView().showErrorNotification(ResManager
							.loadKDString("调整后合计金额不可为负数。", "TcretDeductTZDetailFormPlugin_3", "taxc-tcret", new Object[0]));
					return;
				}
				//保存调整金额
				TdzzsTaxSourceService.saveTdzzsAdjustDetail(entryentitycard, customParams, datas);

			}
			// Returned under the key "adjustsumamout" even when the card entry is empty and
			// nothing was saved.
			customParams.put("adjustsumamout", this.getModel().getValue("adjustsumamount").toString());
			this.getView().returnDataToParent(customParams);
			this.getView().close();
		}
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
		// The last card is the manual one, which has no detail rows, so selecting it leaves the
		// previous list in place instead of clearing it.
		if (entryentitycard.size() - 1 == rows.get(0)) {
			return;
		}
		clearEntry(ENTRYENTITY_LIST);
		Long ruleid = (Long) cardEntry.getModel().getValue(RULEID);
		if (ruleid != null) {
			final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			//表单类型
			String operation = (String) customParams.get("operation");
			String entryname = customParams.get("entryname") == null ? "" : (String) customParams.get("entryname");
			//实体编码
			String yjDetEntity = EntityMappingUtils.getEntityName(operation,
					FETCH_ENTRY_MAP.getOrDefault(entryname, TCRET_TDZZS_YJ_DET));
			// The rule id is passed as a string because setEntryentitylist parses it back with
			// Long.parseLong.
			setEntryentitylist(ruleid.toString(),yjDetEntity);
		}
	}

	/**
	 * Removes every row of each named entry.
	 */
	private void clearEntry(String... entryNames) {
		for (String entry : entryNames) {
			this.getModel().deleteEntryData(entry);
		}

	}

	private void setEntryentitylist(String ruleid,String detEntity) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

		// Uses the same filters as loadDetailData with the rule id added, so the list shows
		// exactly the detail rows summed into that rule's card amount.
		QFilter filterRuleid = new QFilter(RULEID, QCP.equals, Long.parseLong(ruleid));
		String sbbid = (String) customParams.get(SBBID);
		QFilter filterSbbid = new QFilter(SBBID, QCP.equals, Long.parseLong(sbbid));
		QFilter filterTdzzsItemName = new QFilter("yjxm", QCP.equals,customParams.get("tdzzsxmid"));
		QFilter filterBuildingType = new QFilter("buildingtype", QCP.equals,
				Long.parseLong((String) customParams.get("buildingtype")));
		QFilter[] filter;
		if(detEntity.startsWith("tcret_tdzzs_wp_det")){
			//申报项目
			QFilter filterDeclareItem  = new QFilter("declareitem", QCP.equals,
					Long.parseLong((String) customParams.get("declareitem")));
			filter = new QFilter[]{filterSbbid, filterRuleid, filterTdzzsItemName, filterBuildingType,filterDeclareItem};

		}else{
			QFilter filterSubBuildingType = new QFilter("subbuildingtype", QCP.equals,customParams.get("subbuildingtype"));
			// 按列类型确定收入类型
			Long srlxId = 1361447775962687488L;
			Object columntype = customParams.get("columntype");
			if ("swjqtsr".equals(columntype)) {
				srlxId = 1361447775962687489L;
			} else if ("stxssr".equals(columntype)) {
				srlxId = 1361447775962687490L;
			}
			QFilter filtersr = new QFilter("incometype", QCP.equals,srlxId);
			filter = new QFilter[]{filterSbbid, filterRuleid, filterTdzzsItemName, filterBuildingType,filterSubBuildingType,filtersr};
		}
		String selectProperties =
				"skssqq,absolute,bizname,table,datatype,amountfield,datadirection,fetchamount,amount,filtercondition,ruleid,serialno,taxperiod";

		// QueryServiceHelper.query returns plain rows here, whereas loadDetailData uses
		// BusinessDataServiceHelper.load.
		DynamicObjectCollection collection = QueryServiceHelper.query(detEntity, selectProperties, filter);
		this.getModel().beginInit();
		for (DynamicObject object :collection) {
			int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_LIST);
			this.getModel().setValue("taxperiod", object.get("taxperiod"), rowIndex);
			this.getModel().setValue("bizname", object.get("bizname"), rowIndex);
			this.getModel().setValue("table", object.get("table"), rowIndex);
			this.getModel().setValue("amountfield", object.get("amountfield"), rowIndex);
			this.getModel().setValue("datatype", object.getString("datatype"), rowIndex);
			this.getModel().setValue("absolute", object.get("absolute"), rowIndex);
			this.getModel().setValue("datadirection", object.get("datadirection"), rowIndex);
			// The fetchamount column is filled from the detail's amount property, not its
			// fetchamount property.
			this.getModel().setValue("fetchamount", object.get("amount"), rowIndex);
			this.getModel().setValue("filtercondition", object.get("filtercondition"), rowIndex);
			// The filter condition is copied into both the visible field and its _tag companion.
			this.getModel().setValue("filtercondition_tag", object.get("filtercondition"), rowIndex);
		}
		this.getModel().endInit();

		getView().updateView(ENTRYENTITY_LIST);

	}

	@Override
	public void afterBindData(EventObject e) {
		CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
		// Selects card 0 and raises selectRowsChanged for row 0 so listeners such as
		// selectRowsChange can reload the list. When only the manual card exists, row 0 is also
		// the last index and the list stays empty.
		entryentitycard.selectCard(0);
		entryentitycard.selectRowsChanged(Collections.singletonList(0),null);
	}

}
