/*
 * Shows tax accrual amounts grouped into one card per rule, lets the user adjust each card's
 * total, and returns the result to the parent view. afterCreateNewData takes details from the JSON
 * "data" parameter, or queries tcret_yhs_sjjt_detail with filters built from the other custom
 * parameters, and builds the cards. It then appends a manual adjustment card last, fills the list
 * grid with the first rule's details and caches all details in the page cache. Card clicks and
 * selections reload the list from that cache. propertyChanged keeps each card's adjustment and
 * total in step. The save operation records changed adjustments, hands the JSON back to the parent
 * and closes the dialog.
 */
package kd.taxc.tcret.formplugin.accrual.details;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.datadetails.DataDetailsOpenUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.dto.YhsSjjtAdjust;
import kd.taxc.tcret.business.dto.YhsSjjtData;
import kd.taxc.tcret.business.dto.YhsSjjtDetail;
import kd.taxc.tcret.business.dto.YhsSjjtRecord;
import kd.taxc.tcret.formplugin.DetailDialogValidHelper;

public class YhsSjjtDetailsFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener, RowClickEventListener, HyperLinkClickListener{

	/**
	 * Card field holding the rule id; the manual adjustment card always carries 0 here.
	 */
	private static final String RULEID = "ruleid";
	
	private static final String ENTRYENTITY_CARD = "entryentitycard";
	
	private static final String ENTRYENTITY_LIST = "entryentitylist";
	
	/**
	 * Maps a detail's type code to the entity used to load its rule in afterCreateNewData; a type
	 * outside "1" to "3" gives a null entity name.
	 */
	private static final HashMap<String, String> ruleTypeMap; 
	
	/**
	 * Columns read from tcret_yhs_sjjt_detail; every property the conversion loop in
	 * afterCreateNewData reads must be listed here.
	 */
	private static final String TCRET_YHS_SJJT_DETAIL_FEILDS = "org,taxitem,subtaxitem,deductiontype,taxlimit,accountorg,bizdimensiontype,bizdimensionname,bizdimensionid,"
			+ "taxperiod,filtercondition,table,amountfield,datatype,datadirection,fetchamount,amount,bizname,skssqq,skssqz,type,ruleid,serialno,absolute,businessmap,"
			+ "conditionjson,advancedconfjson,taxitemid,busdimensionmap,busdimension";
static {
		
		ruleTypeMap = new HashMap<>();

		ruleTypeMap.put("1", "tcsd_rule_yshtpz");

		ruleTypeMap.put("2", "tcsd_rule_cqzysj");

		ruleTypeMap.put("3", "tcsd_rule_zjzb");

	}

