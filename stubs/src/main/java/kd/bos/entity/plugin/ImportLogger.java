// Stand-in for the host platform (kd.bos): the log of an import: what went wrong, by the row the
// bill starts at.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> messages = new ArrayList<>();

    /** Logs a message for the bill that starts at the given row. */
    public ImportLogger log(Integer index, String message) {
        messages.add("row " + index + ": " + message);
        return this;
    }

    public ImportLogger fail() {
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
