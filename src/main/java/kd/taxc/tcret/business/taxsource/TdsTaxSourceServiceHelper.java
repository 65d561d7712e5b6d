/*
 * Static helpers for land-use and property tax sources: they turn a declaration's land tax-source
 * rows into plain maps, collect cross-region flags per tax type, check a declaration's
 * cross-region flag against its property and land items, and decide whether a tax-source record
 * belongs to a filing period. queryFcsTdsTransregional and checkTransregional both call
 * FcsDeclareItemListServiceImpl.queryFcsTdsDeclareItem and read its "fcsTdsObjects" entry as a map
 * from tax-type code to records. The filter methods are side-effect-free predicates over fields
 * such as taxtimepoint, endmonth and aftermonth, which queryFcsTdsTaxSourceByFilter selects. No
 * state is kept between calls.
 */
package kd.taxc.tcret.business.taxsource;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.declare.declareitem.service.impl.FcsDeclareItemListServiceImpl;
import kd.taxc.tcret.common.enums.FcsTypeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds only static methods and no fields, so calls can be made in any order.
 */
public class TdsTaxSourceServiceHelper {

	/**
	 * 获得该申报表下土地税源的详细信息
	 * @param sbbId  申报表id
	 */
	public static List<Map<String, Object>> getTdsTaxSourceInfoBySbbId(Long sbbId) {

		// A null or zero id and an empty query both return this empty list, so callers always get
		// a non-null list.
		List<Map<String, Object>> data = new ArrayList<>();

		if (sbbId == null || sbbId == 0) {
			return data;
		}

		// Rows are filtered by the declaration id in sbbid; the selected names, including the
		// entryentity ones, become the map keys below.
		DynamicObjectCollection collection = QueryServiceHelper.query("tdm_tds_basic_info",
				"number,parcelcode,name,fixassertnumber,addr,detailaddr,taxauthority,status,taxpayertype,landnature,landpurpose,obtaintime,landobtainway,landarea,price,landdevcost,usagerightamount,level,taxstandard,entryentity.taxdeduction,entryentity.ratio,entryentity.monthlimit,entryentity.start,entryentity.end,entryentity.ratio",
				new QFilter[]{new QFilter("sbbid", "=", sbbId)});

		if (CollectionUtils.isEmpty(collection)) {
			return data;
		}
		Map<String, Object> temp;
		String key;
		for (DynamicObject obj : collection) {
			temp = new HashMap<>();
			DynamicObjectType dynamicObjectType = obj.getDynamicObjectType();
			DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
			// Keys come from the row type's properties rather than the select string, so every
			// column in the result becomes a key.
			for (IDataEntityProperty property : properties) {
				key = property.getName();
				// isAssignableFrom is true when the declared type is Timestamp or a supertype such
				// as java.util.Date, so those columns are stored as strings formatted by
				// DateUtils.format; other values are stored unchanged.
				if (property.getPropertyType().isAssignableFrom(java.sql.Timestamp.class)) {
					temp.put(key, DateUtils.format(obj.getDate(key)));
				} else {
					temp.put(key, obj.get(key));
				}
			}
			data.add(temp);
		}
		return data;
	}

	/**
	 * 查询房产、土地税源的跨区域申报标识
	 */
	public static Map<String, List<String>> queryFcsTdsTransregional(Map<String, Object> customParams) {

		// The cast is unchecked and relies on "fcsTdsObjects" holding a map from tax-type code to
		// records; if the entry is missing, the result is an empty map.
		Map<String, Object> result = FcsDeclareItemListServiceImpl.queryFcsTdsDeclareItem(customParams);
		Map<String, List<DynamicObject>> fcsTdsObjects = (Map<String, List<DynamicObject>>) result.get("fcsTdsObjects");
		Map<String, List<String>> transregionalMap = new HashMap<>();
		if (fcsTdsObjects != null && fcsTdsObjects.size() > 0) {
			for (Map.Entry<String,List<DynamicObject>> map : fcsTdsObjects.entrySet()) {
				List<DynamicObject> objects = map.getValue();
				if (objects != null && objects.size() > 0) {
					// One flag per record, in record order, with duplicates and nulls kept; types
					// whose list is null or empty get no key.
					List<String> transregionals = objects.stream()
							.map(s -> s.getString("transregional")).collect(Collectors.toList());
					transregionalMap.put(map.getKey(), transregionals);
				}
			}
		}
		return transregionalMap;
	}

