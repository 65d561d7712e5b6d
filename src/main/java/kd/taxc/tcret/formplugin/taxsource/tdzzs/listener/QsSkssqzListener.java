/*
 * Checks the period start (skssqq) and end (skssqz) fields once a tdzzsxm project is chosen. If
 * the new value would put the start after the end, it shows a tip and clears the field just
 * changed. Otherwise it passes the change to the declare handler. Clearing a field raises
 * propertyChanged again, so a page-cache flag, code_change_ plus the field name, marks that second
 * event; the listener returns early once and removes the flag.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs.listener;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.impl.SkssqQZListener;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class QsSkssqzListener extends SkssqQZListener {

    @Override
    public void propertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        String name = args.getProperty().getName();
        ChangeData[] changeData = args.getChangeSet();
        // In this branch the flag is checked before the project, so the second event is swallowed
        // even when no project is set.
        if("skssqq".equals(name)){
            if(StringUtil.isNotEmpty(pageCache.get("code_change_skssqq"))){
                pageCache.remove("code_change_skssqq");
                return;
            }
            DynamicObject xm = (DynamicObject)model.getValue("tdzzsxm");
            if(xm==null){
                return;
            }
            // The first change-set entry carries the new value, so a single-row change is assumed.
            Date skssqq = (Date)changeData[0].getNewValue();
            Date skssqz = (Date)model.getValue("skssqz");
            // Only a start strictly later than the end is rejected, for example a start one month
            // after the end. Equal dates pass, and a null on either side skips the check.
            if(skssqq!=null&&skssqz!=null&&skssqq.compareTo(skssqz)>0){
                view.showTipNotification(ResManager.loadKDString("所属税期填写不正确。", "QsSkssqzListener_0", "taxc-tcret", new Object[0]));
                pageCache.remove("skssqq");
                // The flag is stored before setValue so that the propertyChanged raised by
                // clearing the field finds it and returns without validating again.
                pageCache.put("code_change_skssqq","true");
                model.setValue("skssqq",null);
            }
            else
            {
                // Valid or incomplete periods are handed on with the event name "propertyChanged".
                handler.afterPropertyChanged(args,"propertyChanged");
            }
        }
        else if("skssqz".equals(name)){
            DynamicObject xm = (DynamicObject)model.getValue("tdzzsxm");
            if(xm==null){
                return;
            }
            // Here the project is checked first, so a flag left over from a clear only waits for
            // an event that has a project set.
            if(StringUtil.isNotEmpty(pageCache.get("code_change_skssqz"))){
                pageCache.remove("code_change_skssqz");
                return;
            }
            Date skssqq = (Date)model.getValue("skssqq");
            Date skssqz = (Date)changeData[0].getNewValue();
            if(skssqq!=null&&skssqz!=null&&skssqq.compareTo(skssqz)>0){
                view.showTipNotification(ResManager.loadKDString("所属税期填写不正确。", "QsSkssqzListener_0", "taxc-tcret", new Object[0]));
                pageCache.put("code_change_skssqz","true");
                pageCache.remove("skssqz");
                model.setValue("skssqz",null);
            }
            else
            {
                handler.afterPropertyChanged(args,"propertyChanged");
            }
        }
    }
}
