// Stand-in for the host platform (kd.bos): a field of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The Java type of the field's value. */
    default Class<?> getPropertyType() {
        return Object.class;
    }
}
