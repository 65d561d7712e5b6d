// Stand-in for the shared tax module (kd.taxc.bdtaxr): declaration report numbers and status changes; reads and writes the report entity the caller names (billno, billstatus) in the host stand-in's store.
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

/**
 * Report statuses: A saved, B submitted, C audited. submit takes A to B, unsubmit B to A,
 * audit B to C, unaudit C to A (as the host stand-in's operations do).
 */
public class DeclareUtils {

    private static final Map<String, String[]> MOVES = new HashMap<>();

    static {
        MOVES.put("submit", new String[] {"A", "B"});
        MOVES.put("unsubmit", new String[] {"B", "A"});
        MOVES.put("audit", new String[] {"B", "C"});
        MOVES.put("unaudit", new String[] {"C", "A"});
    }

    /** The report number of an org's declaration for a period and template, e.g. "ccxws-100-20240101-20240131". */
    public static String getBillNo(String orgId, Date skssqq, Date skssqz, String templateType) {
        return templateType + "-" + orgId + "-" + DateUtils.format(skssqq, "yyyyMMdd") + "-" + DateUtils.format(skssqz, "yyyyMMdd");
    }

    /**
     * Moves the reports of the keys to the operation's status and saves them, all or none. With
     * checkStatus true a report not in the operation's starting status fails the call; the
     * failure's data is an OperationResult with one error per such report. Missing keys are skipped.
     */
    public static ValidDataResultVo submit(List<Object> keys, String operation, String entity, boolean checkStatus) {
        String[] move = MOVES.get(operation);
        if (move == null) {
            return ValidDataResultVo.fail("Unknown operation: " + operation);
        }
        List<DynamicObject> reports = new ArrayList<>();
        OperationResult result = new OperationResult();
        for (Object key : keys) {
            DynamicObject report = Store.get(entity, key);
            if (report == null) {
                continue;
            }
            String status = report.getString("billstatus");
            if (checkStatus && !move[0].equals(status)) {
                result.getErrors().add(String.format("%s: status %s does not allow %s.", report.getString("billno"), status, operation));
            }
            reports.add(report);
        }
        if (!result.getErrors().isEmpty()) {
            result.setSuccess(false);
            result.setMessage(String.join("\n", result.getErrors()));
            return ValidDataResultVo.fail(result.getMessage(), result);
        }
        for (DynamicObject report : reports) {
            report.set("billstatus", move[1]);
        }
        SaveServiceHelper.save(reports.toArray(new DynamicObject[0]));
        return ValidDataResultVo.success();
    }
}
