// Stand-in for the host platform (kd.bos): a text with one locale value.
package kd.bos.dataentity.entity;

public class LocaleString implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
