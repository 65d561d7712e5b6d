package kd.taxc.tcret.business.taxsource.detail;

import java.util.List;
import java.util.Map;

/**
 * 按申报表查询税源明细。
 * <p>
 * One implementation per tax type, registered in {@link TaxSourceDetailServiceFactory} and shared
 * by all callers, so an implementation keeps no per-call state.
 */
public interface TaxSourceDetailService {

    /**
     * 查询申报表下的税源明细
     *
     * @param sbbId 申报表id
     * @return section key -> rows, each row a map of field key -> value
     */
    Map<String, List<Map<String, Object>>> queryTaxSourceDetailBySbbId(Long sbbId);
}
