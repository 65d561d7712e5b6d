// Stand-in for the shared tax module (kd.taxc.bdtaxr): what the rule engine service is asked to fetch, written from the module's callers.
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class RuleEngineDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long taxOrgId;
    private Long orgId;
    private Date startDate;
    private Date endDate;
    private String serialNo;
    private Map<String, Object> customParams;
    /** The rule setting rows to fetch for. */
    private DynamicObjectCollection ruleSettings;
    private Long taxCategoryId;
    private String taxaccountserialno;
    private Boolean enableGroupByMappingField = Boolean.FALSE;

    public RuleEngineDto(Long taxOrgId, Long orgId, Date startDate, Date endDate, String serialNo,
            Map<String, Object> customParams, DynamicObjectCollection ruleSettings) {
        this.taxOrgId = taxOrgId;
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.serialNo = serialNo;
        this.customParams = customParams == null ? new HashMap<String, Object>() : customParams;
        this.ruleSettings = ruleSettings;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public DynamicObjectCollection getRuleSettings() {
        return ruleSettings;
    }

    public void setTaxCategoryId(Long taxCategoryId) {
        this.taxCategoryId = taxCategoryId;
    }

    public void setTaxaccountserialno(String taxaccountserialno) {
        this.taxaccountserialno = taxaccountserialno;
    }

    public void setEnableGroupByMappingField(Boolean enableGroupByMappingField) {
        this.enableGroupByMappingField = enableGroupByMappingField;
    }
}
