/*
 * Shared helpers for rule-based draft fetch engines. A subclass loads rules per tax organization
 * with getRuleMap and submits one pooled fetch task per rule entry collection with
 * buildListFuture. It then waits for and merges those futures with getFutureResultMap, picks a
 * dimension plan from any detail with findAny, and groups details with getDimensionGroup.
 * buildSummaryDto then turns each group set into a cell summary holding one card per rule, and
 * setReportItemWithRowIndex and addToSummaryList finish each dynamic row. Merging appends into the
 * detail lists held by the first inner map seen for a key, so those results are changed in place.
 */
package kd.taxc.tcret.business.draft.fetchdata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCardDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.draft.service.TcretRuleConfigBussiness;
import kd.taxc.tcret.common.entity.DraftDynamicRowDto;
import kd.taxc.tcret.common.entity.DraftFetchResultDto;
import kd.taxc.tcret.common.entity.TcretDraftEngineModel;
import kd.taxc.tcret.common.entity.TcretRuleFetchDetailDto;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 抽象规则取数引擎
 *
 */
public abstract class AbstractRuleEngine extends EngineTask<TcretDraftEngineModel, DraftFetchResultDto> {

    private static Log logger = LogFactory.getLog(AbstractRuleEngine.class);


    /**
     * Every organization in taxOrgList gets an entry. Rules are loaded only for tax type "022",
     * and any other type maps each organization to an empty list.
     */
    protected Map<Long, List<DynamicObject>> getRuleMap(List<Long> taxOrgList, String taxType, Long zspmId, String draftPurpose) {

        //获取取数规则
        HashMap<Long, List<DynamicObject>> map = new HashMap<>(0);
        for (Long suborg : taxOrgList) {
            List<DynamicObject> rules = new ArrayList<>();
            if ("022".equals(taxType)) {
                rules = TcretRuleConfigBussiness.getSzysRules(suborg, draftPurpose);
            }
            map.put(suborg, rules);
        }
        return map;
    }


    /**
     * 获取取数任务的执行结果
     *
     * @param qslFutures
     * @return
     * @throws InterruptedException
     * @throws ExecutionException
     */

    protected List<Object> getFutureResult(List<Future<Object>> qslFutures) throws InterruptedException, ExecutionException {

        // Waits on each future in list order, because get blocks. Null futures and empty results
        // are skipped. A List result is flattened into the output, and any other result is added
        // as one element, so a future yielding a list of two maps adds two elements.
        List<Object> list = new ArrayList<>();
        for (Future<Object> future : qslFutures) {
            if (future != null) {
                Object object = future.get();
                if (ObjectUtils.isNotEmpty(object)) {
                    if(object instanceof List){
                        list.addAll((List<Object>)object);
                    }else{
                        list.add(object);    
                    }
                }
            }
        }
        return list;
    }

    /**
     * 构建规则取数任务
    *
     * @param taxorg
     * @param rule
     * @param firstDateOfMonth
     * @param lastDateOfMonth
     * @return
     */
    protected List<Future<Object>> buildListFuture(TcretDraftEngineModel engineModel, Long taxorg, DynamicObject rule,
                                                         Date firstDateOfMonth, Date lastDateOfMonth, String entryKey, String fieldKey) {
        // Wraps the rule's entry collection named entryKey into a single TcretRuleFetchTask bound
        // to the period bounds and target fieldKey, and submits it to the shared pool. The caller
        // collects the returned futures and later resolves them through getFutureResultMap.
        DynamicObjectCollection entryentity = rule.getDynamicObjectCollection(entryKey);
        TcretRuleFetchTask qsltask = new TcretRuleFetchTask(entryentity, engineModel, taxorg, firstDateOfMonth, lastDateOfMonth, fieldKey);
        List<Future<Object>> qslFutures = ThreadPoolsService.getInstance().submitReturnFuture(qsltask);
        return qslFutures;
    }

