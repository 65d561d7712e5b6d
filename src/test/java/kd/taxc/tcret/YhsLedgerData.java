/*
 * load resets the store into org 200001 from the stamp-duty file. ledgerList loads first, then
 * opens the ledger list with that same org passed as the list's orgid.
 */
package kd.taxc.tcret;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

/** The stamp-duty ledger tests: the store filled from src/test/resources/yhs-ledger/yhs.json in org 200001, and its stamp-duty ledger list. */
public final class YhsLedgerData {
    private YhsLedgerData() {
    }

    public static void load() {
        TestStore.load(200001L, "src/test/resources/yhs-ledger/yhs.json");
    }

    /** Fills the store and opens the ledger list of org 200001. */
    public static ListView ledgerList() {
        load();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("tcret_yhs_tax_account");
        // The org is passed as a string and must equal the org given to TestStore.load, or the
        // list would show another org's ledgers.
        parameter.setCustomParam("orgid", "200001");
        return ListView.open(parameter);
    }
}
