/*
 * Queries resource-tax registrations, rules, deductions and custom tax items, and matches tax
 * items to the province of a tax office. findTaxitemMap and findFitTaxitemIds take the same path.
 * They load the tax items valid for the period, resolve the province names of those items'
 * divisions and of the tax office's division in one dealprovinceMap call, and keep the items whose
 * province name equals the tax office's. isEffectiveDate is a separate date-range check.
 */
package kd.taxc.tcret.business.zys;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bd.admindivision.AdminDivisionDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class ZysService {
	
	public static DynamicObjectCollection queryZysRegisterByTaxoffice(Long orgId, Long taxofficeId) {
		List<QFilter> list = new ArrayList<>();
		list.add(new QFilter("org", "=", orgId));
		list.add(new QFilter("enable", "=", "1"));
		list.add(new QFilter("taxoffice", "=", taxofficeId));
		// Results are sorted by modifytime descending, so the most recently modified registration
		// comes first.
		DynamicObjectCollection objectCollection = QueryServiceHelper.query("tcret_zys_register", "id", list.toArray(new QFilter[0]), "modifytime desc");
		return objectCollection;
	}
	/**
	 * 资源税纳税人
	 */
	public static DynamicObjectCollection queryZysRegisterEnable() {
		QFilter qFilter = new QFilter("enable", "=" ,"1");
		// No org filter is applied, so this returns enabled registrations of all organisations.
		DynamicObjectCollection objectCollection = QueryServiceHelper.query("tcret_zys_register", "id,org,org.number,taxoffice,taxoffice.number,number", new QFilter[] { qFilter });
        return objectCollection;
	}
	
	public static DynamicObjectCollection queryZysRegisterEntry(Long id) {
		QFilter idFilter = new QFilter("id", "=", id);
		QFilter enableFilter = new QFilter("enable", "=", "1");
		// Selecting entry fields returns one row per entry of the registration, not one row per
		// registration.
		DynamicObjectCollection objectCollection = QueryServiceHelper.query("tcret_zys_register", "entryentity.id,entryentity.taxitem.id,entryentity.taxitem.code", new QFilter[] { idFilter,enableFilter });
        return objectCollection;
	}
	
	public static DynamicObjectCollection queryTaxdeduction() {
		QFilter qFilter = new QFilter("taxcategory.number", "=" ,"005");
		DynamicObjectCollection objectCollection = QueryServiceHelper.query("tpo_taxdeduction", "id,number,startdate,enddate", new QFilter[] { qFilter });
        return objectCollection;
	}
	
	public static DynamicObjectCollection queryRule(Long orgId, Long taxsourceId,List<Long> taxitemIds) {
		List<QFilter> list = new ArrayList<>();
		list.add(new QFilter("org", "=" ,orgId));
		list.add(new QFilter("taxsource", "=" ,taxsourceId));
		// The "in" operator is used with the single value "1".
		list.add(new QFilter("enable", "in" ,"1"));
		// When taxitemIds is null or empty, no tax-item filter is added and rules for all tax
		// items are returned.
		if(CollectionUtils.isNotEmpty(taxitemIds)) {
			list.add(new QFilter("taxitem", "in" ,taxitemIds));
		}
		DynamicObjectCollection objectCollection = QueryServiceHelper.query("tcret_zys_rule", 
				"id,name,taxitem,taxsubitem,taxdeduction,taxdeduction.startdate,taxdeduction.enddate", 
				list.toArray(new QFilter[0]));
		return objectCollection;
	}
	
	public static DynamicObjectCollection queryZysTaxitem() {
		DynamicObjectCollection objectCollection = QueryServiceHelper.query("tpo_zys_taxitem", 
				"id,admindivision", 
				new QFilter[] { new QFilter("enable","=","1") });
		return objectCollection;
	}
	
	/**
	 * date1 must equal start or lie within start and end as judged by DateUtils.isEffectiveDate.
	 * When date2 is given, it must also equal end or lie within that range. start must not be
	 * null, and a null end is passed on as null.
	 */
	public static boolean isEffectiveDate(Date date1, Date date2, Date start, Date end) {
        Date startdate = new Date(start.getTime());
        Date enddate = end != null ? new Date(end.getTime()) : null;
        // Without date2, only date1 is checked.
        if (null == date2) {
            return startdate.equals(date1) || DateUtils.isEffectiveDate(date1, startdate, enddate);
        }
        return (startdate.equals(date1) || DateUtils.isEffectiveDate(date1, startdate, enddate)) && (date2.equals(enddate) || DateUtils.isEffectiveDate(date2, startdate, enddate));
    }
	
	 /**
	  * 在期间内的替换源数据
	  */
	public static DynamicObjectCollection queryZysTaxitem(Date skssqq, Date skssqz) {
		List<QFilter> list = new ArrayList<>();
		// The item's validity must cover the whole period: it starts on or before skssqq and ends
		// on or after skssqz, or it has no end date.
		list.add(new QFilter("startdate", "<=", skssqq));
		list.add(new QFilter("enddate", ">=", skssqz).or(new QFilter("enddate", "=", null)));
		list.add(new QFilter("enable", "=", "1"));
		DynamicObjectCollection objectCollection = QueryServiceHelper.query("tpo_zys_taxitem",
				"id,admindivision,entryentity.id,entryentity.code", 
				list.toArray(new QFilter[0]));
		return objectCollection;
	}
	
	/**
	 * 根据税款所属期和【主管税务机关】的纳税人所在地查找自定义税目
	 * @param startdate
	 * @param enddate
	 * @param taxofficeAdmindivisionId 纳税人所在地
	 * @return Map<String, Long>: key:code  value:id
	 */
	public static Map<String, Long> findTaxitemMap(Date startdate, Date enddate, Long taxofficeAdmindivisionId){
		// 在期间内的替换源数据
		DynamicObjectCollection zysTaxitem = queryZysTaxitem(startdate, enddate);
		List<Long> admindivisionIds = zysTaxitem.stream().map(o -> o.getLong("admindivision")).collect(Collectors.toList());
		// The tax office's own division is added so that its province name is resolved in the same
		// lookup.
		admindivisionIds.add(taxofficeAdmindivisionId);
        // <admindivision省份id,省份名称>
        Map<Long, String> provinceMap = ZysService.dealprovinceMap(admindivisionIds);
        // 找到本期间的主管税务机关的省份名字
        String dataProvince = provinceMap.get(taxofficeAdmindivisionId);
        List<Long> list = new ArrayList<>();
        provinceMap.forEach((key, value) -> {
            if(key == null || value == null){
                return;
            }
            // Matching is by province name, not by id, so items defined for any division with the
            // same first path name are kept.
            if (value.equals(dataProvince)) {
                list.add(key);
            }
        });
        // When two matching entries share a code, the first one is kept.
        return zysTaxitem.stream().filter(a -> list.contains(a.getLong("admindivision"))).collect(Collectors.toMap(a -> a.getString("entryentity.code"), a -> a.getLong("entryentity.id"), (a, b) -> a));
	}
	
	/**
	 * 根据税款所属期和【主管税务机关】的纳税人所在地查找自定义税目ID集合
	 * @param startdate
	 * @param enddate
	 * @param taxofficeAdmindivisionId 纳税人所在地
	 * @return 自定义税目ID集合
	 */
	public static List<Long> findFitTaxitemIds(Date startdate, Date enddate, Long taxofficeAdmindivisionId){
		// 在期间内的替换源数据
		DynamicObjectCollection zysTaxitem = queryZysTaxitem(startdate, enddate);
		List<Long> admindivisionIds = zysTaxitem.stream().map(o -> o.getLong("admindivision")).collect(Collectors.toList());
		admindivisionIds.add(taxofficeAdmindivisionId);
        // <admindivision省份id,省份名称>
        Map<Long, String> provinceMap = ZysService.dealprovinceMap(admindivisionIds);
        // 找到本期间的主管税务机关的省份名字
        String dataProvince = provinceMap.get(taxofficeAdmindivisionId);
        List<Long> list = new ArrayList<>();
        provinceMap.forEach((key, value) -> {
            if(key == null || value == null){
                return;
            }
            if (value.equals(dataProvince)) {
                list.add(key);
            }
        });
        // Unlike findTaxitemMap, no duplicates are dropped here, so entries from several matching
        // divisions all appear in the list.
        List<Long> ids = zysTaxitem.stream().filter(a -> list.contains(a.getLong("admindivision"))).map(a -> a.getLong("entryentity.id")).collect(Collectors.toList());
        return ids;
	}
	
	/**
	 * 处理行政区域的数组，一次性返回所有的省份
	 */
	public static Map<Long,String> dealprovinceMap(List<Long> admindivisionIds){
        Map<Long, List<String>> locationMap = new HashMap<Long, List<String>>();
        Map<Long, String> provinceMap = new HashMap<>();
        // All ids are resolved in one call. The data maps each id to a list of path names.
        TaxResult<Map> taxResult = AdminDivisionDataServiceHelper.getPathNameByIds(admindivisionIds);
        // When the call fails or returns no data, an empty map is returned, and ids missing from
        // the data have no entry.
        if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            locationMap = taxResult.getData();
            locationMap.forEach((key,value) -> {
                // The first path name is taken as the province, and a null path gives an empty
                // string.
                String s = provinceMap.put(key, value != null ? value.get(0) : "");
            });
        }
        return provinceMap;
    }
}
