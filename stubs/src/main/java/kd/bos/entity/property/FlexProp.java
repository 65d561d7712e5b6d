// Stand-in for the host platform (kd.bos): a field of one kind, known by its class.
package kd.bos.entity.property;

public class FlexProp extends FieldProp {
    public FlexProp(String name) {
        super(name);
    }
}
