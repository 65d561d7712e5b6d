// Stand-in for the shared tax module's remote rule filter service (taxc.bdtaxr.RuleFilterService),
// reached through DispatchServiceHelper: adds a fetch's time filters from the fetch table's state fields.
package kd.bos.host.services.bdtaxr;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;

public class RuleFilterService {
    /**
     * The table's date field (datastate) within the period, whole days; else its year and month
     * fields (yearstate, monthstate) within the period's months. Nothing without such fields.
     */
    public void setRuleConfigTimeFilter(RuleTimeFilterDto dto) {
        Map<String, String> fields = dto.getFieldMap();
        Date start = dto.getStartDate();
        Date end = dto.getEndDate();
        if (fields == null || start == null || end == null) {
            return;
        }
        String date = fields.get("datastate");
        if (date != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(end);
            c.add(Calendar.DAY_OF_MONTH, 1);
            dto.getFilterList().add(new QFilter(date, ">=", start).and(new QFilter(date, "<", c.getTime())));
            return;
        }
        String year = fields.get("yearstate");
        String month = fields.get("monthstate");
        if (year != null) {
            Calendar s = Calendar.getInstance();
            s.setTime(start);
            Calendar e = Calendar.getInstance();
            e.setTime(end);
            dto.getFilterList().add(new QFilter(year, "=", s.get(Calendar.YEAR)));
            if (month != null) {
                dto.getFilterList().add(new QFilter(month, ">=", s.get(Calendar.MONTH) + 1)
                        .and(new QFilter(month, "<=", e.get(Calendar.MONTH) + 1)));
            }
        }
    }

    /** The condition as given: the stand-in keeps no assistant-accounting groups to rewrite. */
    public String setAssgrpConditionJson(String conditionJson) {
        return conditionJson;
    }
}
