/*
 * Collects land value added tax prepayment details for one declaration in two engine steps:
 * deleteData drops earlier draft rows, then runEngine loads each enabled rule of the project and
 * hands it to an AccountDetailTask on the shared thread pool. The DynamicObjects the tasks return
 * are gathered in one list and saved together. Both steps read the custom values "sbbid" and
 * "yjxm" of the same EngineModel, so the model must carry them. runEngine deletes nothing, so
 * unless deleteData runs first, a rerun leaves the old rows beside the new ones.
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

/**
 * 土地增值税预缴税源取数引擎
 * <p>
 * Prepayment counterpart of {@link TdzzsWpAutoCollectEngine}: the enabled prepayment fetch rules
 * (tcret_lvat_rule) of the project in custom "yjxm" run through AccountDetailTask and give the
 * draft detail rows tcret_tdzzs_yj_det_tp of the declaration in custom "sbbid". deleteData clears
 * the draft details, adjustments and adjustment log of that declaration, period and project first.
 */
public class TdzzsYjAutoCollectEngine implements IEngine<EngineModel> {

    private static Log logger = LogFactory.getLog(TdzzsYjAutoCollectEngine.class);
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    private static final String TCRET_LVAT_RULE = "tcret_lvat_rule";
    private static final String TCRET_TDZZS_YJ_DET_TP = "tcret_tdzzs_yj_det_tp";
    private static final String TCRET_TDZZSYJ_ADJUST_DE_TP = "tcret_tdzzsyj_adjust_de_tp";
    private static final String TCRET_TDZZDYJ_EDIT_TP = "tcret_tdzzdyj_edit_tp";

    @Override
    public void deleteData(EngineModel model) {
        // sbbid is a numeric String, as the prepayment declaration page puts it into the model.
        String sbbid = (String) (model.getCustom().get("sbbid"));
        // A missing or non-numeric sbbid makes Long.parseLong throw before anything is deleted.
        QFilter sbbidFilter = new QFilter("sbbid", "=", Long.parseLong(sbbid));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        // Rows match only when both period ends equal the model's dates exactly, so rows saved for
        // another period of the same declaration stay.
        QFilter skssqqzFilter = new QFilter(SKSSQQ, "=", startDate).and(new QFilter(SKSSQZ, "=", endDate));
        // The project value is compared as it is held in the custom map, without conversion.
        QFilter yjxmFilter = new QFilter("yjxm", "=", model.getCustom().get("yjxm"));
        DeleteServiceHelper.delete(TCRET_TDZZS_YJ_DET_TP, new QFilter[]{sbbidFilter, skssqqzFilter, yjxmFilter});
        DeleteServiceHelper.delete(TCRET_TDZZSYJ_ADJUST_DE_TP, new QFilter[]{sbbidFilter, skssqqzFilter, yjxmFilter});
        DeleteServiceHelper.delete(TCRET_TDZZDYJ_EDIT_TP, new QFilter[]{sbbidFilter, skssqqzFilter, yjxmFilter});
    }

    @Override
    public void runEngine(EngineModel engineModel) {
        try {
            logger.info("开始执行土地增值税预缴税源取数引擎");
            long start = System.currentTimeMillis();
            List<DynamicObject> detailList = new ArrayList<>();
            // Concurrent maps, because they are handed to AccountDetailTask, which runs on a pool
            // thread.
            Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();
            Map<String, String> dataMap = new ConcurrentHashMap<>();
            calDetailList(detailList, errorMap, dataMap, engineModel);
            logger.info("结束土地增值税预缴税源取数引擎，耗时：" + (System.currentTimeMillis() - start));
        } catch (Exception e) {
            // Any failure, checked ones included, leaves as a RuntimeException with the original
            // as cause and its message kept.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private void calDetailList(List<DynamicObject> detailList, Map<String, Map<String, Object>> errorMap, Map<String, String> dataMap, EngineModel engineModel) throws Exception {
        // Only rules whose enable field is the string "1" take part.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter projectFilter = new QFilter("yjxm", "=", engineModel.getCustom().get("yjxm"));
        // Only ids are queried here; the full rules, with their entryentity settings, are loaded
        // next by id, since each task reads the entry collection and the entity name from the
        // rule.
        DynamicObjectCollection query = QueryServiceHelper.query(TCRET_LVAT_RULE, "id", new QFilter[]{enableFilter, projectFilter});
        List<Long> ids = query.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
        DynamicObject[] rules = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(TCRET_LVAT_RULE));
        // Rules are handled one after another, and every task's rows go into the same detailList;
        // with no enabled rule an empty array is saved.
        for (DynamicObject rule : rules) {
            calTask(detailList, dataMap, errorMap, rule, engineModel);
        }
        // One save after every rule has run.
        SaveServiceHelper.save(detailList.toArray(new DynamicObject[0]));
    }

    /**
     * 土增税预缴规则任务：每条规则一个流水号
     */
    private void calTask(List<DynamicObject> detailList, Map<String, String> dataMap, Map<String, Map<String, Object>> errorMap, DynamicObject rule, EngineModel engineModel) throws Exception {
        String serialNo = UUID.randomUUID();
        // The task writes to the draft detail entity, is given the rule's entity name and the land
        // value added tax base id, and gets the rule's entryentity as its fetch settings; the
        // remaining arguments are passed as null.
        AccountDetailTask ruleSettingTask = new AccountDetailTask(dataMap, errorMap, rule, engineModel, (DynamicObjectCollection) rule.get("entryentity"),
                serialNo, TCRET_TDZZS_YJ_DET_TP, null, rule.getDataEntityType().getName(), null, DeclareTaxType.TDZZS.getBaseTaxId(), null);
        // Submitted to the shared pool; EngineTask.getFutureList turns the returned futures into
        // the detail rows added to the list.
        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
        detailList.addAll(EngineTask.getFutureList(futures));
    }
}