	/**
	 * 检查另一税费种申报的：跨区域申报
	 * @param declaremonth 所属期
	 * @param transregional  是否跨区域申报
	 * @param taxtypeList  查询的taxType
	 */
	public static BaseResult checkTransregional(String orgId, String taxOffice, String declaremonth, String transregional,
												List<String> taxtypeList) {
		// Mismatch branches return at once; only the branch with no property or land type leaves
		// text here for the check at the end.
		StringBuilder message = new StringBuilder();
		if (taxtypeList != null && taxtypeList.size() > 0) {
			// The item query runs only when at least one of the three property or land type codes
			// is requested; otherwise only the flag value itself is checked.
			if (taxtypeList.contains("fcscj") || taxtypeList.contains("fcscz") || taxtypeList.contains("cztdsys")) {
				Map<String, Object> customParams = new HashMap<>();
				customParams.put("orgid", orgId);
				customParams.put("taxoffice", taxOffice);
				customParams.put("declaremonth", declaremonth);
				Map<String, Object> result = FcsDeclareItemListServiceImpl.queryFcsTdsDeclareItem(customParams);
				Map<String, List<DynamicObject>> fcsTdsObjects = (Map<String, List<DynamicObject>>) result.get("fcsTdsObjects");
				if (fcsTdsObjects != null && fcsTdsObjects.size() > 0) {
					// The groups start empty so that the containsKey calls below work even when a
					// type has no records.
					Map<String, List<DynamicObject>> tdsGroup = new HashMap<>(16);
					Map<String, List<DynamicObject>> fcsCjGroup = new HashMap<>(16);
					Map<String, List<DynamicObject>> fcsCzGroup = new HashMap<>(16);
					List<String> transregionalList = new ArrayList<>();
					for (Map.Entry<String,List<DynamicObject>> map : fcsTdsObjects.entrySet()) {
						String key = map.getKey();
						// Types returned by the query but not requested are ignored, both for the
						// combined flag list and for the groups.
						if (!taxtypeList.contains(key)) {
							continue;
						}
						List<DynamicObject> objects = map.getValue();
						if (objects != null) {
							List<String> transregionals = objects.stream()
									.map(s -> s.getString("transregional")).collect(Collectors.toList());
							transregionalList.addAll(transregionals);
							if (FcsTypeEnum.TDS.getType().equals(key)) {
								// Records are grouped by their flag string; Collectors.groupingBy
								// throws NullPointerException when a record's transregional value
								// is null.
								tdsGroup = objects.stream().collect(Collectors.groupingBy(a->a.getString("transregional")));
							} else if (FcsTypeEnum.FCS_BY_PRICE.getType().equals(key)) {
								fcsCjGroup = objects.stream().collect(Collectors.groupingBy(a->a.getString("transregional")));
							} else if (FcsTypeEnum.FCS_BY_HIRE.getType().equals(key)) {
								fcsCzGroup = objects.stream().collect(Collectors.groupingBy(a->a.getString("transregional")));
							}
						}
					}
					// A blank flag skips every check, so the method then returns ok.
					if (StringUtils.isNotBlank(transregional)) {
						// Example: the flag is "true" and one requested fcscj record has "false";
						// the message lists that record's number and the method fails.
						if ("true".equals(transregional) && transregionalList.contains("false")) {
							StringBuilder msg = new StringBuilder(ResManager.loadKDString(
									"该申报表中的房产税、土地使用税的“跨区域申报”应全为“是”，检查到不为是的",
									"TdsTaxSourceServiceHelper_1", "taxc-tcret", new Object[0]));
							if (fcsCjGroup.containsKey("false") || fcsCzGroup.containsKey("false")) {
								// Rental records are identified by fcsbasicinfonumber rather than
								// number; merging into a Set removes codes that appear in both
								// lists.
								Set<String> fcsCjNumberList = fcsCjGroup.get("false") != null ? fcsCjGroup.get("false")
										.stream().map(s -> s.getString("number")).collect(Collectors.toSet()) : new HashSet<>();
								Set<String> fcsCzNumberList = fcsCzGroup.get("false") != null ? fcsCzGroup.get("false")
										.stream().map(s -> s.getString("fcsbasicinfonumber")).collect(Collectors.toSet()) : new HashSet<>();
								fcsCjNumberList.addAll(fcsCzNumberList);
								String name = String.format(ResManager.loadKDString("房产税编码为：%s；", "TdsTaxSourceServiceHelper_2",
										"taxc-tcret", new Object[0]), String.join("，", fcsCjNumberList));
								msg.append(name);
							}
							if (tdsGroup.containsKey("false")) {
								Set<String> numberList = tdsGroup.get("false") != null ? tdsGroup.get("false")
										.stream().map(s -> s.getString("number")).collect(Collectors.toSet()) : new HashSet<>();
								String name = String.format(ResManager.loadKDString("土地使用税税源编码为：%s。", "TdsTaxSourceServiceHelper_3",
										"taxc-tcret", new Object[0]), String.join("，", numberList));
								msg.append(name);
							} else {
								// When no land record mismatches, the property fragment's
								// full-width semicolon becomes a full stop so that the message
								// ends with one.
								msg = new StringBuilder(msg.toString().replace("；", "。"));
							}
							message.append(msg);
							return BaseResult.fail(message.toString(), false);
						} else if ("false".equals(transregional) && transregionalList.contains("true")) {
							StringBuilder msg = new StringBuilder(ResManager.loadKDString(
									"该申报表中的房产税、土地使用税的“跨区域申报”应全为“否”，检查到不为否的",
									"TdsTaxSourceServiceHelper_4", "taxc-tcret", new Object[0]));
							if (fcsCjGroup.containsKey("true") || fcsCzGroup.containsKey("true")) {
								Set<String> fcsCjNumberList = fcsCjGroup.get("true") != null ? fcsCjGroup.get("true")
										.stream().map(s -> s.getString("number")).collect(Collectors.toSet()) : new HashSet<>();
								Set<String> fcsCzNumberList = fcsCzGroup.get("true") != null ? fcsCzGroup.get("true")
										.stream().map(s -> s.getString("fcsbasicinfonumber")).collect(Collectors.toSet()) : new HashSet<>();
								fcsCjNumberList.addAll(fcsCzNumberList);
								String name = String.format(ResManager.loadKDString("房产税编码为：%s；", "TdsTaxSourceServiceHelper_2",
										"taxc-tcret", new Object[0]), String.join(",", fcsCjNumberList));
								msg.append(name);
							}
							if (tdsGroup.containsKey("true")) {
								Set<String> numberList = tdsGroup.get("true") != null ? tdsGroup.get("true")
										.stream().map(s -> s.getString("number")).collect(Collectors.toSet()) : new HashSet<>();
								String name = String.format(ResManager.loadKDString("土地使用税税源编码为：%s。", "TdsTaxSourceServiceHelper_3",
										"taxc-tcret", new Object[0]), String.join(",", numberList));
								msg.append(name);
							} else {
								msg = new StringBuilder(msg.toString().replace("；", "。"));
							}
							message.append(msg);
							return BaseResult.fail(message.toString(), false);
						} else {
							// Reached when the flags agree or no record mismatches; a "true" flag
							// still fails if any requested type lies outside the three property
							// and land codes, e.g. fcscj plus one other code.
							Optional<String> optional = taxtypeList.stream()
									.filter(s -> !"fcscj".equals(s) && !"fcscz".equals(s) && !"cztdsys".equals(s))
									.findFirst();
							if (optional.isPresent() && "true".equals(transregional)) {
								StringBuilder msg = new StringBuilder(ResManager.loadKDString(
										"该申报表中“跨区域申报”为是，只支持房产税或土地使用税的跨区域申报，其他税种请分开申报表进行申报。",
										"TdsTaxSourceServiceHelper_0",
										"taxc-tcret", new Object[0]));
								message.append(msg);
								return BaseResult.fail(message.toString(), false);
							}
						}
					}
				}
			} else {
				// 不含房产税、土地使用税时，不支持跨区域申报
				if ("true".equals(transregional)) {
					// The message is only appended here; the non-empty check at the end turns it
					// into a failure.
					StringBuilder msg = new StringBuilder(ResManager.loadKDString(
							"该申报表中“跨区域申报”为是，只支持房产税或土地使用税的跨区域申报，其他税种请选否。",
							"TdsTaxSourceServiceHelper_5",
							"taxc-tcret", new Object[0]));
					message.append(msg);
				}
			}
		}
		if (message.length() > 0) {
			return BaseResult.fail(message.toString(), false);
		}
		// Also reached when the list is null or empty, or when the item query finds no property or
		// land records.
		return BaseResult.ok(true);
	}


