// Stand-in for the shared tax module (kd.taxc.bdtaxr): the declaration-main change event. The event
// bus is not rebuilt: each fired event is recorded (declaration id, operation) and delivered nowhere.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;

public class DeclareMainServiceHelper {
    private static final List<Object[]> FIRED = Collections.synchronizedList(new ArrayList<Object[]>());

    public static void fireModel2DeclareMainChangeEvent(DynamicObject[] declares, DeclareOperationEnum operation) {
        if (declares != null) {
            for (DynamicObject declare : declares) {
                FIRED.add(new Object[] {declare.getPkValue(), operation});
            }
        }
    }
}
