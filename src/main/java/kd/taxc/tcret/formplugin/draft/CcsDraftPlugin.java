/*
 * Calculates the detail rows of a vehicle and vessel tax draft. calcDraftDetails resolves the
 * draft's source type to a CcsTypeEnum and passes its tax type and the select fields to the base
 * class. The base class fills the entries through setValue, and this class's setValue override
 * then recomputes ybtse on each entry.
 */
package kd.taxc.tcret.formplugin.draft;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tcret.common.constant.TcretDraftConstant;
import kd.taxc.tcret.common.enums.CcsTypeEnum;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;

/**
 * 车船税计税底稿（tcret_ccs_taxdraft）
 * <p>
 * The draft's sourcetype (ccscl vehicles, ccscb vessels) is the tax type it calculates; without
 * one nothing is calculated. The vehicle and vessel rows carry ynse and jmse rather than
 * currentpayable and currentjmamount, so each entry's ybtse is set to ynse - jmse after the base
 * class has filled it.
 */
public class CcsDraftPlugin extends AbstractDraftPlugin {

    /**
     * ynse and jmse must stay in this list, because setValue reads them from every detail.
     */
    private static final String SELECT_FIELDS = "ccsbdm,ccpzdm,cclx,cczcrq,zxrq,skssqq,skssqz,taxbasis,taxrate,ynse,jmse";

    @Override
    public Long getBaseTaxCategory() {
        // The base tax category is always resolved through the vehicle type, vessel drafts
        // included.
        return TcretTaxTypeEnum.getBaseTaxIdByTaxtype(CcsTypeEnum.CCSCL.getType());
    }

    @Override
    public void calcDraftDetails(DynamicObject draftObj, DynamicObject taxorg, Long taxofficeId, Date collectionDate) {
        CcsTypeEnum type = CcsTypeEnum.getByTaxType(draftObj.getString(TcretDraftConstant.DRAFT_SOURCETYPE));
        if (type == null) {
            return;
        }
        calcDraftDetails(draftObj, taxorg, taxofficeId, collectionDate, type.getType(), SELECT_FIELDS);
    }

    @Override
    protected void setValue(DynamicObjectCollection detailList, List<DynamicObject> sourceDetailList, String selectField) {
        super.setValue(detailList, sourceDetailList, selectField);
        for (DynamicObject detail : detailList) {
            // For example, ynse 480.00 and jmse 240.00 give a ybtse of 240.00.
            detail.set(TcretDraftConstant.DRAFT_YBTSE, detail.getBigDecimal("ynse").subtract(detail.getBigDecimal("jmse")));
        }
    }
}
