/*
 * Mutable carrier for the inputs of one accrual calculation: the declaring and accounting
 * organization ids, tax type, accrual plan, tax-period bounds, accrual date, template type,
 * category, cycle, isxxwlqy and a CodeRuleRecycleDto. Every field starts null and is reached only
 * through a plain getter and setter, with no validation, defaults or derived values, so callers
 * must fill whatever the consuming code reads.
 */
package kd.taxc.tcret.common.entity;

import java.util.Date;

import kd.taxc.bdtaxr.common.dto.CodeRuleRecycleDto;

public class AccrualCalcDto {
    private String category;

    private String billNo;

    /**
     * Boxed Long ids stay null until set, so code that unboxes them to long throws
     * NullPointerException on an unfilled DTO.
     */
    private Long orgId;//申报主体-q

    private Long accountOrgId;//核算主体-q

    private Long taxType;//税种
    private String templateType;//模版类型-q

    private Long accrualPlan;//计提方案

    /**
     * Nothing checks that skssqq falls on or before skssqz; the setters store the given Date
     * references, so later changes to those Date objects show through here.
     */
    private Date skssqq;//税款所属期起
    private Date skssqz;//税款所属期止
    private Date accrualDate;//所属计提日期-q

    /**
     * Held by reference; the getter hands back that same object.
     */
    private CodeRuleRecycleDto codeRuleRecycleDto;//编码回收dto

    /**
     * Free-form strings with no checked set of values.
     */
    private String cycle;
    private String isxxwlqy;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCycle() {
        return cycle;
    }

    public void setCycle(String cycle) {
        this.cycle = cycle;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getAccountOrgId() {
        return accountOrgId;
    }

    public void setAccountOrgId(Long accountOrgId) {
        this.accountOrgId = accountOrgId;
    }

    public Long getTaxType() {
        return taxType;
    }

    public void setTaxType(Long taxType) {
        this.taxType = taxType;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Long getAccrualPlan() {
        return accrualPlan;
    }

    public void setAccrualPlan(Long accrualPlan) {
        this.accrualPlan = accrualPlan;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }

    public Date getAccrualDate() {
        return accrualDate;
    }

    public void setAccrualDate(Date accrualDate) {
        this.accrualDate = accrualDate;
    }

    public CodeRuleRecycleDto getCodeRuleRecycleDto() {
        return codeRuleRecycleDto;
    }

    public String getIsxxwlqy() {
        return isxxwlqy;
    }

    public void setIsxxwlqy(String isxxwlqy) {
        this.isxxwlqy = isxxwlqy;
    }

    public void setCodeRuleRecycleDto(CodeRuleRecycleDto codeRuleRecycleDto) {
        this.codeRuleRecycleDto = codeRuleRecycleDto;
    }
}
