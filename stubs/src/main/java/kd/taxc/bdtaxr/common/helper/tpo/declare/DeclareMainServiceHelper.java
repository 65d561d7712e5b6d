// Stand-in for the shared tax module (kd.taxc.bdtaxr): the declaration-main change event. The event
// bus is not rebuilt: a fired event is delivered nowhere.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;

public class DeclareMainServiceHelper {
    public static void fireModel2DeclareMainChangeEvent(DynamicObject[] declares, DeclareOperationEnum operation) {
    }
}
