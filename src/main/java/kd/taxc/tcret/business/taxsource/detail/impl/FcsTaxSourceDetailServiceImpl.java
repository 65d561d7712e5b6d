/*
 * Returns the house property tax sources of one declaration as two sections, one per FcsTypeEnum
 * levy type, by running the inherited queryDetail on each type's source entity with the same sbbid
 * filter. Each section's rows carry the keys named by that type's select list.
 */
package kd.taxc.tcret.business.taxsource.detail.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcret.common.enums.FcsTypeEnum;

/**
 * 房产税税源明细。
 * <p>
 * The house sources of the declaration, found the same way as the land sources in
 * {@code TdsTaxSourceServiceHelper.getTdsTaxSourceInfoBySbbId} (source rows carrying this sbbid):
 * <ul>
 * <li>"fcscj_tax_source_detail": the price-based house sources ({@code tdm_fcs_basic_info}), one row
 * per relief entry;</li>
 * <li>"fcscz_tax_source_detail": the rentals ({@code tdm_house_rental_info}), one row per rent
 * entry.</li>
 * </ul>
 * Both keys are always present for a real id, possibly with empty lists.
 */
public class FcsTaxSourceDetailServiceImpl extends AbstractTaxSourceDetailServiceImpl {

    /**
     * Appended to the FcsTypeEnum type code to build each section key, so a change to the enum's
     * type code changes the key callers must use.
     */
    public static final String DETAIL_SUFFIX = "_tax_source_detail";

    /**
     * 从价计征房源字段
     */
    private static final String PRICE_FIELDS = "number,name,taxpayer,fixassertnumber,fixassertunitcode,taxauthority,"
            + "landnumber,detailaddr,buildingusage,acquiredate,changedate,changetype,area,assertvalue,hireassertvalue,"
            + "taxratio,taxpaylimit,accountorg,transregional,"
            + "entryentity.taxdeduction,entryentity.registerule,entryentity.registeretio,entryentity.entervalue,"
            + "entryentity.ratio,entryentity.monthly,entryentity.monthlimit,entryentity.start,entryentity.end";

    /**
     * 从租计征出租信息字段
     */
    private static final String HIRE_FIELDS = "number,name,fcsbasicinfo,fcsbasicinfo.number as fcsbasicinfonumber,"
            + "leasecontractno,taxauthority,leaseetaxcode,leaseename,leasearea,contractstart,contractend,accorg,"
            + "fcsbyhirelimit,transregional,"
            + "rententryentity.startdate,rententryentity.enddate,rententryentity.hirearea,rententryentity.rentincome,"
            + "rententryentity.tenantry,rententryentity.hiretaxcode";

    /**
     * Two queries run per real id, price-based first; if the second throws, the exception leaves
     * the method and the first section is not returned either.
     */
    @Override
    public Map<String, List<Map<String, Object>>> queryTaxSourceDetailBySbbId(Long sbbId) {
        Map<String, List<Map<String, Object>>> taxSourceDetails = new HashMap<>(4);
        // A null or zero id gives an empty map without querying.
        if (sbbId == null || sbbId == 0L) {
            return taxSourceDetails;
        }
        // One filter array serves both queries, since both source entities carry the declaration
        // id in sbbid.
        QFilter[] filters = new QFilter[]{new QFilter("sbbid", QCP.equals, sbbId)};
        // Rows here use PRICE_FIELDS names, e.g. "entryentity.start" for a relief entry's start,
        // as dated text.
        taxSourceDetails.put(FcsTypeEnum.FCS_BY_PRICE.getType() + DETAIL_SUFFIX,
                queryDetail(FcsTypeEnum.FCS_BY_PRICE.getSourceEntity(), PRICE_FIELDS, filters));
        // HIRE_FIELDS yields both fcsbasicinfo, the linked house source as read, and
        // fcsbasicinfonumber, the alias of its number.
        taxSourceDetails.put(FcsTypeEnum.FCS_BY_HIRE.getType() + DETAIL_SUFFIX,
                queryDetail(FcsTypeEnum.FCS_BY_HIRE.getSourceEntity(), HIRE_FIELDS, filters));
        return taxSourceDetails;
    }

    @Override
    protected void dealField(DynamicObject obj, Map<String, Object> temp, String fields) {
        // The selected columns are all the rows need.
    }
}
