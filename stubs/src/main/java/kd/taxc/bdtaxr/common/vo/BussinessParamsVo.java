// Stand-in for the shared tax module (kd.taxc.bdtaxr): what the declaration framework hands a fetch-data plug-in, written from the module's callers.
package kd.taxc.bdtaxr.common.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** extendParams carries keys such as sbbid (Long), declaremonth, taxlimit, templateType, taxauthority, customEvent. */
public class BussinessParamsVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String orgId;
    private Date startDate;
    private Date endDate;
    private Map<String, Object> extendParams = new HashMap<>();

    public BussinessParamsVo() {
    }

    public BussinessParamsVo(String orgId, Date startDate, Date endDate, Map<String, Object> extendParams) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
        setExtendParams(extendParams);
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /** Never null. */
    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams == null ? new HashMap<String, Object>() : extendParams;
    }
}
