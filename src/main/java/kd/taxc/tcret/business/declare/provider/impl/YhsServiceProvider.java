/*
 * Supplies both of this tax's services through ServiceProvider, building a new
 * YhsDeclareItemListServiceImpl and a new YhsDeclareTaxableListServiceImpl on every call. Unlike
 * the providers that return null, it adds to the taxable list.
 */
package kd.taxc.tcret.business.declare.provider.impl;

import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.declareitem.service.impl.YhsDeclareItemListServiceImpl;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.business.declare.declaretaxable.service.impl.YhsDeclareTaxableListServiceImpl;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;

/**
 * 印花税（按次 yhsac、按期 yhsaq）：申报项目与应申报清单。
 */
public class YhsServiceProvider implements ServiceProvider {

    @Override
    public DeclareItemListService createDeclareItemListService() {
        // No instance is cached, so callers never share one through this provider.
        return new YhsDeclareItemListServiceImpl();
    }

    @Override
    public DeclareTaxableListService createDeclareTaxableListService() {
        // Never null here, so this tax always contributes a taxable-list service.
        return new YhsDeclareTaxableListServiceImpl();
    }
}
