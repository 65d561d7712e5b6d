// Stand-in for the shared tax module (kd.taxc.bdtaxr): checks a declaration's pay records, read
// from the host stand-in's store (bdtaxr_pay_record: sbbid, billstatus).
package kd.taxc.bdtaxr.business.pay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeclarePayHelper {
    /** Declaration id (as text) -> its pay records. */
    public static Map<String, List<DynamicObject>> getPayRecordMap(List<String> sbbids) {
        Map<String, List<DynamicObject>> map = new HashMap<>();
        for (DynamicObject record : Store.find("bdtaxr_pay_record", new QFilter("sbbid", "in", sbbids))) {
            String sbbid = record.getString("sbbid");
            if (!map.containsKey(sbbid)) {
                map.put(sbbid, new ArrayList<DynamicObject>());
            }
            map.get(sbbid).add(record);
        }
        return map;
    }

    /**
     * True when every pay record of the declaration has the bill status asked for (a declaration
     * without pay records passes); otherwise the message gets msg and a line break, and false.
     */
    public static boolean checkPayRecordStatus(StringBuilder message, Map<String, List<DynamicObject>> payRecords, DynamicObject org,
            String type, String sbbid, String msg, String billStatus) {
        List<DynamicObject> records = payRecords == null ? null : payRecords.get(sbbid);
        if (records != null) {
            for (DynamicObject record : records) {
                if (!billStatus.equals(record.getString("billstatus"))) {
                    message.append(msg).append(System.getProperty("line.separator"));
                    return false;
                }
            }
        }
        return true;
    }
}
