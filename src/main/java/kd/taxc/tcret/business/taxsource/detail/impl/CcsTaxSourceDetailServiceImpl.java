/*
 * Collects the vehicle and vessel identification codes recorded for one declaration. Rows of the
 * summary entity are filtered by sbbid and split into two sets by their taytype value. Both sets
 * go into one map, which is returned as the only element of a list under the key
 * ccs_tax_source_detail.
 */
package kd.taxc.tcret.business.taxsource.detail.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CcsTaxSourceDetailServiceImpl extends AbstractTaxSourceDetailServiceImpl {
    private static final Log logger = LogFactory.getLog(CcsTaxSourceDetailServiceImpl.class);

    private static final String TCRET_PBT_CCS_SUM_TP = "tcret_pbt_ccs_sum_tp";

    @Override
    public Map<String, List<Map<String, Object>>> queryTaxSourceDetailBySbbId(Long sbbId) {
        Map<String, List<Map<String, Object>>> taxSourceDetails = new HashMap<>(16);
        List<Map<String, Object>> ccsTaxSourceDetail = querCcsTaxSourceDetail(sbbId);
        taxSourceDetails.put("ccs_tax_source_detail", ccsTaxSourceDetail);
        return taxSourceDetails;
    }

    /**
     * No per-field post-processing is needed here, because the codes are gathered directly from
     * the query rows.
     */
    @Override
    protected void dealField(DynamicObject obj, Map<String, Object> temp, String fields) {

    }

    /**
     * 查询车船税匹配信息，车辆和船舶的识别号
     *
     * @param sbbId
     * @return
     */
    private List<Map<String, Object>> querCcsTaxSourceDetail(Long sbbId) {
        // Only taytype and ccsbdm are read, and only rows whose sbbid equals the given id are
        // returned.
        DynamicObjectCollection collection = QueryServiceHelper.query(TCRET_PBT_CCS_SUM_TP, "taytype,ccsbdm", new QFilter[]{new QFilter("sbbid", QCP.equals, sbbId)});
        List<Map<String, Object>> ccsData = new ArrayList<>(8);
        // Sets drop repeated codes, so two rows with the same ccsbdm give one entry. A row whose
        // taytype is neither ccscl nor ccscb is ignored.
        Set<String> clsbh = new HashSet<>(16);
        Set<String> cbsbh = new HashSet<>(16);
        for (DynamicObject obj : collection) {
            String taxType = obj.getString("taytype");
            String ccsbdm = obj.getString("ccsbdm");
            // 车辆识别号
            if ("ccscl".equals(taxType)) {
                clsbh.add(ccsbdm);
            }
            // 船舶识别号
            if ("ccscb".equals(taxType)) {
                cbsbh.add(ccsbdm);
            }
        }
        // Even when no rows match, the list still holds one map with two empty sets.
        Map<String, Object> ccsSbh = new HashMap<>(16);
        ccsSbh.put("clsbh", clsbh);
        ccsSbh.put("cbsbh", cbsbh);
        ccsData.add(ccsSbh);
        return ccsData;
    }
}
