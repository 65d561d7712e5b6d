/*
 * Supplies this tax's declaration pieces through ServiceProvider. The item list is served by
 * TcwatDeclareItemListServiceImpl, built afresh on each call, and the taxable-list service is
 * always null.
 */
package kd.taxc.tcret.business.declare.provider.impl;

import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.declareitem.service.impl.TcwatDeclareItemListServiceImpl;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;

/**
 * 水资源税（按月 szysay、按季 szysaj、按年 szysan）：申报项目。
 */
public class SzysServiceProvider implements ServiceProvider {

    @Override
    public DeclareItemListService createDeclareItemListService() {
        // A new instance is made per call; this provider keeps none.
        return new TcwatDeclareItemListServiceImpl();
    }

    /**
     * This tax has no taxable-list service, so it adds nothing to the taxable list.
     */
    @Override
    public DeclareTaxableListService createDeclareTaxableListService() {
        // Callers must test the result for null before they use it.
        return null;
    }
}