	/**
	 * Card row clicks are routed to entryRowClick and list hyperlinks to hyperLinkClick; no
	 * select-rows listener is added here.
	 */
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
        entryentitycard.addRowClickListener(this);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_LIST);
        entryGrid.addHyperClickListener(this);
    }
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// All inputs come from the parent's custom parameters, which beforeDoOperation later
		// reuses as the return payload.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String data = (String) customParams.get("data");
		YhsSjjtData yhsSjjtData = null;
		if(EmptyCheckUtils.isNotEmpty(data)) {
			// A JSON parse failure is swallowed and treated like missing data, so the database
			// query path below runs instead.
			try {
				yhsSjjtData = JsonUtil.fromJson(data, YhsSjjtData.class);
			}catch (Exception ex) {
					yhsSjjtData = null;
			}
			
		}
		List<YhsSjjtDetail> details = null;
		List<YhsSjjtAdjust> adjusts = null;
		List<YhsSjjtRecord> adjustRecords = null;
		if(yhsSjjtData != null) {
			details = yhsSjjtData.getDetails();
			adjusts = yhsSjjtData.getAdjusts();
			adjustRecords = yhsSjjtData.getRecords();
		}
		
		// Details already carried in the JSON take priority; the database is queried only when
		// none were supplied.
		if(CollectionUtils.isEmpty(details)) {
			//取已有明细
			if(details == null) {
				details = new ArrayList<>(16);
			}
			// accorg and subtaxitem are cast to String, so they must be strings when present;
			// orgid goes through String.valueOf and also accepts numbers.
			Long accountorg=Long.parseLong((String) customParams.getOrDefault("accorg","0"));
			String bizdimensiontype = (String) customParams.get("bizdimensiontype");
			String bizdimensionname = (String) customParams.get("bizdimensionname");
			String bizdimensionid = (String) customParams.get("bizdimensionid");
			Long orgid = Long.parseLong(String.valueOf(customParams.getOrDefault("orgid", "0")));
			String skssqq = (String) customParams.getOrDefault("skssqq","");
			String skssqz = (String) customParams.getOrDefault("skssqz","");
			String taxitem = (String) customParams.getOrDefault("taxitem", "");
			Long subtaxitem = Long.parseLong((String) customParams.getOrDefault("subtaxitem", "0"));
			String deductiontype = (String) customParams.get("deductiontype");
			String taxlimit = (String) customParams.get("taxlimit");
			String datasource = (String)customParams.getOrDefault("datasource", "");
			// The Optional covers a key that is present with a null value, which getOrDefault
			// alone would return as null; both cases become 0.
			Long busdimension=Long.parseLong((String)Optional.ofNullable(customParams.getOrDefault("busdimension","0")).orElse("0"));
			Long busdimensionmap=Long.parseLong((String)Optional.ofNullable(customParams.getOrDefault("busdimensionmap","0")).orElse("0"));
			List<QFilter> filters = new ArrayList<>(16);
			filters.add(new QFilter("org","=",orgid));
			filters.add(new QFilter("skssqq","=",DateUtils.stringToDate2(skssqq)));
			filters.add(new QFilter("skssqz","=",DateUtils.stringToDate2(skssqz)));
			filters.add(new QFilter("subtaxitem","=",subtaxitem));
			if(StringUtil.isNotBlank(taxitem)) {
				filters.add(new QFilter("taxitem","=",taxitem));
			}
			if(StringUtil.isNotBlank(deductiontype)) {
				filters.add(new QFilter("deductiontype","=",deductiontype));
			}else {
				// With no deduction type given, rows of deduction type "1" are excluded rather
				// than left unfiltered.
				filters.add(new QFilter("deductiontype","!=","1"));
			}
			if(StringUtil.isNotBlank(taxlimit)) {
				filters.add(new QFilter("taxlimit","=",taxlimit));
			}
			if(StringUtil.isNotBlank(bizdimensiontype)) {
				filters.add(new QFilter("bizdimensiontype","=",bizdimensiontype));
			}else {
				// A blank dimension type matches stored values that are null, empty or a single
				// space.
				filters.add(new QFilter("bizdimensiontype","is null",null).or(new QFilter("bizdimensiontype","=","")).or(new QFilter("bizdimensiontype","="," ")));
			}
			if(StringUtil.isNotBlank(bizdimensionname)) {
				filters.add(new QFilter("bizdimensionname","=",bizdimensionname));
			}
			if(StringUtil.isNotBlank(bizdimensionid)) {
				filters.add(new QFilter("bizdimensionid","=",bizdimensionid));
			}
			if(StringUtil.isNotBlank(datasource)) {
				filters.add(new QFilter("datasource","=",datasource));
			}else {
				// With no data source given, rows from tcret_yhs_tax_source_info are excluded.
				filters.add(new QFilter("datasource","!=","tcret_yhs_tax_source_info"));
			}
			// A value of 0 means no filter on this dimension; the same holds for busdimensionmap
			// below.
			if(0L!=busdimension) {
				filters.add(new QFilter("busdimension","=",busdimension));
			}
			if(0L!=busdimensionmap) {
				filters.add(new QFilter("busdimensionmap","=",busdimensionmap));
			}
			String taxdimension=(String)customParams.getOrDefault("taxdimension", "");
			// Account organisation is filtered only when taxdimension contains the text
			// "accountorg"; this is a substring test, not an exact match.
			if(taxdimension.contains("accountorg")) {
				filters.add(new QFilter("accountorg","=",accountorg));
			}	
			DynamicObjectCollection detailObjs = QueryServiceHelper.query("tcret_yhs_sjjt_detail", TCRET_YHS_SJJT_DETAIL_FEILDS,
					filters.toArray(new QFilter[filters.size()]));
			//将DynamicObjectCollection 转换为 List<YhsSjjtDetail>
			if(CollectionUtils.isNotEmpty(detailObjs)) {
				// Copies each row into a detail object so that the JSON path and the query path
				// feed the same grouping code.
				for(DynamicObject obj : detailObjs) {
					YhsSjjtDetail detail = new YhsSjjtDetail();
					detail.setOrg(obj.getLong("org"));
					detail.setAccountorg(obj.getLong("accountorg"));
					detail.setSkssqq(obj.getDate("skssqq"));
					detail.setSkssqz(obj.getDate("skssqz"));
					detail.setTaxitem(obj.getString("taxitem"));
					detail.setTaxitemid(obj.getLong("taxitemid"));
					detail.setSubtaxitem(obj.getLong("subtaxitem"));
					detail.setAmount(obj.getBigDecimal("amount"));
					detail.setAbsolute(obj.getString("absolute"));
					detail.setTaxperiod(obj.getString("taxperiod"));
					detail.setRuleid(obj.getString("ruleid"));
					detail.setTable(obj.getLong("table"));
					detail.setType(obj.getString("type"));
					detail.setSerialno(obj.getString("serialno"));
					detail.setBizname(obj.getString("bizname"));
					detail.setDatatype(obj.getString("datatype"));
					detail.setFetchamount(obj.getBigDecimal("fetchamount"));
					detail.setAmountfield(obj.getLong("amountfield"));
					detail.setBizdimensionid(obj.getString("bizdimensionid"));
					detail.setBizdimensionname(obj.getString("bizdimensionname"));
					detail.setBizdimensiontype(obj.getString("bizdimensiontype"));
					detail.setDatadirection(obj.getString("datadirection"));
					detail.setFiltercondition(obj.getString("filtercondition"));
					detail.setBusinessmap(obj.getString("businessmap"));
					detail.setConditionjson(obj.getString("conditionjson"));
					detail.setAdvancedconfjson(obj.getString("advancedconfjson"));
			        detail.setBusdimensionmap(obj.getLong("busdimensionmap"));
			        detail.setBusdimension(obj.getLong("busdimension"));
					details.add(detail);
				}
			}
		}
		// With no details at all, only the manual card is shown; passing null details makes
		// appendCard take its amount from cellvalue or the saved adjustment.
		if(CollectionUtils.isEmpty(details)) {
			//明细为空则设置卡片调整金额
			this.appendCard(adjusts, null, customParams);
			return;
		}
		// Past adjustment records go into the separate history grid "entryentity".
		this.doSetAdjusRecordtList(adjustRecords);
		// groupingBy yields a HashMap, so card order follows the map's iteration order, not the
		// query order; the first list shown comes from the same map, so it matches card 0.
		Map<String, List<YhsSjjtDetail>> map = details.stream().collect(Collectors.groupingBy(YhsSjjtDetail::getRuleid));
		// beginInit suppresses propertyChanged, so amount, adjustment and total are set directly
		// here without recomputing each other.
		this.getModel().beginInit();
		for(Entry<String, List<YhsSjjtDetail>> entry : map.entrySet()) {
			int rowIndex = this.getModel().createNewEntryRow("entryentitycard");
			//获取当前规则名称
			YhsSjjtDetail detail = entry.getValue().get(0);
			String type = detail.getType();
			// The rule is loaded from the entity that the first detail's type selects; all details
			// in the group share its rule id.
			DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(detail.getRuleid()), ruleTypeMap.get(type));
			this.getModel().setValue(RULEID, rule.getLong("id"), rowIndex);
			this.getModel().setValue("org", detail.getOrg(), rowIndex);
			//标题使用规则的名称
			this.getModel().setValue("titlename", rule.getString("name"), rowIndex);
			this.getModel().setValue("taxitem",rule.getDynamicObject("taxitem").getString("name"), rowIndex);
			// The group already holds only this rule's details, so the sum is their amounts
			// rounded to two decimals.
			BigDecimal amount = this.getAmount(detail.getRuleid(), entry.getValue());
			this.getModel().setValue("amount", amount, rowIndex);
			BigDecimal adjustamount = this.getAdjustamount(rule.getString("id"), adjusts);
			this.getModel().setValue("adjustamount", adjustamount, rowIndex);
			// Total equals amount plus the saved adjustment; for example 100.00 plus -20 gives
			// 80.00, and with no saved adjustment it equals the amount.
			this.getModel().setValue("totalamount", BigDecimalUtil.addObject(amount, adjustamount), rowIndex);
			this.getModel().setValue("cardadjustexplain",  getAdjustExplain(rule.getString("id"),adjusts),rowIndex);

		}
		this.getModel().endInit();
		this.getView().updateView(ENTRYENTITY_CARD);
		
		//追加卡片"手工录入调整"
		this.appendCard(adjusts, details, customParams);
		
		//默认展示第一行
		Entry<String, List<YhsSjjtDetail>> first = map.entrySet().stream().findFirst().get();
		this.clearEntry(ENTRYENTITY_LIST);
		this.setEntryentitylist(first.getKey(), details);
		// Only the page cache keeps the full detail list; later card clicks rebuild the list grid
		// from this JSON.
		this.getPageCache().put("yhsSjjtDetail",JsonUtil.toJson(details));
	}

	/**
	 * Adds one history row per saved record; a null or empty list adds none.
	 */
	private void doSetAdjusRecordtList(List<YhsSjjtRecord> records) {
		if(EmptyCheckUtils.isNotEmpty(records)) {
			for(YhsSjjtRecord record : records) {
				int rowIndex = this.getModel().createNewEntryRow("entryentity");
				this.getModel().setValue("adjusttype", record.getAdjusttype(),rowIndex);
				this.getModel().setValue("title", record.getTitle(), rowIndex);
				this.getModel().setValue("orgname", record.getOrg(), rowIndex);
				this.getModel().setValue("preadjust", record.getPreadjust(), rowIndex);
				this.getModel().setValue("postadjust", record.getPostadjust(), rowIndex);
				this.getModel().setValue("adjustexplain", record.getAdjustexplain(), rowIndex);
				this.getModel().setValue("creator",record.getCreator(), rowIndex);
				this.getModel().setValue("createtime",record.getCreatetime(), rowIndex);
			}
		}
	}
	
	/**
	 * 获取"计算金额"的合计值 = 调整金额 + 本期表内金额
	 */
	private Object calcAdjustsumamount() {
		DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity("entryentitycard");
		return entryentitycard.stream().map(s->s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
	}

	/**
	 * 追加卡片"手工录入调整"
	 * @param adjustDetails 已经保存的金额
	 * @param detailDatas 计算获取的金额
	 * @param customParams 当前值
	 */
	private void appendCard(List<YhsSjjtAdjust> adjustDetails, List<YhsSjjtDetail> detailDatas,Map<String, Object> customParams) {
		//若已有-手工录入记录则直接合计赋值即可
		YhsSjjtAdjust dynamicObject = null;
		if(adjustDetails!=null) {
			// The manual card's saved adjustment is the one with rule id "0", matching the 0
			// written to RULEID below.
			Optional<YhsSjjtAdjust> optional = adjustDetails.stream().filter(s->"0".equals(s.getRuleid())).findFirst();
			dynamicObject = optional.orElse(null);
		}
		
		// These setValue calls run outside beginInit, so setting totalamount or adjustamount can
		// reach propertyChanged, which rewrites its partner from amount. Without rule cards the
		// amount is only known below, so the total is set again there.
		int rowIndex = this.getModel().createNewEntryRow("entryentitycard");
		this.getModel().setValue("titlename", ResManager.loadKDString("手工录入调整金额","YhsSjjtDetailsFormPlugin_0","taxc-tcret"), rowIndex);
		this.getModel().setValue("cardadjustexplain", dynamicObject!=null? (dynamicObject.getAdjustexplain()):"", rowIndex);
		this.getModel().setValue("totalamount", dynamicObject!=null? dynamicObject.getTotalamount():BigDecimal.ZERO, rowIndex);
		this.getModel().setValue("adjustamount", dynamicObject!=null? dynamicObject.getAdjustamount():BigDecimal.ZERO, rowIndex);
		this.getModel().setValue(RULEID, 0L, rowIndex);
		this.getModel().setValue("org",  dynamicObject!=null?dynamicObject.getOrg():0L , rowIndex);

		// cellvalue is the amount the parent cell currently holds; it seeds the manual card when
		// nothing else is known.
		Object cellvalue = customParams.get("cellvalue");
		// Three cases: no details and no saved manual entry uses cellvalue for everything; no
		// details but a saved entry uses its amount plus adjustment; with details the manual
		// card's own amount is 0.
		if(detailDatas==null) {
			if(dynamicObject==null) {
				this.getModel().setValue("amount", cellvalue, rowIndex);
				this.getModel().setValue("totalamount", cellvalue, rowIndex);
				this.getModel().setValue("sumamount", cellvalue);
				this.getModel().setValue("adjustsumamount", cellvalue);
			}else {
				//已有手工录入记录则直接赋值即可
				BigDecimal amount = dynamicObject.getAmount();
				BigDecimal adjustamount = dynamicObject.getAdjustamount();
				this.getModel().setValue("amount", amount, rowIndex);
				// For example a saved amount of 80 and adjustment 5 give a card total and overall
				// total of 85.
				this.getModel().setValue("totalamount", amount.add(adjustamount), rowIndex);
				this.getModel().setValue("sumamount", amount);
				this.getModel().setValue("adjustsumamount", amount.add(adjustamount));
			}
		}else {
			// With details present the manual card's total is its adjustment alone; sumamount sums
			// all detail amounts and adjustsumamount sums all card totals, so details of 100 and
			// 50 plus a manual adjustment of 10 give 150.00 and 160.
			this.getModel().setValue("amount", 0, rowIndex);
			this.getModel().setValue("sumamount", this.calcSumAmount(detailDatas));
			this.getModel().setValue("adjustsumamount", this.calcAdjustsumamount());
		}
		
	}

	/**
	 * Returns the adjustment of the first saved entry with this rule id, or zero when there is
	 * none.
	 */
	private BigDecimal getAdjustamount(String ruleid, List<YhsSjjtAdjust> adjustDetails) {
		 if(EmptyCheckUtils.isNotEmpty(adjustDetails)) {
			 Optional<YhsSjjtAdjust> optional = adjustDetails.stream().filter(s->StringUtil.equals(s.getRuleid(),ruleid)).findFirst();
			 if(optional.isPresent()) {
				 return optional.get().getAdjustamount();
			 }
		 }
		return BigDecimal.ZERO;
	}

	/**
	 * Returns the first matching saved explanation, or null when there are no saved adjustments or
	 * none match.
	 */
	private String getAdjustExplain(String ruleid, List<YhsSjjtAdjust> adjustDetails) {
		if(EmptyCheckUtils.isNotEmpty(adjustDetails)) {
			Optional<YhsSjjtAdjust> optional = adjustDetails.stream().filter(s->s.getRuleid().equals(ruleid)).findFirst();
			return optional.map(YhsSjjtAdjust::getAdjustexplain).orElse(null);
		}
		return null;
	}

	/**
	 * Sums all detail amounts whatever their rule and rounds half-up (mode 4) to two decimals, so
	 * 10.005 becomes 10.01.
	 */
	private BigDecimal calcSumAmount(List<YhsSjjtDetail> yhsSjjtDetails) {
		if(EmptyCheckUtils.isEmpty(yhsSjjtDetails)) {
			return BigDecimal.ZERO;
		}
		BigDecimal sum = yhsSjjtDetails.stream().map(YhsSjjtDetail::getAmount).reduce(BigDecimal.ZERO,BigDecimal::add);
		return sum.setScale(2, 4);
	}

	/**
	 * Same rounding as calcSumAmount but counts only details whose rule id equals the given one.
	 */
	private BigDecimal getAmount(String ruleid, List<YhsSjjtDetail> details) {
		if(EmptyCheckUtils.isNotEmpty(details)) {
			 BigDecimal sum = details.stream().filter(s->StringUtil.equals(s.getRuleid(), ruleid))
					  			.map(YhsSjjtDetail::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
			 return sum.setScale(2, 4);
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Only the first entry of the change set is read, so the row index comes from that entry.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		
		if("adjustamount".equals(name) || "totalamount".equals(name) || "otheradjustamount".equals(name)) {
			// Changing the adjustment recomputes the total as adjustment plus the row's amount;
			// changing the total recomputes the adjustment as total minus amount, for example
			// amount 100 and total 120 give adjustment 20.
			if ("adjustamount".equals(name)) {
				BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();
				BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
				this.getModel().setValue("totalamount", adjustamount.add(amount), rowIndex);
			}
			if("totalamount".equals(name)) {
				//计算金额发生变化，则调整金额也随之变化
				BigDecimal totalamount = (BigDecimal)changeData.getNewValue();
				BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
				this.getModel().setValue("adjustamount", totalamount.subtract(amount), rowIndex);
			}
			// Runs for otheradjustamount too, which changes no partner field and only refreshes
			// the sum.
			refreshAdjustSumAmount();
		}
	}

	/**
	 * Recomputes the header total from every card's totalamount, the same sum calcAdjustsumamount
	 * gives.
	 */
	private void refreshAdjustSumAmount() {
		DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity("entryentitycard");
		BigDecimal adjustsumamount = entryentitycard.stream().map(s->s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
		this.getModel().setValue("adjustsumamount", adjustsumamount);
	}
	
	
	/**
	 * Handles only the form's save operation of type Donothing; other operations pass through
	 * untouched.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		if(args.getSource() instanceof Donothing) {
			if("save".equals(((Donothing)args.getSource()).getOperateKey())) {
				
				Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
				String data = (String) customParams.get("data");
				// Starts from the data passed in so details and earlier records are kept; blank
				// data starts from an empty object.
				YhsSjjtData yhsSjjtData = new YhsSjjtData();
				if(StringUtil.isNotBlank(data)) {
					yhsSjjtData = JsonUtil.fromJson(data, YhsSjjtData.class);
				}
				
				// These ids are cast to String and later parsed with Long.valueOf, so they must be
				// numeric strings.
				String orgid = (String) customParams.get("orgid");
				String accorg = (String) customParams.get("accorg");
				String subtaxitem = (String) customParams.get("subtaxitem");
				String bizdimensionid=(String)customParams.get("bizdimensionid");
				java.util.Date skssqq = DateUtils.stringToDate2((String) customParams.get("skssqq"));
				java.util.Date skssqz = DateUtils.stringToDate2((String) customParams.get("skssqz"));
				DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity("entryentitycard");
				if(EmptyCheckUtils.isNotEmpty(entryentitycard)) {
					// When required card fields are missing the method returns, so nothing goes
					// back to the parent and the dialog stays open.
					if(DetailDialogValidHelper.validMustInput(this, ENTRYENTITY_CARD,"cardadjustexplain","totalamount","amount")) {
						BigDecimal adjustsumamount = (BigDecimal)this.getModel().getValue("adjustsumamount");
						// A negative total only shows a warning on the parent view; the save still
						// goes ahead.
						if(BigDecimal.ZERO.compareTo(adjustsumamount)>0) {
							this.getView().getParentView().showTipNotification(ResManager.loadKDString("当前“计税金额”合计值存在负数。","YhsSjjtDetailsFormPlugin_1","taxc-tcret"));
						}
						// Records are computed before the adjustments are rebuilt, comparing each
						// card against the previous records' post-adjustment values.
						this.addAdjustRecord(entryentitycard,yhsSjjtData);
						List<YhsSjjtAdjust> newAdjusts = new ArrayList<>();	
						// Builds one adjustment per card, including the manual card with rule id
						// "0", replacing all earlier adjustments.
						for(DynamicObject dynamicObject : entryentitycard) {
							YhsSjjtAdjust yhsSjjtAdjust = new YhsSjjtAdjust();
							yhsSjjtAdjust.setRuleid(dynamicObject.getString(RULEID));
							yhsSjjtAdjust.setTitlename(dynamicObject.getString("titlename"));
							yhsSjjtAdjust.setTaxitem(dynamicObject.getString("taxitem"));
							yhsSjjtAdjust.setAmount(dynamicObject.getBigDecimal("amount"));
							yhsSjjtAdjust.setAdjustamount(dynamicObject.getBigDecimal("adjustamount"));
							yhsSjjtAdjust.setTotalamount(dynamicObject.getBigDecimal("totalamount"));
							yhsSjjtAdjust.setAdjustexplain(dynamicObject.getString("cardadjustexplain"));
							yhsSjjtAdjust.setOrg(Long.valueOf(orgid));
							yhsSjjtAdjust.setSkssqq(skssqq);
							yhsSjjtAdjust.setSkssqz(skssqz);
							yhsSjjtAdjust.setAccountorg(Long.valueOf(accorg));
							yhsSjjtAdjust.setSubtaxitem(Long.valueOf(subtaxitem));
							yhsSjjtAdjust.setBizdimensionid(bizdimensionid);
							newAdjusts.add(yhsSjjtAdjust);
						}
						yhsSjjtData.setAdjusts(newAdjusts);
					}else {
						return;
					}
				}
				// When the card grid is empty the data is returned unchanged apart from the sum.
				customParams.put("adjustsumamount", this.getModel().getValue("adjustsumamount").toString());
				customParams.put("data", JsonUtil.toJson(yhsSjjtData));
				this.getView().returnDataToParent(customParams);
				this.getView().close();
			}
		}
	}

	/**
	 * Appends a history record for each card whose adjustment differs from the last recorded value
	 * for the same title and rule id.
	 */
	private void addAdjustRecord(DynamicObjectCollection entryentitycard, YhsSjjtData yhsSjjtData) {
		String manualAdjust = ResManager.loadKDString("手工录入调整金额","YhsSjjtDetailsFormPlugin_0","taxc-tcret");
		List<YhsSjjtRecord> records = yhsSjjtData.getRecords();
		Map<String,BigDecimal> amountMap = new HashMap<>();
		if(EmptyCheckUtils.isNotEmpty(records)) {
			// The key joins title and rule id; when two records share a key the later one wins, so
			// the latest post-adjustment value is the baseline.
			amountMap = records.stream().collect(Collectors.toMap(d->d.getTitle()+d.getRuleid(), YhsSjjtRecord::getPostadjust, (k,v)->v));
		}else {
			records = new ArrayList<>();
			yhsSjjtData.setRecords(records);
		}
		for(DynamicObject d : entryentitycard) {
			// Type "2" marks the manual card and "1" a rule card, decided by matching the
			// localized manual title.
			String adjusttype = manualAdjust.equals(d.getString("titlename"))?"2":"1";
			String key = d.getString("titlename")+d.getString(RULEID);
			// With no earlier record the baseline is zero: a first save at adjustment 0 records
			// nothing, at 20 records 0 to 20, and a later change to 15 records 20 to 15.
			BigDecimal preAdjustAmount = amountMap.getOrDefault(key,BigDecimal.ZERO);
			BigDecimal currentAdjustAmount = d.getBigDecimal("adjustamount");
			if(preAdjustAmount.compareTo(currentAdjustAmount)==0) {
				//调整金额未变化则不记录
				continue;
			}
			YhsSjjtRecord record = new YhsSjjtRecord();
			record.setAdjusttype(adjusttype);
			record.setRuleid(d.getLong(RULEID));
			record.setTitle(d.getString("titlename"));
			record.setPreadjust(preAdjustAmount);
			record.setPostadjust(currentAdjustAmount);
			record.setAdjustexplain(d.getString("cardadjustexplain"));
			// org is a reference field, so its id is read; the manual card's org is 0 unless a
			// saved entry supplied one.
			record.setOrg(d.getLong("org.id"));
			record.setCreator(RequestContext.get().getCurrUserId());
			record.setCreatetime(new Date());
			records.add(record);
		}
	}

	/**
	 * Refreshes the list grid for the first newly selected card.
	 */
	@Override
    public void selectRowsChange(SelectRowsEvent evt) {
		CardEntry cardEntry = (CardEntry)evt.getSource();
		//获取选中的行索引
		List<Integer> rows = evt.getNewRows();
		DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity("entryentitycard");
		if(rows.isEmpty()){
			return;
		}
		// The last card is the manual adjustment card, which has no details, so the list is left
		// as it is.
		if(entryentitycard.size()-1==rows.get(0)) {
        	//最后一张为"手工录入调整"卡片，无明细
        	return;
        }
		this.clearEntry(ENTRYENTITY_LIST);
		Long ruleid = (Long)cardEntry.getModel().getValue(RULEID);
		if(ruleid!=null) {
			String data = this.getPageCache().get("yhsSjjtDetail");
			if(StringUtil.isNotBlank(data)) {
				// Details are read back from the page cache each time, so the list grid only
				// reflects what afterCreateNewData cached.
				List<YhsSjjtDetail> details = JsonUtil.fromJsonList(data, YhsSjjtDetail.class);
				this.setEntryentitylist(ruleid.toString(), details);
			}
		}
	  }

	/**
	 * Same refresh as selectRowsChange, but driven by the clicked row index.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		CardEntry cardEntry = (CardEntry)evt.getSource();
		int rowindex = evt.getRow();
		DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity("entryentitycard");
		if(entryentitycard.size()-1==rowindex) {
        	//最后一张为"手工录入调整"卡片，无明细
        	return;
        }
		this.clearEntry(ENTRYENTITY_LIST);
		Long ruleid = (Long)cardEntry.getModel().getValue(RULEID);
		if(ruleid!=null) {
			String data = this.getPageCache().get("yhsSjjtDetail");
			if(StringUtil.isNotBlank(data)) {
				List<YhsSjjtDetail> details = JsonUtil.fromJsonList(data, YhsSjjtDetail.class);
				this.setEntryentitylist(ruleid.toString(), details);
			}
		}
	}
	
	private void clearEntry(String... entryNames) {
        for (String entry : entryNames) {
        	this.getModel().deleteEntryData(entry);
        }
    }
	
	
	/**
	 * Rebuilds the list grid with the details whose rule id string equals the given one; ruleid
	 * comes from Long.toString, so the stored rule ids must have no padding.
	 */
	private void setEntryentitylist(String ruleid, List<YhsSjjtDetail> details) {
		if(CollectionUtils.isEmpty(details)) {
			return;
		}
		List<YhsSjjtDetail> currentRuleDetails = details.stream().filter(d->d.getRuleid().equals(ruleid)).collect(Collectors.toList());
		this.getModel().beginInit();
		for(YhsSjjtDetail object : currentRuleDetails) {
			int rowIndex = this.getModel().createNewEntryRow("entryentitylist");
			this.getModel().setValue("taxperiod", object.getTaxperiod(), rowIndex);
			this.getModel().setValue("bizname", object.getBizname(), rowIndex);
			this.getModel().setValue("table", object.getTable(), rowIndex);
			this.getModel().setValue("amountfield", object.getAmountfield(), rowIndex);
			this.getModel().setValue("datatype", object.getDatatype(), rowIndex);
			this.getModel().setValue("absolute", object.getAbsolute(), rowIndex);
			this.getModel().setValue("datadirection", object.getDatadirection(), rowIndex);
			// The grid's fetchamount column shows the detail's amount, not its fetchamount value.
			this.getModel().setValue("fetchamount", object.getAmount(), rowIndex);
			this.getModel().setValue("filtercondition",  object.getFiltercondition(), rowIndex);
			// The same filter condition text also goes into the tag field.
			this.getModel().setValue("filtercondition_tag",  object.getFiltercondition(), rowIndex);
			this.getModel().setValue("conditionjson", object.getConditionjson(), rowIndex);
			this.getModel().setValue("advancedconfjson", object.getAdvancedconfjson(), rowIndex);
			this.getModel().setValue("taxitemid", object.getTaxitemid(), rowIndex);
			this.getModel().setValue("subtaxitem", object.getSubtaxitem(), rowIndex);
			this.getModel().setValue("busdimensionmap",object.getBusdimensionmap(), rowIndex);
			this.getModel().setValue("busdimension", object.getBusdimension(), rowIndex);
			this.getModel().setValue("accountorg", object.getAccountorg(), rowIndex);
		}
		this.getModel().endInit();
		this.getView().updateView(ENTRYENTITY_LIST);
	}

	/**
	 * Selecting card 0 and firing the selection fills the list for the first rule; when only the
	 * manual card exists, card 0 is the last one and the list stays empty.
	 */
	@Override
	public void afterBindData(EventObject e) {
		// 绑定数据完成后默认选中第一条数据
		CardEntry cardentry = this.getControl("entryentitycard");
		cardentry.selectCard(0);
		cardentry.selectRowsChanged(Collections.singletonList(0), null);
	}

	/**
	 * Clicking a fetchamount cell opens the data details page for that row's source table and
	 * amount field, scoped to the dialog's organisation and period.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// 金额单元格点击，弹出数据明细
		if("fetchamount".equals(evt.getFieldName())) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			// 需要查询组织ID和期间
			long orgid = customParams.get("orgid") != null ? Long.parseLong(String.valueOf(customParams.get("orgid"))) : 0L;
			// Without both period dates nothing opens; a missing orgid is sent as 0.
			if (customParams.get("skssqq") == null || customParams.get("skssqz") == null) {
				return;
			}
			Date skssqq = DateUtils.stringToDate2(String.valueOf(customParams.get("skssqq")));
			Date skssqz = DateUtils.stringToDate2(String.valueOf(customParams.get("skssqz")));
			int rowIndex = evt.getRowIndex();
			DynamicObject table = (DynamicObject)this.getModel().getValue("table",rowIndex);
			DynamicObject amountfield = (DynamicObject)this.getModel().getValue("amountfield",rowIndex);
			String conditionJson = (String)this.getModel().getValue("conditionjson",rowIndex);
			String advancedconfjson = (String)this.getModel().getValue("advancedconfjson",rowIndex);
			DynamicObject taxitemid = (DynamicObject)this.getModel().getValue("taxitemid",rowIndex);
			DynamicObject subtaxitem = (DynamicObject)this.getModel().getValue("subtaxitem",rowIndex);
			DynamicObject busdimensionmap = (DynamicObject)this.getModel().getValue("busdimensionmap",rowIndex);
			DynamicObject busdimension = (DynamicObject)this.getModel().getValue("busdimension",rowIndex);
			DynamicObject accountorg = (DynamicObject)this.getModel().getValue("accountorg",rowIndex);
			Map<String, Object> businessParams = new HashMap<>();
			// A missing item reference is sent as an empty string, and a missing dimension or
			// account organisation as "0".
			businessParams.put("taxitem", taxitemid!=null?taxitemid.getString("id"):"");
			businessParams.put("subtaxitem", subtaxitem!=null?subtaxitem.getString("id"):"");
			businessParams.put("busdimensionmap", busdimensionmap!=null?busdimensionmap.getString("id"):"0");
			businessParams.put("busdimension", busdimension!=null?busdimension.getString("id"):"0");
			businessParams.put("accountorg", accountorg!=null?accountorg.getString("id"):"0");
			DataDetailsOpenUtils.openDataDetailsPage(true,BaseTaxCategory.YHS, orgid, null, skssqq, skssqz,
					table.getLong("id"),amountfield.getString("fieldname"),conditionJson,advancedconfjson,"", this.getView(),businessParams);

		}
	}
}
