// Stand-in for the shared tax module (kd.taxc.bdtaxr): the listener of the period fields skssqq and
// skssqz of a declaration form.
package kd.taxc.bdtaxr.common.declare.listener.impl;

import java.util.Date;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;

/** A start after the end is refused (the field just changed is cleared); else the handler goes on. */
public class SkssqQZListener implements IControlListener {

    @Override
    public void propertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        String name = args.getProperty().getName();
        if (!"skssqq".equals(name) && !"skssqz".equals(name)) {
            return;
        }
        Date skssqq = (Date) model.getValue("skssqq");
        Date skssqz = (Date) model.getValue("skssqz");
        if (skssqq != null && skssqz != null && skssqq.after(skssqz)) {
            view.showTipNotification("所属税期填写不正确。");
            pageCache.remove(name);
            model.setValue(name, null);
            return;
        }
        handler.afterPropertyChanged(args, "propertyChanged");
    }
}
