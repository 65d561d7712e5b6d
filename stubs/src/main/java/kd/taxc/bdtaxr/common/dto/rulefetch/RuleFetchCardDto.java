// Stand-in for the shared tax module (kd.taxc.bdtaxr): one rule's fetched amounts within a cell summary, written from the module's callers.
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RuleFetchCardDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cardName;
    private String ruleId;
    private String ruleName;
    private Long orgId;
    private BigDecimal adjustAmount;
    private BigDecimal fetchAmount;
    private BigDecimal amount;
    private String remark;
    private List<RuleFetchDetailDto> ruleFetchDetailList = new ArrayList<>();

    public RuleFetchCardDto() {
    }

    public RuleFetchCardDto(String cardName, String ruleId, String ruleName, Long orgId, BigDecimal adjustAmount,
            BigDecimal fetchAmount, BigDecimal amount, String remark) {
        this.cardName = cardName;
        this.ruleId = ruleId;
        this.ruleName = ruleName;
        this.orgId = orgId;
        this.adjustAmount = adjustAmount;
        this.fetchAmount = fetchAmount;
        this.amount = amount;
        this.remark = remark;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public BigDecimal getAdjustAmount() {
        return adjustAmount;
    }

    public void setAdjustAmount(BigDecimal adjustAmount) {
        this.adjustAmount = adjustAmount;
    }

    public BigDecimal getFetchAmount() {
        return fetchAmount;
    }

    public void setFetchAmount(BigDecimal fetchAmount) {
        this.fetchAmount = fetchAmount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setRuleFetchDetailList(List<RuleFetchDetailDto> ruleFetchDetailList) {
        this.ruleFetchDetailList = ruleFetchDetailList;
    }
}
