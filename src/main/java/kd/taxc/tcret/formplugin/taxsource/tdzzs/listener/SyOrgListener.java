/*
 * Reacts only to the org field of a land VAT declaration page. It clears the chosen project when
 * that project is not a clearing unit of the new org, then lets the declaration handler continue.
 * The check is one existence query on tdm_tdzzs_clearing_unit by project id and taxorg.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs.listener;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;

/**
 * Listener of the tax organisation field "org" on the four land VAT declaration pages.
 * <p>
 * The project F7 offers only projects whose tax organisation ({@code taxorg}) is the form's org, so
 * a chosen project that does not belong to the new org (or any project, when the org is cleared) is
 * cleared. Clearing it goes through the project listener, which drops the cached project and
 * declaration. Then the page goes on (handler.afterPropertyChanged), which opens the declaration
 * only while project and period are both set.
 * <p>
 * One instance serves every page, so it keeps no state.
 */
public class SyOrgListener implements IControlListener {

    private static final String ORG = "org";

    private static final String TDZZSXM = "tdzzsxm";

    private static final String CLEARING_UNIT = "tdm_tdzzs_clearing_unit";

    @Override
    public void propertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache,
                                IDataModel model) {
        // Changes to other fields are ignored here.
        if (!ORG.equals(args.getProperty().getName())) {
            return;
        }
        DynamicObject org = (DynamicObject) model.getValue(ORG);
        DynamicObject xm = (DynamicObject) model.getValue(TDZZSXM);
        // Example: project 5 has taxorg 1 and the org is set to 2. No tdm_tdzzs_clearing_unit row
        // has id 5 and taxorg 2, so the project is cleared. When the org itself is cleared, any
        // chosen project is cleared without a query.
        if (xm != null && (org == null || !belongsToOrg(xm.getLong("id"), org.getLong("id")))) {
            model.setValue(TDZZSXM, null);
        }
        // The handler is called on every org change, whether or not the project was cleared.
        handler.afterPropertyChanged(args, "propertyChanged");
    }

    /**
     * Whether the land VAT project belongs to the tax organisation, as the project F7 requires.
     */
    private static boolean belongsToOrg(long projectId, long orgId) {
        QFilter projectFilter = new QFilter("id", "=", projectId);
        QFilter orgFilter = new QFilter("taxorg", "=", orgId);
        // This is an existence check only, so no fields are loaded.
        return QueryServiceHelper.exists(CLEARING_UNIT, new QFilter[]{projectFilter, orgFilter});
    }
}
