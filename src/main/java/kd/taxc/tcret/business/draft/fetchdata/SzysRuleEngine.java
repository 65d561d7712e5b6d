/*
 * Builds water resource tax dynamic-row draft data for the draft's single organization. Its rules
 * are grouped by tax source number, and for each water source the matching rules each run two
 * pooled fetches: current actual amounts from "entryentity" and current reductions from
 * "entryentity1". Each pair of results is merged, grouped by dimension and turned into two
 * summaries and one row map numbered by the source's position. Rows and summaries are returned
 * together under the dynamic row number, and any exception gives a null result.
 */
package kd.taxc.tcret.business.draft.fetchdata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.common.entity.DraftDynamicRowDto;
import kd.taxc.tcret.common.entity.DraftFetchResultDto;
import kd.taxc.tcret.common.entity.TcretDraftEngineModel;
import kd.taxc.tcret.common.entity.TcretRuleFetchDetailDto;

/**
 * 水资源税 规则取数引擎
 *
 */
public class SzysRuleEngine extends AbstractRuleEngine {

    /**
     * Used as the dynamic row number of the result and as the row key when computing unique
     * values.
     */
    private String dyamicrowNo = "szyssbjmmxb#1";

    private String SZYSSBJMMXB = "szyssbjmmxb#";

    private static Log logger = LogFactory.getLog(SzysRuleEngine.class);

    /**
     * 动态行取数引擎执行
     */
    @Override
    protected DraftFetchResultDto execute() throws Exception {

        // Errors are logged and turned into null, the same result a missing engine model gives.
        try {
            return doExecute();
        } catch (Exception e) {
            logger.error("SzysRuleEngine execute error!", e);
            return null;
        }
    }

