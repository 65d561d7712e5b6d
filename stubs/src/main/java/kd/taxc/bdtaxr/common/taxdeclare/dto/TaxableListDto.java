// Stand-in for the shared tax module (kd.taxc.bdtaxr): one row of the taxable list (what an org
// must declare in a month), with the list's status values.
package kd.taxc.bdtaxr.common.taxdeclare.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TaxableListDto implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Declaration not yet prepared. */
    public static final String DECLARESTATUS_WBZ = "wbz";
    /** Not paid. */
    public static final String PAYSTATUS_WJK = "unpaid";
    /** No draft needed. */
    public static final String DRAFTSTATUS_WXBZ = "wxbz";

    private Long org;
    private Long taxauthority;
    private Long taxcatetory;
    private Date skssqq;
    private Date skssqz;
    private Date month;
    private Date deadline;

    /** The fields by name: org, taxauthority, taxcatetory, skssqq, skssqz, month, deadline. */
    public Map<String, Object> transformToMap() {
        Map<String, Object> map = new HashMap<>(16);
        map.put("org", org);
        map.put("taxauthority", taxauthority);
        map.put("taxcatetory", taxcatetory);
        map.put("skssqq", skssqq);
        map.put("skssqz", skssqz);
        map.put("month", month);
        map.put("deadline", deadline);
        return map;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public void setTaxauthority(Long taxauthority) {
        this.taxauthority = taxauthority;
    }

    public void setTaxcatetory(Long taxcatetory) {
        this.taxcatetory = taxcatetory;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }

    public void setMonth(Date month) {
        this.month = month;
    }

    public void setDeadline(Date deadline) {
        this.deadline = deadline;
    }
}
