// Stand-in for the host platform (kd.bos): a tip shown beside a field; success clears it. Its
// level and type are not kept.
package kd.bos.form;

public class FieldTip {
    public enum FieldTipsLevel {
        Info
    }

    public enum FieldTipsTypes {
        others
    }

    private final String fieldKey;
    private final String content;
    private boolean success;

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String content) {
        this.fieldKey = fieldKey;
        this.content = content;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getContent() {
        return content;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
