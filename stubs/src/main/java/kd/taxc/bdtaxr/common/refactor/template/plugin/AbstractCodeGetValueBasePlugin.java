// Stand-in for the shared tax module (kd.taxc.bdtaxr): base of the plug-ins that compute one report
// cell in code, with the declaration's parameters in their context.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCodeGetValueBasePlugin {

    /** The request parameters and the business parameters of the declaration being computed. */
    public static class Context {
        private final Map<String, Object> param;
        private final Map<String, Object> businessParam;

        public Context(Map<String, Object> param, Map<String, Object> businessParam) {
            this.param = param == null ? new HashMap<>() : param;
            this.businessParam = businessParam == null ? new HashMap<>() : businessParam;
        }

        public Map<String, Object> getParam() {
            return param;
        }

        public Map<String, Object> getBusinessParam() {
            return businessParam;
        }
    }

    protected Context context = new Context(null, null);

    public void setContext(Context context) {
        this.context = context;
    }

    /** The cell's value as text; param holds "cellKey" and the cell's arguments. */
    public abstract String query(Map<String, Object> param);
}