    protected Map<String,Map<String, Object>> getFutureResultMap(List<Future<Object>> qslFutures) throws InterruptedException, ExecutionException {

        // Blocks until every future is done, then merges their maps by key.
        List<Object> qslFutrueList = getFutureResult(qslFutures);
        Map<String, Map<String, Object>> qslMap = mergeToMap(qslFutrueList);
        return qslMap;
    }


    protected Map<String, Map<String, Object>> mergeToMap(List<Object> qslFutrueList) {

        //合并key相同的 map
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        for (Object o : qslFutrueList) {
            // Each element must be a map from key to an inner map whose "list" entry holds
            // TcretRuleFetchDetailDto objects; any other element fails with ClassCastException.
            Map<? extends String,? extends Map<String, Object> > map = (Map<? extends String,? extends Map<String, Object> >) o;
            for (Map.Entry<? extends String,? extends Map<String, Object> > entry : map.entrySet()) {
                // On a repeated key the later list is appended to the list already stored, so the
                // first inner map is kept and grows. For example, two results under key "A" with 2
                // and 3 details give one entry with 5.
                if(result.containsKey(entry.getKey())){
                    List<TcretRuleFetchDetailDto> list1 = (List<TcretRuleFetchDetailDto>) result.get(entry.getKey()).get("list");
                    List<TcretRuleFetchDetailDto> list2 = (List<TcretRuleFetchDetailDto>)entry.getValue().get("list");
                    list1.addAll(list2);
                }else{
                    result.put(entry.getKey(),entry.getValue());
                }
            }
        }
        return result;
    }

    /**
     *
   * 税率字符串转换为小数，兼容带 % 号的写法
     * @param taxrate
     * @return
     */
    protected BigDecimal convertRateToBigdecimal(String taxrate,int scale) {

        // Empty input or a string that fails to parse yields zero, because the exception is
        // ignored.
        BigDecimal rate = BigDecimal.ZERO;
        if (!EmptyCheckUtils.isEmpty(taxrate)) {
            try {
                // The percent sign is stripped and the value is divided by 100, rounding half up
                // at the given scale. For example, "13%" with scale 4 gives 0.1300.
                rate = new BigDecimal(taxrate.replace("%", "")).divide(new BigDecimal(100), scale, BigDecimal.ROUND_HALF_UP);
            } catch (Exception e) {

            }
        }
        return rate;
    }

    /**
     * 非百分比
     * */
    protected BigDecimal convertRateToBigdecimalNoPresent(String taxrate,int scale) {

        BigDecimal rate = BigDecimal.ZERO;
        if (!EmptyCheckUtils.isEmpty(taxrate)) {
            try {
                // The value is taken as a plain number, trimmed and rescaled without dividing. For
                // example, "0.5" with scale 2 gives 0.50, and unparseable text leaves zero.
                rate = new BigDecimal(taxrate.trim()).setScale(scale,BigDecimal.ROUND_HALF_UP);
            } catch (Exception e) {

            }
        }
        return rate;
    }

    /**
     * 
     * 随便拿一个有数据的 TcretRuleFetchDetailDto
     * @param key
     * @param qslDimensionGroup
     * @return
     */
    private TcretRuleFetchDetailDto findAny1(String key, Map<String, Map<String, Object>>... qslDimensionGroup) {

        // Maps are searched in argument order, and the first detail of the first non-empty "list"
        // under key is returned. If none is found, a new empty DTO is returned rather than null.
        TcretRuleFetchDetailDto detailDto = new TcretRuleFetchDetailDto();
        for (Map<String, Map<String, Object>> map : qslDimensionGroup) {
            Map<String, Object> detailMap = map.get(key);
            if (detailMap != null) {
                List<TcretRuleFetchDetailDto> list = (List<TcretRuleFetchDetailDto>)detailMap.get("list");
                if (list != null && list.size() > 0) {
                    detailDto = list.get(0);
                    break;
                }
            }
        }
        return detailDto;
    }

