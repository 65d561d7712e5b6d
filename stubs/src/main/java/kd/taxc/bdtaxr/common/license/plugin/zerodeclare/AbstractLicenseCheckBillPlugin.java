// Stand-in for the shared tax module (kd.taxc.bdtaxr): base of bill plug-ins that keep the licence
// check in force (zero declaration included): when the form's org (field "org") is set, on a new
// bill or a change of org, it asks LicenseCheckServiceHelper.isOrgNotAuthorize, which answers "not
// licensed" for every org here: the bill shows an error and clears the org.
package kd.taxc.bdtaxr.common.license.plugin.zerodeclare;

import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

public abstract class AbstractLicenseCheckBillPlugin extends AbstractLicenseCheckFormPlugin {
    /** The zero-declaration check: LicenseCheckServiceHelper.isOrgNotAuthorize. */
    @Override
    protected boolean isNotLicensed(Object orgId, String appId) {
        return LicenseCheckServiceHelper.isOrgNotAuthorize(Long.parseLong(String.valueOf(orgId)), getView(), appId, "zerodeclare");
    }
}
