/*
 * Hands out the stamp-duty accrual fetch service for a plan's dimension type.
 */
package kd.taxc.tcret.business.accrual.yhs;

import kd.taxc.tcret.business.accrual.yhs.impl.DimensionYhsAccrualDataServiceImpl;

/**
 * 印花税计提取数服务工厂：按计提方案的维度类型（ProvisionDimensionHelper.getDimensionType）取取数服务。
 * The only implementation is DimensionYhsAccrualDataServiceImpl, and it serves every dimension
 * type: its fetch (FinanceSourceService.dimensionFetchData) groups the data by the plan's
 * dimensions when the plan has any, and otherwise returns the org's single default group with
 * dimension 0, which is the non-dimensional result. So no type is refused, including a null one.
 */
public class YhsAccrualDataServiceFactory {

    private YhsAccrualDataServiceFactory() {
    }

    /**
     * @param dimensionType 计提方案维度类型
     * @return 取数服务（每次一个新实例）
     */
    public static YhsAccrualDataService getService(String dimensionType) {
        // A new instance on every call, so no state carries over between runs.
        return new DimensionYhsAccrualDataServiceImpl();
    }
}
