/*
 * Runs each enabled tcret_wp_rule whose project equals the yjxm custom value through
 * AccountDetailTask on the thread pool, one rule at a time, and saves all returned detail rows
 * with a single save after the last rule. deleteData, separately, removes earlier rows from three
 * entities matched on sbbid, the exact period start and end, and yjxm. Nothing in this class calls
 * deleteData, so clearing old results depends on the caller invoking it.
 */
package kd.taxc.tcret.business.taxsource.egine;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.taxsource.task.AccountDetailTask;

public class TdzzsWpAutoCollectEngine implements IEngine<EngineModel> {

	private static Log logger = LogFactory.getLog(TdzzsWpAutoCollectEngine.class);
	/**
	 * Field keys that the deleteData filters compare with the engine's start and end dates.
	 */
	public static final String SKSSQQ = "skssqq";
	public static final String SKSSQZ = "skssqz";
	private static final String ORG = "org";

	@Override
	public void deleteData(EngineModel model) {
		// sbbid must be present and numeric, or Long.parseLong throws.
		String sbbid = (String) (model.getCustom().get("sbbid"));
		QFilter sbbidFliter = new QFilter("sbbid", "=", Long.parseLong(sbbid));
		Date startDate = DateUtils.stringToDate(model.getStartDate());
		Date endDate = DateUtils.stringToDate(model.getEndDate());
		// Both ends must match exactly, so rows for an overlapping but different period are kept.
		QFilter skssqqzFilter = new QFilter(SKSSQQ, "=", startDate).and(new QFilter(SKSSQZ, "=", endDate));
		QFilter yjxmFilter = new QFilter("yjxm", "=", model.getCustom().get("yjxm"));
		// The same three filters are applied to each of the three entities in separate delete
		// calls.
		DeleteServiceHelper.delete("tcret_tdzzs_wp_det_tp", new QFilter[]{sbbidFliter, skssqqzFilter, yjxmFilter});
		DeleteServiceHelper.delete("tcret_tdzzswp_adj_de_tp", new QFilter[]{sbbidFliter, skssqqzFilter, yjxmFilter});
		DeleteServiceHelper.delete("tcret_tdzzswp_edit_tp", new QFilter[]{sbbidFliter, skssqqzFilter, yjxmFilter});
	}

	@Override
	public void runEngine(EngineModel engineModel) {
		try {
			logger.info("开始执行土地增值税尾盘税源取数引擎");
			long start = System.currentTimeMillis();
			List<DynamicObject> summaryAccountingList = new ArrayList<>();
			Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();
			Map<String, String> dataMap = new ConcurrentHashMap<>();
			// Saving happens inside calSummaryAccountList, after all rules have run.
			calSummaryAccountList(summaryAccountingList, errorMap, dataMap, engineModel);
			logger.info("结束土地增值税尾盘税源取数引擎，耗时：" + (System.currentTimeMillis() - start));
		} catch (Exception e) {
			// Exceptions are rethrown unchecked, with message and cause kept.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private void calSummaryAccountList(List<DynamicObject> summaryAccountingList, Map<String, Map<String, Object>> errorMap, Map<String, String> dataMap, EngineModel engineModel) throws Exception {
		QFilter q2 = new QFilter("enable", "=", "1");
		QFilter q3 = new QFilter("project", "=", engineModel.getCustom().get("yjxm"));
		// Only ids are queried here; the full rules are loaded next so each rule's entryentity is
		// available to its task.
		DynamicObjectCollection query = QueryServiceHelper.query("tcret_wp_rule", "id", new QFilter[]{q2, q3});
		List<Long> ids = query.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
		DynamicObject[] rules = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("tcret_wp_rule"));
		for (DynamicObject rule : rules) {
			calTask(summaryAccountingList, dataMap, errorMap, rule, engineModel);
		}
		// All rules' details are saved together; a failing rule stops the loop before this save,
		// so nothing from this run is saved.
		SaveServiceHelper.save(summaryAccountingList.toArray(new DynamicObject[0]));
	}

	/**
	 * 土增税尾盘规则任务
	 */
	private void calTask(List<DynamicObject> summaryAccountingList, Map<String, String> dataMap, Map<String, Map<String, Object>> errorMap, DynamicObject rule, EngineModel engineModel) throws Exception {
		// Each rule's task gets its own fresh random serial number.
		String serialNo = UUID.randomUUID();
		AccountDetailTask ruleSettingTask = new AccountDetailTask(dataMap, errorMap, rule, engineModel, (DynamicObjectCollection) rule.get("entryentity"), serialNo, "tcret_tdzzs_wp_det_tp", null, rule.getDataEntityType().getName(), null, DeclareTaxType.TDZZS.getBaseTaxId(), null);
		// Waiting on the futures blocks until this rule's task finishes, so rules never overlap.
		List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
		List<DynamicObject> accountingList = EngineTask.getFutureList(futures);
		summaryAccountingList.addAll(accountingList);
	}
}
