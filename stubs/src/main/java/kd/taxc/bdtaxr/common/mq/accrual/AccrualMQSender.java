// Stand-in for the shared tax module (kd.taxc.bdtaxr): the accrual message sender. Messaging (MQ)
// is not rebuilt: each accrual sent is recorded in a plain list and delivered nowhere.
package kd.taxc.bdtaxr.common.mq.accrual;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class AccrualMQSender {
    private static final List<DynamicObject> SENT = Collections.synchronizedList(new ArrayList<DynamicObject>());

    public static void sendMQ(DynamicObject accrual) {
        SENT.add(accrual);
    }

    /** The accruals sent so far, in order. */
    public static List<DynamicObject> getSent() {
        return SENT;
    }
}
