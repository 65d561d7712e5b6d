/*
 * Maps each clearing operation key to the status it moves a record into and to localized names for
 * both. getByOperateKey turns an operation key into its constant by a linear scan.
 */
package kd.taxc.tcret.common.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum ClaerOperateEnum {

    /**
     * Each constant builds operateName and targetStatusName from the same text and resource key,
     * so both name getters return the same wording.
     */
    wtj("clearset_unsubmit", "unsubmit", new MultiLangEnumBridge("未提交", "ClaerOperateEnum_0", "taxc-tcret"), new MultiLangEnumBridge("未提交", "ClaerOperateEnum_0", "taxc-tcret")),
    qsz("clearset_clearing", "clearing", new MultiLangEnumBridge( "清算中", "ClaerOperateEnum_1", "taxc-tcret"), new MultiLangEnumBridge( "清算中", "ClaerOperateEnum_1", "taxc-tcret")),
    yqs("clearset_cleared", "cleared", new MultiLangEnumBridge( "已清算", "ClaerOperateEnum_2", "taxc-tcret"), new MultiLangEnumBridge( "已清算", "ClaerOperateEnum_2", "taxc-tcret"));

    private String operateKey;
    private String targetStatus;
    private MultiLangEnumBridge operateName;
    private MultiLangEnumBridge targetStatusName;


    ClaerOperateEnum(String operateKey, String targetStatus, MultiLangEnumBridge operateName, MultiLangEnumBridge targetStatusName) {
        this.operateKey = operateKey;
        this.targetStatus = targetStatus;
        this.operateName = operateName;
        this.targetStatusName = targetStatusName;

    }

    /**
     * Returns the first constant whose operateKey equals key, or null for an unknown or null key,
     * so callers must check for null.
     */
    public static ClaerOperateEnum getByOperateKey(String key) {
        for (ClaerOperateEnum value : ClaerOperateEnum.values()) {
            if (value.getOperateKey().equals(key)) {
                return value;
            }
        }
        return null;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getTargetStatus() {
        return targetStatus;
    }

    public String getOperateName() {
        return operateName.getDescription();
    }

    public String getTargetStatusName() {
        return targetStatusName.getDescription();
    }
}
