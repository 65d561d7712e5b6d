/*
 * Rule-fetch detail extended with the declaring organization, accounting organization, dimension,
 * field key, dimension plan and rule id. Its copying constructor lifts the common fetch settings
 * from a plain RuleFetchDetailDto, after which callers fill the extra fields through setters.
 */
package kd.taxc.tcret.common.entity;

import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchDetailDto;

public class TcretRuleFetchDetailDto extends RuleFetchDetailDto {
    /**
     * 申报主体
     */
    private String taxorg;
    /**
     * 核算主体
     */
    private String accountOrg;

    /**
     * 维度
     */
    private String demension;

    private String fieldKey;
    /**
     * 维度方案
     */
    private Long dimensionplan = 0L;
    private String ruleId;
    /**
     * Copies sixteen inherited properties one by one through setters; any other inherited property
     * and all fields declared here keep their defaults, leaving dimensionplan at 0 and the rest
     * null. A null detailDto throws NullPointerException at the first getter.
     */
    public TcretRuleFetchDetailDto(RuleFetchDetailDto detailDto){
        this.setFetchDirection(detailDto.getFetchDirection());
        this.setFetchType(detailDto.getFetchType());
        this.setFetchAmount(detailDto.getFetchAmount());
        this.setOriginAmount(detailDto.getOriginAmount());
        this.setAbsolute(detailDto.getAbsolute());
        this.setFilterCondition(detailDto.getFilterCondition());
        this.setConditionJson(detailDto.getConditionJson());
        this.setAdvancedconfjson(detailDto.getAdvancedconfjson());
        this.setSummaryId(detailDto.getSummaryId());
        this.setCardId(detailDto.getCardId());
        this.setAmountType(detailDto.getAmountType());
        this.setAmountField(detailDto.getAmountField());
        this.setDataSource(detailDto.getDataSource());
        this.setBizName(detailDto.getBizName());
        this.setSkssqz(detailDto.getSkssqz());
        this.setSkssqq(detailDto.getSkssqq());

    }

    /**
     * Leaves every field at its default, for callers that set values one at a time.
     */
    public TcretRuleFetchDetailDto() {

    }

    public Long getDimensionplan() {
        return dimensionplan;
    }

    public void setDimensionplan(Long dimensionplan) {
        this.dimensionplan = dimensionplan;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getAccountOrg() {
        return accountOrg;
    }

    public void setAccountOrg(String accountOrg) {
        this.accountOrg = accountOrg;
    }

    public String getDemension() {
        return demension;
    }

    public void setDemension(String demension) {
        this.demension = demension;
    }

    public String getTaxorg() {
        return taxorg;
    }

    public void setTaxorg(String taxorg) {
        this.taxorg = taxorg;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }
}
