/*
 * Finds the deed-tax records for one declaration item with a single filtered query and maps them
 * to the declaration's sbbid under tax type qs. runEngine only queries and then hands the result
 * to saveMappingData; the engine itself builds no rows.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.declare.engine.EngineService;
import kd.taxc.tcret.common.constant.SourceEntityConstant;

/**
 * 契税申报引擎：links the declaration sbbid to the deed-tax records (tdm_qishui_dj) of the item
 * through saveMappingData, where the tax-detail page and the report rows read them
 * (QFilterUtils). The records are the org's at the tax office that no declaration has taken yet
 * (sbbid 0 or empty), or that this declaration took, whose tax period lies inside the item's
 * period and ends by the declaration day: the same records QsDeclareItemListServiceImpl makes
 * the item from. The returned list holds the mapped records.
 */
public class QsEngineServiceImpl implements EngineService {

    private static final String TAX_TYPE = "qs";

    private static final String TDM_QISHUI_DJ = SourceEntityConstant.ENTITY_QS;

    @Override
    public ApiResult runEngine(EngineModel model) {
        // sbbid must be present; a missing value becomes the text "null" and fails to parse.
        Long sbbid = Long.valueOf(String.valueOf(model.getCustom().get("sbbid")));
        DynamicObjectCollection records = queryData(model, sbbid);
        SourceOperateHelper.saveMappingData(TDM_QISHUI_DJ, TAX_TYPE, sbbid, records);
        return ApiResult.success(records);
    }

    private DynamicObjectCollection queryData(EngineModel model, Long sbbid) {
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        List<QFilter> filters = new ArrayList<>(6);
        filters.add(new QFilter("org", "=", Long.valueOf(model.getOrgId())));
        Object taxoffice = model.getCustom().get("taxoffice");
        // The tax-office filter applies only when the value is present and not blank; otherwise
        // records of every tax office of the org qualify.
        if (taxoffice != null && StringUtil.isNotBlank(taxoffice.toString())) {
            filters.add(new QFilter("taxauthority", "=", Long.valueOf(taxoffice.toString())));
        }
        filters.add(new QFilter("sbbid", "=", 0L).or(new QFilter("sbbid", "is null", null)).or(new QFilter("sbbid", "=", sbbid)));
        // A record qualifies when its period starts on or after the first moment of the item's
        // start day; the end bound is worked out below.
        filters.add(new QFilter("startdate", ">=", DateUtils.getDayFirst(skssqq)));
        Date lastDay = DateUtils.getDayLast(skssqz);
        Object declaremonth = model.getCustom().get("declaremonth");
        // The end bound is the earlier of the item's last day and the declaration day. If
        // declaremonth falls before the item ends, records ending after it are left for a later
        // declaration. A declaremonth that is not a Date is ignored.
        if (declaremonth instanceof Date && DateUtils.getDayLast((Date) declaremonth).before(lastDay)) {
            lastDay = DateUtils.getDayLast((Date) declaremonth);
        }
        filters.add(new QFilter("enddate", "<=", lastDay));
        return QueryServiceHelper.query(TDM_QISHUI_DJ, "id,startdate,enddate", filters.toArray(new QFilter[0]));
    }
}
