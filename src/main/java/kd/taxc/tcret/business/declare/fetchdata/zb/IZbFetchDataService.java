package kd.taxc.tcret.business.declare.fetchdata.zb;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * 财产和行为税申报表主表（tcret_ccxws_zb_hb）单税种取数服务。
 * <p>
 * Each implementation reads the rows of one tax for the declaration whose id is
 * {@code extendParams.sbbid}, as the declaration engines left them, and returns one map per
 * main-sheet row keyed {@code tcret_ccxws_zb_hb#<field>} (taxtype, sm, zm, sl, startdate,
 * enddate, jsyj, ynse, jmse, yjse, ybtse). The result is never null. CcxwsZbHbFetchDataPlugin
 * concatenates the rows of all services in its registration order.
 */
public interface IZbFetchDataService {

    /**
     * Amount fields of the main sheet that are rounded to 2 places (half-up) in the rows.
     */
    List<String> SCALE_2_AMOUNT_FIELDS = Collections.unmodifiableList(
            Arrays.asList("jsyj", "ynse", "jmse", "yjse", "ybtse"));

    /**
     * @param bussinessParamsVo report parameters; extendParams carries sbbid (Long) and, for some
     *                          taxes, declaremonth and taxlimit
     * @return the tax's main-sheet rows
     */
    List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo);
}
