// Stand-in for the shared tax module (kd.taxc.bdtaxr): the declaration message sender. Messaging
// (MQ) is not rebuilt: each message is recorded in a plain list and delivered nowhere.
package kd.taxc.bdtaxr.common.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DeclareMQSender {
    private static final List<Map<String, Object>> SENT = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    private static Map<String, Object> message(DynamicObject declare, String type, String event) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sbbid", declare == null ? null : declare.getPkValue());
        m.put("type", type);
        m.put("event", event);
        return m;
    }

    /** A message about one declaration and a date (the pay date for PAY). */
    public static void sendMQ(DynamicObject declare, Date date, String type, String event) {
        Map<String, Object> m = message(declare, type, event);
        m.put("date", date);
        SENT.add(m);
    }

    /** A message about one declaration of the taxable list, with its period. */
    public static void sendTaxableListMQ(DynamicObject declare, Date skssqq, Date skssqz, String type, String event) {
        Map<String, Object> m = message(declare, type, event);
        m.put("skssqq", skssqq);
        m.put("skssqz", skssqz);
        SENT.add(m);
    }

    /** The messages sent so far, in order. */
    public static List<Map<String, Object>> getSent() {
        return SENT;
    }
}
