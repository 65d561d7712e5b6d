/*
 * Handles changes to the two period fields of the land VAT pages. It first skips the echo of its
 * own edits, then either widens the date to the project's deadline period or only checks the order
 * of the dates. getPeriod gives the period bounds, setByCode marks an edit in the page cache so
 * its returning event is swallowed, and sameDay compares by formatted day. The handler hears each
 * user edit once, either directly or through the unmarked end-date change.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs.listener;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.impl.SkssqQZListener;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * Listener of the period fields skssqq/skssqz on the prepay, tail-plate and old-house pages, after
 * the pattern of {@link QsSkssqzListener}.
 * <p>
 * These declarations are filed per period of the project's payment deadline
 * ({@code paymentdeadline}, which the pages also give as their only tax limit), so a date picked in
 * either field is widened to the whole month, quarter, half year or year that holds it, as the
 * prepay ledger does with its own dates. The field changed by the user goes on to the page
 * (handler.afterPropertyChanged); a start date that moves the end date goes on through the end
 * date's own change, since the tail-plate and old-house pages act on the end date only. The
 * listener's own corrections are marked in the page cache ("code_change_" + field) and skipped
 * once when their change event comes back.
 * <p>
 * For any other deadline the dates are kept as entered and only checked: a start after the end
 * shows "所属税期填写不正确。" and clears the field just changed. Nothing is done while no project
 * is chosen.
 */
public class SySkssqzListener extends SkssqQZListener {

    private static final String SKSSQQ = "skssqq";

    private static final String SKSSQZ = "skssqz";

    private static final String CODE_CHANGE = "code_change_";

    @Override
    public void propertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache,
                                IDataModel model) {
        String name = args.getProperty().getName();
        if (!SKSSQQ.equals(name) && !SKSSQZ.equals(name)) {
            return;
        }
        // The change event of this listener's own setValue is consumed once.
        if (StringUtil.isNotEmpty(pageCache.get(CODE_CHANGE + name))) {
            pageCache.remove(CODE_CHANGE + name);
            return;
        }
        DynamicObject xm = (DynamicObject) model.getValue("tdzzsxm");
        if (xm == null) {
            return;
        }
        // The new value comes from the first change-set entry. A cleared date (null) has no period
        // and goes to the order check.
        Date newValue = (Date) args.getChangeSet()[0].getNewValue();
        Date[] period = newValue == null ? null : getPeriod(newValue, xm.getString("paymentdeadline"));
        if (period == null) {
            checkPeriod(name, args, handler, view, pageCache, model);
            return;
        }
        Date start = period[0];
        Date end = period[1];
        // Example with a season deadline: the user sets skssqq to a mid-May date, whose season
        // starts in April and ends in June. skssqq is set to the season's start with a mark.
        // skssqz is set to the season's end without a mark, and that event then finds both fields
        // already right and calls the handler.
        if (SKSSQQ.equals(name)) {
            if (!sameDay(start, (Date) model.getValue(SKSSQQ))) {
                setByCode(SKSSQQ, start, pageCache, model);
            }
            if (!sameDay(end, (Date) model.getValue(SKSSQZ))) {
                // Not marked: the end date's change event comes back here and goes on to the page.
                model.setValue(SKSSQZ, end);
                // Returning here keeps the start date's own event from also reaching the handler.
                return;
            }
        } else {
            // An end-date change corrects both fields with marks, so their events are swallowed,
            // and then goes on to the handler itself.
            if (!sameDay(end, (Date) model.getValue(SKSSQZ))) {
                setByCode(SKSSQZ, end, pageCache, model);
            }
            if (!sameDay(start, (Date) model.getValue(SKSSQQ))) {
                setByCode(SKSSQQ, start, pageCache, model);
            }
        }
        // This line is reached from the end-date branch, or from a start change that left the end
        // date as it was.
        handler.afterPropertyChanged(args, "propertyChanged");
    }

    /**
     * The check of QsSkssqzListener: a start after the end clears the field just changed.
     */
    private void checkPeriod(String name, PropertyChangedArgs args, IDeclareHandler handler, IFormView view,
                             IPageCache pageCache, IDataModel model) {
        Date skssqq = (Date) model.getValue(SKSSQQ);
        Date skssqz = (Date) model.getValue(SKSSQZ);
        // Equal dates pass the check.
        if (skssqq != null && skssqz != null && skssqq.compareTo(skssqz) > 0) {
            view.showTipNotification(ResManager.loadKDString("所属税期填写不正确。", "SySkssqzListener_0", "taxc-tcret", new Object[0]));
            // The page cache entry stored under the field's own name is dropped before the field
            // is cleared. The clearing is marked, so its event is skipped and the handler is not
            // called.
            pageCache.remove(name);
            setByCode(name, null, pageCache, model);
        } else {
            handler.afterPropertyChanged(args, "propertyChanged");
        }
    }

    /**
     * Sets a period field, marking the change as the listener's own. The mark is put before
     * setValue, so that the change event finds it.
     */
    private static void setByCode(String key, Date value, IPageCache pageCache, IDataModel model) {
        pageCache.put(CODE_CHANGE + key, "true");
        model.setValue(key, value);
    }

    /**
     * Start and end (both at the start of the day) of the deadline's period holding the date, or
     * null for a deadline that is not month, season, halfyear or year.
     */
    static Date[] getPeriod(Date date, String paymentdeadline) {
        Date start;
        Date end;
        // Each known deadline picks the first-date and last-date helpers of its span. A null or
        // unknown deadline returns null, which sends the caller to the order check.
        if ("month".equals(paymentdeadline)) {
            start = DateUtils.getFirstDateOfMonth(date);
            end = DateUtils.getLastDateOfMonth1(date);
        } else if ("season".equals(paymentdeadline)) {
            start = DateUtils.getFirstDateOfSeason(date);
            end = DateUtils.getLastDateOfSeason(date);
        } else if ("halfyear".equals(paymentdeadline)) {
            start = DateUtils.getFirstDateOfHalfYear(date);
            end = DateUtils.getLastDateOfHalfYear(date);
        } else if ("year".equals(paymentdeadline)) {
            start = DateUtils.getFirstDateOfYear(date);
            end = DateUtils.getLastDateOfYear(date);
        } else {
            return null;
        }
        // Both bounds are truncated to the day, so they compare with the form values as whole
        // days.
        return new Date[]{DateUtils.trunc(start), DateUtils.trunc(end)};
    }

    private static boolean sameDay(Date a, Date b) {
        if (a == null || b == null) {
            // Two nulls count as the same day, but a single null does not.
            return a == b;
        }
        return DateUtils.format(a).equals(DateUtils.format(b));
    }
}
