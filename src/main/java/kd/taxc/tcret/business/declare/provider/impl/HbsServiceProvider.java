/*
 * Gives the per-period environment-protection tax its declare item-list service and no
 * taxable-list service.
 */
package kd.taxc.tcret.business.declare.provider.impl;

import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.declareitem.service.impl.HbsDeclareItemListServiceImpl;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;

/**
 * 环境保护税（按期 hbsaq）：申报项目。
 */
public class HbsServiceProvider implements ServiceProvider {

    @Override
    public DeclareItemListService createDeclareItemListService() {
        // Builds a new instance on every call; nothing is cached.
        return new HbsDeclareItemListServiceImpl();
    }

    /**
     * This tax has no taxable-list service, so it adds nothing to the taxable list.
     */
    @Override
    public DeclareTaxableListService createDeclareTaxableListService() {
        return null;
    }
}
