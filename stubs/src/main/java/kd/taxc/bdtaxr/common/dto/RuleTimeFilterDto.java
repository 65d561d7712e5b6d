// Stand-in for the shared tax module (kd.taxc.bdtaxr): what the rule filter service needs to add a fetch's time filters, written from the module's callers.
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/** filterList is the caller's live list: the service adds its time filters to it. */
public class RuleTimeFilterDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String advancedConf;
    private Date startDate;
    private Date endDate;
    private List<QFilter> filterList;
    private String fieldSubName;
    /** The fetch table's state fields (RuleConfigUtils.get): orgstate, datastate, yearstate, monthstate. */
    private Map<String, String> fieldMap;
    private String entryName;

    public RuleTimeFilterDto(String advancedConf, Date startDate, Date endDate, List<QFilter> filterList,
            String fieldSubName, Map<String, String> fieldMap, String entryName) {
        this.advancedConf = advancedConf;
        this.startDate = startDate;
        this.endDate = endDate;
        this.filterList = filterList;
        this.fieldSubName = fieldSubName;
        this.fieldMap = fieldMap;
        this.entryName = entryName;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public List<QFilter> getFilterList() {
        return filterList;
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }
}
