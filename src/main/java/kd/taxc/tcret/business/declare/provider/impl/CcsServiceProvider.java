/*
 * Registers the vehicle-and-vessel tax with the declare flow by handing out its item-list service
 * and no taxable-list service.
 */
package kd.taxc.tcret.business.declare.provider.impl;

import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.declareitem.service.impl.CcsDeclareItemListServiceImpl;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;

/**
 * 车船税（车辆 ccscl、船舶 ccscb）：申报项目。
 */
public class CcsServiceProvider implements ServiceProvider {

    @Override
    public DeclareItemListService createDeclareItemListService() {
        // Builds a new service on every call; nothing is cached or shared.
        return new CcsDeclareItemListServiceImpl();
    }

    /**
     * This tax has no taxable-list service, so it adds nothing to the taxable list.
     */
    @Override
    public DeclareTaxableListService createDeclareTaxableListService() {
        return null;
    }
}
