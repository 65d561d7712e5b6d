// Stand-in for the shared tax module (kd.taxc.bdtaxr): request to generate an accrual draft, written from the module's callers.
package kd.taxc.bdtaxr.common.vo;

import java.io.Serializable;
import java.util.Date;

public class AccrualRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String category;
    private String orgId;
    private Date skssqq;
    private Date skssqz;
    private Date accrualDate;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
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
}
