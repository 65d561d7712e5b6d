/*
 * Request object for draft work that adds to what BaseDto<Long, Date> holds the draft purpose,
 * taxpayer type, template type, a tax type kept as a dictionary string rather than an id, a policy
 * DynamicObject and selected water-source rows. Each field is set and read through plain accessors
 * with no checks.
 */
package kd.taxc.tcret.common.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 底稿请求dto
 */
public class DraftDto extends BaseDto<Long, Date> {
    /**
     * 底稿用途
     */
    private String draftPurpose;

    /**
     * 纳税人类型
     */
    private String taxPayerType;
    /**
     * 税种:数据字典
     */
    private String taxType;
    /**
     * 模板类型
     */
    private String templateType;

    /**
     * 政策实体对象
     */
    private DynamicObject policyDynObj;

    /**
     * 水源地-信息表 选择的数据
     */
    private DynamicObjectCollection waterSourceInfo;

    /**
     * Returns the stored collection itself, null until set, so edits made through it change this
     * DTO.
     */
    public DynamicObjectCollection getWaterSourceInfo() {
        return waterSourceInfo;
    }

    public void setWaterSourceInfo(DynamicObjectCollection waterSourceInfo) {
        this.waterSourceInfo = waterSourceInfo;
    }

    public DynamicObject getPolicyDynObj() {
        return policyDynObj;
    }

    /**
     * Stores the reference it is given, so the caller and this DTO share one DynamicObject.
     */
    public void setPolicyDynObj(DynamicObject policyDynObj) {
        this.policyDynObj = policyDynObj;
    }

    public String getDraftPurpose() {
        return draftPurpose;
    }

    public void setDraftPurpose(String draftPurpose) {
        this.draftPurpose = draftPurpose;
    }

    public String getTaxPayerType() {
        return taxPayerType;
    }

    public void setTaxPayerType(String taxPayerType) {
        this.taxPayerType = taxPayerType;
    }

    public String getTaxType() {
        return taxType;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }
}
