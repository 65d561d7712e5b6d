/*
 * Supplies this tax's declaration pieces through ServiceProvider. Each call builds a fresh
 * ZysDeclareItemListServiceImpl, and the taxable-list service is always null.
 */
package kd.taxc.tcret.business.declare.provider.impl;

import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.declareitem.service.impl.ZysDeclareItemListServiceImpl;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;

/**
 * 资源税（按月 zysay、按季 zysaj、按次 zysac）：申报项目。
 */
public class ZysServiceProvider implements ServiceProvider {

    @Override
    public DeclareItemListService createDeclareItemListService() {
        // Nothing is cached here, so every caller gets its own instance.
        return new ZysDeclareItemListServiceImpl();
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