	/**
	 * 过滤计税依据
	 */
	public static boolean filterFcsTdsObjects(DynamicObject object, FcsTypeEnum fcsTypeEnum, String taxtimepoint, int month, Date skssqq, Date skssqz, Long accountorgid) {

		// Acquisition must fall strictly before the first day of the period's end month, so for a
		// period ending in June only records acquired by the end of May pass.
		Date compareenddate = DateUtils.getFirstDateOfMonth(skssqz);
		// The record's taxtimepoint must be non-null, or equals throws NullPointerException.
		boolean isTaxtimepoint = object.getString("taxtimepoint").equals(taxtimepoint);

		//获得时间小于时间所属期,且不为空
		boolean isAcquiredate = object.getDate(fcsTypeEnum.getAcquiredateKey()) != null
				&& object.getDate(fcsTypeEnum.getAcquiredateKey()).compareTo(compareenddate) < 0;
		// Rental records use the period end date itself, inclusive, instead of the month start,
		// and are excluded when fcsapanage.number equals the given code.
		if (fcsTypeEnum == FcsTypeEnum.FCS_BY_HIRE) {
			isAcquiredate = object.getDate(fcsTypeEnum.getAcquiredateKey()) != null
					&& object.getDate(fcsTypeEnum.getAcquiredateKey()).compareTo(skssqz) <= 0
					&& !"SZSSWJ".equals(object.getString("fcsapanage.number"));
		}
		// A record with no change date passes; otherwise its change date must be on or after the
		// period start.
		boolean isChangedate = object.getDate(fcsTypeEnum.getChangedateKey()) == null ||
				object.getDate(fcsTypeEnum.getChangedateKey()).compareTo(skssqq) >= 0;

		boolean isHalfmonth = true;
		// Months are compared as strings, so month 7 matches "7" but not "07"; timepoints other
		// than these two skip the month check.
		if ("halfyearbefore".equals(taxtimepoint)) {
			isHalfmonth = String.valueOf(month).equals(object.getString("firsthalfmonth")) ||
					String.valueOf(month).equals(object.getString("secondhalfmonth"));
		} else if ("seasonbefore".equals(taxtimepoint)) {
			isHalfmonth = String.valueOf(month).equals(object.getString("firstquartermonth")) ||
					String.valueOf(month).equals(object.getString("secondquartermonth")) ||
					String.valueOf(month).equals(object.getString("thirdquartermonth")) ||
					String.valueOf(month).equals(object.getString("fourthquartermonth"));
		}
		boolean isAccountorg = true;
		// A null accountorgid turns the account-organisation check off.
		if (accountorgid != null) {
			isAccountorg = accountorgid.equals(object.getLong(fcsTypeEnum.getAccountOrg()));
		}

		return isTaxtimepoint &&
				isAcquiredate &&
				isChangedate &&
				isHalfmonth &&
				isAccountorg;
	}


