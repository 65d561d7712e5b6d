// Stand-in for the shared tax module (kd.taxc.bdtaxr): base of batch import plug-ins that keep the
// licence check in force. Before the rows are saved, every bill whose org (data "org", by number)
// is missing, unknown or not licensed for getAppId() is logged as failed and left out; LicenseCheckServiceHelper
// answers "not licensed" for every org here, so no bill with an org is imported.
package kd.taxc.bdtaxr.common.license.plugin.common;

import java.util.Iterator;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

public abstract class AbstractLicenseCheckBatchImportPlugin extends BatchImportPlugin {
    /** The app whose licence the imported orgs need. */
    public abstract String getAppId();

    /** Logs and removes each bill whose org fails checkOrg; the host saves the bills left. */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            ImportBillData bill = it.next();
            JSONObject org = bill.getData() == null ? null : bill.getData().getJSONObject("org");
            StringBuilder message = new StringBuilder();
            checkOrg(org == null ? "" : org.getString("number"), message, getAppId());
            if (message.length() > 0) {
                logger.log(bill.getStartIndex(), message.toString()).fail();
                it.remove();
            }
        }
    }

    /** Appends why the org of this number may not be imported for the app, if it may not. */
    public static void checkOrg(String orgNumber, StringBuilder message, String appId) {
        List<DynamicObject> orgs = Store.find("bos_org", new QFilter("number", "=", orgNumber));
        if (orgs.isEmpty()) {
            message.append(String.format("组织“%s”不存在。", orgNumber));
        } else if (LicenseCheckServiceHelper.check(orgs.get(0).getPkValue(), null, appId)) {
            message.append(String.format("组织“%s”的许可尚未激活。", orgNumber));
        }
    }
}
