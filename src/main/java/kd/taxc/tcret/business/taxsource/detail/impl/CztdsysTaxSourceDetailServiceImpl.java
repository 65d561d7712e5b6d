/*
 * Returns the urban land use tax sources of one declaration as a single section, taking the rows
 * from TdsTaxSourceServiceHelper instead of the inherited queryDetail routine.
 */
package kd.taxc.tcret.business.taxsource.detail.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcret.business.taxsource.TdsTaxSourceServiceHelper;

/**
 * 城镇土地使用税税源明细。
 * <p>
 * The land sources of the declaration are read by {@link TdsTaxSourceServiceHelper#getTdsTaxSourceInfoBySbbId}
 * ({@code tdm_tds_basic_info} rows with this sbbid, one row per relief entry, dates as text), which
 * this service returns under the key "cztdsys_tax_source_detail".
 */
public class CztdsysTaxSourceDetailServiceImpl extends AbstractTaxSourceDetailServiceImpl {

    /**
     * Section key of the returned map; callers look the land rows up under it.
     */
    public static final String CZTDSYS_TAX_SOURCE_DETAIL = "cztdsys_tax_source_detail";

    @Override
    public Map<String, List<Map<String, Object>>> queryTaxSourceDetailBySbbId(Long sbbId) {
        Map<String, List<Map<String, Object>>> taxSourceDetails = new HashMap<>(4);
        // A null or zero id gives an empty map, as for the other tax types.
        if (sbbId == null || sbbId == 0L) {
            return taxSourceDetails;
        }
        // The helper's list is stored as returned; no column selection or dealField step from the
        // base class applies to it.
        taxSourceDetails.put(CZTDSYS_TAX_SOURCE_DETAIL, TdsTaxSourceServiceHelper.getTdsTaxSourceInfoBySbbId(sbbId));
        return taxSourceDetails;
    }

    @Override
    protected void dealField(DynamicObject obj, Map<String, Object> temp, String fields) {
        // The helper already returns finished rows.
    }
}