    /**
     * 
     * 随便拿一个有数据的 TcretRuleFetchDetailDto，没有任何数据时返回 null
     * @param originalMap
     * @return
     */
    public TcretRuleFetchDetailDto findAny(Map<String, Map<String, Object>>... originalMap) {

        // The keys of all maps are gathered into one set, so duplicates collapse.
        HashSet<String> keyset = new HashSet<>();
        for (Map<String, Map<String, Object>> map : originalMap) {
            keyset.addAll(map.keySet());
            keyset.addAll(map.keySet());
        }
        logger.info("keyset:{}", keyset);
        // Null is returned only when every map is empty.
        if (keyset.isEmpty()) {
            return null;
        }
        // The key is whichever one the HashSet yields first, so the choice is arbitrary. If that
        // key's lists are empty in every map, findAny1 returns an empty DTO.
        TcretRuleFetchDetailDto any = findAny1(keyset.stream().findFirst().get(), originalMap);
        return any;
    }


    /**
     * 
     * 从期初，本期，本期减免找到第一个有数据的，然后分组用
     * @param key
     * @param qslDimensionGroup
     * @return
     */
    protected TcretRuleFetchDetailDto findFirstDetail(String key, Map<String, List<TcretRuleFetchDetailDto>>... qslDimensionGroup) {
        // Same search as findAny1 but over maps of detail lists. The first non-empty list for key,
        // in argument order, supplies its first element; otherwise a new empty DTO is returned.
        TcretRuleFetchDetailDto detailDto = new TcretRuleFetchDetailDto();
        for (Map<String, List<TcretRuleFetchDetailDto>> map : qslDimensionGroup) {
            List<TcretRuleFetchDetailDto> list = map.get(key);
            if (list != null && list.size() > 0) {
                detailDto = list.get(0);
                break;
            }
        }
        return detailDto;
    }

    /**
     * 
     * 初始化构造汇总信息
     * @param taxorg
     * @param ruleList
     * @param bqsjDimensionGroup
     * @param reportItemKey
     * @param entryKey
     * @return
     */
    protected RuleFetchCellSummaryDto buildSummaryDto(Long taxorg, List<DynamicObject> ruleList, Map<String, List<TcretRuleFetchDetailDto>> bqsjDimensionGroup,
                                                      String reportItemKey, String entryKey) {
        List<TcretRuleFetchDetailDto> allRuleSettings = new ArrayList<>();
        bqsjDimensionGroup.entrySet().forEach(t -> allRuleSettings.addAll(t.getValue()));
        // The summary total is the sum of fetchAmount over every detail in every group, starting
        // from zero, so no groups give a total of 0.
        BigDecimal totalAmount = allRuleSettings.stream().map(a -> a.getFetchAmount()).reduce(BigDecimal.ZERO, BigDecimal::add);

        // ruleList must not be empty, or get(0) throws. The first rule that has a taxdeduction
        // reference becomes the summary's source rule, and the first rule is used when none has
        // one.
        DynamicObject rule1 = ruleList.get(0);
        for (DynamicObject rule : ruleList) {
            DynamicObject taxdeduction = rule.getDynamicObject("taxdeduction");
            if (taxdeduction != null) {
                rule1 = rule;
                break;
            }
        }

        // The summary takes the source rule's entity name and id, uses reportItemKey for both item
        // keys, and puts the total in three amount slots with zero in the remaining one.
        RuleFetchCellSummaryDto summaryDto =new RuleFetchCellSummaryDto(rule1.getDataEntityType().getName(), rule1.getString("id"),
                reportItemKey, reportItemKey, totalAmount, totalAmount, BigDecimal.ZERO, totalAmount);

        for (DynamicObject rule : ruleList) {
            // For the reduction entry "entryentity1", rules whose syssyh flag is false get no
            // card.
            if("entryentity1".equals(entryKey) && !rule.getBoolean("syssyh")){
                continue;
            }
            List<RuleFetchDetailDto> ruleFetchDetailList = new ArrayList<>();
            // Details are looked up by the rule's primary key as a string, which is the key
            // getDimensionGroup uses when there is no dimension plan. A rule with no matching
            // group gets a card with an empty list and zero amount.
            ruleFetchDetailList.addAll(bqsjDimensionGroup.getOrDefault(rule.getPkValue().toString(), new ArrayList<>()));
            BigDecimal entryTotalAmount = ruleFetchDetailList.stream().map(a -> a.getFetchAmount()).reduce(BigDecimal.ZERO, BigDecimal::add);
            RuleFetchCardDto cardDto = new RuleFetchCardDto(rule.getString("name"), rule.getString("id"), rule.getString("name"), taxorg, BigDecimal.ZERO, entryTotalAmount, entryTotalAmount, null);
            cardDto.setRuleFetchDetailList(ruleFetchDetailList);
            summaryDto.getRuleFetchCardList().add(cardDto);
        }
        return summaryDto;
    }

