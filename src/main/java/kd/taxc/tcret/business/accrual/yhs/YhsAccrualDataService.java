/*
 * Contract for strategies that compute stamp-duty accrual records into a detail collection for an
 * engine model's org and period.
 */
package kd.taxc.tcret.business.accrual.yhs;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface YhsAccrualDataService {
    /**
     * @Description: 执行计算
     */
    List<DynamicObject> execute(DynamicObjectCollection detailList, EngineModel model) throws Exception;
}
