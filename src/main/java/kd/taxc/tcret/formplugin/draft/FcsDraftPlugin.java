/*
 * Picks the field list that a property-tax or land-use-tax draft copies from its source details,
 * then hands the draft computation to the base class. Both overrides first resolve the draft's tax
 * type by matching the entity name against the draft that TcretTypeEnum gives for each FcsTypeEnum
 * value. When no type matches, the tax category is null and no details are computed.
 */
package kd.taxc.tcret.formplugin.draft;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.enums.TcretTypeEnum;

/**
 * 房产税（从价、从租）、城镇土地使用税计税底稿
 * <p>
 * Bound to the three drafts tcret_fcs_price_taxdraft, tcret_fcs_hire_taxdraft and
 * tcret_tds_taxdraft. The draft's tax type is the one TcretTypeEnum gives that draft entity; the
 * base class does the rest. Each entry row copies the listed fields of its source detail.
 */
public class FcsDraftPlugin extends AbstractDraftPlugin {

    private static final String PRICE_FIELDS = "number,name,skssqq,skssqz,taxlimit,taxbasis,taxrate,currentpayable,currentjmamount";

    private static final String HIRE_FIELDS = "number,name,skssqq,skssqz,taxlimit,currental,taxrate,currentpayable,currentjmamount";

    private static final String TDS_FIELDS = "number,name,skssqq,skssqz,taxlimit,landlevel,occupylandarea,taxbasis,taxstandard,currentpayable,currentjmamount";

    @Override
    public Long getBaseTaxCategory() {
        FcsTypeEnum type = getFcsType();
        return type == null ? null : type.getTaxCategory();
    }

    @Override
    public void calcDraftDetails(DynamicObject draftObj, DynamicObject taxorg, Long taxofficeId, Date collectionDate) {
        FcsTypeEnum type = getFcsType();
        if (type == null) {
            return;
        }
        // The TDS type adds land level, occupied area and tax standard. The hire type uses rental
        // income in place of the tax basis. Every other type, including price, falls back to the
        // price fields.
        String selectField = FcsTypeEnum.TDS == type ? TDS_FIELDS
                : FcsTypeEnum.FCS_BY_HIRE == type ? HIRE_FIELDS : PRICE_FIELDS;
        calcDraftDetails(draftObj, taxorg, taxofficeId, collectionDate, type.getType(), selectField);
    }

    /**
     * 当前底稿实体对应的税种，非房土两税底稿时为 null。
     */
    private FcsTypeEnum getFcsType() {
        String entityName = getEntityName();
        // The enum values are scanned in declaration order and the first match is returned. A null
        // entity name matches nothing, so the result is null.
        for (FcsTypeEnum type : FcsTypeEnum.values()) {
            if (entityName != null && entityName.equals(TcretTypeEnum.getDraftByType(type.getType()))) {
                return type;
            }
        }
        return null;
    }
}
