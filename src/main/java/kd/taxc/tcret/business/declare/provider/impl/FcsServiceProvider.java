/*
 * Gives property tax and urban land-use tax both their declare item-list service and their
 * taxable-list service.
 */
package kd.taxc.tcret.business.declare.provider.impl;

import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.declareitem.service.impl.FcsDeclareItemListServiceImpl;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.business.declare.declaretaxable.service.impl.FcsDeclareTaxableListServiceImpl;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;

/**
 * 房产税（从价 fcscj、从租 fcscz）与城镇土地使用税（cztdsys）：申报项目与应申报清单。
 */
public class FcsServiceProvider implements ServiceProvider {

    @Override
    public DeclareItemListService createDeclareItemListService() {
        // Builds a new instance on every call; nothing is cached.
        return new FcsDeclareItemListServiceImpl();
    }

    @Override
    public DeclareTaxableListService createDeclareTaxableListService() {
        // This is non-null, so unlike the vehicle and environment taxes these taxes take part in
        // the taxable list.
        return new FcsDeclareTaxableListServiceImpl();
    }
}
