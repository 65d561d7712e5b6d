/*
 * Runs the resource-tax rule fetch for one tax source and returns the first result. runEngine
 * calls the engine only when ids is not empty and otherwise returns an empty RuleFetchMainDto.
 * calculateRuleAccess builds a filter on enabled rules for the given tax items and tax source. It
 * wraps that filter, the fixed zysTemplateId, 5L and the period in a RuleEngineParamDto for
 * ZysCollectCalculateServiceImpl.
 */
package kd.taxc.tcret.business.zys;

import com.google.common.collect.ImmutableBiMap;

import java.util.Date;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;

import org.apache.commons.lang3.ObjectUtils;

public class ZysCollectEngine {

	
	private static Log logger = LogFactory.getLog(ZysCollectEngine.class);

	/**
	 * The engine always receives this template id as its template.
	 */
	private static Long zysTemplateId = 1667472839776709745L;
	
	public static RuleFetchMainDto runEngine(Long orgId, Date startDate, Date endDate,Long taxsourceId,List<Long> ids) {

		RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto();		
		// A null or empty id list skips the engine and yields an empty dto.
		if(ObjectUtils.isNotEmpty(ids)) {
			ruleFetchMainDto = calculateRuleAccess(orgId, taxsourceId, taxsourceId, startDate, endDate, ids);
		}
		return ruleFetchMainDto;		
	}
	
	private static RuleFetchMainDto calculateRuleAccess(Long orgId, Long templateId, Long taxsourceId, Date startDate,
			Date endDate,List<Long> ids) {
		// 执行取数
		RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto();
		QFilter accessWhereFilter = new QFilter("taxitem", "in", ids).and(new QFilter("enable", "=", Boolean.TRUE))
				.and(new QFilter("taxsource", "=", taxsourceId));
		RuleEngineParamDto paramDto = new RuleEngineParamDto(
				orgId, 
				5L, 
				startDate, 
				endDate,
				zysTemplateId,
				accessWhereFilter, 
				null, 
				ImmutableBiMap.of("originalSkssqq", startDate));
		try {
			ZysCollectCalculateServiceImpl service = new ZysCollectCalculateServiceImpl();
			List<RuleFetchMainDto> ruleFetchMainDtoList = service.calculateRuleAccess(paramDto);
			// Only the first DTO from the service's list is returned.
			return ruleFetchMainDtoList.get(0);
		} catch (Exception e) {
			String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("取数报错:{}", exceptionStackTraceMessage);
			return ruleFetchMainDto;
		}		
	}
}
