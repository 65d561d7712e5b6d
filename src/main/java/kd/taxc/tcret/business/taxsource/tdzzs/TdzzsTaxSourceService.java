/*
 * Checks and applies changes to the clearing status of land value-added tax source records, and
 * writes their effects back to the room rows of the clearing-project ledger. A status switch goes
 * through checkClearset, then doClearSet saves the new status and time stamp in one transaction;
 * for the cleared status it also calls writeBackFromQssyClearSet, which moves room sbjd values
 * through the two private update helpers. The save checks for prepaid and tail-end sources look at
 * the other source types of the same org and project. Adjustment details are saved by first
 * logging change records for amounts that differ from the stored details, then deleting and
 * re-inserting those details.
 */
package kd.taxc.tcret.business.taxsource.tdzzs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Has only static methods and constant maps, so it keeps no per-instance state between calls.
 */
public class TdzzsTaxSourceService {
	
	private static final Log LOGGER = LogFactory.getLog(TdzzsTaxSourceService.class);
	
	/**
	 * Keys and values of the map returned by checkClearset: SUCCESS holds "true" or "false",
	 * SHOWTYPE holds YELLOW or RED, and MSG holds the message text.
	 */
	public static final String SUCCESS = "success";
	public static final String SHOWTYPE = "showtype";
	
	public static final String MSG = "msg";
	public static final String YELLOW = "yellow";
	public static final String TCRET_TDZZSSY_LIST = "tcret_tdzzssy_list";
	public static final String RED = "red";
	
	// 清算中
	public static final String CLEARSET_CLEARING = "clearset_clearing";
	// 已清算
	public static final String CLEARSET_CLEARED = "clearset_cleared";
	
	// 操作按钮到清算状态的转换
	private static final Map<String,String> OPERATEION_STATUS_MAP = new HashMap<String,String>(){{
		// doClearSet stores the value for its operate key into clearstatus; an operate key not
		// listed here would store null.
		this.put("clearset_unsubmit", "unsubmit");
		this.put(CLEARSET_CLEARING, "clearing");
		this.put(CLEARSET_CLEARED, "cleared");
	}};
	// 已清算时间
	public static final String CLEAREDTIME = "clearedtime";
	// 清算中时间
	public static final String CLEARTIME = "cleartime";
	// 清算状态
	public static final String CLEARSTATUS = "clearstatus";
	// 土地增值税-预缴台账
	public static final String TCRET_TDZZS_PRE_ACCOUNT = "tcret_tdzzs_pre_account";
	// 土地增值税-尾盘台账
	public static final String TCRET_TDZZS_WP_ACCOUNT = "tcret_tdzzs_wp_account";
	// 土地增值税-清算项目台账
	public static final String TDM_TDZZS_CLEARING_UNIT = "tdm_tdzzs_clearing_unit";
	
	private static final String SBBID="sbbid";
	
	// 土地增值税预缴表-调整明细
	private static final String TCRET_TDZZSYJ_ADJUST_DE = "tcret_tdzzsyj_adjust_de";
    // 预缴调整信息
    private static final String TCRET_TDZZDYJ_EDIT = "tcret_tdzzdyj_edit";

    // 调整信息明细标识对应的调整信息记录表
 	private static final Map<String, String> EDIT_LOG_ENTRY_MAP = new HashMap<String,String>(){{
 		// Maps entryname to the change-record entity; an entryname not listed falls back to
 		// TCRET_TDZZDYJ_EDIT, and the result is then passed with the operation through
 		// EntityMappingUtils.getEntityName.
 		this.put("tcret_tdzzs_wp_det", "tcret_tdzzswp_edit");
		this.put("tccit_dg_a100000_1_det", TCRET_TDZZDYJ_EDIT);
 	}};

