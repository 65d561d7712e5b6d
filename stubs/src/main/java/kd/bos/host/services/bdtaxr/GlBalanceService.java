// Stand-in for the shared tax module's remote balance service (taxc.bdtaxr.GlBalanceService),
// reached through DispatchServiceHelper: whether a fetch reads a begin or end balance.
package kd.bos.host.services.bdtaxr;

public class GlBalanceService {
    /** True for a general-ledger balance (gl_balance) fetched with an access logic. */
    public boolean financeBeginEnd(String fieldSubName, String advancedConf) {
        return "gl_balance".equals(fieldSubName) && advancedConf != null && !advancedConf.isEmpty();
    }

    /** True for a tax-data balance table (tdm_balance...) fetched with an access logic. */
    public boolean tdmBalanceNew(String fieldSubName, String advancedConf) {
        return fieldSubName != null && fieldSubName.startsWith("tdm_balance") && advancedConf != null && !advancedConf.isEmpty();
    }
}
