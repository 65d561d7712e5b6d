/*
 * Engine model for draft calculation that passes the organization id and the period start and end
 * strings to EngineModel and keeps a DraftDynamicRowDto alongside them so it travels with the
 * model.
 */
package kd.taxc.tcret.common.entity;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public class TcretDraftEngineModel extends EngineModel {

    private DraftDynamicRowDto draftDynamicRowDTO;


    public TcretDraftEngineModel(String orgId, String startDate, String endDate, DraftDynamicRowDto draftDynamicRowDTO) {
        super(orgId, startDate, endDate);
        this.draftDynamicRowDTO = draftDynamicRowDTO;
    }


    public DraftDynamicRowDto getDraftDynamicRowDTO() {
        return draftDynamicRowDTO;
    }

    public void setDraftDynamicRowDTO(DraftDynamicRowDto draftDynamicRowDTO) {
        this.draftDynamicRowDTO = draftDynamicRowDTO;
    }
}