    /**
     * 动态行的唯一标识
     * 适用弹性表格
     * @param rowMap
     * @param dynno
     * @param identityColumnMap
     * @param summaryDto
     */
    public void setUniqueValue(Map<String, String> rowMap, String dynno, Map<String, String> identityColumnMap, RuleFetchCellSummaryDto summaryDto) {

        //取 # 后的第一段作为列标识
        Map<String, String> rowDataMap = new HashMap<>(4);
        // Each rowMap key must contain '#', and its second segment becomes the column key, so
        // "szyssbjmmxb#bqsjqyslfdl" gives "bqsjqyslfdl". A key without '#' throws
        // ArrayIndexOutOfBoundsException.
        for (Map.Entry<String, String> entry : rowMap.entrySet()) {
            String[] split = entry.getKey().split("#");
            rowDataMap.put(split[1], entry.getValue());
        }

        // The identity columns registered for dynno decide which column values DynamicRowService
        // combines with the report item into the row's unique value.
        String dynamicUniqueValue = DynamicRowService.getDynamicUniqueValue(summaryDto.getReportItem(), rowDataMap, identityColumnMap.get(dynno));
        summaryDto.setDynamicUniqueValue(dynamicUniqueValue);
    }

    /**
     * 处理DynamicUniqueValue并添加到summaryList
     * 
     * @param summaryList 汇总信息列表
     * @param rowMap 行数据Map
     * @param summaryDtos 汇总信息DTO
     */
    protected void addToSummaryList(String dyamicrowNo, Map<String, String> identityColumnMap,
    		List<RuleFetchCellSummaryDto> summaryList, 
            HashMap<String, String> rowMap,
            RuleFetchCellSummaryDto... summaryDtos) {
        // Every DTO receives the unique value of the same row, which should be computed after its
        // report item has its final row index, and is then appended in argument order.
        for (RuleFetchCellSummaryDto summaryDto : summaryDtos) {
            setUniqueValue(rowMap,dyamicrowNo,identityColumnMap,summaryDto);
            summaryList.add(summaryDto);
        }
    }

    protected HashSet<String> getKeySet(Map<String, List<TcretRuleFetchDetailDto>>... maps) {
        HashSet<String> keyset = new HashSet<>();
        for (Map<String, List<TcretRuleFetchDetailDto>> map : maps) {
            keyset.addAll(map.keySet());
        }
        return keyset;
    }


    /**
     * 按维度分组
     * @param dimensionplan
     * @param futureResultMap1
     * @return
     */
    protected Map<String, List<TcretRuleFetchDetailDto>> getDimensionGroup(Long dimensionplan, Map<String, Map<String, Object>> futureResultMap1) {
        // With no plan (null or 0), every detail's accountOrg is overwritten with "0" and the
        // details are grouped by rule id, matching the lookup in buildSummaryDto.
        if (dimensionplan == null || dimensionplan.equals(0l)) {

            return futureResultMap1.values().stream().flatMap(a -> ((List<TcretRuleFetchDetailDto>) a.get("list")).stream())
                    .peek(a->a.setAccountOrg("0"))

                    //主账项这里用 规则id作为分组，不能用 主账项+核算维度
                    //因为  都是核算组织=0的时候，主账簿，核算维度都是=0
                    .collect(Collectors.groupingBy(a -> a.getRuleId()));

        } else {
            // With a plan, groups are keyed "accountOrg#dimension". For example, org 100 and
            // dimension 5 give "100#5".
            return futureResultMap1.values().stream().flatMap(a -> ((List<TcretRuleFetchDetailDto>) a.get("list")).stream())
                    .collect(Collectors.groupingBy(a -> a.getAccountOrg() + "#" + a.getDemension()));
        }
    }

