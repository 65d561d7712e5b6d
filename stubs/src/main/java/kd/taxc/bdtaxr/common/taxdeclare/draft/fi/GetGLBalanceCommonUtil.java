// Stand-in for the shared tax module (kd.taxc.bdtaxr): the general-ledger account lookups of the
// fetch engine. The finance side is not rebuilt: no account table is read, so the account map is
// empty and account conditions stay as written.
package kd.taxc.bdtaxr.common.taxdeclare.draft.fi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.vo.BdAccountVO;

public class GetGLBalanceCommonUtil {

    /** The org's ledger accounts by number: none in the stand-in. */
    public static Map<String, BdAccountVO> create(Long orgId) {
        return new HashMap<>();
    }

    /** Rewrites account conditions of a filter for the org's accounts; unchanged here. */
    public static QFilter parseQFilter(Long orgId, String entityName, QFilter filter, Map<String, BdAccountVO> accounts) {
        return filter;
    }
}
