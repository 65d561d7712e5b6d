/*
 * Binds the generic land VAT engine to its 预征 variant. Both keys come from the same enum constant,
 * so the mapping's tax type and the mapped declarations' template type stay paired.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import kd.taxc.tcret.common.enums.TdzzsSourceEnum;

/**
 * 土地增值税（预征）申报引擎：maps the audited latyj declarations of the period to the
 * declaration. Supplies only the tax type and template type keys
 * (TdzzsSourceEnum.TAXTYPE_TDZZSYJ); all processing is inherited.
 */
public class TdzzsYjEngineServiceImpl extends AbstractTdzzsEngineServiceImpl {
    @Override
    protected String getTaxType() {
        return TdzzsSourceEnum.TAXTYPE_TDZZSYJ.getTaxtype();
    }

    @Override
    protected String getTemplateType() {
        return TdzzsSourceEnum.TAXTYPE_TDZZSYJ.getTemplateType();
    }
}
