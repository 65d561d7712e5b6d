package kd.taxc.tcret.business.declare.provider;

import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;

/**
 * 税种服务工厂：为一个税种提供申报项目查询服务和应申报清单服务。
 */
public interface ServiceProvider {

    /**
     * @return a new item-list service of the tax; never null
     */
    DeclareItemListService createDeclareItemListService();

    /**
     * @return a new taxable-list service of the tax, or null when the tax has none (the caller
     *         then skips it)
     */
    DeclareTaxableListService createDeclareTaxableListService();
}
