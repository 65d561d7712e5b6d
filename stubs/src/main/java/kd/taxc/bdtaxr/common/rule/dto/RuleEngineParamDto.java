// Stand-in for the shared tax module (kd.taxc.bdtaxr): what a rule-engine fetch runs with.
package kd.taxc.bdtaxr.common.rule.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class RuleEngineParamDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long orgId;
    private Long taxCategoryId;
    private Date startDate;
    private Date endDate;
    private Long templateId;
    private QFilter ruleFilter;
    private List<Long> ruleIds;
    private Map<String, Object> customParams;

    public RuleEngineParamDto(Long orgId, Long taxCategoryId, Date startDate, Date endDate, Long templateId, QFilter ruleFilter,
            List<Long> ruleIds, Map<String, Object> customParams) {
        this.orgId = orgId;
        this.taxCategoryId = taxCategoryId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.templateId = templateId;
        this.ruleFilter = ruleFilter;
        this.ruleIds = ruleIds;
        this.customParams = customParams;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getTaxCategoryId() {
        return taxCategoryId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public QFilter getRuleFilter() {
        return ruleFilter;
    }

    public List<Long> getRuleIds() {
        return ruleIds;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
