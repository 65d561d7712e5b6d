// Stand-in for the shared tax module (kd.taxc.bdtaxr): fetched amount summary of one report cell, written from the module's callers.
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RuleFetchCellSummaryDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ruleType;
    private String ruleId;
    private String reportItem;
    private String reportItemName;
    private BigDecimal fetchAmount;
    private BigDecimal amount;
    private BigDecimal adjustAmount;
    private BigDecimal lastAmount;
    private String dynamicUniqueValue;
    private List<RuleFetchCardDto> ruleFetchCardList = new ArrayList<>();

    public RuleFetchCellSummaryDto() {
    }

    public RuleFetchCellSummaryDto(String ruleType, String ruleId, String reportItem, String reportItemName,
            BigDecimal fetchAmount, BigDecimal amount, BigDecimal adjustAmount, BigDecimal lastAmount) {
        this.ruleType = ruleType;
        this.ruleId = ruleId;
        this.reportItem = reportItem;
        this.reportItemName = reportItemName;
        this.fetchAmount = fetchAmount;
        this.amount = amount;
        this.adjustAmount = adjustAmount;
        this.lastAmount = lastAmount;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getReportItem() {
        return reportItem;
    }

    public void setReportItem(String reportItem) {
        this.reportItem = reportItem;
    }

    public String getReportItemName() {
        return reportItemName;
    }

    public void setReportItemName(String reportItemName) {
        this.reportItemName = reportItemName;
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

    public BigDecimal getAdjustAmount() {
        return adjustAmount;
    }

    public void setAdjustAmount(BigDecimal adjustAmount) {
        this.adjustAmount = adjustAmount;
    }

    public BigDecimal getLastAmount() {
        return lastAmount;
    }

    public void setLastAmount(BigDecimal lastAmount) {
        this.lastAmount = lastAmount;
    }

    public String getDynamicUniqueValue() {
        return dynamicUniqueValue;
    }

    public void setDynamicUniqueValue(String dynamicUniqueValue) {
        this.dynamicUniqueValue = dynamicUniqueValue;
    }

    public List<RuleFetchCardDto> getRuleFetchCardList() {
        return ruleFetchCardList;
    }

    public void setRuleFetchCardList(List<RuleFetchCardDto> ruleFetchCardList) {
        this.ruleFetchCardList = ruleFetchCardList;
    }
}