	/**
	 * 过滤计税依据-房产，土地（年度），不考虑起始时间
	 */
	public static boolean filterFcsTdsObjectsByYear(DynamicObject object, FcsTypeEnum fcsTypeEnum, String taxtimepoint, String taxoffice,
													int month, Date skssqq, Date skssqz, Long accountorgid) {

		// months holds the last month values of the year: with month 3 it is "10", "11", "12"; the
		// argument is only an initial capacity, and a negative month throws
		// IllegalArgumentException.
		List<String> months = new ArrayList<>(month);
		for (int i = 13 - month; i <= 12; i++){
			months.add(String.valueOf(i));
		}
		// With month 3 this holds "3" through "12"; a month above 12 leaves both lists empty, so
		// neither month test can pass.
		List<String> aftermonths = new ArrayList<>(month);
		for (int i = month; i <= 12; i++){
			aftermonths.add(String.valueOf(i));
		}

		//判断是否为按年计算
		boolean isTaxtimelimit = "year".equals(object.getString(fcsTypeEnum.getTaxtimelimitKey()));
		//计算前还是计算后
		boolean isTaxtimepoint = taxtimepoint.equals(object.getString("taxtimepoint"));
		//计算前截止月份
		boolean isEndmonth = "yearbefore".equals(object.getString("taxtimepoint"))
				&& months.contains(object.getString("endmonth"));
		//计算后开始计算月份
		boolean isAftermonth = "yearafter".equals(object.getString("taxtimepoint"))
				&& aftermonths.contains(object.getString("aftermonth"));
		//获得时间小于时间所属期,且不为空
		Date compareenddate = DateUtils.getFirstDateOfMonth(skssqz);
		boolean isAcquiredate = object.getDate(fcsTypeEnum.getAcquiredateKey()) != null
				&& object.getDate(fcsTypeEnum.getAcquiredateKey()).compareTo(compareenddate) < 0;

		boolean isChangedate = object.getDate(fcsTypeEnum.getChangedateKey()) == null ||
				object.getDate(fcsTypeEnum.getChangedateKey()).compareTo(skssqq) >= 0;

		boolean isTaxauthority = true;
		if (StringUtil.isNotBlank(taxoffice)) {
			// taxoffice must be a numeric string, or Long.parseLong throws NumberFormatException;
			// the record's taxauthority is compared as a primitive long.
			isTaxauthority = object.getLong("taxauthority") == Long.parseLong(taxoffice);
		}

		boolean isAccountorg = true;
		if (accountorgid != null) {
			isAccountorg = accountorgid.equals(object.getLong(fcsTypeEnum.getAccountOrg()));
		}
		// A record passes only when every check holds and at least one of the end-month or
		// start-month tests holds.
		return isTaxtimelimit &&
				isTaxtimepoint &&
				(isEndmonth || isAftermonth) &&
				isAcquiredate &&
				isChangedate &&
				isTaxauthority &&
				isAccountorg;
	}