 	// 调整信息明细标识对应的调整信息明细表
 	private static final Map<String, String> ADJUST_ENTRY_MAP = new HashMap<String,String>(){{
 		// Maps entryname to the adjustment-detail entity used by saveTdzzsAdjustDetail and
 		// getAdjustData, with TCRET_TDZZSYJ_ADJUST_DE as the fallback for names not listed.
 		this.put("tcret_tdzzs_wp_det", "tcret_tdzzswp_adj_de");
		this.put("tccit_dg_a100000_1_det", TCRET_TDZZSYJ_ADJUST_DE);
 	}};

	
	/**
	 * 清算项目状态转换校验
	 * @param key
	 * @param primaryKeyValues
	 * @return
	 */
	public static Map<String,String> checkClearset(String key,Object[] primaryKeyValues){
		
		// Starts as success with YELLOW, so an empty key array, or a batch whose records all skip
		// the checks, passes with an empty message.
		Map<String,String> result = new HashMap<>(8);
		
		result.put(SUCCESS, Boolean.TRUE.toString());
		result.put(SHOWTYPE, YELLOW);
		// 返回信息
		String msg = "";
		// 清算项目
		DynamicObject[] tcretTdzzssyLists = BusinessDataServiceHelper.load(primaryKeyValues, MetadataServiceHelper.getDataEntityType(TCRET_TDZZSSY_LIST));
		
		// The first record that fails sets the result and breaks, so the message describes only
		// that record and later records are not checked.
		for (DynamicObject syObject : tcretTdzzssyLists) {
			
			// A single record that is not of type latqs fails the whole batch.
			if(!"latqs".equals(syObject.getString("type"))) {
				
				result.put(SUCCESS, Boolean.FALSE.toString());
				result.put(SHOWTYPE, YELLOW);
				msg = ResManager.loadKDString("请选择“税源类型”为“土地增值税清算税源”的数据。", "TdzzsTaxSourceService_0", "taxc-tcret", new Object[0]);
				break;
			}
			// 清算状态
			String clearstatus = syObject.getString("clearstatus");
			
			// Moving from cleared to unsubmit is refused whatever the time stamps are.
			if("cleared".equals(clearstatus) && "clearset_unsubmit".equals(key)) {// 已清算只能切换到 清算中
				
				result.put(SHOWTYPE, RED);
				result.put(SUCCESS, Boolean.FALSE.toString());
				msg = ResManager.loadKDString("“已清算”状态只能切换至“清算中”状态。", "TdzzsTaxSourceService_1", "taxc-tcret", new Object[0]);
				break;
			}
			// 清算中时间
			Date cleartime = syObject.getDate(CLEARTIME);
			// 已清算时间
			Date clearedtime = syObject.getDate(CLEAREDTIME);
			//项目
			DynamicObject taxsourceid = syObject.getDynamicObject("taxsourceid");
			//纳税组织
			DynamicObject org = syObject.getDynamicObject("org");
			// A record without a project or org skips the later-source checks below, but it still
			// counts as passing.
			if(taxsourceid == null || org == null) {
				continue;
			}
			// 清算中 => 未提交
			if("clearing".equals(clearstatus) && "clearset_unsubmit".equals(key) 
					&& cleartime != null) {
				
				// Moving from clearing to unsubmit is refused when a latyj or latwp source for the
				// same org and project starts after cleartime. For example, a prepaid source
				// starting a month after cleartime blocks the switch.
				boolean existLaterYjOrWp = isExistLaterTaxsource(org.getLong("id"), taxsourceid.getLong("id"), cleartime,
						new QFilter("type", "in", Arrays.asList("latwp","latyj")));
				if(existLaterYjOrWp) {
					
					result.put(SHOWTYPE, RED);
					result.put(SUCCESS, Boolean.FALSE.toString());
					msg = ResManager.loadKDString("已存在清算中的税源信息，请删除后再进行此操作。", "TdzzsTaxSourceService_2", "taxc-tcret", new Object[0]);
					break;
				}
			}
			// Moving from cleared back to clearing is blocked only by a later latwp source; later
			// latyj sources do not count here.
			if("cleared".equals(clearstatus) && CLEARSET_CLEARING.equals(key) 
					&& clearedtime != null) {//已清算 => 清算中
				
				boolean existLaterWp = isExistLaterTaxsource(org.getLong("id"), taxsourceid.getLong("id"), clearedtime,
						new QFilter("type", "=", "latwp"));
				if(existLaterWp) {
					
					result.put(SHOWTYPE, RED);
					result.put(SUCCESS, Boolean.FALSE.toString());
					msg = ResManager.loadKDString("已存在尾盘税源信息，请删除后再进行此操作。", "TdzzsTaxSourceService_3", "taxc-tcret", new Object[0]);
					break;
				}
			}
		}
		
		// The message is always written, as an empty string when every check passed.
		result.put(MSG, msg);
		
		return result;
	}
	
	/**
	 * Uses a strict greater-than on skssqq, so a source starting exactly at the given time does
	 * not count as later.
	 */
	private static boolean isExistLaterTaxsource(long orgid,long projectid,Date cleartime,QFilter typeFilter) {
		
		QFilter qFilter = new QFilter("org","=",orgid);
		QFilter qFilter1 = new QFilter("taxsourceid","=",projectid);
		
		QFilter qFilter2 = new QFilter("skssqq",">",cleartime);
		
		return QueryServiceHelper.exists(TCRET_TDZZSSY_LIST, new QFilter[] {qFilter,qFilter1,typeFilter,qFilter2});
	}
	
