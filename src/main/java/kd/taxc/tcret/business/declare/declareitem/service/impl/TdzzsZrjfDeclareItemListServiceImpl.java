/*
 * Plugs tax type tdzzszrjf and template type latzrjf into the inherited abstract declare-item list
 * service.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

public class TdzzsZrjfDeclareItemListServiceImpl extends AbstractTdzzsDeclareItemListServiceImpl {

    @Override
    protected String getTaxType() {
        return "tdzzszrjf";
    }

    @Override
    protected String getTemplateType() {
        return "latzrjf";
    }
}
