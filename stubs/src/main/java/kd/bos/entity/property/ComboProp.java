// Stand-in for the host platform (kd.bos): a field of one kind, known by its class.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    public ComboProp(String name) {
        super(name);
    }
}
