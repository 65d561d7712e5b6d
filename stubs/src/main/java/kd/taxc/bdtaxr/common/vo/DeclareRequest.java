// Stand-in for the shared tax module (kd.taxc.bdtaxr): request to generate declarations, written from the module's callers.
package kd.taxc.bdtaxr.common.vo;

import java.io.Serializable;
import java.util.Date;

public class DeclareRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String orgId;
    private Date executeTime;
    private Long taxauthority;
    private Boolean combineDeclare;
    /** Comma-separated tax categories, or blank for all. */
    private String taxcatetory;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Date getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(Date executeTime) {
        this.executeTime = executeTime;
    }

    public Long getTaxauthority() {
        return taxauthority;
    }

    public void setTaxauthority(Long taxauthority) {
        this.taxauthority = taxauthority;
    }

    public Boolean getCombineDeclare() {
        return combineDeclare;
    }

    public void setCombineDeclare(Boolean combineDeclare) {
        this.combineDeclare = combineDeclare;
    }

    public String getTaxcatetory() {
        return taxcatetory;
    }

    public void setTaxcatetory(String taxcatetory) {
        this.taxcatetory = taxcatetory;
    }
}
