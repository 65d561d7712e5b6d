/*
 * After the clearing page's project changes, finds that project's existing clearing declaration
 * and moves the form's period to that declaration's period. The lookup is the tcvat_nsrxx row
 * matching the project and the latqs template. Nothing changes when there is no such row, when
 * either of its dates is missing, or when both dates already fall on the form's days.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs.listener;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Listener of the project field "tdzzsxm" on the clearing page (template latqs).
 * <p>
 * Works as {@link XmListener}. In addition, a clearing declaration belongs to its project alone
 * (QsDeclarePlugin finds it by project and template, whatever the period), so when the chosen
 * project already has one, the form's period is set to that declaration's period. It is set
 * without change events, so the page opens once, through the handler, on the right period.
 */
public class QsXmListener extends XmListener {

    private static final String NSRXX = "tcvat_nsrxx";

    private static final String TEMPLATE_TYPE = "latqs";

    @Override
    protected void afterProjectChanged(PropertyChangedArgs args, DynamicObject xm, IFormView view, IPageCache pageCache,
                                       IDataModel model) {
        QFilter projectFilter = new QFilter("taxsourceid", "=", xm.getLong("id"));
        QFilter templateFilter = new QFilter("type", "=", TEMPLATE_TYPE);
        DynamicObject nsrxx = QueryServiceHelper.queryOne(NSRXX, "id,skssqq,skssqz",
                new QFilter[]{projectFilter, templateFilter});
        if (nsrxx == null) {
            return;
        }
        Date skssqq = nsrxx.getDate("skssqq");
        Date skssqz = nsrxx.getDate("skssqz");
        if (skssqq == null || skssqz == null) {
            return;
        }
        // Declaration dates are cut to the day, so the form receives day-only values.
        skssqq = DateUtils.trunc(skssqq);
        skssqz = DateUtils.trunc(skssqz);
        // sameDay compares formatted dates, so a difference only in the time of day counts as no
        // change.
        boolean startChanged = !sameDay(skssqq, (Date) model.getValue("skssqq"));
        boolean endChanged = !sameDay(skssqz, (Date) model.getValue("skssqz"));
        if (!startChanged && !endChanged) {
            return;
        }
        // The beginInit/endInit pair keeps these setValue calls from firing change events, so the
        // period listeners do not react to them. endInit sits in finally so the model is not left
        // in init mode.
        model.beginInit();
        try {
            model.setValue("skssqq", skssqq);
            model.setValue("skssqz", skssqz);
        } finally {
            model.endInit();
        }
        // Because no change events ran, the two fields are pushed to the view explicitly.
        view.updateView("skssqq");
        view.updateView("skssqz");
    }

    private static boolean sameDay(Date a, Date b) {
        if (a == null || b == null) {
            // Two nulls count as the same day, but a single null does not.
            return a == b;
        }
        return DateUtils.format(a).equals(DateUtils.format(b));
    }
}
