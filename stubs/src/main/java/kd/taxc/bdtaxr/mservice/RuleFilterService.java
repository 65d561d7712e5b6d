// Stand-in for the shared tax module (kd.taxc.bdtaxr): the rule filter remote service, reached
// through DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleFilterService", ...).
package kd.taxc.bdtaxr.mservice;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * The time filter goes into the caller's filter list in place: the fetch table's date field (its
 * "datastate" field) from the start day to the end of the end day. A table without a date field
 * gets none. Voucher conditions on auxiliary items are kept as written (no account table here).
 */
public class RuleFilterService {

    public void setRuleConfigTimeFilter(RuleTimeFilterDto dto) {
        String dateField = dto.getFieldMap() == null ? null : dto.getFieldMap().get("datastate");
        if (dateField != null && dto.getStartDate() != null && dto.getEndDate() != null) {
            dto.getFilterList().add(new QFilter(dateField, ">=", DateUtils.trunc(dto.getStartDate())));
            dto.getFilterList().add(new QFilter(dateField, "<=", DateUtils.getDayLast(dto.getEndDate())));
        }
    }

    public String setAssgrpConditionJson(String conditionJson) {
        return conditionJson;
    }
}
