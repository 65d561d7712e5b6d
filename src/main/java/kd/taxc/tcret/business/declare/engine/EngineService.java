package kd.taxc.tcret.business.declare.engine;

import kd.bos.entity.api.ApiResult;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/**
 * 财产和行为税申报引擎：按申报项目（税种类型、所属期）读取税源，生成申报表数据。
 * <p>
 * The model carries the org and the item's period (yyyy-MM-dd) and, in its custom map, the
 * declaration id (sbbid), the tax office, the declaration month, the item's taxtype, taxlimit and
 * skssqz, the relief policy (reliefPolicy) and the change-effect flag (changeeffectcurrentmonth),
 * as PbtDeclareUtil.runEngine builds it. An engine either copies its sources into the editing
 * ("_tp") entity of the tax with the sbbid, or maps its sources to the sbbid through
 * SourceOperateHelper.saveMappingData; the fetch-data services read them back from there.
 */
public interface EngineService {

    /**
     * 运行引擎
     *
     * @param model 引擎参数
     * @return success, with the rows written (or mapped) as data
     */
    ApiResult runEngine(EngineModel model);
}
