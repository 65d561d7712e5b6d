package kd.taxc.tcret.business.declare.declareitem.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 申报项目（待申报事项）查询服务：每个税种一个实现，由 ServiceProvider 创建。
 */
public interface DeclareItemListService {

    /**
     * Lists the items due for declaration.
     *
     * @param customParams "orgid", "taxoffice" and "declaremonth" (yyyy-MM-dd) as strings; optional
     *                     "sbbid" (the declaration being edited, whose own sources still count),
     *                     "zerodeclare"/"haslicense" ("true"/"false") and a Long "accountorgid"
     * @return rows typed tcret_pbt_items with taxtype, skssqq, skssqz and taxlimit
     */
    DynamicObjectCollection queryList(Map<String, Object> customParams);
}