	/**
	 * 过滤税源计税依据-房产，土地（年度），不考虑起始时间
	 */
	public static boolean filterFcsTdsObjectsByYear(DynamicObject object, FcsTypeEnum fcsTypeEnum, String taxtimepoint, int month, Date skssqq, Date skssqz) {

		// Unlike the other overload, this one needs exact matches: with month 3 only endmonth "10"
		// or aftermonth "3" pass, and there is no tax-authority or account-organisation check.
		String beforemonth = String.valueOf(13 - month);
		String aftermonth = String.valueOf(month);

		//判断是否为按年计算
		boolean isTaxtimelimit = "year".equals(object.getString(fcsTypeEnum.getTaxtimelimitKey()));
		//计算前还是计算后
		boolean isTaxtimepoint = taxtimepoint.equals(object.getString("taxtimepoint"));
		//计算前截止月份
		boolean isEndmonth = "yearbefore".equals(object.getString("taxtimepoint"))
				&& beforemonth.equals(object.getString("endmonth"));
		//计算后开始计算月份
		boolean isAftermonth = "yearafter".equals(object.getString("taxtimepoint"))
				&& aftermonth.equals(object.getString("aftermonth"));
		//获得时间小于时间所属期,且不为空
		Date compareenddate = DateUtils.getFirstDateOfMonth(skssqz);
		boolean isAcquiredate = object.getDate(fcsTypeEnum.getAcquiredateKey()) != null
				&& object.getDate(fcsTypeEnum.getAcquiredateKey()).compareTo(compareenddate) < 0;

		boolean isChangedate = object.getDate(fcsTypeEnum.getChangedateKey()) == null ||
				object.getDate(fcsTypeEnum.getChangedateKey()).compareTo(skssqq) >= 0;

		return isTaxtimelimit &&
				isTaxtimepoint &&
				(isEndmonth || isAftermonth) &&
				isAcquiredate &&
				isChangedate;
	}




	/**
	 * 根据过滤参数，查询出计税依据
	 */
	public static DynamicObjectCollection queryFcsTdsTaxSourceByFilter(String entityName, QFilter[] qFilters) {
		// Columns common to the three source entities, holding the period and month settings that
		// the filter methods read.
		String selectFields = "id,number,org,taxauthority,endmonth,taxtimepoint,firsthalfmonth,secondhalfmonth,firstquartermonth,secondquartermonth,thirdquartermonth,fourthquartermonth,aftermonth";
		//查询租金信息
		if ("tdm_house_rental_info".equals(entityName)) {
			// The fcsbasicinfo.number alias gives rental rows the fcsbasicinfonumber field, the
			// name checkTransregional reads for rental records.
			selectFields = selectFields + ",fcsbasicinfo.number as fcsbasicinfonumber,transregional,fcsapanage.number,rententryentity.startdate,rententryentity.enddate,accorg,fcsbyhirelimit";
		//查询房产：
		} else if ("tdm_fcs_basic_info".equals(entityName)) {
			selectFields = selectFields + ",transregional,acquiredate,changedate,accountorg,taxpaylimit";
		//查询土地：
		} else if ("tdm_tds_basic_info".equals(entityName)) {
			// Land rows use obtaintime and changetime where property rows use acquiredate and
			// changedate; any other entity name gets only the common columns.
			selectFields = selectFields + ",transregional,obtaintime,changetime,accountorg,taxtimelimit";
		}
		//查询出的数据
		DynamicObjectCollection tdsTaxSourceList = QueryServiceHelper.query(entityName, selectFields, qFilters);
		// Returned as is; the result may be empty when no row matches the filters.
		return tdsTaxSourceList;
	}
}
