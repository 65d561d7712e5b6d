package kd.taxc.tcret.business.declare.declaretaxable.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 应申报清单查询服务：按税种列出各组织在申报月份应申报的税种、税务机关和所属期。
 */
public interface DeclareTaxableListService {

    /**
     * @param licenseMap  org id -> licence check result; Boolean.FALSE means the check passed
     * @param declareDate the declaration month
     * @return maps built by TaxableListDto.transformToMap (org, taxauthority, taxcatetory,
     *         skssqq, skssqz, month, deadline)
     */
    List<Map<String, Object>> queryDeclareTaxableList(Map<Long, Boolean> licenseMap, Date declareDate);
}
