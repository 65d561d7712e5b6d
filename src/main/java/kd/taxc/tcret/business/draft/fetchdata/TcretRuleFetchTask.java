/*
 * Splits a set of rule-setting rows into batches of five, sends each batch to the remote rule
 * engine service, and returns the detail rows it yields, tagged for tax-return use. The batches
 * come from getValue, and executor takes one of them and passes it to doGenericExecute. That
 * method wraps each returned RuleFetchDetailDto as a TcretRuleFetchDetailDto, stamps it with the
 * tax org, the field key and the parent rule id, and returns the list inside a map keyed by that
 * rule id. The constructor sets the fields, and the batch methods only read them.
 */
package kd.taxc.tcret.business.draft.fetchdata;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.business.fi.FinanceSourceService;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.RuleEngineDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.entity.TcretDraftEngineModel;
import kd.taxc.tcret.common.entity.TcretRuleFetchDetailDto;

public class TcretRuleFetchTask extends Task  {
    private static Log logger = LogFactory.getLog(TcretRuleFetchTask.class);
    public FinanceSourceService financeSourceService;
    private DynamicObjectCollection collection;
    /**
     * Partition size for getValue: for example, 12 rows give batches of 5, 5 and 2.
     */
    private int batchSize=5;
    private TcretDraftEngineModel engineModel;
    private Long taxorg;
    private Date startDate;
    private Date endDate;
    /**
     * Copied unchanged onto every detail row built in doGenericExecute.
     */
    private String fieldKey="";

    public  TcretRuleFetchTask(DynamicObjectCollection collection,TcretDraftEngineModel engineModel,Long taxorg,Date startDate,Date endDate ,String fieldKey ){
        this.collection=collection;
        this.engineModel=engineModel;
        this.taxorg=taxorg;
        this.startDate=startDate;
        this.endDate=endDate;
        this.fieldKey=fieldKey;
    }

    /**
     * Guava's Lists.partition returns consecutive sublist views of collection, so later changes to
     * collection show through, and an empty collection yields no batches.
     */
    @Override
    public List<List<DynamicObject>> getValue() {
        return Lists.partition(collection,batchSize);
    }

    /**
     * The object must be one of the batches from getValue; any other type fails the cast, and the
     * catch below logs it and rethrows it wrapped.
     */
    @Override
    public Object executor(Object object) {
        // Any exception is logged and rethrown, so a failing batch fails the task instead of
        // returning no result map.
        try {
            return doGenericExecute((List<DynamicObject>) object);
        } catch (Exception e) {
            logger.error("TcretRuleFetchTask execute error!",e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The returned map always has exactly one entry, keyed by the rule id, whose value map holds
     * the detail list under "list".
     */
    private Map<String, Map<String, Object>> doGenericExecute(List<DynamicObject> ruleSettingList){
        logger.info("取数配置计算开始执行");
        Map<String, Map<String, Object>> templistMap = new HashMap<>(16);

        // The id comes from the parent of the first row, and every detail built from this batch is
        // tagged with it at the setRuleId call.
        String ruleId = ((DynamicObject) ruleSettingList.get(0).getParent()).getPkValue().toString();
        String key =  ruleId ;
        HashMap<String, Object> value = new HashMap<>(16);
        List<TcretRuleFetchDetailDto> list = new ArrayList<>(16);
        // The list is put into the map before it is filled, so the rows added in the loop below
        // reach the caller through templistMap.
        value.put("list",list);

        templistMap.put(key, value);
        if (EmptyCheckUtils.isEmpty(ruleSettingList)){
            return templistMap;
        }
        long startTime = System.currentTimeMillis();
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(ruleSettingList);
        // The engine takes a DynamicObjectCollection, so the batch is copied into a new one first;
        // taxorg is passed for both org arguments.
        RuleEngineDto ruleEngineDto =  new RuleEngineDto(taxorg, taxorg, startDate, endDate, "", Collections.EMPTY_MAP, collection);
        ruleEngineDto.setTaxCategoryId(BaseTaxCategory.SZYS);
        ruleEngineDto.setTaxaccountserialno("");
        ruleEngineDto.setEnableGroupByMappingField(Boolean.TRUE);
        //引擎取数
        List<RuleFetchDetailDto> detailDtos = (List<RuleFetchDetailDto>) DispatchServiceHelper.invokeBizService( "taxc", "bdtaxr","RuleEnginService","getRuleEnginDataOfDetailDto",new Object[]{ruleEngineDto});
        // A null reply leaves the list empty and skips the timing log.
        if(detailDtos!=null){
            for(RuleFetchDetailDto detailDto:detailDtos){
                TcretRuleFetchDetailDto tcretRuleFetchDetailDto = new TcretRuleFetchDetailDto(detailDto);
                tcretRuleFetchDetailDto.setTaxorg(String.valueOf(taxorg));
                // Account org, dimension, dimension plan and business dimension filter are always
                // set to the fixed defaults "0", "0", 0L and "".
                tcretRuleFetchDetailDto.setAccountOrg("0");
                tcretRuleFetchDetailDto.setDemension("0");
                tcretRuleFetchDetailDto.setFieldKey(fieldKey);
                tcretRuleFetchDetailDto.setDimensionplan(0L);
                tcretRuleFetchDetailDto.setBizdimensionfilter("");
                tcretRuleFetchDetailDto.setRuleId(ruleId);
                list.add(tcretRuleFetchDetailDto);
            }

            // Logs the elapsed milliseconds and the number of rows the engine returned.
            logger.info("取数配置计算数结束执行，耗时："+(System.currentTimeMillis() - startTime)+":"+detailDtos.size());
        }

        return templistMap;
    }

    /**
     * A blank condition gives an empty list; otherwise the list holds the single filter built from
     * the JSON for the given entry.
     */
    private static List<QFilter> getFilters(String conditionJson, String entryName) {
        List<QFilter> qFilters = new ArrayList<>(16);
        if (StringUtil.isNotBlank(conditionJson)) {
            QFilter qFilter = FilterBuilderUtils.buildFilter(conditionJson, entryName);
            qFilters.add(qFilter);
        }
        return qFilters;
    }



}
