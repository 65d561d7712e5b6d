/*
 * Builds bills of entity tcret_tdzzs_wp_account, one per project in the task parameters, for a
 * single period; each bill's tax org comes from the project itself. The projects are loaded in
 * bulk and existing bills for the period are looked up in one query. Projects that are missing or
 * already billed are skipped without a message. fillEntryData fills normal rows from room revenue
 * and unit cost, and special rows when the project flag tdxsytsftscl is set. calcHzData then
 * writes per-usage summary rows. Bills are saved together, and labels are returned like in
 * TdzzsBatchAddTask.
 */
package kd.taxc.tcret.business.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TdzzsWpBatchAddTask extends AbstractTask {

	public static final String TCRET_TDZZS_WP_ACCOUNT = "tcret_tdzzs_wp_account";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

		// Keys are project ids that must parse as long; values are display names used only in the
		// labels.
		Map<String, String> zzsprojectMap = (Map<String, String>)map.get("zzsprojectMap");
		String startdate = (String)map.get(TdzzsBatchAddTask.STARTDATE);
		String enddate = (String)map.get(TdzzsBatchAddTask.ENDDATE);
		Date start = DateUtils.stringToDate2(startdate);
		Date end = DateUtils.stringToDate2(enddate);
		List<DynamicObject> saves = new ArrayList<>(16);

		Set<Long> projectids = zzsprojectMap.keySet().stream().map(a -> Long.parseLong(a)).collect(Collectors.toSet());

		DynamicObject[] tdmTdzzsClearingUnits = BusinessDataServiceHelper.load(projectids.toArray(),MetadataServiceHelper.getDataEntityType("tdm_tdzzs_clearing_unit"));
		// Grouped by the id string so it can be looked up with the parameter keys; a project that
		// failed to load has no entry and is skipped at the null check.
		Map<String, List<DynamicObject>> projectMap = Arrays.stream(tdmTdzzsClearingUnits).collect(Collectors.groupingBy(a-> a.getString("id")));
		DynamicObjectCollection existRecords = TdzzsWpService.queryAccount(projectids, startdate, enddate);
		// Any existing bill for the project in this period makes the loop skip that project
		// without a message.
		Set<String> existAccountByProjectId = existRecords.stream().map(a -> a.getString("tdzzsproject")).collect(Collectors.toSet());

		Map<String, List<String>> messages = new HashMap<>(16);
		for (Map.Entry<String, String> zzsProjectEntry : zzsprojectMap.entrySet()) {
			String zzsProjectId = zzsProjectEntry.getKey();
			String zzsProjectName = zzsProjectEntry.getValue();
			if(existAccountByProjectId.contains(zzsProjectId)) continue;
			DynamicObject zzsProject = projectMap.containsKey(zzsProjectId) ? projectMap.get(zzsProjectId).get(0) : null;
			if(zzsProject == null) continue;
			DynamicObject taxorg = zzsProject.getDynamicObject("taxorg");
			String orgId = taxorg.getString("id");
			// The label is the tax org name and project name joined by "+".
			String tips = taxorg.getString("name") + "+" + zzsProjectName;
			DynamicObject wpAccount = BusinessDataServiceHelper.newDynamicObject(TCRET_TDZZS_WP_ACCOUNT);
			wpAccount.set(TdzzsBatchAddTask.BILLNO,CodeRuleServiceHelper.getNumber(TCRET_TDZZS_WP_ACCOUNT,wpAccount,orgId));
			wpAccount.set(TdzzsBatchAddTask.ORG_ID,Long.parseLong(orgId));
			wpAccount.set(TdzzsBatchAddTask.TDZZSPROJECT_ID,Long.parseLong(zzsProjectId));
			wpAccount.set(TdzzsBatchAddTask.STARTDATE,start);
			wpAccount.set(TdzzsBatchAddTask.ENDDATE, end);
			wpAccount.set(TdzzsBatchAddTask.BILLSTATUS,"A");
			wpAccount.set(TdzzsBatchAddTask.CREATOR,requestContext.getCurrUserId());
			wpAccount.set(TdzzsBatchAddTask.ISTAX,zzsProject.getBoolean("tdxsytsftscl"));
			fillEntryData(start, end, saves, wpAccount, zzsProject, messages, tips);
		}

		if(!saves.isEmpty()){
			SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
		}
		HashMap<String, Object> result = new HashMap<>(16);
		result.put("messages", messages);
		feedbackCustomdata(result);
	}

	/**
	 * Adds wpAccount to saves and records a success label when the bill gets at least one row. It
	 * returns true when the bill is dropped with a failure label and false when it is kept.
	 */
	private static boolean fillEntryData(Date start, Date end, List<DynamicObject> saves, DynamicObject wpAccount, DynamicObject zzsProject, Map<String, List<String>> messages, String tips) {
		DynamicObjectCollection projectRoomEntryEntity = zzsProject.getDynamicObjectCollection("entryentity");
		if(CollectionUtils.isEmpty(projectRoomEntryEntity)){
			messages.merge(Boolean.FALSE.toString(), Lists.newArrayList(tips), (o1, n) -> {
				o1.add(tips);
				return o1;
			});
			return true;
		}
		List<Long> rooms = projectRoomEntryEntity.stream().map(a-> a.getLong("roombasedata.id")).collect(Collectors.toList());
		DynamicObjectCollection roomRevenues = TdzzsWpService.queryRoomRevenue(rooms,start,end);
		// With no revenue for any of the project's rooms, the bill is dropped before any rows are
		// built.
		if(roomRevenues.size() == 0){
			messages.merge(Boolean.FALSE.toString(), Lists.newArrayList(tips), (o1, n) -> {
				o1.add(tips);
				return o1;
			});
			return true;
		}
		// Revenue rows are grouped per room, and only the first row of each room is read below.
		Map<Long, List<DynamicObject>> roomMap = roomRevenues.stream().collect(Collectors.groupingBy(a -> a.getLong("room")));
		// The loop below calls roomMap.get(...).get(0) for each returned room, so every returned
		// room must have a revenue row.
		List<DynamicObject> list = TdzzsWpService.filterProjectRoomsNormal(projectRoomEntryEntity, roomMap);

		DynamicObjectCollection entryentity = wpAccount.getDynamicObjectCollection("entryentity");
		BigDecimal mxqyjehj = BigDecimal.ZERO;
		BigDecimal mxscmjhj = BigDecimal.ZERO;
		BigDecimal mxcsjwzcbhj = BigDecimal.ZERO;
		if(!CollectionUtils.isEmpty(list)){
			// Unit cost per swyt for the project and period; an swyt with no entry falls back to
			// zero.
			Map<String, BigDecimal> dwcbMap = TdzzsWpService.queryDwcbBySwyt(zzsProject.getLong("id"),start,end);
			for (DynamicObject object : list) {
				Long roombasedata = object.getLong("roombasedata_id");
				DynamicObject roomRevenue = roomMap.get(roombasedata).get(0);
				DynamicObject row = entryentity.addNew();
				row.set("roombasedata", object.get("roombasedata"));
				row.set("xsyt", object.get("xsyt"));
				String swyt = object.getString("swyt");
				row.set("swyt", swyt);

				BigDecimal dwcb = dwcbMap.getOrDefault(swyt, BigDecimal.ZERO);
				BigDecimal scmj = roomRevenue.getBigDecimal("scmj");

				row.set("qyje", roomRevenue.getBigDecimal("qybhsze"));
				row.set("dwcb", dwcb);
				row.set("scmj", scmj);
				// csjwzcb = dwcb × scmj without rounding, e.g. 5000.00 × 89.50 = 447500.0000.
				row.set("csjwzcb", dwcb.multiply(scmj));

				row.set("dwcbsjly", "taxsource");

				// Totals are read back from the row, so they add exactly the values stored on it.
				mxqyjehj = mxqyjehj.add(row.getBigDecimal("qyje"));
				mxscmjhj = mxscmjhj.add(row.getBigDecimal("scmj"));
				mxcsjwzcbhj = mxcsjwzcbhj.add(row.getBigDecimal("csjwzcb"));

			}
		}
		// Header totals are set even when no normal row was added, leaving them zero.
		wpAccount.set("mxqyjehj",mxqyjehj);
		wpAccount.set("mxscmjhj",mxscmjhj);
		wpAccount.set("mxcsjwzcbhj",mxcsjwzcbhj);

		boolean istax = zzsProject.getBoolean("tdxsytsftscl");
		// Special rows and their two header totals are produced only when the project flag is set;
		// otherwise those totals are never written.
		if(istax){
			List<DynamicObject> listTd = TdzzsWpService.filterProjectRoomsSpecial(projectRoomEntryEntity, roomMap);
			BigDecimal tdytqyjehj = BigDecimal.ZERO;
			BigDecimal tdytyjsjhj = BigDecimal.ZERO;
			if(!CollectionUtils.isEmpty(listTd)){
				Map<String, BigDecimal> sflMap = TdzzsWpService.querySflBySwyt(zzsProject.getLong("id"),start,end);
				DynamicObjectCollection entryentity1 = wpAccount.getDynamicObjectCollection("entryentity1");
				for (DynamicObject object : listTd) {
					DynamicObject row = entryentity1.addNew();
					Long roombasedata = object.getLong("roombasedata_id");
					DynamicObject roomRevenue = roomMap.get(roombasedata).get(0);
					row.set("roombasedata1", object.get("roombasedata"));
					row.set("xsyt1", object.get("xsyt"));
					String swyt = object.getString("swyt");
					row.set("swyt1", swyt);
					BigDecimal qybhsze = roomRevenue.getBigDecimal("qybhsze");
					tdytqyjehj = tdytqyjehj.add(qybhsze);
					row.set("qyje1", qybhsze);
					BigDecimal xmqssfl = sflMap.getOrDefault(swyt, BigDecimal.ZERO);
					row.set("xmqssfl", xmqssfl);
					// yjsj = qybhsze × xmqssfl without rounding, e.g. 200000.00 × 0.05 =
					// 10000.0000.
					BigDecimal yjsj = qybhsze.multiply(xmqssfl);
					row.set("yjsj", yjsj);
					tdytyjsjhj = tdytyjsjhj.add(yjsj);
				}
			}
			wpAccount.set("tdytqyjehj", tdytqyjehj);
			wpAccount.set("tdytyjsjhj", tdytyjsjhj);
		}
		DynamicObjectCollection entryentity2 = wpAccount.getDynamicObjectCollection("entryentity2");
		// The bill is dropped only when there are neither normal rows nor special rows in
		// entryentity1.
		if(wpAccount.getDynamicObjectCollection("entryentity1").isEmpty() && entryentity.isEmpty()){
			messages.merge(Boolean.FALSE.toString(), Lists.newArrayList(tips), (o1, n) -> {
				o1.add(tips);
				return o1;
			});
			return true;
		}
		// Summary rows are built from the normal rows only; special rows do not feed entryentity2.
		calcHzData(entryentity, entryentity2);
		saves.add(wpAccount);
		messages.merge(Boolean.TRUE.toString(), Lists.newArrayList(tips), (o1, n) -> {
			o1.add(tips);
			return o1;
		});
		return false;
	}

	/**
	 * Three summary rows are always added in the order normal_house, un_normal_house, un_house,
	 * and each usage with no detail rows keeps its fields unset. Detail rows whose swyt is not one
	 * of these three are grouped but never written. wpjsdwcb is the usage's csjwzcb total divided
	 * by its scmj total, rounded half up to 2 places. For example, scmj 80 and 100 with dwcb 5000
	 * and 6000 give 1000000 / 180 = 5555.56. A zero area total gives zero instead of dividing.
	 */
	private static void calcHzData(DynamicObjectCollection entryentity,DynamicObjectCollection entryentity2) {
		HashMap<String, DynamicObject> ytMap = new HashMap<>(8);
		DynamicObject hzrow1 = entryentity2.addNew();
		DynamicObject hzrow2 = entryentity2.addNew();
		DynamicObject hzrow3 = entryentity2.addNew();
		hzrow1.set("swyt2", "normal_house");
		hzrow2.set("swyt2", "un_normal_house");
		hzrow3.set("swyt2", "un_house");
		ytMap.put("normal_house", hzrow1);
		ytMap.put("un_normal_house", hzrow2);
		ytMap.put("un_house", hzrow3);
		Map<Object, List<DynamicObject>> group = entryentity.stream().collect(Collectors.groupingBy(a -> a.get("swyt")));
		for (Map.Entry<Object, List<DynamicObject>> entry : group.entrySet()) {
			Object swyt = entry.getKey();
			BigDecimal qyjeHj = BigDecimal.ZERO;
			BigDecimal csjwzcbHj = BigDecimal.ZERO;
			BigDecimal scmjHj = BigDecimal.ZERO;
			for (DynamicObject row : entry.getValue()) {
				BigDecimal qyje = row.getBigDecimal("qyje");
				BigDecimal csjwzcb = row.getBigDecimal("csjwzcb");
				BigDecimal scmj = row.getBigDecimal("scmj");
				qyjeHj = qyjeHj.add(qyje);
				csjwzcbHj = csjwzcbHj.add(csjwzcb);
				scmjHj = scmjHj.add(scmj);
			}
			DynamicObject hjrowobj = ytMap.get(swyt);
			if(hjrowobj != null){
				hjrowobj.set("qyjehjbhs",qyjeHj);
				hjrowobj.set("wpjsdwcb",scmjHj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : csjwzcbHj.divide(scmjHj,2, RoundingMode.HALF_UP));
				hjrowobj.set("scmjhj",scmjHj);
			}
		}
	}
}
