/*
 * Supplies the clearing land appreciation tax table, its total column hj and five row numbers to
 * the shared reader in AbstractTdzssFetchDataService.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tcret.business.declare.fetchdata.TdzzsDynmicSourceObj;

/**
 * 土地增值税（清算）取数实现类
 * <p>
 * Reads the clearing declaration's tax table tcret_tdzzs_qssy_tax (rows by ewblxh, the total
 * column hj; TdzzsWpService reads the same table, row 27 being the tax due): 23 增值额,
 * 25 适用税率, 27 应缴土地增值税税额, 28 减免税额, 35 已缴土地增值税税额.
 */
public class TdzssQSFetchDataService extends AbstractTdzssFetchDataService {

    private static final String DETAIL_ENTITY = "tcret_tdzzs_qssy_tax";

    @Override
    protected List<TdzzsDynmicSourceObj> getTdzzsData(DynamicObjectCollection nsrxxList) {
        // Here the basis is row 23, the appreciation amount. Paid tax is row 35, not the next row
        // after relief.
        return getDataByRowNumbers(nsrxxList, DETAIL_ENTITY, "hj", "23", "25", "27", "28", "35");
    }

    @Override
    protected String getTaxType() {
        return "tdzzsqs";
    }

    @Override
    protected String getTemplateType() {
        // Template code for clearing, paired with the tax type tdzzsqs.
        return "latqs";
    }
}
