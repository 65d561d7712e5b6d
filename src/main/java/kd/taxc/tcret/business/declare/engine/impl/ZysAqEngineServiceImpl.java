/*
 * Rebuilds the resource-tax declaration rows of one item in two phases. queryData narrows
 * candidates with coarse database filters, then picks ids in memory by the item's taxlimit.
 * runEngine then copies the loaded collections into the editing entity with the sbbid. Copies with
 * the same ids are deleted before the save, so a rerun replaces rather than duplicates them.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.declare.engine.EngineService;
import kd.taxc.tcret.common.constant.SourceEntityConstant;

/**
 * 资源税申报引擎（按月 zysay、按季 zysaj、按次 zysac）：copies the resource-tax collections
 * (tcret_zys_collect) of the item into the editing entity tcret_zys_collect_tp with the sbbid,
 * where ZysFetchDataService and ZysDetailFetchDataPlugin read them. The collections are the org's
 * at the tax office that no declaration has taken yet (sbbid 0 or empty), or that this
 * declaration took, as ZysDeclareItemListServiceImpl finds them:
 * <ul>
 * <li>per period (taxlimit month or season): the collections of exactly the item's period;</li>
 * <li>per time (taxlimit single): the collections inside the item's period that are not a whole
 * calendar period and end by the declaration day.</li>
 * </ul>
 * The copies keep their collection's id, so a rerun replaces them.
 */
public class ZysAqEngineServiceImpl implements EngineService {

    private static final String TCRET_ZYS_COLLECT = SourceEntityConstant.ENTITY_ZYS;

    /**
     * taxlimit value for per-time items; any other value, including a missing one, takes the
     * per-period rule.
     */
    private static final String SINGLE = "single";

    @Override
    public ApiResult runEngine(EngineModel model) {
        // sbbid must be present; a missing value becomes the text "null" and fails to parse.
        Long sbbid = Long.valueOf(String.valueOf(model.getCustom().get("sbbid")));
        DynamicObject[] collects = queryData(model, sbbid);

        String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT, TCRET_ZYS_COLLECT);
        List<DynamicObject> objectList = new ArrayList<>(collects.length);
        for (DynamicObject collect : collects) {
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(entityName);
            BeanCopyUtils.copyDynamicObject(collect, target);
            // Only sbbid is set after copying, so every other value comes from the collection.
            target.set("sbbid", sbbid);
            objectList.add(target);
        }
        QFilter filter = new QFilter("id", "in", objectList.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        // The delete must come before the save, or the old copies from an earlier run would still
        // hold these ids.
        DeleteServiceHelper.delete(entityName, new QFilter[]{filter});
        SaveServiceHelper.save(objectList.toArray(new DynamicObject[0]));
        return ApiResult.success(objectList);
    }

    private DynamicObject[] queryData(EngineModel model, Long sbbid) {
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        List<QFilter> filters = new ArrayList<>(6);
        filters.add(new QFilter("org", "=", Long.valueOf(model.getOrgId())));
        Object taxoffice = model.getCustom().get("taxoffice");
        if (taxoffice != null && StringUtil.isNotBlank(taxoffice.toString())) {
            filters.add(new QFilter("taxoffice", "=", Long.valueOf(taxoffice.toString())));
        }
        filters.add(new QFilter("sbbid", "=", 0L).or(new QFilter("sbbid", "is null", null)).or(new QFilter("sbbid", "=", sbbid)));
        // This is a coarse window: collections starting on or after the item's first day and
        // ending by its last day. The exact rule for the item's kind is applied below.
        filters.add(new QFilter("skssqq", ">=", DateUtils.getDayFirst(skssqq)));
        filters.add(new QFilter("skssqz", "<=", DateUtils.getDayLast(skssqz)));
        DynamicObjectCollection rows = QueryServiceHelper.query(TCRET_ZYS_COLLECT, "id,skssqq,skssqz",
                filters.toArray(new QFilter[0]));

        boolean perTime = SINGLE.equals(model.getCustom().get("taxlimit"));
        Object declaremonth = model.getCustom().get("declaremonth");
        // A declaremonth that is not a Date leaves lastMoment null, and then per-time collections
        // have no end cutoff.
        Date lastMoment = declaremonth instanceof Date ? DateUtils.getDayLast((Date) declaremonth) : null;
        List<Object> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Date start = row.getDate("skssqq");
            Date end = row.getDate("skssqz");
            // Rows missing either date cannot be classified, so they are left out in both modes.
            if (start == null || end == null) {
                continue;
            }
            // A span counts as a whole calendar period when DateUtils.getTaxLimit2 returns a value
            // for it.
            boolean wholePeriod = DateUtils.getTaxLimit2(start, end) != null;
            if (perTime) {
                // 按次：不是完整期间，且在申报日及之前结束
                if (!wholePeriod && (lastMoment == null || end.compareTo(lastMoment) <= 0)) {
                    ids.add(row.get("id"));
                }
            } else if (DateUtils.trunc(start).equals(DateUtils.trunc(skssqq))
                    && DateUtils.trunc(end).equals(DateUtils.trunc(skssqz))) {
                // 按期：所属期与申报项目一致
                ids.add(row.get("id"));
            }
        }
        // With no ids, no load is made and runEngine gets an empty array.
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        // The full objects are loaded so the copies carry every field, not only the three queried.
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(TCRET_ZYS_COLLECT));
    }
}