    /**
     * 
     * 获取汇总列表
     * @param draftDynamicRowDTO
     * @param dyamicrowNo
     * @return
     */
    protected Map<String, RuleFetchCellSummaryDto> getCellSummaryDtoMap(DraftDynamicRowDto draftDynamicRowDTO, String dyamicrowNo) {
        List<RuleFetchCellSummaryDto> fetchCellSummaryList = draftDynamicRowDTO.getFetchCellSummaryList();
        // The prefix is the text before the first '#' plus '#'. For example, "szyssbjmmxb#1" gives
        // "szyssbjmmxb#".
        String prefix = dyamicrowNo.split("#")[0] + "#";
        Map<String, RuleFetchCellSummaryDto> cellSummaryDtoMap = fetchCellSummaryList.stream().
                filter(a -> a.getDynamicUniqueValue() != null && a.getReportItem().startsWith(prefix)).//如果取到的是小数表,行id需要截取前缀
                collect(Collectors.toMap(a -> a.getDynamicUniqueValue(), b -> b, (m, n) -> m));
        return cellSummaryDtoMap;
    }

    /**
     *
     * 上期调整金额处理
     * @param cellSummaryDtoMap
     * @param summaryDto
     * @return
     */
    protected static BigDecimal addAdjustAmount(Map<String, RuleFetchCellSummaryDto> cellSummaryDtoMap, RuleFetchCellSummaryDto summaryDto) {
        RuleFetchCellSummaryDto summaryDto2 = cellSummaryDtoMap.get(summaryDto.getDynamicUniqueValue());
        // The adjustment comes from the stored summary with the same unique value, or zero if
        // there is none, and is added to this summary's lastAmount.
        BigDecimal adjustAmount = summaryDto2 == null ? BigDecimal.ZERO : summaryDto2.getAdjustAmount();
        BigDecimal qslAmount = BigDecimalUtil.addObject(summaryDto.getLastAmount(), adjustAmount);
        return qslAmount;
    }

    /**
     * 设置summaryDto的reportItem，将其中的rowIndex替换为新的rowIndex
     * 格式：prefix#rowIndex#columnKey
     * @param summaryDto 要设置的DTO
     * @param rowIndex 行索引
     */
    protected void setReportItemWithRowIndex(RuleFetchCellSummaryDto summaryDto, int rowIndex) {
        // A report item without '#' is left unchanged.
        String reportItemKey = summaryDto.getReportItem();
        int firstHash = reportItemKey.indexOf('#');
        if (firstHash >= 0) {
            String prefix = reportItemKey.substring(0, firstHash);
            String afterPrefix = reportItemKey.substring(firstHash + 1);
            int secondHash = afterPrefix.indexOf('#');
            String columnKey;
            if (secondHash >= 0) {
                // Everything after the second '#' is the column key. For example, "a#2#c" with
                // rowIndex 3 gives "a#3#c", and "a#2#c#d" gives "a#3#c#d".
                columnKey = afterPrefix.substring(secondHash + 1);
            } else {
                // With only one '#' the whole remainder is the column key. For example,
                // "szyssbjmmxb#bqsjqyslfdl" with rowIndex 3 gives "szyssbjmmxb#3#bqsjqyslfdl".
                columnKey = afterPrefix;
            }
            summaryDto.setReportItem(prefix + "#" + rowIndex + "#" + columnKey);
        }
    }


}
