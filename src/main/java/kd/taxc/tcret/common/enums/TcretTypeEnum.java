/*
 * Resolves a declaration tax type code to its draft entity, and to the editing entity of the
 * source details that a draft refers to. getByType is the gate: a code without a draft gives null
 * from both public methods. The editing entity comes from the vehicle and vessel enum first,
 * otherwise from the house and land enum. Each is then mapped to its edit-status entity through
 * EntityMappingUtils.
 */
package kd.taxc.tcret.common.enums;

import kd.bos.bill.OperationStatus;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;

/**
 * 计税底稿类型：按申报项目税种类型找到计税底稿实体及其引用的税源明细（_tp）实体。
 * <p>
 * A draft (org, taxoffice, collectiondate, entryentity.sourcedetailid / xgmsourcedetailid, and
 * sourcetype for vehicle and vessel tax) points at source-detail rows that the declaration engines
 * built in the editing copy of the tax's summary entity: FcsTypeEnum.getEntityName for the house
 * and land taxes, CcsTypeEnum.getEntityName for vehicle and vessel tax. Only the tax types listed
 * here have drafts; the vehicle and vessel draft holds both of its types, told apart by
 * sourcetype.
 */
public enum TcretTypeEnum {

    FCS_PRICE("fcscj", "tcret_fcs_price_taxdraft"),
    FCS_HIRE("fcscz", "tcret_fcs_hire_taxdraft"),
    FCS_TDS("cztdsys", "tcret_tds_taxdraft"),
    CCS_CL("ccscl", "tcret_ccs_taxdraft"),
    CCS_CB("ccscb", "tcret_ccs_taxdraft");

    /**
     * 申报项目税种类型
     */
    private final String taxtype;

    /**
     * 计税底稿实体
     */
    private final String draftEntity;

    TcretTypeEnum(String taxtype, String draftEntity) {
        this.taxtype = taxtype;
        this.draftEntity = draftEntity;
    }

    /**
     * Draft entity of the tax type, or null when the tax type has no draft.
     */
    public static String getDraftByType(String taxtype) {
        TcretTypeEnum type = getByType(taxtype);
        return type == null ? null : type.draftEntity;
    }

    /**
     * The editing (_tp) entity of the source details that the tax type's draft refers to, or null
     * when the tax type has no draft.
     */
    public static String getEntityNameTpByType(String taxtype) {
        // This check comes first, so a code that FcsTypeEnum or CcsTypeEnum knows but this enum
        // does not list still returns null.
        if (getByType(taxtype) == null) {
            return null;
        }
        // Example: "ccscb" matches CCSCB, so its detail entity is mapped. "fcscz" gives null here
        // and falls through to the loop below.
        CcsTypeEnum ccsType = CcsTypeEnum.getByTaxType(taxtype);
        if (ccsType != null) {
            return EntityMappingUtils.getEntityName(OperationStatus.EDIT, ccsType.getEntityName());
        }
        for (FcsTypeEnum fcsType : FcsTypeEnum.values()) {
            if (fcsType.getType().equals(taxtype)) {
                return EntityMappingUtils.getEntityName(OperationStatus.EDIT, fcsType.getEntityName());
            }
        }
        // Reached only by a code listed here that has no match in either enum.
        return null;
    }

    private static TcretTypeEnum getByType(String taxtype) {
        for (TcretTypeEnum value : values()) {
            if (value.taxtype.equals(taxtype)) {
                return value;
            }
        }
        return null;
    }
}
