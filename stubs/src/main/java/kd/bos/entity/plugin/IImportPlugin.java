// Stand-in for the host platform (kd.bos): a plug-in that sees each row of an import before it is
// saved. A row whose plug-in added messages to the log list is not imported.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IImportPlugin {
    /** The rows to import in place of the given one: by default the row itself. */
    default List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        List<Object> rows = new ArrayList<>();
        rows.add(data);
        return rows;
    }
}
