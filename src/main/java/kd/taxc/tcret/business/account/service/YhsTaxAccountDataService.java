package kd.taxc.tcret.business.account.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/**
 * 印花税应纳税台账计算服务
 * <p>
 * One implementation per provision dimension (see {@link YhsTaxAccountDataServiceFactory}). For one
 * rule and one stamp-duty card line it fetches the rule's amounts, appends the detail rows to
 * {@code accountDetailList} and the ledger summaries to {@code summaryList}. Nothing is saved here:
 * the caller saves both lists.
 */
public interface YhsTaxAccountDataService {

    /**
     * @param errorMap           rows taken by more than one rule (shared by every rule of the run)
     * @param dataMap            row key -> name of the rule that took the row (shared by the run)
     * @param summaryList        out: tcret_yhs_tax_account summaries
     * @param accountDetailList  out: detail rows of {@code sourceDetailEntity}
     * @param engineModel        org, period and custom values (taxoffice, gathernumber, OrgRelationMap)
     * @param rule               the fetch rule (tcsd_rule_yshtpz / cqzysj / zjzb), loaded whole
     * @param sourceDetailEntity the detail entity, tcret_ysh_tax_source_de
     * @param yhsCardItem        the gathered card line (taxitem, declaretype, isverify, hdrate, taxlimit)
     * @param baseTaxId          the tax category id of stamp duty
     */
    void calculateTaxAccount(Map<String, Map<String, Object>> errorMap, Map<String, String> dataMap,
                             List<DynamicObject> summaryList, List<DynamicObject> accountDetailList,
                             EngineModel engineModel, DynamicObject rule, String sourceDetailEntity,
                             DynamicObject yhsCardItem, Long baseTaxId) throws Exception;
}