	/**
	 * 切换清算状态
	 * @param operateKey
	 * @param primaryKeyValues
	 * @return
	 */
	public static boolean doClearSet(String operateKey,Object[] primaryKeyValues) {
		
		// Runs the checks again before writing; on failure it returns false and the check message
		// is dropped.
		Map<String,String> result = TdzzsTaxSourceService.checkClearset(operateKey, primaryKeyValues);
		// 检查通过
		if(Boolean.TRUE.toString().equals(result.getOrDefault(SUCCESS, Boolean.FALSE.toString()))) {
			
			// Loads the records again, fresh, so they can be modified and saved.
			DynamicObject[] tcretTdzzssyLists = BusinessDataServiceHelper.load(primaryKeyValues, MetadataServiceHelper.getDataEntityType(TCRET_TDZZSSY_LIST));
			
			for (DynamicObject syObj : tcretTdzzssyLists) {
				
				syObj.set(CLEARSTATUS, OPERATEION_STATUS_MAP.get(operateKey));
				
				// Only clearing and cleared set a time stamp; switching to unsubmit leaves the old
				// stamps, which checkClearset reads on later switches.
				if(CLEARSET_CLEARING.equals(operateKey)) {// 清算中留下清算中时间戳
					syObj.set(CLEARTIME, new Date());
				}else if(CLEARSET_CLEARED.equals(operateKey)) {// 已清算留下已清算时间戳
					syObj.set(CLEAREDTIME, new Date());
				}
			}
			// The status save and the write-back share one transaction, so an exception in the
			// write-back also rolls back the status change, and false is returned.
			try(TXHandle handle = TX.required()) {
				try {
					
					SaveServiceHelper.save(tcretTdzzssyLists);
					
					// The write-back reloads the records by id inside the same transaction, so it
					// reads the values just saved.
					if(CLEARSET_CLEARED.equals(operateKey)) {// 尾盘税源预缴税源 => 已清算状态
						
						// 尾盘申报间隔的反写
						TdzzsTaxSourceService.writeBackFromQssyClearSet(primaryKeyValues);
					}
				}catch(Exception e) {
					
					handle.markRollback();
					LOGGER.error("反写失败", e);
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * 预缴税源保存检查
	 * @param taxorgid
	 * @param projectId
	 * @return
	 */
	public static String checkOfYjsySave(Long taxorgid,Long projectId) {
		
		// An empty string means the prepaid source may be saved; any other value is the reason it
		// may not.
		String msg = "";
		
		// 纳税人
		QFilter qFilter = new QFilter("org","=",taxorgid);
		// 清算项目
		QFilter qFilter1 = new QFilter("taxsourceid","=",projectId);
		// 清算税源 尾盘税源
		QFilter qFilter3 = new QFilter("type","in",Arrays.asList("latqs","latwp"));
		
		DynamicObjectCollection query = QueryServiceHelper.query(TCRET_TDZZSSY_LIST, "type,id,clearstatus", new QFilter[] {qFilter,qFilter1,qFilter3});
		
		// Groups the latqs and latwp rows by type, so containsKey tells whether each type exists
		// for this org and project.
		Map<String,List<DynamicObject>> typeMap = query.stream().collect(Collectors.groupingBy(a -> a.getString("type")));
		
		// 存在清算清算税源,预缴税源不存在 => 允许保存 关键 预缴税源
		if(typeMap.containsKey("latqs")) {
			
			List<DynamicObject> clearSy = typeMap.get("latqs");
			
			Map<String,List<DynamicObject>> clearStatusMap = clearSy.stream().collect(Collectors.groupingBy(a -> a.getString(CLEARSTATUS)));
			
			// The cases are checked in order: any clearing latqs together with any latwp blocks
			// the save; otherwise any cleared latqs blocks it. An unsubmit latqs, a clearing one
			// with no latwp, or no latqs at all allows the save.
			if(clearStatusMap.containsKey("clearing") && typeMap.containsKey("latwp")) {// 不允许
				
				msg = ResManager.loadKDString("该项目的清算税源正在清算中，且已进行过尾盘申报，请继续选择尾盘税源表进行税源采集。", "TdzzsTaxSourceService_4", "taxc-tcret", new Object[0]);
			}else if(clearStatusMap.containsKey("cleared")) {
				
				msg = ResManager.loadKDString("该项目的“清算税源”已完成清算，请选择“尾盘税源表”进行“税源采集”。", "TdzzsTaxSourceService_5", "taxc-tcret", new Object[0]);
			}
		}
		
		return msg;
	}
	
	/**
	 * 尾盘税源保存检查
	 * @param taxorgid
	 * @param projectId
	 * @return
	 */
	public static String checkOfWpsySave(Long taxorgid,Long projectId) {
		
		String msg = "";
		
		// 纳税人
		QFilter qFilter = new QFilter("org","=",taxorgid);
		// 清算项目
		QFilter qFilter1 = new QFilter("taxsourceid","=",projectId);
		// 清算清算税源 预缴税源
		QFilter qFilter3 = new QFilter("type","in",Arrays.asList("latqs","latyj"));
		
		DynamicObjectCollection query = QueryServiceHelper.query(TCRET_TDZZSSY_LIST, 
				"type,id,clearstatus,cleartime,clearedtime,skssqq,skssqz", new QFilter[] {qFilter,qFilter1,qFilter3});
		
		Map<String,List<DynamicObject>> typeMap = query.stream().collect(Collectors.groupingBy(a -> a.getString("type")));
		
		if(typeMap.containsKey("latqs")) {
			
			List<DynamicObject> clearSy = typeMap.get("latqs");
			
			Map<String,List<DynamicObject>> clearStatusMap = clearSy.stream().collect(Collectors.groupingBy(a -> a.getString(CLEARSTATUS)));
			
			// A clearing latqs is checked before unsubmit, so when both states exist the unsubmit
			// message is never produced.
			if (clearStatusMap.containsKey("clearing")) {
				
				if(typeMap.containsKey("latyj")) {
					
					List<DynamicObject> objects = clearStatusMap.get("clearing");
					// 清算中时间,税源纳税期限大于清算中时间
					Date cleartime = objects.get(0).getDate(CLEARTIME);
					if(cleartime != null) {
						
						List<DynamicObject> objects1 = typeMap.get("latyj");
						// Blocks the save when any latyj ends (skssqz) strictly after cleartime.
						// For example, a prepaid source ending a month after cleartime blocks it,
						// and one ending on or before cleartime does not.
						Optional<DynamicObject> any = objects1.stream()
								.filter(a -> a.getDate("skssqz").compareTo(cleartime)>0)
								.findAny();
						if(any.isPresent()) {
							
							msg = ResManager.loadKDString("该项目的清算税源正在清算中，且已进行过预缴申报，请继续选择预缴税源表进行税源采集。", "TdzzsTaxSourceService_6", "taxc-tcret", new Object[0]);
						}
					}
				}
			}else if(clearStatusMap.containsKey("unsubmit")) {
				
				// An unsubmit latqs blocks the tail-end save; a cleared latqs, or no latqs at all,
				// leaves msg empty so the save is allowed.
				msg = ResManager.loadKDString("该项目清算税源的“清算状态”为未提交，请选择预缴税源表进行税源采集。", "TdzzsTaxSourceService_7", "taxc-tcret", new Object[0]);
			}
			
		}
		return msg;
	}
	
	/**
	 * 土地增值税预缴税源录入保存后反写
	 * @param tzids 台账id
	 */
	public static void writeBackFromYjsrtzSave(List<Object> tzids) {
		
		// Loads the prepaid ledgers by id to collect their room ids and projects.
		DynamicObject[] yzTzArr = BusinessDataServiceHelper.load(tzids.toArray(), MetadataServiceHelper.getDataEntityType(TCRET_TDZZS_PRE_ACCOUNT));
		
		// Room ids from all loaded ledgers are merged into one set, so a room listed in any ledger
		// is matched in every project loaded below.
		Set<Long> roomIdSet = new HashSet<>(128);// 本期应预房间分录
		List<Long> projectId = new ArrayList<>(16);
		
		for (DynamicObject yzTz : yzTzArr) {
			
			Set<Long> roomIds = yzTz.getDynamicObjectCollection("entryentity").stream()
					.filter(a -> a.getDynamicObject("roombasedata") !=null)
					.map(a ->a.getLong("roombasedata_id"))
					.collect(Collectors.toSet());
			roomIdSet.addAll(roomIds);
			
			if(yzTz.getDynamicObject("tdzzsproject") != null) {
				
				projectId.add(yzTz.getDynamicObject("tdzzsproject").getLong("id"));
			}
		}
		DynamicObject[] projectArr = BusinessDataServiceHelper.load(projectId.toArray(), MetadataServiceHelper.getDataEntityType(TDM_TDZZS_CLEARING_UNIT));
		
		for (DynamicObject project : projectArr) {
			
			DynamicObjectCollection fjgjList = project.getDynamicObjectCollection("entryentity");
			
			for (DynamicObject row : fjgjList) {
				
				// Only wsb rows whose room is in the set move to yyzsb; rows in any other state
				// are left as they are, so running it again changes nothing more.
				if("wsb".equals(row.getString("sbjd")) && row.getDynamicObject("roombasedata") != null &&
						roomIdSet.contains(row.getLong("roombasedata_id"))) {// 填表 & 有房间 & 本期应预的房间
					row.set("sbjd", "yyzsb");
				}
			}
		}
		// The projects are saved even when no row changed.
		SaveServiceHelper.save(projectArr);
	}
	
	/**
	 * 土地增值税清算税源 => 已清算 反写处理
	 * @param primaryKeyValues primaryKeyValues
	 */
	public static void writeBackFromQssyClearSet(Object[] primaryKeyValues) {
		
		// Reads each clearing source's period, then marks the rooms of tail-end ledgers inside
		// that period, and then every project's yyzsb rows, as yqssb.
		DynamicObject[] tcretTdzzssyLists = BusinessDataServiceHelper.load(primaryKeyValues, MetadataServiceHelper.getDataEntityType(TCRET_TDZZSSY_LIST));
		
		// 受影响的清算项目id
		HashSet<Object> projectIds = new HashSet<>(4);

		for (DynamicObject qsSy : tcretTdzzssyLists) {
			
			//纳税组织
			DynamicObject org = qsSy.getDynamicObject("org");
			//项目
			DynamicObject projectObj = qsSy.getDynamicObject("taxsourceid");
			if(projectObj == null || org == null) {
				continue;
			}
			// 税源开始结束日期
			Date syskssqq = qsSy.getDate("skssqq");
			Date syskssqz = qsSy.getDate("skssqz");
			
			// 纳税人
			QFilter qFilter = new QFilter("org","=",org.getLong("id"));
			// 清算项目
			QFilter qFilter2 = new QFilter("tdzzsproject","=",projectObj.getLong("id"));
			
			// Selects tail-end ledgers whose whole startdate..enddate range lies inside the
			// source's skssqq..skssqz, inclusive at both ends.
			QFilter qFilter3 = new QFilter("startdate",">=",syskssqq);
			QFilter qFilter4 = new QFilter("enddate","<=",syskssqz);
			
			//有已申报尾盘税源台账的房间
			DynamicObjectCollection query = QueryServiceHelper.query(TCRET_TDZZS_WP_ACCOUNT, "id", new QFilter[] {qFilter,qFilter2,qFilter3,qFilter4});
			
			// 尾盘台账id,已申报
			TdzzsTaxSourceService.updateProjectRoomsSbjdByWpTz(query,null,"yqssb");
			
			// A null original status passed above moves the matched rooms to yqssb from any state;
			// the collected projects then have all their yyzsb rows moved to yqssb, whatever the
			// room.
			projectIds.add(projectObj.getLong("id"));
		}
		
		// 预缴申报 => 已清算后申报
		TdzzsTaxSourceService.updateProjectRoomsSbjdByJd(projectIds,"yyzsb","yqssb");
	}
	
	/**
	 * Changes every room row whose sbjd equals originalStatus, without any room filter;
	 * Objects.equals also lets a null originalStatus match a null sbjd.
	 */
	private static void updateProjectRoomsSbjdByJd(HashSet<Object> projectIds, String originalStatus, String targetStatus) {
		
		// An empty project set does no load and no save.
		if(projectIds.size() > 0) {
			
			// 反写到清算土地增值税项目台账
			DynamicObject[] projectArr = BusinessDataServiceHelper.load(projectIds.toArray(), MetadataServiceHelper.getDataEntityType(TDM_TDZZS_CLEARING_UNIT));
			
			if(projectArr != null && projectArr.length > 0) {
				for (DynamicObject project : projectArr) {
					
					DynamicObjectCollection fjgjList = project.getDynamicObjectCollection("entryentity");
					
					for (DynamicObject row : fjgjList) {
						
						if(Objects.equals(row.getString("sbjd"),originalStatus)) {
							row.set("sbjd", targetStatus);
						}
					}
				}
				SaveServiceHelper.save(projectArr);
			}
		}
	}

	/**
	 * Collects room ids from both entry collections of the given tail-end ledgers, and sets
	 * targetStatus on the matching room rows of their projects. A null originalStatus list matches
	 * any current sbjd; otherwise only rows whose sbjd is in the list change.
	 */
	private static void updateProjectRoomsSbjdByWpTz(DynamicObjectCollection query,List<String> originalStatus, String targetStatus) {
		
		// An empty query result means nothing is loaded or saved.
		if(query.size() > 0) {
			
			Object[] idArray = query.stream().map(a -> a.getLong("id")).toArray();
			
			DynamicObject[] wpAccounts = BusinessDataServiceHelper.load(idArray, MetadataServiceHelper.getDataEntityType(TCRET_TDZZS_WP_ACCOUNT));
			
			Set<Long> roomIdSet = new HashSet<>(128);// 本期应预房间分录,已申报
			List<Long> projectId = new ArrayList<>(16);
			
			for (DynamicObject wpAccount : wpAccounts) {
				
				Set<Long> roomIds = wpAccount.getDynamicObjectCollection("entryentity").stream()
						.filter(a -> a.getDynamicObject("roombasedata") !=null)
						.map(a ->a.getLong("roombasedata_id"))
						.collect(Collectors.toSet());
				
				Set<Long> roomIds1 = wpAccount.getDynamicObjectCollection("entryentity1").stream()
						.filter(a -> a.getDynamicObject("roombasedata1") !=null)
						.map(a ->a.getLong("roombasedata1_id"))
						.collect(Collectors.toSet());
				
				roomIdSet.addAll(roomIds);
				roomIdSet.addAll(roomIds1);
				
				if(wpAccount.getDynamicObject("tdzzsproject") != null) {
					
					projectId.add(wpAccount.getDynamicObject("tdzzsproject").getLong("id"));
				}
			}
			// 反写到清算土地增值税项目台账
			DynamicObject[] projectArr = BusinessDataServiceHelper.load(projectId.toArray(), MetadataServiceHelper.getDataEntityType(TDM_TDZZS_CLEARING_UNIT));
			
			if(projectArr != null && projectArr.length > 0) {
				for (DynamicObject project : projectArr) {
					
					DynamicObjectCollection fjgjList = project.getDynamicObjectCollection("entryentity");
					
					for (DynamicObject row : fjgjList) {
						
						// Example: with originalStatus ["wsb"], a matched room at wsb moves to
						// targetStatus, while one already at yyzsb stays unchanged.
						if((originalStatus != null && originalStatus.contains(row.getString("sbjd"))) || originalStatus == null) {
							
							if(row.getDynamicObject("roombasedata") != null && 
									roomIdSet.contains(row.getLong("roombasedata_id"))) {
								
								row.set("sbjd", targetStatus);
							}
						}
					}
				}
				SaveServiceHelper.save(projectArr);
			}
		}
	}
	
	/**
	 * 尾盘税源维护录入保存后反写
	 * @param wpTzId 尾盘台账id
	 */
	public static void writeBackFromWpsrtzSave(Object wpTzId) {
		
		// The tail-end ledger is loaded to find its org and project; the write-back runs only when
		// both are set.
		DynamicObject wptz = BusinessDataServiceHelper.loadSingle(wpTzId, TCRET_TDZZS_WP_ACCOUNT);
		DynamicObject tdzzsproject = wptz.getDynamicObject("tdzzsproject");
		// 纳税组织
		DynamicObject org = wptz.getDynamicObject("org");
		if(tdzzsproject != null && org != null) {
			// 反写清算项目台账填表状态根据尾盘台账的申报期间,需要加锁
			String key = String.format("TdzzsTaxSourceService.writeBackFromWpsrtzSave_%s_%s",org.getLong("id"),tdzzsproject.getLong("id"));
			DLock lock = DLock.create(key);
			lock.lock();
			try {
				// 纳税组织
				QFilter qFilter = new QFilter("org","=",org.getLong("id"));
				// 清算项目
				QFilter qFilter1 = new QFilter("taxsourceid","=",tdzzsproject.getLong("id"));
				QFilter qFilter2 = new QFilter("type","=","latqs");
				
				// Without a latqs source for this org and project, nothing is changed.
				DynamicObject qsSy = QueryServiceHelper.queryOne(TCRET_TDZZSSY_LIST, "id,skssqz", new QFilter[] {qFilter,qFilter1,qFilter2});
				if(qsSy != null) {
					// 清算税源表 最晚的纳税期限
					Date deadline = qsSy.getDate("skssqz");
					QFilter qFilter3 = new QFilter("tdzzsproject","=",tdzzsproject.getLong("id"));
					// Picks tail-end ledgers for the same org and project whose startdate is
					// strictly after the clearing source's skssqz; their wsb rooms then move to
					// ywpsb.
					QFilter qFilter4 = new QFilter("startdate",">",deadline);
					DynamicObjectCollection query = QueryServiceHelper.query(TCRET_TDZZS_WP_ACCOUNT, "id", new QFilter[] {qFilter,qFilter3,qFilter4});
					// 尾盘台账id,未申报
					TdzzsTaxSourceService.updateProjectRoomsSbjdByWpTz(query,Collections.singletonList("wsb"),"ywpsb");
				}
			}finally {
				// The unlock is in finally, so the lock is released even when a query or save
				// throws.
				lock.unlock();
			}
		}
	}
	
	/**
	 * When bl is in (0, 0.2], it makes sure one relief row exists for this sbbid, the ptzz house
	 * type and the fixed taxdeduction id; otherwise it deletes that row. It returns the sum of
	 * jmse over all ptzz rows for the sbbid.
	 */
	public static String reactAlterJmxx(String sbbid,BigDecimal bl,BigDecimal needTax) {
		
		// Long.parseLong throws NumberFormatException for a null or non-numeric sbbid.
		QFilter sbbidFilter = new QFilter("sbbid", "=", Long.parseLong(sbbid));
		QFilter houtypeFilter = new QFilter("houtype", "=", "ptzz");
		QFilter taxdeductionFilter = new QFilter("taxdeduction", "=", 637413745869576192L);
		
		// 大于0且小于等于20%自动选择优惠,否则删除
		if(bl.compareTo(BigDecimal.ZERO)>0 && bl.compareTo(new BigDecimal("0.2")) <= 0) {
			
			boolean exists = QueryServiceHelper.exists("tcret_wp_jm_entry_tp",new QFilter[] {sbbidFilter,houtypeFilter,taxdeductionFilter});
			
			// An existing row is kept as it is, so its jmse is not updated to the new needTax.
			if(!exists) {
				
				DynamicObject result = BusinessDataServiceHelper.newDynamicObject("tcret_wp_jm_entry_tp");
				
				result.set("sbbid", Long.parseLong(sbbid));
				result.set("houtype", "ptzz");
				result.set("taxdeduction", 637413745869576192L);
				result.set("jmse", needTax);
				
				SaveServiceHelper.save(new DynamicObject[] {result});
			}
			
		}else {
			DeleteServiceHelper.delete("tcret_wp_jm_entry_tp",new QFilter[] {sbbidFilter,houtypeFilter,taxdeductionFilter});
		}
		
		DynamicObjectCollection query = QueryServiceHelper.query("tcret_wp_jm_entry_tp", "jmse", new QFilter[] {sbbidFilter,houtypeFilter});
		// The sum starts at zero, so no matching rows gives "0"; toPlainString avoids exponent
		// notation.
		BigDecimal sumJmse = query.stream().map(a -> a.getBigDecimal("jmse")).reduce(BigDecimal.ZERO, BigDecimal::add);
		
		return sumJmse.toPlainString();
	}

	/**
	 * Deletes every relief row for the sbbid, whatever its house type or deduction, then sums the
	 * jmse of the rows still left for that sbbid.
	 */
	public static String reactAlterJmxxZrjf(String sbbid,BigDecimal bl,BigDecimal needTax) {
		
		QFilter sbbidFilter = new QFilter("sbbid", "=", Long.parseLong(sbbid));
		
		DeleteServiceHelper.delete("tcret_wp_jm_entry_tp",new QFilter[] {sbbidFilter});
		
		DynamicObjectCollection query = QueryServiceHelper.query("tcret_wp_jm_entry_tp", "jmse", new QFilter[] {sbbidFilter});
		BigDecimal sumJmse = query.stream().map(a -> a.getBigDecimal("jmse")).reduce(BigDecimal.ZERO, BigDecimal::add);
		
		return sumJmse.toPlainString();
	}
	
	/**
	 * 保存明细
	 * @param entryentitycard 明细
	 * @param customParams 扩展纬度
	 * @param datas  操作数据
	 */
	public static void saveTdzzsAdjustDetail(DynamicObjectCollection entryentitycard,Map<String, Object> customParams, List<DynamicObject> datas) {
		// Adjustment records and details are saved in one transaction. Any exception rolls back
		// both, is logged and is rethrown, so the caller does not take the details as saved.
		try (TXHandle handle = TX.required()) {
			try {
				// The casts assume string values for org, the dates and sbbid; a wrong type throws
				// inside the try, so the transaction is rolled back.
				String orgid = (String) customParams.get("org");
				Object skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
				Object skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
				
				// The change records must be written before deleteDetail, because addAdjustRecord
				// reads the stored details as the "before" amounts; with the calls swapped, every
				// before amount would read as zero.
				TdzzsTaxSourceService.addAdjustRecord(entryentitycard,customParams);

				String operation = (String) customParams.get("operation");
				String entryname = customParams.get("entryname")==null?"":(String) customParams.get("entryname");
				// The detail entity follows entryname through ADJUST_ENTRY_MAP and is then mapped
				// by the operation.
				String entityName = EntityMappingUtils.getEntityName(operation,ADJUST_ENTRY_MAP.getOrDefault(entryname,TCRET_TDZZSYJ_ADJUST_DE));
				
				String sbbid = (String) customParams.get("sbbid");
				// Deleting the old details for the same period, org, project, rowindex and
				// columntype before inserting the new ones makes the save a replacement, not an
				// append.
				deleteDetail(entityName,orgid,skssqq,skssqz,customParams);
				
				for (DynamicObject dynamicObject : entryentitycard) {
					DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
					object.set("sbbid", Long.parseLong(sbbid));
					object.set("ruleid", dynamicObject.getString("ruleid"));
					object.set("titlename", dynamicObject.getString("titlename"));
					object.set("itemname", dynamicObject.getString("itemname"));
					object.set("amount", dynamicObject.getBigDecimal("amount"));
					object.set("adjustamount", dynamicObject.getBigDecimal("adjustamount"));
					object.set("totalamount",dynamicObject.getBigDecimal("totalamount"));
					object.set("adjustexplain", dynamicObject.getString("cardadjustexplain"));
					object.set("org", orgid);
					object.set("skssqq", skssqq);
					object.set("skssqz", skssqz);
					object.set("yjxm", customParams.get("tdzzsxmid"));
					object.set("columntype", customParams.get("columntype"));
					object.set("rowindex", customParams.get("rowindex"));
					// The new rows are appended to the caller's list, so any entries the caller
					// already put there are saved too.
					datas.add(object);
				}
				SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
			} catch (Exception e) {
				handle.markRollback();
				LOGGER.error("明细保存失败",e);
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Saves one change record for each card row whose adjustamount differs from the stored detail
	 * with the same key; rows whose amount did not change are skipped.
	 */
	private static void addAdjustRecord(DynamicObjectCollection entryentitycard,Map<String, Object> customParams){
		String manualAdjust = ResManager.loadKDString("手工录入调整金额", "TcretDeductTZDetailFormPlugin_0", "taxc-tcret", new Object[0]);
		List<DynamicObject> datas = new ArrayList<>();
		Object orgid = customParams.get("org");
		Object skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Object skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		String operation = (String) customParams.get("operation");
		String entryname = customParams.get("entryname")==null?"":(String) customParams.get("entryname");
		// 已保存的调整明细
		DynamicObject[] adjustDetails = TdzzsTaxSourceService.getAdjustData(customParams,entryname,operation);
		// The key is getRuleCardKey plus the org id; when two stored details share a key, the
		// first amount is kept.
		Map<String, BigDecimal> adjustDetailMap = Arrays.asList(adjustDetails).stream().collect(
				Collectors.toMap(a -> getRuleCardKey(a, customParams).concat(a.getDynamicObject("org").getString("id")),
						a -> a.getBigDecimal("adjustamount"),(k,v)->k));
		String yjEditEntity = EntityMappingUtils.getEntityName(operation,EDIT_LOG_ENTRY_MAP.getOrDefault(entryname,TCRET_TDZZDYJ_EDIT));
		String sbbid = (String) customParams.get("sbbid");
		for(DynamicObject d : entryentitycard){
			String key = getRuleCardKey(d, customParams);
			key = key.concat(d.getDynamicObject("org").getString("id"));
			// 明细调整框调整金额
			BigDecimal preAdjustAmount = adjustDetailMap.get(key);
			// A row with no stored detail is compared against zero. Example: stored 100 and
			// current 150 gives a record with preadjust 100 and postadjust 150; current 100 is
			// skipped.
			preAdjustAmount = preAdjustAmount ==null?BigDecimal.ZERO:preAdjustAmount;
			// 本次调整金额
			BigDecimal currentAdjustAmount = d.getBigDecimal("adjustamount");
			// compareTo ignores scale, so 100.00 and 100 count as unchanged.
			if(preAdjustAmount.compareTo(currentAdjustAmount) == 0){
				continue;
			}
			// 没有变化的不进行保存
			DynamicObject adjustObj = BusinessDataServiceHelper.newDynamicObject(yjEditEntity);
			adjustObj.set("sbbid", Long.parseLong(sbbid));
			// adjusttype is 2 when the titlename equals the localized manual-entry text, and 1
			// otherwise.
			adjustObj.set("adjusttype", manualAdjust.equals(d.getString("titlename"))?2:1);// 手工录入调整金额标识，绑定了业务属性
			adjustObj.set("ruleid", d.getString("ruleid"));
			adjustObj.set("titlename", d.getString("titlename"));
			adjustObj.set("itemname", d.getString("itemname"));
			adjustObj.set("preadjust", preAdjustAmount);
			adjustObj.set("postadjust",currentAdjustAmount);
			adjustObj.set("adjustexplain", d.get("cardadjustexplain"));
			adjustObj.set("org", orgid);
			adjustObj.set("skssqq", skssqq);
			adjustObj.set("skssqz", skssqz);
			adjustObj.set("yjxm", customParams.get("tdzzsxmid"));
			adjustObj.set("columntype", customParams.get("columntype"));
			adjustObj.set("rowindex", customParams.get("rowindex"));
			datas.add(adjustObj);
		}
		SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
	}


	/**
	 * 删除明细
	 * @param entityName 明细表
	 * @param orgid 纳税组织
	 * @param skssqq 纳税开始日期
	 * @param skssqz 纳税结束日期
	 */
	private static void deleteDetail(String entityName,String orgid,Object skssqq,Object skssqz,Map<String, Object> customParams){
		// The delete matches on project, rowindex and columntype as well as on period and org, so
		// details of other rows or columns remain.
		QFilter yjxmFilter = new QFilter("yjxm","=",customParams.get("tdzzsxmid"));
		QFilter rowindexFilter = new QFilter("rowindex","=",customParams.get("rowindex"));
		QFilter columntypeFilter = new QFilter("columntype","=",customParams.get("columntype"));

		// A null orgid is matched as org 0.
		DeleteServiceHelper.delete(entityName, new QFilter[] { 
				new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz))
						.and(new QFilter("org", "=", orgid != null ? Long.parseLong(orgid) : 0L)),
						yjxmFilter,rowindexFilter,columntypeFilter });

	}
	
	/**
	 * 获取本次的调整金额
	 * @param customParams 扩展参数
	 * @param entryname 表标识
	 * @param operation 操作
	 * @return
	 */
	public static DynamicObject[] getAdjustData(Map<String, Object> customParams,String entryname,String operation) {
		
		// Loads the stored details for the sbbid, project, rowindex and columntype from the entity
		// chosen by entryname and operation.
		String selectPrope = "org,ruleid,yjxm,adjustamount,totalamount,titlename,adjustexplain,amount,columntype,rowindex,skssqq,skssqz";
		String adjustEdtEntity = EntityMappingUtils.getEntityName(operation, ADJUST_ENTRY_MAP.getOrDefault(entryname, TCRET_TDZZSYJ_ADJUST_DE));
		String sbbid = (String) customParams.get("sbbid");
		QFilter sbbIdFilter = null;
		if(sbbid != null) {
			sbbIdFilter = new QFilter("sbbid", "=", Long.parseLong(sbbid));
		}

		QFilter yjxmFilter = new QFilter("yjxm","=",customParams.get("tdzzsxmid"));
		QFilter rowindexFilter = new QFilter("rowindex","=",customParams.get("rowindex"));
		QFilter columntypeFilter = new QFilter("columntype","=",customParams.get("columntype"));
		QFilter[] filters ={sbbIdFilter,yjxmFilter,rowindexFilter,columntypeFilter};
		return BusinessDataServiceHelper.load(adjustEdtEntity, selectPrope, filters);
	}

	/**
	 * Joins the fields with no separator; the tdzzsxmid and rowindex values fall back to an empty
	 * string when absent.
	 */
	private static String getRuleCardKey(DynamicObject d, Map<String, Object> customParams){
		return String.join("",d.getString("ruleid"),(String) customParams.get("skssqq"),(String) customParams.get("skssqz"), customParams.getOrDefault("tdzzsxmid","").toString(), customParams.getOrDefault("rowindex","").toString(),(String) customParams.get("columntype"), d.getString("titlename"));
	}
	
}
