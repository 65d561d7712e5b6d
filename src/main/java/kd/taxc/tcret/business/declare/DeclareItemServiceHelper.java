/*
 * Builds the declare item list and the monthly taxable list by asking a fixed set of per-tax
 * service providers, registered once at class load, and merging their answers. queryList and
 * queryYhsList pour each chosen provider's item query into one collection typed as
 * tcret_pbt_items. queryDeclareTaxableList gets license flags for the orgs, collects every
 * provider's taxable rows, then looks up matching tcret_query_report entries and their tcvat_nsrxx
 * bills. combineCollection keys rows and reports by org, tax authority, base tax id and period,
 * fills statuses through populateDto, and folds rows sharing one bill number and tax into one.
 */
package kd.taxc.tcret.business.declare;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleFetchConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.DeclareCateGory;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.CcsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.FcsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.HbsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.QsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.SzysServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.TdzzsQsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.TdzzsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.TdzzsYjServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.TdzzsZrjfServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.YhsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.ZysServiceProvider;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;

public class DeclareItemServiceHelper {

	private static Log logger = LogFactory.getLog(DeclareItemServiceHelper.class);
	/**
	 * Shared static registry filled once by the block below and never changed afterwards; its
	 * order is the order in which provider results are appended in queryList.
	 */
	private static List<ServiceProvider> providerList = new ArrayList<>(10);
	static {
		providerList.add(new YhsServiceProvider());
		providerList.add(new HbsServiceProvider());
		providerList.add(new FcsServiceProvider());
		providerList.add(new CcsServiceProvider());
		providerList.add(new QsServiceProvider());
		providerList.add(new TdzzsServiceProvider());
		providerList.add(new TdzzsYjServiceProvider());
		providerList.add(new TdzzsQsServiceProvider());
		providerList.add(new TdzzsZrjfServiceProvider());
		providerList.add(new ZysServiceProvider());
		providerList.add(new SzysServiceProvider());
	}
	/**
	 * A missing flag reads as null and falls into the full branch, so only zerodeclare exactly
	 * "true" together with haslicense exactly "false" narrows the result to the stamp duty
	 * provider.
	 */
	public static DynamicObjectCollection queryList(Map<String, Object> customParams) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
		DynamicObjectCollection resultCollection = new DynamicObjectCollection(dataEntityType, null);
		String zerodeclare = (String) customParams.get("zerodeclare");
		String haslicense = (String) customParams.get("haslicense");
		if("true".equals(zerodeclare) && "false".equals(haslicense)) {
			//如果是零申报且没有业务许可证，那么只返回YhsServiceProvider的申报项目
			DeclareItemListService service = (new YhsServiceProvider()).createDeclareItemListService();
			resultCollection.addAll(service.queryList(customParams));
		}else {
			//非零申报或有业务许可证，返回全部申报项目
			for (ServiceProvider serviceProvider : providerList) {
				DeclareItemListService service = serviceProvider.createDeclareItemListService();
				resultCollection.addAll(service.queryList(customParams));
			}	
		}
		return resultCollection;
	}
	/**
	 * Same as the zero-declare branch of queryList but without checking any flags.
	 */
	public static DynamicObjectCollection queryYhsList(Map<String, Object> customParams) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
		DynamicObjectCollection resultCollection = new DynamicObjectCollection(dataEntityType, null);
		DeclareItemListService service = (new YhsServiceProvider()).createDeclareItemListService();
		resultCollection.addAll(service.queryList(customParams));
		return resultCollection;
	}

	/**
	 * The returned maps carry org, taxauthority, taxcatetory, skssqq, skssqz and status fields,
	 * and after merging may also hold sbbno from a filed bill.
	 */
	public static List<Map<String, Object>> queryDeclareTaxableList(List<Long> orgList, Date declareDate) {
		// 所有税种统一取业务许可证清单
		List<Map<String, Object>> taxableListDtos = new ArrayList<>();
		TaxResult<Map<Long, Boolean>> result = TaxcLicenseCheckDataServiceHelper.checkBatch(orgList,
				"tcret");
		// A null check result gives the providers an empty license map instead of null.
		Map<Long, Boolean> licenseMap = result == null ? new HashMap<>() : result.getData();
		for (ServiceProvider serviceProvider : providerList) {
			DeclareTaxableListService service = serviceProvider.createDeclareTaxableListService();
			// Providers without a taxable list service return null and are skipped.
			if (service != null) {
				taxableListDtos.addAll(service.queryDeclareTaxableList(licenseMap, declareDate));
			}
		}
		logger.info("taxableListDtos size : {}", taxableListDtos.size());
		// The report query window is the whole calendar month containing declareDate, from the
		// first moment of its first day to the end of its last day.
		Date startDate = DateUtils.getFirstDateOfMonth(declareDate);
		Date endDate = DateUtils.getLastDateOfMonth(declareDate);
		QFilter filter1 = new QFilter("org", "in", orgList);
		// Each taxable row below adds an alternative to this month window: a report with exactly
		// that row's period start, period end, tax authority and report tax type, so reports for
		// those periods match even when filed in another month.
		QFilter filter2 = new QFilter("declaredate", ">=", DateUtils.getDayFirst(startDate))
				.and(new QFilter("declaredate", "<=", DateUtils.getDayLast(endDate)));
		for (Map<String, Object> taxableListDto : taxableListDtos) {
			Date skssqq = (Date) taxableListDto.get("skssqq");
			Date skssqz = (Date) taxableListDto.get("skssqz");
			Long taxauthority = (Long) taxableListDto.get("taxauthority");
			Long taxcatetory = (Long) taxableListDto.get("taxcatetory");
			QFilter filter3 = new QFilter("entryentity.startdate", "=", skssqq)
					.and(new QFilter("entryentity.enddate", "=", skssqz))
					.and(new QFilter("taxauthority", "=", taxauthority))
					.and(new QFilter("entryentity.taxtype", "=",
							TcretTaxTypeEnum.getQueryReportTaxtypeByBaseTaxId(taxcatetory)));
			filter2.or(filter3);
		}
		// Report entries whose tax type starts with zys are kept out of the query.
		filter1.and(new QFilter("entryentity.taxtype","not like","zys%"));
		DynamicObjectCollection declareEntryList = QueryServiceHelper.query("tcret_query_report",
				"id,org,taxauthority,entryentity.taxtype as taxtype, entryentity.startdate as skssqq, entryentity.enddate as skssqz", new QFilter[] { filter1, filter2 });
		// Reports are keyed the same way combineCollection keys taxable rows; when two entries
		// give the same key the later one wins.
		Map<String, DynamicObject> declareEntryMap = declareEntryList.stream()
				.collect(Collectors.toMap(getDynamicObjectKeyFunction(), Function.identity(), (oldValue, newValue) -> newValue));
		// The report ids are looked up directly as ids in tcvat_nsrxx, so a report and its bill
		// share one id.
		List<Long> sbbid = declareEntryList.stream().map(d->d.getLong("id")).collect(Collectors.toList());
		DynamicObjectCollection collection = QueryServiceHelper.query("tcvat_nsrxx", "id,billno,type,declarestatus,paystatus,skssqq,skssqz", new QFilter[] {new QFilter("id","in",sbbid) });
		Map<Long, DynamicObject> nsrxxMap =  collection.stream().collect(Collectors.toMap(d->d.getLong("id"), d->d));
		List<Map<String, Object>> maps = combineCollection(declareDate, taxableListDtos, declareEntryMap, nsrxxMap);
		maps.forEach(map->{
			// Set again here because rows created in populateDto for reports with no matching
			// taxable row never received these two fields.
			map.put("taxationsys", RuleFetchConstant.DEFALUT_TAXSYSTEM);
			map.put("taxareagroup", RuleFetchConstant.DEFALUT_TAXAREAGROUP);
		});
		return maps;
	}


	private static List<Map<String, Object>> combineCollection(Date declareDate,
			List<Map<String, Object>> taxableListDtos, Map<String, DynamicObject> declareEntryMap,
			Map<Long, DynamicObject> nsrxxMap) {
		// 填充taxableListDtos
		taxableListDtos.forEach(map -> {
			// Every provider row starts as not declared, not paid and without a draft; populateDto
			// overwrites these when a matching bill is found.
			map.put("templatetype", "ccxws");
			map.put("sbbcategory", DeclareCateGory.CCXWS.getCategory());
			map.put("declarestatus", TaxableListDto.DECLARESTATUS_WBZ);
			map.put("paystatus", TaxableListDto.PAYSTATUS_WJK);
			map.put("draftstatus", TaxableListDto.DRAFTSTATUS_WXBZ);
			map.put("taxationsys", RuleFetchConstant.DEFALUT_TAXSYSTEM);
			map.put("taxareagroup", RuleFetchConstant.DEFALUT_TAXAREAGROUP);
		});
		// 将taxableListDtos按键转为Map，再用declareEntryMap中的数据填充
		Map<String, Map<String, Object>> map = taxableListDtos.stream().collect(Collectors.toMap(
				dto -> String.format("%d_%d_%d_%s_%s", dto.get("org"), dto.get("taxauthority"), dto.get("taxcatetory"),
						DateUtils.format(dto.get("skssqq")), DateUtils.format(dto.get("skssqz"))),
				Function.identity(), (oldvaule, newvalue) -> newvalue));
		// Each report overlays the taxable row with the same key; a report with no such row gets a
		// new row built from its own fields.
		for (Map.Entry<String, DynamicObject> entry : declareEntryMap.entrySet()) {
			// 获取 key
			String key = entry.getKey();
			// 获取 DynamicObject 类型的 value
			DynamicObject declareEntry = entry.getValue();
			Map<String, Object> taxableListDto = map.get(key);
			map.put(key, populateDto(taxableListDto,declareDate,nsrxxMap,declareEntry));
		}
		
		  // Rows with a bill number are merged per bill number plus base tax id, for example key
		  // "B1_300"; a second row with that key only widens the period of the first, so if one
		  // covers the first quarter and the other the second, the kept row spans both and the
		  // other is dropped.
		  Map<String, Map<String, Object>> combineMap = new HashMap<String, Map<String,Object>>();
	        // 遍历原始的Map，检查sbbno是否有值
	        for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
	            Map<String, Object> objectMap = entry.getValue();
	            String sbbno = (String) objectMap.get("sbbno");
	            Long baseTaxId = (Long) objectMap.get("taxcatetory");
	            // Rows without a bill number stay under their composite key and are never merged.
	            if(StringUtil.isNotBlank(sbbno)) {
	                if(combineMap.containsKey(sbbno+"_"+baseTaxId)) {
	  				  Date skssqq = (Date) objectMap.get("skssqq");
	  				  Date skssqz = (Date) objectMap.get("skssqz");
	                	Map<String, Object> combineValueMap = combineMap.get(sbbno+"_"+baseTaxId);
	                	  if(combineValueMap != null) {
	  					    Date oldSkssqq = (Date) combineValueMap.get("skssqq");
	  						Date oldSkssqz = (Date) combineValueMap.get("skssqz");
	  	                	// 开始日期取较早者
	  	                    if (skssqq != null && oldSkssqq != null && skssqq.compareTo(oldSkssqq) < 0) {
	  	                    	combineValueMap.put("skssqq", skssqq);
	  	                    }
	  	                    // 结束日期取较晚者
	  	                    if (skssqz != null && oldSkssqz != null && skssqz.compareTo(oldSkssqz) > 0) {
	  	                    	combineValueMap.put("skssqz", skssqz);
	  	                    }
	                	  }
	                }else {
	                	// The first row seen for a key is the one kept, and the widening above
	                	// writes into that same map.
	                	combineMap.put(sbbno+"_"+baseTaxId, objectMap);	
	                }
	            }else {
	                // 如果sbbno没有值，保持原样
	                combineMap.put(entry.getKey(), objectMap);
	            }
	        }
	        // Result order follows the HashMap, not the provider or report order.
	        return new ArrayList<>(combineMap.values());
	}


	/**
	 * Returns the given row updated in place, or a new row when the report had no matching taxable
	 * row.
	 */
	private static Map<String, Object> populateDto(Map<String, Object> taxableListDto, Date declareDate,
			Map<Long, DynamicObject> nsrxxMap, DynamicObject declareEntry) {
		// 如果taxableListDto为null，则创建一个新的taxableListDto对象
		if (taxableListDto == null) {
			taxableListDto = new HashMap<String, Object>();
			// The report's tax type string is turned back into a base tax id so the new row
			// carries the same taxcatetory form as provider rows.
			Long baseTaxId = TcretTaxTypeEnum.getBaseTaxIdByQueryReportTaxtype(declareEntry.getString("taxtype"));
			taxableListDto.put("taxcatetory", baseTaxId);
			taxableListDto.put("org", declareEntry.getLong("org"));
			taxableListDto.put("taxauthority", declareEntry.getLong("taxauthority"));
			taxableListDto.put("skssqq", declareEntry.getDate("skssqq"));
			taxableListDto.put("skssqz", declareEntry.getDate("skssqz"));
			// Only rows created here get month; provider rows keep whatever the provider put
			// there.
			taxableListDto.put("month", declareDate);
		}
		// 填充其他字段
		taxableListDto.put("templatetype", "ccxws");
		taxableListDto.put("sbbcategory", DeclareCateGory.CCXWS.getCategory());
		taxableListDto.put("draftstatus", TaxableListDto.DRAFTSTATUS_WXBZ);
		taxableListDto.put("declarestatus", TaxableListDto.DECLARESTATUS_WBZ);
		taxableListDto.put("paystatus", TaxableListDto.PAYSTATUS_WJK);

		// 从nsrxxMap中获取并填充相应的数据
		DynamicObject nsrxx = nsrxxMap.get(declareEntry.getLong("id"));
		if (nsrxx != null) {
			taxableListDto.put("sbbno", nsrxx.getString("billno"));
			taxableListDto.put("declarestatus", nsrxx.getString("declarestatus"));
			taxableListDto.put("paystatus", nsrxx.getString("paystatus"));
		}

		return taxableListDto;
	}
	
	
	/**
	 * The key must match the format used for taxable rows in combineCollection, for example
	 * "100_200_300_<start>_<end>" with formatted dates, and it relies on the report tax type
	 * mapping back to the same base tax id the provider used.
	 */
	private static Function<DynamicObject, String> getDynamicObjectKeyFunction() {
		return d ->{
			Long baseTaxId = TcretTaxTypeEnum.getBaseTaxIdByQueryReportTaxtype(d.getString("taxtype"));
			return String.format("%d_%d_%d_%s_%s", d.getLong("org"), d.getLong("taxauthority"),baseTaxId,
				DateUtils.format(d.getDate("skssqq")), DateUtils.format(d.getDate("skssqz")));
		};
		 
	}
}
