// Stand-in for the host platform (kd.bos): a flex (auxiliary dimension) field, holding an object.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class FlexProp extends FieldProp {
    public FlexProp(String name) {
        super(name, DynamicObject.class);
    }
}
