/*
 * Narrows a declaration list when it is opened with all four custom parameters: org, tax office,
 * tax type and declare date. In that case it adds equality filters on org, tax authority, declare
 * date and the entry tax type to the list's query. If any parameter is blank, no filter is added.
 * orgId and taxofficeId must then parse as longs.
 */
package kd.taxc.tcret.formplugin.pbtdeclare;

import java.util.List;
import java.util.Map;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class PbtDeclareListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<QFilter> qFilters = e.getQFilters();
        String orgId = (String) customParams.get("orgId");
        String taxofficeId = (String) customParams.get("taxofficeId");
        String taxType = (String) customParams.get("taxType");
        String declareDate = (String) customParams.get("declareDate");
        if (this.isReverse(orgId, taxofficeId, taxType, declareDate)) {
            qFilters.add(new QFilter("org", "=", Long.parseLong(orgId)));
            qFilters.add(new QFilter("taxauthority", "=", Long.parseLong(taxofficeId)));
            // The declare date string is converted with DateUtils.stringToDate2 before comparison.
            qFilters.add(new QFilter("declaredate", "=", DateUtils.stringToDate2(declareDate)));
            qFilters.add(new QFilter("entryentity.taxtype", "=", taxType));
        }
    }

    /**
     * True only when all four values are non-blank. One blank value leaves the list unfiltered by
     * this plugin.
     */
    private boolean isReverse(String orgId, String taxofficeId, String taxType, String declareDate) {
        return StringUtil.isNotBlank(orgId) && StringUtil.isNotBlank(taxofficeId) && StringUtil.isNotBlank(taxType) && StringUtil.isNotBlank(declareDate);
    }

}
