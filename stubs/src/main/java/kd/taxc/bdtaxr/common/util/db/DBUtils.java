// Stand-in for the shared tax module (kd.taxc.bdtaxr): new primary keys, from the host stand-in's id sequence, written from the module's callers.
package kd.taxc.bdtaxr.common.util.db;

import kd.bos.servicehelper.DBServiceHelper;

public class DBUtils {

    /** A new long id for the table (any entity or table name). */
    public static long getLongId(String table) {
        return DBServiceHelper.genLongIds(table, 1)[0];
    }
}
