// Stand-in for the shared tax module (kd.taxc.bdtaxr): the licence check. It returns true when
// the org is NOT licensed, and this stand-in always does: no org is licensed here.
package kd.taxc.bdtaxr.common.tctb.helper;

import kd.bos.form.IFormView;

public class LicenseCheckServiceHelper {
    public static boolean check(Object orgId, IFormView view, String appId) {
        return true;
    }
}
