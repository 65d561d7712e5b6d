// Stand-in for the shared tax module (kd.taxc.bdtaxr): declaration list operations, by operation key, written from the module's callers.
package kd.taxc.bdtaxr.common.enums.tpo;

public enum DeclareOperationEnum {
    APPLY("apply"),
    CANCELAPPLY("cancelapply"),
    PAY("pay"),
    CANCELPAY("cancelpay");

    private final String key;

    DeclareOperationEnum(String key) {
        this.key = key;
    }

    /** The enum of the operation key, or null. */
    public static DeclareOperationEnum getEnumByKey(String key) {
        for (DeclareOperationEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }
}
