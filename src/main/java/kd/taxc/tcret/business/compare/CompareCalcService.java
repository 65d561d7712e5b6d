package kd.taxc.tcret.business.compare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 比对底稿计算服务：一个比对底稿类型一个实现，由 CompareCalcServiceFactory 按底稿类型取得。
 */
public interface CompareCalcService {

    /**
     * 计算比对明细：按组织、属期、申报频率比对计提金额与申报（缴纳）金额，结果写入底稿的 entryentity。
     *
     * @param compareDraftObj 比对底稿
     * @return 底稿的 entryentity（同一集合）
     */
    DynamicObjectCollection doCalcCompareDetails(DynamicObject compareDraftObj);
}
