// Stand-in for the shared tax module (kd.taxc.bdtaxr): engine run parameters, written from the module's callers.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Org id and period dates ("yyyy-MM-dd") as text, plus a free map of custom values. */
public class EngineModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String orgId;
    private String startDate;
    private String endDate;
    private Map<String, Object> custom = new HashMap<>(16);

    public EngineModel() {
    }

    public EngineModel(String orgId, String startDate, String endDate) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public void addCustom(String key, Object value) {
        custom.put(key, value);
    }

    public Object getCustomValue(String key) {
        return custom.get(key);
    }

    /** A custom value, cast to what the caller expects. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(String key) {
        return (T) custom.get(key);
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public Map<String, Object> getCustom() {
        return custom;
    }

    public void setCustom(Map<String, Object> custom) {
        this.custom = custom;
    }
}
