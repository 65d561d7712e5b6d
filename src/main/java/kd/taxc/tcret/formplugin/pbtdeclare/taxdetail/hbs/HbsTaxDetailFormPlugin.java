/*
 * Restricts three bill lists on the tax detail page to the records of one declaration, then
 * collapses each list's surrounding panel when that list is empty. initialize reads the sbbid
 * custom parameter and the page status and builds one filter per source entity with QFilterUtils.
 * afterBindData runs later and counts rows through those filtered lists, so the collapse state
 * follows the filtered data. Lists and panels pair by suffix: billlistap with advconap,
 * billlistap1 with advconap1, billlistap11 with advconap11.
 */
package kd.taxc.tcret.formplugin.pbtdeclare.taxdetail.hbs;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcret.common.utils.QFilterUtils;

public class HbsTaxDetailFormPlugin extends AbstractFormPlugin {

    private static final String TCRET_HBS_TAX_SOURCE_INFO = "tdm_pollution_air_water";
    private static final String TDM_SOLID_WASTE_INFO = "tdm_solid_waste_info";
    private static final String TDM_NOISE_INFO = "tdm_noise_info";

    @Override
    public void initialize() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // sbbid must be present and numeric; String.valueOf turns a missing value into the text
        // null, which parseLong rejects with NumberFormatException.
        Long sbbid = Long.parseLong(String.valueOf(customParams.get("sbbid")));

        OperationStatus status = formShowParameter.getStatus();
        QFilter q1 = QFilterUtils.buildQFilter(status, TCRET_HBS_TAX_SOURCE_INFO, sbbid);
        BillList billlist = (BillList) this.getControl("billlistap");
        billlist.setFilter(q1);


        BillList billlist1 = (BillList) this.getControl("billlistap1");
        QFilter q2 = QFilterUtils.buildQFilter(status, TDM_SOLID_WASTE_INFO, sbbid);
        billlist1.setFilter(q2);

        BillList billlist11 = (BillList) this.getControl("billlistap11");
        QFilter q3 = QFilterUtils.buildQFilter(status, TDM_NOISE_INFO, sbbid);
        billlist11.setFilter(q3);

    }


    @Override
    public void afterBindData(EventObject e) {
        BillList billlist = (BillList) this.getControl("billlistap");
        BillList billlist1 = (BillList) this.getControl("billlistap1");
        BillList billlist11 = (BillList) this.getControl("billlistap11");

        AdvContainer advconap = (AdvContainer) this.getControl("advconap");
        AdvContainer advconap1 = (AdvContainer) this.getControl("advconap1");
        AdvContainer advconap11 = (AdvContainer) this.getControl("advconap11");

        // A count of zero collapses the panel and any positive count expands it; the third pair
        // follows the same rule in one expression below.
        int billCount = billlist.queryBillDataCount();
        int billCount1 = billlist1.queryBillDataCount();

        if (billCount > 0) {
            advconap.setCollapse(false);
        } else {
            advconap.setCollapse(true);
        }

        if (billCount1 > 0) {
            advconap1.setCollapse(false);
        } else {
            advconap1.setCollapse(true);
        }

        advconap11.setCollapse(billlist11.queryBillDataCount() <= 0);

    }
}
