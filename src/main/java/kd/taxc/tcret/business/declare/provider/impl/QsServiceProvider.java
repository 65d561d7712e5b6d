/*
 * Supplies this tax's declaration pieces through ServiceProvider. Each call to
 * createDeclareItemListService builds a fresh QsDeclareItemListServiceImpl, and
 * createDeclareTaxableListService always yields null.
 */
package kd.taxc.tcret.business.declare.provider.impl;

import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.declareitem.service.impl.QsDeclareItemListServiceImpl;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;

/**
 * 契税（qs）：申报项目。
 */
public class QsServiceProvider implements ServiceProvider {

    @Override
    public DeclareItemListService createDeclareItemListService() {
        // Nothing is cached here, so every caller gets its own instance.
        return new QsDeclareItemListServiceImpl();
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
