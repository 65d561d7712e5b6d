/*
 * Gives the inherited engine its fixed tax type and template type keys.
 */
package kd.taxc.tcret.business.declare.engine.impl;

public class TdzzsZrjfEngineServiceImpl extends AbstractTdzzsEngineServiceImpl {
    @Override
    protected String getTaxType() {
        return "tdzzszrjf";
    }

    @Override
    protected String getTemplateType() {
        return "latzrjf";
    }
}