    /**
     * 动态行取数引擎执行
     */
    private DraftFetchResultDto doExecute() throws InterruptedException, ExecutionException {

        TcretDraftEngineModel engineModel = getEngineModel();
        if (engineModel == null) {
            logger.info("Params error SzysRuleEngine execute");
            return null;
        }

        DraftDynamicRowDto draftDynamicRowDTO = engineModel.getDraftDynamicRowDTO();
        Long orgId = draftDynamicRowDTO.getOrgId();
        Date startDate = draftDynamicRowDTO.getStartDate();
        Date endDate = draftDynamicRowDTO.getEndDate();
        String draftPurpose = draftDynamicRowDTO.getDraftPurpose();

        Map<String, String> identityColumnMap = (Map<String, String>) engineModel.getCustom().get("identityColumnMap");

        getCellSummaryDtoMap(draftDynamicRowDTO, dyamicrowNo);
        // The list holds only the draft's organization, so the inner loop runs once per water
        // source.
        List<Long> taxorglist = new ArrayList<>(16);
        taxorglist.add(orgId);
        DynamicObjectCollection waterSourceCollection = draftDynamicRowDTO.getWaterSourceInfo();

        //获取各税务组织的取数规则
        Map<Long, List<DynamicObject>> ruleMap = getRuleMap(taxorglist, DeclareTaxType.SZYS.getBaseTaxCode(), DeclareTaxType.SZYS.getBaseTaxId(), draftPurpose);

        List<RuleFetchCellSummaryDto> summaryList = new ArrayList<>(16);
        List<Map<String, String>> rowList = new ArrayList<>();

        // A water source matching no rule group, or whose fetches return nothing, adds no row.
        for (DynamicObject waterSource : waterSourceCollection) {

            String taxSource = waterSource.getString("number");
            for (Long taxorg : taxorglist) {

                List<DynamicObject> ruleList = ruleMap.get(taxorg);
                if (EmptyCheckUtils.isNotEmpty(ruleList)) {

                    //按税源编号对规则分组
                    Map<String, List<DynamicObject>> ruleGroupMap = groupRuleList(ruleList);
                    //只处理与当前税源匹配的规则组
                    for (Map.Entry<String,List<DynamicObject>> entry : ruleGroupMap.entrySet()) {

                        // Only the rule group whose tax source number equals this source's number
                        // is used.
                        if(!taxSource.equals(entry.getKey())){
                            continue;
                        }
                        List<DynamicObject> rules = entry.getValue();
                        if (rules == null || rules.isEmpty()) {
                            continue;
                        }

                        //开始日期所在月第一天
                        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(startDate);
                        //结束日期所在月最后一天
                        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(endDate);

                        List<Future<Object>> bqsjFutures = new ArrayList<>();
                        List<Future<Object>> bqjmFutures = new ArrayList<>();


                        // Each rule submits two tasks: entry "entryentity" feeds the actual amount
                        // column and "entryentity1" feeds the reduction column.
                        for (DynamicObject rule : rules) {
                            List<Future<Object>>    bqsj = buildListFuture(engineModel, taxorg, rule, firstDateOfMonth, lastDateOfMonth,"entryentity" ,"szyssbjmmxb#bqsjqyslfdl");
                            List<Future<Object>>    bqjm = buildListFuture(engineModel, taxorg, rule, firstDateOfMonth, lastDateOfMonth,"entryentity1" ,"szyssbjmmxb#bqjmsqyslfdl");

                            bqsjFutures.addAll(bqsj);
                            bqjmFutures.addAll(bqjm);
                        }

                        // Blocks until every task for this source has finished.
                        Map<String, Map<String, Object>> bqsjMap = getFutureResultMap(bqsjFutures);
                        Map<String, Map<String, Object>> bqjmMap = getFutureResultMap(bqjmFutures);

                        //取任一明细确定维度方案
                        TcretRuleFetchDetailDto any = findAny(bqsjMap,bqjmMap);
                        // No details in either map means no row for this source.
                        if (any == null) {
                            continue;
                        }
                        // One arbitrary detail decides the dimension plan for both groupings.
                        Long dimensionplan = any.getDimensionplan();
                        //本期数对维度进行分组
                        Map<String, List<TcretRuleFetchDetailDto>> bqsjDimensionGroup = getDimensionGroup(dimensionplan, bqsjMap);
                        Map<String, List<TcretRuleFetchDetailDto>> bqjmDimensionGroup = getDimensionGroup(dimensionplan, bqjmMap);


                        RuleFetchCellSummaryDto summaryDto = buildSummaryDto(taxorg, rules, bqsjDimensionGroup, "szyssbjmmxb#bqsjqyslfdl", "entryentity");
                        RuleFetchCellSummaryDto summaryDto1 = buildSummaryDto(taxorg, rules, bqjmDimensionGroup, "szyssbjmmxb#bqjmsqyslfdl", "entryentity1");


                        HashMap<String, String> rowMap = new HashMap<>(16);
                        BigDecimal itemAmount = summaryDto.getAmount();
                        BigDecimal itemAmount1 = summaryDto1.getAmount();

                        // Amounts are rounded half up to two decimals as plain strings. For
                        // example, 1234.565 becomes "1234.57".
                        rowMap.put(SZYSSBJMMXB + "bqsjqyslfdl", itemAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
                        rowMap.put(SZYSSBJMMXB + "bqjmsqyslfdl", itemAmount1.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
                        
                        // 设置summaryDto的reportItem，将其中的rowIndex替换
                        int rowNum = waterSourceCollection.indexOf(waterSource) + 1;
                        setReportItemWithRowIndex(summaryDto, rowNum);
                        setReportItemWithRowIndex(summaryDto1, rowNum);

                        // The report items are rewritten first, so the unique values are computed
                        // from the final report item and this row's amounts.
                        addToSummaryList(dyamicrowNo,identityColumnMap,summaryList,
                        		rowMap,
                        		summaryDto,summaryDto1);

                        rowList.add(rowMap);
                    }
                }
            }
        }
        DynamicRowModel dynamicRowModel = new DynamicRowModel();
        dynamicRowModel.setDynRowNo(dyamicrowNo);
        dynamicRowModel.setRowList(rowList);
        return new DraftFetchResultDto(dynamicRowModel, summaryList);
    }
    
    /**
     * 按税源编号对规则分组
     * @param ruleList
     * @return
     */
    private Map<String, List<DynamicObject>> groupRuleList(List<DynamicObject> ruleList) {
        // Rules are keyed by the number of their taxsource reference. A rule whose number is null
        // makes groupingBy throw NullPointerException.
        return ruleList.stream().collect(Collectors.groupingBy(a -> a.getString("taxsource.number")));
    }
}
