/*
 * Fills the two hooks the shared land appreciation tax listing needs. Both read the same
 * TdzzsSourceEnum constant, so changing only one would pair this tax type with another variant's
 * template.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import kd.taxc.tcret.common.enums.TdzzsSourceEnum;

/**
 * 土地增值税（清算）申报项目。The tax type and template type come from
 * TdzzsSourceEnum.TAXTYPE_TDZZSQS; the listing itself comes from
 * AbstractTdzzsDeclareItemListServiceImpl.
 */
public class TdzzsQsDeclareItemListServiceImpl extends AbstractTdzzsDeclareItemListServiceImpl {

    @Override
    protected String getTaxType() {
        return TdzzsSourceEnum.TAXTYPE_TDZZSQS.getTaxtype();
    }

    @Override
    protected String getTemplateType() {
        return TdzzsSourceEnum.TAXTYPE_TDZZSQS.getTemplateType();
    }
}
