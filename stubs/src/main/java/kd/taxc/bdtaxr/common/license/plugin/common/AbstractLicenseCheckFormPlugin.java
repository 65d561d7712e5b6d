// Stand-in for the shared tax module (kd.taxc.bdtaxr): base of form plug-ins that keep the licence
// check in force. When the form's org (field "org") is set, on opening (beforeBindData, as the
// module's own AbstractTcretLicenseCheckFormPlugin checks) or a change of org, it asks
// LicenseCheckServiceHelper, which answers "not licensed" for every org here: the form shows an
// error and clears the org without a change event (a plug-in that puts an emptied org back would
// otherwise loop), so no work goes on for it.
package kd.taxc.bdtaxr.common.license.plugin.common;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

public abstract class AbstractLicenseCheckFormPlugin extends AbstractBillPlugIn {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        checkOrgLicense();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e.getProperty() != null && "org".equals(e.getProperty().getName())) {
            checkOrgLicense();
        }
    }

    private void checkOrgLicense() {
        Object org = getModel().getValue("org");
        Object orgId = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
        if (orgId == null || "0".equals(String.valueOf(orgId))) {
            return;
        }
        String appId = getView().getFormShowParameter().getAppId();
        if (isNotLicensed(orgId, appId)) {
            getView().showErrorNotification("当前组织未获得应用许可，无法使用。");
            getModel().beginInit();
            getModel().setValue("org", null);
            getModel().endInit();
        }
    }

    /** Whether the org is refused the app: LicenseCheckServiceHelper.check. */
    protected boolean isNotLicensed(Object orgId, String appId) {
        return LicenseCheckServiceHelper.check(orgId, null, appId);
    }
}
