/*
 * Keeps the page cache's tax source id in step with the project field and drops any declaration
 * tied to an earlier choice. After that it lets a subclass hook run, then passes control back to
 * the declare handler. A clear ends the handling at the cache, so the handler is not called.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs.listener;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;

/**
 * Listener of the land VAT project field "tdzzsxm" (prepay, tail-plate and old-house pages).
 * <p>
 * The chosen project is the declaration's tax source: its id goes into the page cache as
 * "taxsourceid", which setRequestModel and the tail-plate fetch read. When the project is switched
 * or cleared, the declaration opened for the previous project (cached sbbid, bill number and the
 * form's declarenumber) no longer applies and is dropped, so a save cannot reach it. Then the page
 * goes on (handler.afterPropertyChanged), which opens the declaration once the period is set too.
 * <p>
 * One instance serves every page, so all state lives in the page cache.
 */
public class XmListener implements IControlListener {

    /**
     * Compared with the changed property's name and also read back from the model, so it must
     * match the field's key on the form.
     */
    protected static final String TDZZSXM = "tdzzsxm";

    /**
     * Cache key removed when the project is cleared, so a reader finds no tax source rather than a
     * stale one.
     */
    protected static final String TAXSOURCEID = "taxsourceid";

    @Override
    public void propertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache,
                                IDataModel model) {
        // Changes to any other property return here without touching the cache or the model.
        if (!TDZZSXM.equals(args.getProperty().getName())) {
            return;
        }
        ChangeData[] changeSet = args.getChangeSet();
        // Only the first change row is read; a null or empty change set counts as a first pick,
        // with old value null, so nothing is cleared.
        Object oldValue = changeSet != null && changeSet.length > 0 ? changeSet[0].getOldValue() : null;
        // The new value comes from the model, not the change set, so it is the field as it stands
        // after the change.
        DynamicObject xm = (DynamicObject) model.getValue(TDZZSXM);
        // A first pick keeps a declaration already opened for this page (e.g. from a hyperlink);
        // a switch or a clear drops it.
        if (oldValue != null) {
            clearDeclaration(pageCache, model);
        }
        // On a clear the method returns before handler.afterPropertyChanged, so the page does not
        // go on to open a declaration.
        if (xm == null) {
            pageCache.remove(TAXSOURCEID);
            return;
        }
        // The id is cached as a string, so readers of this key get a string.
        pageCache.put(TAXSOURCEID, xm.getString("id"));
        afterProjectChanged(args, xm, view, pageCache, model);
        // Called after the hook, so any changes a subclass makes are in place when the handler
        // continues.
        handler.afterPropertyChanged(args, "propertyChanged");
    }

    /**
     * Hook run after the project is cached and before the page goes on; nothing here.
     */
    protected void afterProjectChanged(PropertyChangedArgs args, DynamicObject xm, IFormView view, IPageCache pageCache,
                                       IDataModel model) {
    }

    /**
     * Drops the cached declaration (id and bill number) and the form's declaration number.
     */
    static void clearDeclaration(IPageCache pageCache, IDataModel model) {
        pageCache.remove("sbbid");
        pageCache.remove("sbbbillno");
        // The write is skipped when the field is already empty.
        if (model.getValue("declarenumber") != null) {
            model.setValue("declarenumber", null);
        }
    }
}
