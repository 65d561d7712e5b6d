/*
 * Builds tax-source details and at most one summary for a rule without grouping by business
 * dimension. The rule's amount and count setting rows are merged and handed, together with one
 * fresh serial number, to an AccountDetailTask on the shared thread pool. The call blocks until
 * the task's futures complete. All returned details join accountDetailList, and their amount and
 * count sums form a single summary.
 */
package kd.taxc.tcret.business.account.service.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.account.service.YhsTaxAccountDataService;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;
import kd.taxc.tcret.business.taxsource.task.AccountDetailTask;

public class GenericYhsTaxAccountDataServiceImpl implements YhsTaxAccountDataService {

    private static final String TCRET_YSH_TAX_SOURCE_DE = "tcret_ysh_tax_source_de";

    @Override
    public void calculateTaxAccount(Map<String, Map<String, Object>> errorMap, Map<String, String> dataMap, List<DynamicObject> summaryList, List<DynamicObject> accountDetailList,
                                    EngineModel engineModel, DynamicObject rule, String sourceDetailEntity, DynamicObject yhsCardItem, Long baseTaxId) throws Exception {
        // 计税依据规则配置list
        String serialNo = UUID.randomUUID();
        // The rule's entity name is handed to the task alongside the settings.
        String ruleEntityName = rule.getDataEntityType().getName();
        DynamicObjectCollection ruleSettingList = rule.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection countRuleSettingList = rule.getDynamicObjectCollection("entryentity1");
        // The count settings are appended to the rule's own entryentity collection, so the task
        // receives both kinds in one list.
        ruleSettingList.addAll(countRuleSettingList);
        AccountDetailTask ruleSettingTask = new AccountDetailTask(dataMap, errorMap, rule, engineModel,
                ruleSettingList, serialNo, TCRET_YSH_TAX_SOURCE_DE, "", ruleEntityName, yhsCardItem, DeclareTaxType.YHS.getBaseTaxId(), null);
        // EngineTask.getFutureList waits on the submitted futures. calculateTaxAccount returns
        // only once every detail is built, and it declares Exception for failures from that wait.
        List<Future<Object>> futureList = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
        List<DynamicObject> accountingList = EngineTask.getFutureList(futureList);
        accountDetailList.addAll(accountingList);
        // 汇算表
        List<DynamicObject> amountDetails = accountingList.stream().filter(e -> "amount".equals(e.getString("fetchtype"))).collect(Collectors.toList());
        // Sums of "amount" over amount and count details. For example, amounts of 100 and 50 plus
        // a count of 3 give 150 and 3.
        BigDecimal calctaxamount = BigDecimalUtil.sumDynamicObjectAmount(amountDetails,"amount");

        List<DynamicObject> numDetails = accountingList.stream().filter(e -> "count".equals(e.getString("fetchtype"))).collect(Collectors.toList());
        BigDecimal calctaxnum = BigDecimalUtil.sumDynamicObjectAmount(numDetails,"amount");
        if (calctaxamount.compareTo(BigDecimal.ZERO) <= 0 && "acsb".equals(yhsCardItem.get("declaretype"))){
            // Returning here leaves the details already added to accountDetailList but adds no
            // summary.
            return;
        }
        // The summary shares the serial number given to the task.
        DynamicObject summary = YhsAccountServiceHelper.createTaxAccountDynamicObject(engineModel, rule, yhsCardItem, serialNo, calctaxamount, calctaxnum);
        summaryList.add(summary);
    }

}
