/*
 * Supplies the prepayment land appreciation tax table, its amount column and five row numbers to
 * the shared reader in AbstractTdzssFetchDataService.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tcret.business.declare.fetchdata.TdzzsDynmicSourceObj;

/**
 * 土地增值税（预征）取数实现类
 * <p>
 * Like TdzssZrjfFetchDataService, with the tax rows of the prepayment declarations
 * (tcret_tdzzs_yj_tax, amount by row number): 20 计税依据, 22 预征率, 24 应纳税额, 25 减免税额,
 * 26 已缴税额.
 */
public class TdzssYjFetchDataService extends AbstractTdzssFetchDataService {

    private static final String DETAIL_ENTITY = "tcret_tdzzs_yj_tax";

    @Override
    protected List<TdzzsDynmicSourceObj> getTdzzsData(DynamicObjectCollection nsrxxList) {
        // Same column and row numbers as the tail-sale service; only the table differs, and row 22
        // holds the prepayment rate.
        return getDataByRowNumbers(nsrxxList, DETAIL_ENTITY, "amount", "20", "22", "24", "25", "26");
    }

    @Override
    protected String getTaxType() {
        return "tdzzsyj";
    }

    @Override
    protected String getTemplateType() {
        // Template code for prepayment, paired with the tax type tdzzsyj.
        return "latyj";
    }
}
