/*
 * Binds the generic land VAT engine to its 尾盘 variant. Both keys come from the same enum constant,
 * so the mapping's tax type and the mapped declarations' template type stay paired.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import kd.taxc.tcret.common.enums.TdzzsSourceEnum;

/**
 * 土地增值税（尾盘）申报引擎：maps the audited latwp declarations of the period to the
 * declaration. Supplies only the tax type and template type keys
 * (TdzzsSourceEnum.TAXTYPE_TDZZSWP); all processing is inherited.
 */
public class TdzzsEngineServiceImpl extends AbstractTdzzsEngineServiceImpl {
    @Override
    protected String getTaxType() {
        return TdzzsSourceEnum.TAXTYPE_TDZZSWP.getTaxtype();
    }

    @Override
    protected String getTemplateType() {
        return TdzzsSourceEnum.TAXTYPE_TDZZSWP.getTemplateType();
    }
}
