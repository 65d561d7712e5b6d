/*
 * Builds draft accrual detail rows for one organisation and tax period from enabled tax source
 * records, then applies a small low-profit relief pass to them. cal loads the sources, asks
 * calDetail for each source's rows, and finally runs calXgmJM over the whole list, which changes
 * the rows in place. Subclasses supply the tax type and two hooks: getCurrentPayable computes the
 * amount for one period slice, and setOtherValue fills the remaining fields. For FCS_BY_PRICE and
 * TDS, a source's period is clipped to its acquisition and change dates and split at each change
 * entry's effective month; other types get one row for the whole period.
 */
package kd.taxc.tcret.formplugin.accrual.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.common.constant.TcretAccrualConstant;
import kd.taxc.tcret.common.entity.AccrualCalcDto;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.utils.CalUtils;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;
import kd.taxc.tcret.common.utils.TcretSystemParamUtil;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractFcsAccrualDraftCalHandler implements TcretAccrualConstant {

	/**
	 * The returned type picks the source and target entities and the tax rate merge code, and
	 * decides whether a source is clipped and split by its change entries.
	 */
	protected abstract FcsTypeEnum getType();

	/**
	 * 其他字段赋值
	 * 
	 * @param source
	 */
	protected abstract void setOtherValue(DynamicObject source, DynamicObject tar, Long orgId, String type);
	
	/**
	 * 当期应缴
	 * 
	 * @param source
	 * @return
	 */
	protected abstract BigDecimal getCurrentPayable(BigDecimal taxRate, Date startdate, Date endDate,
			DynamicObject source, DynamicObject tar, DynamicObject bgDo, String type,String cycle);

	/**
	 * 核定清单  的明细计算草稿
	 *
	 * @return
	 */
	public List<DynamicObject> cal(AccrualCalcDto accrualCalcDto) {
		// 获取数据源
		DynamicObject[] sources = queryTaxSource(accrualCalcDto, getType());
		Long orgId = accrualCalcDto.getOrgId();
		// Read once per run and passed down, so every source uses the same rule for the month in
		// which a change entry takes effect.
		Boolean dempce = TcretSystemParamUtil.getChangeEffectCurrentMonth(orgId);
		List<DynamicObject> accrualDetailList = new ArrayList<>();
		// 1、逐条计算草稿
		for (DynamicObject source : sources) {
			// calDetail may return null or an empty list when nothing is payable; the emptiness
			// check below skips both.
			List<DynamicObject> detailList = calDetail(source, getType(), accrualCalcDto, dempce);
			if (CollectionUtils.isNotEmpty(detailList)) {
				accrualDetailList.addAll(detailList);
			}

		}
		// Relief is computed after all sources are done, so rows sharing a number and period are
		// summed together whichever source they came from.
		calXgmJM(accrualDetailList, accrualCalcDto.getIsxxwlqy());
		return accrualDetailList;
	}

	protected DynamicObject[] queryTaxSource(AccrualCalcDto accrualCalcDto, FcsTypeEnum fcsTypeEnum) {
		Long orgId = accrualCalcDto.getOrgId();
		ArrayList<QFilter> qFilters = new ArrayList<>(8);
		qFilters.add(new QFilter("org", "=", orgId));
		qFilters.add(new QFilter("enable", "=", "1"));
		// Records whose levy item number is SZSSWJ are left out of the query, for FCS_BY_HIRE
		// only.
		if(FcsTypeEnum.FCS_BY_HIRE == fcsTypeEnum) {
			// 排除征收品目为 SZSSWJ 的数据
			qFilters.add(new QFilter("fcsapanage.number", "!=", "SZSSWJ"));
		}

		String entityName = fcsTypeEnum.getSourceEntity();

		// Only ids are queried first; the full objects, including the change entry collections
		// that the split reads, are then loaded by id.
		DynamicObjectCollection ids = QueryServiceHelper.query(entityName, "id", qFilters.toArray(new QFilter[0]));

		if (!kd.bos.entity.plugin.support.util.CollectionUtils.isEmpty(ids)) {
			return BusinessDataServiceHelper.load(
					ids.stream().map(e -> e.get("id")).toArray(),
					EntityMetadataCache.getDataEntityType(entityName));
		}
		// No matching record gives an empty array, so cal produces no rows.
		return new DynamicObject[0];
	}

	protected List<DynamicObject> calDetail(DynamicObject source, FcsTypeEnum fcsTypeEnum,
			AccrualCalcDto accrualCalcDto, Boolean dempce) {
		Date skssqq = accrualCalcDto.getSkssqq();
		Date skssqz = accrualCalcDto.getSkssqz();
		String cycle = accrualCalcDto.getCycle();

		// 1、获取税率
		BigDecimal taxRate = getTaxRate(fcsTypeEnum, skssqq, skssqz);
		List<DynamicObject> splitObjects = new ArrayList<>();
		if (fcsTypeEnum == FcsTypeEnum.FCS_BY_PRICE || fcsTypeEnum == FcsTypeEnum.TDS) {
			// 纳税义务开始时间为取得土地日，取得时间次月或者申报征收开始时间，哪个大，在用哪个，
			Date acquiredate = DateUtils
					.getFirstDateOfMonth(DateUtils.addMonth(source.getDate(fcsTypeEnum.getAcquiredateKey()), 1));
			// Liability starts on the first day of the month after acquisition, so an acquisition
			// in month 3 counts from month 4; the later of this and the period start is used.
			if (acquiredate.compareTo(skssqq) > 0) {
				skssqq = acquiredate;
			}
			//核定失效日期   改变日期 为非空时，则不在明细中显示，即纳税义务结束时间为改变日期，小于申报期结束日期
			Date changedate = source.getDate(fcsTypeEnum.getChangedateKey());
			// A change date moves the end to the last day of its month, but only if that day falls
			// before the period end.
			if (changedate != null && DateUtils.getLastDateOfMonth(changedate).compareTo(skssqz) < 0) {
				skssqz = DateUtils.getLastDateOfMonth(changedate);
			}
			// Nothing is produced when the clipped start is not before the clipped end, for
			// example when the source was acquired after the period.
			if (skssqq.compareTo(skssqz) >= 0) {
				return null;
			}
			splitObjects = splitByBgEntryEntity(taxRate, skssqq, skssqz, fcsTypeEnum, source, dempce,cycle);

		} else {
			String entityName = EntityMappingUtils.getEntityName(OperationStatus.VIEW, fcsTypeEnum.getEntityName());
			DynamicObject targetObject = BusinessDataServiceHelper.newDynamicObject(entityName);
			targetObject.set("skssqq", skssqq);
			targetObject.set("skssqz", skssqz);
			// Without splitting there is no change entry, so null is passed in its place.
			BigDecimal currentPable = getCurrentPayable(taxRate, skssqq, skssqz, source, targetObject, null,
					fcsTypeEnum.getType(),cycle);
			// An amount inside the band from MIN_EPSILON to MAX_EPSILON counts as zero and yields
			// no row.
			if (currentPable.compareTo(MAX_EPSILON) <= 0 && currentPable.compareTo(MIN_EPSILON) >= 0) {
				return null;
			}
			targetObject.set("currentpayable", currentPable);
			splitObjects.add(targetObject);
		}
		if (kd.bos.entity.plugin.support.util.CollectionUtils.isEmpty(splitObjects)) {
			return splitObjects;
		}
		for (DynamicObject obj : splitObjects) {
			// Only FCS_BY_PRICE and FCS_BY_HIRE rows get the tax rate field; TDS rows do not.
			if (fcsTypeEnum == FcsTypeEnum.FCS_BY_PRICE || fcsTypeEnum == FcsTypeEnum.FCS_BY_HIRE) {
				obj.set("taxrate", taxRate);
			}
			Long orgId = accrualCalcDto.getOrgId();
			setOtherValue(source, obj, orgId, fcsTypeEnum.getType());
			// Base fields are set after setOtherValue, so any value it writes to sourceid or org
			// is replaced.
			obj.set("sourceid", source);
			obj.set("org", orgId);
		}
		return splitObjects;
	}

	/**
	 * 根据变更单拆分数据
	 * 
	 * @param taxRate
	 * @return
	 */
	private List<DynamicObject> splitByBgEntryEntity(BigDecimal taxRate, Date skssqq, Date skssqz,
			FcsTypeEnum fcsTypeEnum, DynamicObject sourceObject, Boolean dempce,String cycle) {
		DynamicObjectCollection bgentryentity = sourceObject.getDynamicObjectCollection("bgentryentity");
		// Sorting by change date makes the boundary dates below ascend and puts the map keys in
		// ascending insertion order.
		bgentryentity.sort(Comparator.comparing(d -> d.getDate("bgdate")));

		Map<Date, DynamicObject> map = new LinkedHashMap<>();

		List<Date> dates = new ArrayList<>();
		// dates holds start/end pairs: it opens with the period start, each accepted change adds
		// an end and then the next start, and the period end closes it, so its size is always
		// even.
		dates.add(skssqq);

		for (DynamicObject object : bgentryentity) {
			Date bgdate = object.getDate("bgdate");
			/*
			 * 变更影响当月：true 则变更在变更日期当月生效，false 则在次月生效。
			 * 上一期间结束于生效月份前一月的最后一天，新期间开始于生效月份的第一天；
			 * 只有分界落在申报期内时才拆分。
			 */
			Date end,start;
			// Example for a change in month 5 of a month 1–12 period: with the flag true the
			// slices are months 1–4 and 5–12; with it false they are months 1–5 and 6–12.
			if(dempce) {
				end =DateUtils.getLastDateOfMonth1(DateUtils.addMonth(bgdate, -1));
				start = DateUtils.getFirstDateOfMonth(bgdate);
			}else {
				end =DateUtils.getLastDateOfMonth1(bgdate);
				start = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(bgdate, 1));
			}
			
			// A boundary is added only when it falls strictly inside the period, and a start
			// already present is skipped, so two changes taking effect in the same month give one
			// split.
			if (end.compareTo(skssqq) > 0 && start.compareTo(skssqz) < 0 && !dates.contains(start)) {
				dates.add(end);
				dates.add(start);
			}

			// 这个startdate真的就是上方的start
			map.put(start, object);
		}
		dates.add(skssqz);
		List<DynamicObject> splitObjects = new ArrayList<>(dates.size() / 2);

		// Each pair (i, i+1) is one slice, so a period with no accepted change gives exactly one
		// slice covering it.
		for (int i = 0; i < dates.size(); i = i + 2) {
			Date startdate = dates.get(i);
			Date enddate = dates.get(i + 1);

			String entityName = EntityMappingUtils.getEntityName(OperationStatus.VIEW, fcsTypeEnum.getEntityName());
			DynamicObject targetObject = BusinessDataServiceHelper.newDynamicObject(entityName);
			targetObject.set("skssqq", startdate);
			targetObject.set("skssqz",enddate);
			// 获取对应变更单信息
			DynamicObject entryEntity = getEntryEntity(map, startdate);
			// 纳税义务
			BigDecimal currentPable = getCurrentPayable(taxRate, startdate, enddate, sourceObject, targetObject,
					entryEntity, fcsTypeEnum.getType(),cycle);

			// Slices whose amount falls inside the zero band are dropped, so the returned list can
			// be empty.
			if (currentPable.compareTo(MAX_EPSILON) > 0 || currentPable.compareTo(MIN_EPSILON) < 0) {
				targetObject.set("currentpayable", currentPable);
				splitObjects.add(targetObject);
			}
		}
		return splitObjects;
	}

	/**
	 * 根据时间戳，获取到对应的明细
	 * 
	 * @return
	 */
	private DynamicObject getEntryEntity(Map<Date, DynamicObject> map, Date startdate) {
		// Returns the value of the last key not after startdate; because keys were inserted in
		// ascending order, this is the latest change already in effect, or null if none took
		// effect by the slice start. A later entry with the same effective start replaces an
		// earlier one's value.
		DynamicObject object = null;
		for (Map.Entry<Date, DynamicObject> entry : map.entrySet()) {
			Date date = entry.getKey();
			if (date.compareTo(startdate) <= 0) {
				object = entry.getValue();
			}
		}
		return object;
	}

	/**
	 * 获取税率
	 * 
	 * @return
	 */
	private BigDecimal getTaxRate(FcsTypeEnum fcsTypeEnum, Date skssqq, Date skssqz) {
		// FCS_BY_PRICE reads merge code 01; every other type reads 02.
		String taxRatioMergeCode;
		if (FcsTypeEnum.FCS_BY_PRICE == fcsTypeEnum) {
			// 直接取归并项目1 CODE
			taxRatioMergeCode = "01";
		} else {
			// 直接取归并项目2 CODE
			taxRatioMergeCode = "02";
		}
		QFilter numberFilter = new QFilter("number", "=", "007");
		// Only rate records numbered 007 that cover the whole period are loaded: they start on or
		// before the period start and have no end or end on or after the period end.
		QFilter startFilter = new QFilter("startdate", "<=", skssqq);
		QFilter endFilter = new QFilter("enddate", "is null", null)
				.or(new QFilter("enddate", ">=", skssqz));
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tpo_tcret_taxrate",
				"entryentity.mergecode,entryentity.taxrate,startdate,enddate",
				new QFilter[] { numberFilter, startFilter, endFilter });
		if (null == dynamicObjects || dynamicObjects.length == 0) {
			return new BigDecimal(0);
		}
		String ratio = null;
		for (DynamicObject dynamicObject : dynamicObjects) {
			DynamicObjectCollection sonItems = dynamicObject.getDynamicObjectCollection("entryentity");
			for (DynamicObject sonObj : sonItems) {
				if (taxRatioMergeCode.equals(sonObj.getString("mergecode"))) {
					ratio = sonObj.getString("taxrate");
					break;
				}
			}
			if (null == ratio || ratio.trim().length() == 0) {
				continue;
			}
			// The rate is stored as a percent string, so "1.2%" gives 1.2 divided by 100 at scale
			// 10, that is 0.012. The first record with a non-blank rate for the code wins; finding
			// none gives zero.
			String[] taxRates = ratio.split("%");
			if (taxRates.length >= 1) {
				return BigDecimalUtil.divideObject(taxRates[0], 100, 10);
			}
		}
		return new BigDecimal(0);
	}

	/**
	 * 实际业务月份
	 * 
	 * @param start
	 * @param end
	 * @return
	 */
	protected static int getMinusMonths(Date start, Date end, Date skssqq, Date skssqz) {
		// 取交集
		if (end != null) {
			// Intersects start to end with the period and counts months inclusively; a null end is
			// open until the period end. Start in month 3 and end in month 7 gives 4 + 1 = 5; an
			// empty intersection gives 0.
			end = end.before(skssqz) ? end : skssqz;
			start = start.after(skssqq) ? start : skssqq;
			int monthsBetween = minusMonth(end, start);
			return monthsBetween < 0 ? 0 : monthsBetween + 1;
		}
		end = skssqz;
		start = start.after(skssqq) ? start : skssqq;
		int monthsBetween = minusMonth(end, start);
		return monthsBetween < 0 ? 0 : monthsBetween + 1;
	}

	/**
	 * 月份之间的差
	 * 
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	protected static Integer minusMonth(Date startDate, Date endDate) {
		// Counts months from the second date to the first, ignoring the day: a February and the
		// November of the year before give (1 − 10) + 12 = 3. Calendar's zero-based months cancel
		// out in the difference.
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
		start.setTime(startDate);
		end.setTime(endDate);
		int result = start.get(Calendar.MONTH) - end.get(Calendar.MONTH);
		int month = (start.get(Calendar.YEAR) - end.get(Calendar.YEAR)) * 12;
		return month + result;
	}

	/**
	 * 计算小型微利减免
	 * 草稿汇总前计算
	 * @param accrualList
	 */
	private void calXgmJM(List<DynamicObject> accrualList, String isxxwlqy) {

		// Rows are grouped by number plus formatted period start and end, so the split slices of
		// one source fall into separate groups.
		Map<String, List<DynamicObject>> groupedAccruals = accrualList.stream()
				.collect(Collectors.groupingBy(e -> e.getString("number")
						+ DateUtils.format(e.getDate("skssqq"))
						+ DateUtils.format(e.getDate("skssqz"))));

		groupedAccruals.forEach((groupKey, accrualGroup) -> {
			// Only the first row of each group is updated, while payable and relief totals are
			// taken over the whole group.
			DynamicObject mainAccrualObj = accrualGroup.get(0);
			String reliefPolicyType = TaxBaseDataUtils.getReliefPolicyType(mainAccrualObj.getLong("org"), mainAccrualObj.getDate("skssqq"), mainAccrualObj.getDate("skssqz"), true);
			BigDecimal currentpayable = CalUtils.calcAmount(accrualGroup, "currentpayable");
			BigDecimal currentjmamount = CalUtils.calcAmount(accrualGroup, "currentjmamount");

			// When the isxxwlqy flag is "1", the extra relief is RATE times payable net of
			// existing relief, rounded to two places, then adjusted by the relief policy type and
			// the organisation's change record for the period.
			if ("1".equals(isxxwlqy)) {

				// 计算减免金额
				BigDecimal jmhse = BigDecimalUtil.multiplyObject(BigDecimalUtil.subtractObject(currentpayable, currentjmamount), RATE,2, 4);
				//查询企业信息确定是否需要调整减免金额
				DynamicObject changeRecord = OrgChangeRecordUtil.loadChangeRecord(mainAccrualObj.getString("org"),
						mainAccrualObj.getDate("skssqq"), mainAccrualObj.getDate("skssqz"));
				jmhse = PbtDeclareUtil.ajustJmse(reliefPolicyType, changeRecord, mainAccrualObj.getDate("skssqq"), mainAccrualObj.getDate("skssqz"), jmhse);

				//计算减免总额
				BigDecimal jmse = mainAccrualObj.getBigDecimal("currentjmamount").add(jmhse);

				// The first row's relief becomes its own existing relief plus the extra, capped at
				// the group's total payable.
				if (jmse.compareTo(currentpayable) > 0) {// 当前减免总额大于应纳税额
					mainAccrualObj.set("currentjmamount", currentpayable);
				} else {
					mainAccrualObj.set("currentjmamount", (mainAccrualObj.getBigDecimal("currentjmamount").add(jmhse)));
				}
			} else {//身份类型为否，直接按原来的计算方式计算减免税金额
				// No new relief is added here; the first row's relief is only cut to the group
				// payable when the group's relief total exceeds it.
				if (currentjmamount.compareTo(currentpayable) > 0) {
					mainAccrualObj.set("currentjmamount", currentpayable);
				}
			}
		});
	}

}
