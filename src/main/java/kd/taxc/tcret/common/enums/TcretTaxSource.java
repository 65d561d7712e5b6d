/*
 * Links each periodic environmental-protection and stamp-duty source code to the entity holding
 * its source records, read through getEntryEntity. YHSAC and YHSAQ give the same entity, so
 * mapping an entity back to a single constant is not possible.
 */
package kd.taxc.tcret.common.enums;

import kd.taxc.tcret.common.constant.SourceEntityConstant;

/**
 * 税源类型与其税源实体的对应关系。
 * The constant names follow the declaration taxtype codes (hbsaq, yhsac, yhsaq). The entity ids
 * are the ones SourceEntityConstant already holds, so both places stay in step.
 */
public enum TcretTaxSource {

    /**
     * 环境保护税（按期）：大气、水污染物税源采集
     */
    HBSAQ(SourceEntityConstant.ENTITY_HBS_SDQ),
    /**
     * 印花税（按次）税源
     */
    YHSAC(SourceEntityConstant.ENTITY_YHS_INFO),
    /**
     * 印花税（按期）税源；按次与按期共用同一税源实体，由申报期限类型区分
     */
    YHSAQ(SourceEntityConstant.ENTITY_YHS_INFO);

    private final String entryEntity;

    TcretTaxSource(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    /**
     * 税源实体标识
     */
    public String getEntryEntity() {
        return entryEntity;
    }
}
