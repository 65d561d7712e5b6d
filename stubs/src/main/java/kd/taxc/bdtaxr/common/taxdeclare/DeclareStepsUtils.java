// Stand-in for the shared tax module (kd.taxc.bdtaxr): lights the step buttons (step1..stepN) of a
// stepped declaration form on its view.
package kd.taxc.bdtaxr.common.taxdeclare;

import kd.bos.form.IFormView;

public class DeclareStepsUtils {

    /**
     * Steps up to the reached step (status) are enabled, later ones disabled; the focused step is
     * kept in the page cache as "currentstep". A status that is not a number counts as 0.
     */
    public static void resetSteps(int total, String focusPage, String status, IFormView view) {
        int reached;
        try {
            reached = Integer.parseInt(status == null ? "0" : status.trim());
        } catch (NumberFormatException e) {
            reached = 0;
        }
        for (int i = 1; i <= total; i++) {
            view.setEnable(i <= reached || String.valueOf(i).equals(focusPage), "step" + i);
        }
        view.getPageCache().put("currentstep", focusPage);
    }
}
