/*
 * Supplies this tax's declaration pieces through ServiceProvider. Each call builds a fresh
 * TdzzsYjDeclareItemListServiceImpl, and the taxable-list service is always null.
 */
package kd.taxc.tcret.business.declare.provider.impl;

import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.declareitem.service.impl.TdzzsYjDeclareItemListServiceImpl;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;

/**
 * 土地增值税（预征 tdzzsyj）：申报项目。
 */
public class TdzzsYjServiceProvider implements ServiceProvider {

    @Override
    public DeclareItemListService createDeclareItemListService() {
        // Nothing is cached here, so every caller gets its own instance.
        return new TdzzsYjDeclareItemListServiceImpl();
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
