/*
 * Picks the stamp-duty ledger calculation for a provision dimension type. Each call builds a new
 * instance, so callers never share one.
 */
package kd.taxc.tcret.business.account.service;

import kd.taxc.tcret.business.account.service.impl.DimensionYhsTaxAccountDataServiceImpl;
import kd.taxc.tcret.business.account.service.impl.GenericYhsTaxAccountDataServiceImpl;
import kd.taxc.tcret.business.dimension.ProvisionDimensionHelper;

/**
 * 印花税应纳税台账计算服务工厂
 * <p>
 * The key is the provision dimension type of the org and period
 * ({@link ProvisionDimensionHelper#getDimensionType}): a dimensional provision plan (by account org
 * and/or business dimension) fetches through the dimension service, anything else through the
 * generic rule-setting task.
 */
public class YhsTaxAccountDataServiceFactory {

    private YhsTaxAccountDataServiceFactory() {
    }

    public static YhsTaxAccountDataService getService(String type) {
        // Only an exact match with the dimension constant selects the dimension service. Null,
        // blank or any other type falls through to the generic service, so no type is refused.
        if (ProvisionDimensionHelper.DIMENSION_TYPE_DIMENSION.equals(type)) {
            return new DimensionYhsTaxAccountDataServiceImpl();
        }
        return new GenericYhsTaxAccountDataServiceImpl();
    }
}
