// Stand-in for the shared tax module (kd.taxc.bdtaxr): the data synchronisation message sender.
// Messaging (MQ) is not rebuilt: each message is recorded in a plain list and delivered nowhere.
package kd.taxc.bdtaxr.common.mq.datasynchronize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataSynchronizeMQSender {
    private static final List<SynchronizeParam> SENT = Collections.synchronizedList(new ArrayList<SynchronizeParam>());

    public static void sendMessage(SynchronizeParam param) {
        SENT.add(param);
    }

    /** The messages sent so far, in order. */
    public static List<SynchronizeParam> getSent() {
        return SENT;
    }
}
