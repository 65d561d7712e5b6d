// Stand-in for the host platform (kd.bos): the log of an import: what went wrong, by the row the
// bill starts at, and which bills failed.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ImportLogger {
    private final List<String> messages = new ArrayList<>();
    private final Set<Integer> failed = new LinkedHashSet<>();
    private Integer current;

    /** Logs a message for the bill that starts at the given row; fail() then marks that bill failed. */
    public ImportLogger log(Integer index, String message) {
        current = index;
        messages.add("row " + index + ": " + message);
        return this;
    }

    public ImportLogger fail() {
        if (current != null) {
            failed.add(current);
        }
        return this;
    }

    public List<String> getMessages() {
        return messages;
    }

    /** One message of a row-by-row import plug-in. */
    public static class ImportLog {
        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return message;
        }
    }

    @Override
    public String toString() {
        return messages.toString();
    }
}
