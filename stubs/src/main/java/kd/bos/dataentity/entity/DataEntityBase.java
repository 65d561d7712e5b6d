// Stand-in for the host platform (kd.bos): base of data entities, written from the module's callers.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object getPkValue();
}
