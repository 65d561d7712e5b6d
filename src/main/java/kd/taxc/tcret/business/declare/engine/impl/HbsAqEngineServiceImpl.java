/*
 * Links one declaration to its environment-tax sources in a fixed order: air and water pollutants
 * first, through AirWaterSourceProvider.query, then solid waste, then noise. Each entity is mapped
 * separately under tax type hbsaq with the same sbbid. Every batch goes onto one result list, so
 * that list holds the air-water sources first, then solid waste, then noise.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.engine.EngineService;
import kd.taxc.tcret.business.hbs.impl.AirWaterSourceProvider;
import kd.taxc.tcret.common.constant.SourceEntityConstant;

/**
 * 环境保护税（按季）申报引擎：links the declaration sbbid to the environment-tax sources of the
 * quarter through saveMappingData, where the tax-detail page, the report rows and the fetch-data
 * service read them (QFilterUtils):
 * <ul>
 * <li>air and water pollutants: AirWaterSourceProvider.query marks the levied ones (islevy "1")
 * for the org, tax office and quarter and returns them; those are mapped. The others are bound by
 * TaxSourceWriteBackService when the declaration is saved;</li>
 * <li>solid waste and noise: the org's monthly records of the quarter that no declaration has
 * taken yet, or that this declaration took.</li>
 * </ul>
 * The returned list holds every mapped source.
 */
public class HbsAqEngineServiceImpl implements EngineService {

    /**
     * Tax type key under which every mapping of this engine is stored; readers of the mapping must
     * filter on the same key.
     */
    private static final String TAX_TYPE = "hbsaq";

    /**
     * Source entity name given to the air-water mapping, which keeps those mappings apart from the
     * solid-waste and noise ones.
     */
    private static final String TDM_POLLUTION_AIR_WATER = SourceEntityConstant.ENTITY_HBS_SDQ;

    @Override
    public ApiResult runEngine(EngineModel model) {
        // sbbid must be present; a missing value becomes the text "null" and fails to parse.
        Long sbbid = Long.valueOf(String.valueOf(model.getCustom().get("sbbid")));
        Long orgId = Long.valueOf(model.getOrgId());
        // Unlike the deed-tax engine, this engine requires the tax office because it passes the
        // value to the air-water provider. A missing value fails to parse here.
        Long taxoffice = Long.valueOf(String.valueOf(model.getCustom().get("taxoffice")));
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());

        List<DynamicObject> mapped = new ArrayList<>(16);
        // 大气、水污染物：计算并标记征收的污染物
        List<DynamicObject> airWater = new AirWaterSourceProvider().query(orgId, skssqq, skssqz, taxoffice, sbbid);
        SourceOperateHelper.saveMappingData(TDM_POLLUTION_AIR_WATER, TAX_TYPE, sbbid, airWater);
        mapped.addAll(airWater);

        // 固体废物、噪声
        for (String entity : new String[]{SourceEntityConstant.ENTITY_HBS_GTFW, SourceEntityConstant.ENTITY_HBS_ZS}) {
            DynamicObjectCollection records = queryMonthRecords(entity, orgId, skssqq, skssqz, sbbid);
            SourceOperateHelper.saveMappingData(entity, TAX_TYPE, sbbid, records);
            mapped.addAll(records);
        }
        return ApiResult.success(mapped);
    }

    /**
     * The org's records of the entity for a month of the period that are unbound (sbbid 0 or empty)
     * or bound to this declaration.
     */
    private DynamicObjectCollection queryMonthRecords(String entity, Long orgId, Date skssqq, Date skssqz, Long sbbid) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // Months are compared with the whole span from the first moment of the start day to the
        // last moment of the end day, so a month stored at any time of a boundary day still
        // counts.
        QFilter monthFilter = new QFilter("month", ">=", DateUtils.getDayFirst(skssqq))
                .and(new QFilter("month", "<=", DateUtils.getDayLast(skssqz)));
        // Records bound to another declaration are left out, so this engine does not take a source
        // from another declaration. Records already bound to this sbbid stay in, which lets a
        // rerun map them again.
        QFilter sbbidFilter = new QFilter("sbbid", "=", 0L).or(new QFilter("sbbid", "is null", null))
                .or(new QFilter("sbbid", "=", sbbid));
        return QueryServiceHelper.query(entity, "id", new QFilter[]{orgFilter, monthFilter, sbbidFilter});
    }
}
