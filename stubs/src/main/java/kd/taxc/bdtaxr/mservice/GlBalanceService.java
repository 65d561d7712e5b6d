// Stand-in for the shared tax module (kd.taxc.bdtaxr): the ledger-balance remote service, reached
// through DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "GlBalanceService", ...).
package kd.taxc.bdtaxr.mservice;

/**
 * Whether a fetch field is an opening or closing balance. The general ledger is not rebuilt here,
 * so only the balance entity's own fields count: a field on gl_balance whose advanced setting
 * names "beginbalance" or "endbalance".
 */
public class GlBalanceService {

    public boolean financeBeginEnd(String fieldsubname, String advancedconf) {
        return "gl_balance".equals(fieldsubname) && advancedconf != null
                && (advancedconf.contains("beginbalance") || advancedconf.contains("endbalance"));
    }

    public boolean tdmBalanceNew(String fieldsubname, String advancedconf) {
        return financeBeginEnd(fieldsubname, advancedconf);
    }
}
