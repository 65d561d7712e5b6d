// Stand-in for the shared tax module (kd.taxc.bdtaxr): base of the fetch-data plug-ins of a report
// template: the rows of its list cells, and the rows of its dynamic row blocks.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public abstract class AbstractDynamicListBasePlugin {

    /** Rows keyed by cell ("template#field"); none by default. */
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        return new ArrayList<>();
    }

    /** The dynamic row blocks of the whole report; none by default. */
    public List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo bussinessParamsVo) {
        return new ArrayList<>();
    }
}
