/*
 * Holds static query and calculation helpers used by TdzzsBatchAddTask. loadClearUnit supplies the
 * clearing-unit row that gives permethod. getAmount sums a room's receipts for the period. getJzyj
 * turns that sum into the jzyj base, and getRate looks up the prepayment rate applied to it. None
 * of the helpers keeps state between calls apart from the fixed enumMapping.
 */
package kd.taxc.tcret.business.account;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class TdzzsPreService {

    /**
     * Maps swyt values to building-type numbers compared in getRate; any swyt not listed maps to
     * null and never matches a row.
     */
    private static final Map<String, String> enumMapping = new HashMap<String, String>() {
        {
            put("normal_house", "LVAT-fclx-01");
            put("un_normal_house", "LVAT-fclx-02");
            put("un_house", "LVAT-fclx-03");
        }
    };


    /**
     * applyrate must be non-null because equals is called on it. For jzzs with "nine", bqysk 10900
     * gives 10900 / 1.09 = 10000.00, × 0.03 = 300.00, and the result is 10600.00. For jxxs the
     * same input returns 10000.00, and any other permethod, null included, returns zero.
     */
    public static BigDecimal getJzyj(String permethod, String applyrate, BigDecimal bqysk) {
        BigDecimal rate = applyrate.equals("nine") ? new BigDecimal("0.09")
                : applyrate.equals("five") ? new BigDecimal("0.05") : BigDecimal.ZERO;
        if ("jzzs".equals(permethod)) {
            BigDecimal yjzzs = bqysk.divide(BigDecimal.ONE.add(rate), 2, BigDecimal.ROUND_HALF_UP)
                .multiply(new BigDecimal("0.03")).setScale(2, BigDecimal.ROUND_HALF_UP);
            return bqysk.subtract(yjzzs);
        } else if ("jxxs".equals(permethod)) {
            return bqysk.divide(BigDecimal.ONE.add(rate), 2, BigDecimal.ROUND_HALF_UP);
        }
        return BigDecimal.ZERO;
    }

    /**
     * When istax is true, jsyt selects the building type; otherwise swyt does. A missing
     * prepaymentinfo collection or a null start or end returns zero, as does finding no matching
     * row.
     */
    public static BigDecimal getRate(DynamicObject dynamicObject, Boolean istax, Date start, Date end, String swyt,
        String jsyt) {
        DynamicObjectCollection prepaymentinfo =
            dynamicObject.getDynamicObjectCollection("prepaymentinfo");
        if (CollectionUtils.isEmpty(prepaymentinfo) || start == null || end == null)
            return BigDecimal.ZERO;
        // first prepayment row whose building type matches and whose validity covers the period
        Optional<DynamicObject> first = prepaymentinfo.stream().filter(s -> {
            String buildingtype = s.getDynamicObject("buildingtype").getString("number");
            Date expirationstart = s.getDate("expirationstart");
            Date expirationend = s.getDate("expirationend");
            Boolean match = istax ? buildingtype.equals(enumMapping.get(jsyt))
                : buildingtype.equals(enumMapping.get(swyt));
            // A row must start on or before the period start and end on or after the period end;
            // an empty end counts as open-ended.
            return match && expirationstart != null && !expirationstart.after(start)
                && (expirationend == null || !expirationend.before(end));
        }).findFirst();

        if (first.isPresent()) {
            BigDecimal prelevyrate = first.get().getBigDecimal("prelevyrate");
            return prelevyrate;
        }

        return BigDecimal.ZERO;

    }

    /**
     * The query flattens yjwhentryentity, giving one result per entry row of the unit, and the
     * first covering row in result order wins. A row starting on the period start with no end
     * qualifies; a row ending one day before the period end does not.
     */
    public static Optional<DynamicObject> loadClearUnit(Long zzsProjectId, Date start, Date end) {

        String selectFields =
            "yjwhentryentity.yxqq as yxqq,yjwhentryentity.yxqz as yxqz,yjwhentryentity.yzjzyjqdff as yzjzyjqdff";
        DynamicObjectCollection query =
            QueryServiceHelper.query("tdm_tdzzs_clearing_unit", selectFields,
                new QFilter[] {new QFilter("id", QCP.equals, zzsProjectId)});

        if (CollectionUtils.isEmpty(query))
            return Optional.empty();

        Optional<DynamicObject> first = query.stream().filter(s -> {
            Date yxqq = s.getDate("yxqq");
            Date yxqz = s.getDate("yxqz");
            // the validity range must cover the whole period; an empty end means open-ended
            return yxqq != null && !yxqq.after(start) && (yxqz == null || !yxqz.before(end));
        }).findFirst();

        return first;
    }

    /**
     * Returns only id, name and number for the given unit ids, one result per id found.
     */
    public static DynamicObjectCollection query(List<Long> pkIds) {
        return QueryServiceHelper.query("tdm_tdzzs_clearing_unit", "id,name,number",
                new QFilter[] {new QFilter("id", QCP.in, pkIds)});

    }

    /**
     * Sums receipt amounts of tdm_room_revenue rows for the room whose version number is
     * version002 and whose receipt date lies within the period. With no matching rows the result
     * is BigDecimal.ZERO.
     */
    public static BigDecimal getAmount(Long roomId, Date start, Date end) {
        QFilter q1 = new QFilter("room", QCP.equals, roomId);
        // receipts dated within [start, end]
        QFilter q2 = new QFilter("hkentry.receiptdate", QCP.large_equals, start)
            .and(new QFilter("hkentry.receiptdate", QCP.less_equals, end));
        QFilter q3 = new QFilter("version.number", QCP.equals, "version002");
        DynamicObjectCollection query = QueryServiceHelper.query("tdm_room_revenue",
            "hkentry.receiptamount", new QFilter[] {q1, q2, q3});
        return query.stream().map(s -> s.getBigDecimal("hkentry.receiptamount"))
            .reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
