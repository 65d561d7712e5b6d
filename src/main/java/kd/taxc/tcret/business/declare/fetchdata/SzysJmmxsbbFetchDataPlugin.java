/*
 * Builds the two dynamic-row lists of a water-resource tax declaration: relief-detail rows
 * (szyssbjmmxb) and band calculation rows (jsmx). globalDynrowQuery loads the organisation's
 * enabled water sources. querySbjmmxList runs the rule engine through getDataByEngine, which also
 * saves the fetched cells, and adds prior-period cumulative usage read from last period's
 * declaration. queryJsmx then loads the over-plan configuration for the tax office's
 * administrative division, trying its parent divisions if needed, and splits usage into bands
 * through calculateWaterResourceDetails. queryJsmx must run after querySbjmmxList because it reads
 * the plain "sybh" and "sqljqysl" keys from those rows.
 */
package kd.taxc.tcret.business.declare.fetchdata;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.common.annotation.GlobalDynamicRowPluginFlag;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.helper.bd.admindivision.AdminDivisionDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.draft.strategy.StrategyEnum;
import kd.taxc.tcret.business.draft.strategy.TcretStrategy;
import kd.taxc.tcret.common.entity.DraftDynamicRowDto;
import kd.taxc.tcret.common.entity.DraftFetchResultDto;
import kd.taxc.tcret.common.entity.TcretDraftEngineModel;

/**
 * Dynamic-row plugin marked with the global flag, so its rows come from globalDynrowQuery and not
 * from query.
 */
@GlobalDynamicRowPluginFlag
public class SzysJmmxsbbFetchDataPlugin extends AbstractDynamicListBasePlugin {
    private static final Log logger = LogFactory.getLog(SzysJmmxsbbFetchDataPlugin.class);
    /**
     * Shared by getDataByEngine and callRuleFetchAddDataService to read, merge and save rule-fetch
     * cell data.
     */
    RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();

    private static final String SZYJCXX = "tcret_water_source";
    private static final String SZYSBJMMXB_MAIN = "tpo_declare_main_tsd";
    private static final String SZYJCXX_DYN_ROW_NUMBER = "szyssbjmmxb";
    private static final String JSMX_ROW_NUM = "jsmx";
    private static BigDecimal zero = BigDecimal.ZERO;
    /**
     * Upper bound for the open-ended last band in calBqqsqgjl, so any cumulative usage up to
     * Long.MAX_VALUE falls inside it.
     */
    private static BigDecimal max = new BigDecimal(Long.MAX_VALUE);

    /**
     * Maps the water source type code to the localized label written to the "sm" column; any other
     * code yields null.
     */
    private static final Map<String, String> sylxMapping = new HashMap<String, String>() {{
        put("dbs", ResManager.loadKDString("地表水","SzysJmmxsbbFetchDataPlugin_1", "taxc-tcret", new Object[0]));
        put("dxs", ResManager.loadKDString("地下水","SzysJmmxsbbFetchDataPlugin_2", "taxc-tcret", new Object[0]));
    }};


    /**
     * 查询水源减免明细表动态行信息
     *
     * @return 动态行信息集合
     */
    public List<Map<String, String>> querySbjmmxList(BussinessParamsVo bussinessParamsVo, DynamicObjectCollection waterSourceCollection) {
        // Returns one map per water source, in the order of waterSourceCollection. Each map holds
        // plain keys (sybh, qsxkzblqk, sqljqysl, nxkqsl, wblqsxkabzslbsjs), engine amounts keyed
        // by report item, and indexed keys of the form szyssbjmmxb#index#column.
        List<Map<String, String>> list = new ArrayList<>(16);
        String orgId = bussinessParamsVo.getOrgId();
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        // String.valueOf turns a missing value into the default "", so these filters and the
        // taxlimit switch get an empty string, not null.
        String templateType = String.valueOf(bussinessParamsVo.getExtendParams().getOrDefault("templateType", ""));
        String taxlimit = String.valueOf(bussinessParamsVo.getExtendParams().getOrDefault("taxlimit", ""));
        // 税务机关区域ID
        String taxoffice = String.valueOf(bussinessParamsVo.getExtendParams().getOrDefault("taxauthority", "0"));
        // 基础过滤条件
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
        //模板类型
        QFilter templateTypeFilter = new QFilter("templatetype", "=", templateType);
        // 税务机关过滤条件
        QFilter taxofficeFilter = new QFilter("taxauthority", "=", Long.valueOf(taxoffice));




        // With no water sources the method returns before calling the engine, so nothing is
        // fetched or saved.
        if (CollectionUtils.isEmpty(waterSourceCollection)) {
            return list;
        }

        //查询规则，获取计算公式信息
        List<DraftFetchResultDto> draftFetchResults = getDataByEngine(bussinessParamsVo, waterSourceCollection);

        // 本期的上一期时间
        Date lastStart = getLastPeriodDateByTaxLimit(startDate,taxlimit,false);
        // The end bound is shifted by the same period length and then moved to the last day of its
        // month. For a "season" limit, both bounds move back three months.
        Date lastEnd = getLastPeriodDateByTaxLimit(endDate, taxlimit,true);
        QFilter lastDateFilter = new QFilter("skssqq", "=", lastStart).and(new QFilter("skssqz", "=", lastEnd));
        // Loads previous declarations whose period bounds equal the computed previous period
        // exactly, for the same org, tax authority and template type.
        DynamicObjectCollection lastSzysbjmmxb = QueryServiceHelper.query(SZYSBJMMXB_MAIN, "id,skssqq, skssqz", new QFilter[]{
                orgFilter, lastDateFilter, taxofficeFilter, templateTypeFilter
        });
        // now 和上期是否是同一年度，不是则清空上期数据
        List<Map<String, String>> lastSzysbjmmxbData = DateUtils.getYearOfDate(startDate) != DateUtils.getYearOfDate(lastStart) ? new ArrayList<>(0)
                                :SzysTaxDetailService.getSzysList(lastSzysbjmmxb);// 获取上期水源减免明细数据
        // One-based row position used in every indexed column key, so the first source writes
        // szyssbjmmxb#1#...
        int index = 1;
        for (DynamicObject obj : waterSourceCollection) {
            Map<String, String> map = new HashMap<>(16);
            String qsxkzblqk = obj.getString("qsxkzblqk");
            map.put("qsxkzblqk",qsxkzblqk);
            //无不良取水许可状态及建设的期末实有取水量(万立方米)
            map.put("wblqsxkabzslbsjs",obj.getString("wblqsxkabzslbsjs"));

            String sybh = obj.getString("number");
            map.put("sybh", sybh);
            // Each engine result may carry cells for several rules. Only cells of the rule chosen
            // for this source number are copied into the row.
            for(DraftFetchResultDto tempRow:draftFetchResults){
                List<RuleFetchCellSummaryDto> ruleFetchCellSummaryDto = tempRow.getRuleFetchCellSummaryDto();
                Set<String> ruleIds = ruleFetchCellSummaryDto
                        .stream()
                        .map(RuleFetchCellSummaryDto::getRuleId)
                        .collect(Collectors.toSet());
                //一个水源编号会对应多条免税规则，其中只有一条是填在了涉税事项上，一个水源对应的几条规则的本期计算公式相同，下期计算公式不同，需要取涉税事项上填写的那一条规则的下期计算公式
                DynamicObject[] rules = getRuleDetailsByIdAndNum(ruleIds, sybh);
                // With one matching rule it is used even without a tax deduction. With several,
                // the first one carrying a tax deduction wins. If none carries one, temp stays
                // null and no amounts or deduction key are written.
                if(!EmptyCheckUtils.isEmpty(rules)){
                    DynamicObject temp = null;
                    if(rules.length!=1){
                        for(DynamicObject rule :rules){
                            if(!EmptyCheckUtils.isEmpty(rule.getDynamicObject("taxdeduction"))){
                                temp = rule;
                                break;
                            }
                        }
                    }else{
                        temp = rules[0];
                    }

                    if(temp!=null){
                        for(RuleFetchCellSummaryDto row:ruleFetchCellSummaryDto){
                            if(String.valueOf(temp.getPkValue()).equals(row.getRuleId())){
                                // The amount is stored under the report item code. A later engine
                                // result with the same report item overwrites the earlier value.
                                map.put(row.getReportItem(),String.valueOf(row.getAmount()));
                            }
                        }
                    }
                    // The deduction id is written only when the chosen rule references a tax
                    // deduction.
                    DynamicObject taxdeduction =temp==null?null:temp.getDynamicObject("taxdeduction");
                    if(taxdeduction!=null){
                        //获取水源编号对应的税源减免事项信息
                        map.put(getTaxDetailNewKey("jmzcdmjmc",index),String.valueOf(taxdeduction.getPkValue()));
                    }

                }

            }
            map.put(getTaxDetailNewKey("sybh",index),sybh);
            map.put(getTaxDetailNewKey("qsxkzblqk",index),qsxkzblqk);
            map.put(getTaxDetailNewKey("sm",index),sylxMapping.get(obj.getString("sylx")));
            // Prefers the qyshy project name and falls back to the tsyslb project name when qyshy
            // is absent.
            map.put(getTaxDetailNewKey("zm",index),obj.get("qyshy") != null ?obj.getString("qyshy"):obj.getString("tsyslb"));
            map.put(getTaxDetailNewKey("hlshl",index),obj.getString("hlshl"));
            map.put(getTaxDetailNewKey("syse",index),obj.getString("syse"));
            // 上期累计取用水量：取上期表中同一水源编号的 bqsjqyslfdl 与 sqljqysl 之和，跨年度时为0
            BigDecimal sqljqysl = BigDecimal.ZERO;
            // Takes the first previous-period row whose #sybh value equals this source number. The
            // list is empty when the previous period lies in another year.
            Map<String, String> lastSzysbjmmxbDataMap = (Map<String, String>) lastSzysbjmmxbData.stream()
                    .filter(e -> sybh.equals(SzysTaxDetailService.getDataByMatchKey(e,"#sybh"))).findFirst().orElse(null);
            if(lastSzysbjmmxbDataMap != null) {
                String lastBqsjqyslfdl = SzysTaxDetailService
                        .getDataByMatchKey(lastSzysbjmmxbDataMap,"#bqsjqyslfdl");
                // Blank previous values count as zero so that the BigDecimal constructors below do
                // not receive an empty string.
                if(StringUtil.isBlank(lastBqsjqyslfdl)) lastBqsjqyslfdl="0";
                String lastSqljqysl = SzysTaxDetailService
                        .getDataByMatchKey(lastSzysbjmmxbDataMap, "#sqljqysl");
                if(StringUtil.isBlank(lastSqljqysl)) lastSqljqysl="0";
                // Example: a previous row with bqsjqyslfdl 30 and sqljqysl 50 gives a cumulative
                // 80 for this period.
                sqljqysl = new BigDecimal(lastBqsjqyslfdl).add(new BigDecimal(lastSqljqysl));
            }
            // Also stored under the plain key because queryJsmx reads "sqljqysl" from these rows.
            map.put("sqljqysl", sqljqysl.toString());
            map.put(getTaxDetailNewKey("sqljqysl",index),sqljqysl.toString());
            map.put("nxkqsl", obj.getString("nxkqsl"));
            list.add(map);
            index++;
        }

        return list;
    }


    /**
     * Produces the jsmx band rows for every water source, using the over-plan configuration for
     * the tax office's division. jmmxbList must be the output of querySbjmmxList for the same
     * sources.
     */
    public List<Map<String, String>> queryJsmx(BussinessParamsVo bussinessParamsVo, List<Map<String, String>> jmmxbList, DynamicObjectCollection waterSourceCollection) {
        List<Map<String,String>> jsmxList = new ArrayList<>(16);
        // sbbid must be present and numeric, since it is parsed with Long.parseLong for each
        // source below.
        String sbbid  = String.valueOf(bussinessParamsVo.getExtendParams().get("sbbid"));
        Date skssqq = bussinessParamsVo.getStartDate();
        Date skssqz = bussinessParamsVo.getEndDate();
        // 税务机关所在行政区划ID
        String taxorganaddress = String.valueOf(bussinessParamsVo.getExtendParams().getOrDefault("taxorganaddress", "0"));
        // Queried once per call. When it returns null, every source is skipped and the result is
        // empty.
        DynamicObject cjhqszsbspzObj = querySzysCjhqszsbspz(skssqq,skssqz,taxorganaddress);
        for (DynamicObject object:waterSourceCollection) {
            //查不到超计划取水申报审批配置直接跳过
            if (cjhqszsbspzObj == null) {
                continue;
            }
            // bqqsl starts at zero and is passed to the calculation as is. sqljqsl is replaced by
            // the previous-period cumulative when a matching relief row exists.
            BigDecimal sqljqsl = BigDecimal.ZERO;
            BigDecimal bqqsl = BigDecimal.ZERO;
            String sybh =object.getString("number");
            // Matches on the plain "sybh" key, which querySbjmmxList writes into every row.
            Map<String,String> jmmxMap = jmmxbList.stream().filter(e->e.get("sybh").equals(sybh)).findFirst().orElse(null);
            if(jmmxMap!=null){
                sqljqsl = new BigDecimal(jmmxMap.getOrDefault("sqljqysl","0"));
            }
            // The configuration's entry rows supply the over-plan ratios and multipliers used for
            // the extra bands.
            DynamicObjectCollection collection = cjhqszsbspzObj.getDynamicObjectCollection("entryentity");
            jsmxList.addAll(calculateWaterResourceDetails(Long.parseLong(sbbid),sybh,object,collection,sqljqsl ,bqqsl));

        }
        return jsmxList;
    }


    /**
     * 计算水源计算明细档案
     * @param sbbid
     * @param sybh
     * @return
     */
    public  static List<Map<String,String>> calculateWaterResourceDetails(Long sbbid, String sybh, DynamicObject taxsource, DynamicObjectCollection entryentity, BigDecimal sqljqsl,BigDecimal bqqsl){
        // Reads the unit tax (syse), the quantity column wblqsxkabzslbsjs, hlshl and the flag that
        // enables over-plan bands.
        BigDecimal sysl = taxsource.getBigDecimal("syse");
        BigDecimal wblqszjs = taxsource.getBigDecimal("wblqsxkabzslbsjs");
        BigDecimal hlshl = taxsource.getBigDecimal("hlshl");
        boolean sycjhljjz = taxsource.getBoolean("sycjhljjz");
        Boolean zeroHlshl = BigDecimal.ZERO.compareTo(hlshl)==0? true:false;

        List<Map<String, String>> details = new ArrayList<>();
        // Banded rows are built only when qsxkzblqk is not "0" and hlshl is zero. Otherwise a
        // single flat row is produced in the else branch.
        if(!"0".equals(taxsource.getString("qsxkzblqk"))&&zeroHlshl){
            BigDecimal qslStart = zero;
            BigDecimal jhnqsl = taxsource.getBigDecimal("njhqsl");
            // Cumulative usage at the end of this period: previous cumulative plus this period's
            // usage. The interval [sqljqsl, bqljqsl] is what each band is intersected with.
            BigDecimal bqljqsl =  BigDecimalUtil.addObject(sqljqsl,bqqsl);
            BigDecimal qslEnd = jhnqsl;
            BigDecimal bqqsqgjl = calBqqsqgjl(qslStart, qslEnd, sqljqsl, bqljqsl);
            BigDecimal bl = BigDecimal.ONE;
            // First band covers [0, planned annual quantity njhqsl] at multiplier 1.
            details.add(createDetailRow(sbbid, sybh, qslStart, qslEnd, sysl, bl, wblqszjs, bqqsqgjl));

            if(sycjhljjz){
                // Entries are read in collection order. Each new band starts where the previous
                // one ended and ends at njhqsl × (1 + overwaterratio), taxed at overlevyratio1.
                for (DynamicObject entry : entryentity) {

                    BigDecimal cjhbbs1 = entry.getBigDecimal("overlevyratio1");
                    BigDecimal qslcjhbl = entry.getBigDecimal("overwaterratio");
                    // bl keeps the last entry's overlevyratio2 for the final open band. It stays 1
                    // when there are no entries or the flag is off.
                    bl = entry.getBigDecimal("overlevyratio2");
                    qslStart = qslEnd;
                    // Example: njhqsl 100 with overwaterratio 0.2 then 0.4 gives bands [100,120]
                    // and [120,140].
                    qslEnd = BigDecimalUtil.addObject(jhnqsl.multiply(qslcjhbl), jhnqsl);
                    bqqsqgjl = calBqqsqgjl(qslStart, qslEnd, sqljqsl, bqljqsl);
                    details.add(createDetailRow(sbbid, sybh, qslStart, qslEnd, sysl, cjhbbs1, wblqszjs, bqqsqgjl));
                }
            }
            // The open band runs from the last end to max for the overlap, but its row stores zero
            // as the upper limit.
            bqqsqgjl = calBqqsqgjl(qslEnd, max,sqljqsl ,bqljqsl);
            details.add(createDetailRow(sbbid, sybh, qslEnd, zero, sysl, bl, wblqszjs, bqqsqgjl));

        }else{
            // Flat row: both limits are 0 and the multiplier is 1. bqqsqgjl is this period's usage
            // as passed in.
            Map<String, String>map = new HashMap<>(16);
            map.put("sybh", sybh);
            map.put("jsmx#sybh", sybh);
            map.put("jsmx#sbbid", String.valueOf(sbbid));

            //取水量区间下限
            map.put("jsmx#qslqjxx", "0");
            //取水量区间上限
            map.put("jsmx#qslqjsx", "0");
            //适用倍数
            map.put("jsmx#sybs", "1");
            //适用税额
            map.put("jsmx#syse", sysl.toString());
            //无不良取水许可状态及建设的期末实有取水量(万立方米)
            map.put("jsmx#wblqsxkabzslbsjs", wblqszjs.toString());
            // Tax = syse × wblqsxkabzslbsjs × bqqsl, scaled to two decimals.
            map.put("jsmx#bqqsqgjl",bqqsl.toString());

            //税额 * 期末实有取水量 * 本期取水量，保留2位小数
            map.put("jsmx#gqjse",BigDecimalUtil.setScale(sysl.multiply(wblqszjs).multiply(bqqsl),2).toString());
            details.add(map);
        }

        return details;
    }

    /**
     * Returns how much of the band [qslStart, qslEnd] overlaps the usage interval [sqljqsl,
     * bqljqsl]. Example: sqljqsl 90 and bqljqsl 130 give 10 for [0,100], 20 for [100,120], 10 for
     * [120,140] and 0 for [140,max]. A band that only touches the interval at one endpoint yields
     * zero.
     */
    private static BigDecimal calBqqsqgjl(BigDecimal qslStart, BigDecimal qslEnd, BigDecimal sqljqsl, BigDecimal bqljqsl){
        // 当前区间与 [sqljqsl, bqljqsl] 的重叠部分
       if(qslEnd.compareTo(sqljqsl) <0
               || qslStart.compareTo(bqljqsl) > 0){
           // Band lies entirely below or entirely above the usage interval.
           return zero;
       }
       BigDecimal start =  BigDecimalUtil.max(qslStart,sqljqsl);
       BigDecimal end =  BigDecimalUtil.min(qslEnd,bqljqsl);

       // Overlap length is the smaller end minus the larger start.
       return BigDecimalUtil.subtractObject(end, start);
    }

    /**
     * Builds one jsmx row. Band tax is syse × wblqsxkabzslbsjs × band usage at two decimals.
     * Example: 2 × 1 × 10 gives 20.00.
     */
    private static Map<String,String> createDetailRow(Long sbbid,String sybh, BigDecimal qslqjxx, BigDecimal qslqjsx, BigDecimal sysl, BigDecimal bl, BigDecimal wblbsjs, BigDecimal bqqsqgjl) {
        Map<String,String> detail = new HashMap<>(16);
        detail.put("sybh", sybh);
        detail.put("jsmx#sybh", sybh);
        detail.put("jsmx#sbbid", String.valueOf(sbbid));

        detail.put("jsmx#qslqjxx", qslqjxx.toString());
        detail.put("jsmx#qslqjsx", qslqjsx.toString());
        detail.put("jsmx#syse", sysl.toString());
        detail.put("jsmx#sybs", bl.toString());
        detail.put("jsmx#wblqsxkabzslbsjs", wblbsjs.toString());
        detail.put("jsmx#bqqsqgjl", bqqsqgjl.toString());
        detail.put("jsmx#gqjse", BigDecimalUtil.setScale(sysl.multiply(wblbsjs).multiply(bqqsqgjl),2).toString());
        return detail;
    }


    /**
     * Finds the enabled over-plan configuration valid for the whole period. The period start must
     * be on or after the config's start date, and the period end on or before its end date unless
     * the end date is empty. The config's area must be the given division or one of its ancestors.
     */
    public DynamicObject querySzysCjhqszsbspz(Date skssqq, Date skssqz,String taxofficeAdmindivisionId){
        logger.info("税务机关区域id:{}", taxofficeAdmindivisionId);
        List<QFilter> list = new ArrayList<>();

        // The id must be numeric. queryJsmx passes "0" when taxorganaddress is missing, which
        // matches no division, so the area filter gets an empty list.
        Long taxofficeAdmindivision = Long.parseLong(taxofficeAdmindivisionId);
        Map<String, String> idMappings = new HashMap<>(16);
        List<String> ids = new ArrayList<>(16);
        // Fills ids with the division and its ancestors, and idMappings with child id → parent id,
        // for use by the nearest-match search below.
        List<String> adminDivisionIds = getAdminDivisionIds(taxofficeAdmindivision, ids, idMappings);
        logger.info("税务机关区域id集合:{}", JSONObject.toJSON(adminDivisionIds));
        list.add(new QFilter("startdate", "<=", skssqq));
        list.add(new QFilter("enddate", ">=",skssqz).or( new QFilter("enddate", "=",null)));
        list.add(new QFilter("enable", "=","1"));
        list.add(new QFilter("area", "in",adminDivisionIds));

        Map<Object, DynamicObject> objectCollection = BusinessDataServiceHelper.loadFromCache("tpo_szys_overplan", list.toArray(new QFilter[0]));
        List<DynamicObject> szysCjhqszsbspz = new ArrayList<>(objectCollection.values());
        if(CollectionUtils.isEmpty(szysCjhqszsbspz)){
            return null;
        }

        // With several matches, the configuration whose area is the nearest division, walking up
        // from the tax office's own division, is chosen.
        if (szysCjhqszsbspz.size() > 1) {
            return getqszsbspzDynamicObject(taxofficeAdmindivisionId, idMappings, szysCjhqszsbspz);
        } else {
            return szysCjhqszsbspz.get(0);
        }

    }

    /**
     * Recursively climbs idMappings from the given division until a configuration with that exact
     * area is found. It stops when no parent is recorded or a division maps to itself, and then
     * returns null.
     */
    private DynamicObject getqszsbspzDynamicObject(String taxofficeAdmindivisionId, Map<String, String> idMappings, List<DynamicObject> szysCjhqszsbspz) {
        DynamicObject object =  szysCjhqszsbspz.stream().filter(e -> taxofficeAdmindivisionId.equals(e.getString("area"))).findFirst().orElse(null);
        if(object!= null) return object;
        String parentId = idMappings.get(taxofficeAdmindivisionId);
        if(!StringUtil.isBlank(parentId) && !taxofficeAdmindivisionId.equals(parentId))
            return getqszsbspzDynamicObject(parentId,idMappings, szysCjhqszsbspz);
        logger.info("找不到匹配的取水征收倍数配置。");
        return null;
    }

    /**
     * Adds the division id, and for level 2 or deeper adds its parent, records the child→parent
     * link and recurses upward. Recursion ends at a division below level 2 or one whose parent is
     * not found. A parent id can therefore appear twice in the list, which does not change the
     * in-filter.
     */
    public List<String> getAdminDivisionIds(Long id, List<String> ids, Map<String, String> idMappings) {
        DynamicObject obj = getAdminDivision(id);
        if (obj == null) {
            return ids;
        }

        ids.add(obj.getString("id"));

        int level = obj.getInt("level");
        if (level >= 2) {
            DynamicObject parent = getAdminDivision(obj.getLong("parent"));
            if (parent != null) {
                String parentId = parent.getString("id");
                ids.add(parentId);
                idMappings.put(String.valueOf(id), parentId);
                getAdminDivisionIds(Long.parseLong(parentId), ids, idMappings);
            }
        }

        return ids;
    }

    /**
     * Returns the first bd_admindivision row with this id (id, level, parent), or null when none
     * exists.
     */
    private DynamicObject getAdminDivision(Long id) {

        // 构建过滤条件
        QFilter filter = new QFilter("id", "=", id);
        // 执行查询
        DynamicObjectCollection dyns = QueryServiceHelper.query("bd_admindivision", "id,level,parent", new QFilter[]{filter});
        if (!CollectionUtils.isEmpty(dyns)) {
            return dyns.get(0);
        } else
            return null;
    }

    /**
     * Maps each division id to the first entry of its path-name list, or to "" when that list is
     * null. Returns an empty map when the lookup fails or returns no data.
     */
    public static Map<Long, String> dealprovinceMap(List<Long> admindivisionIds) {
        Map<Long, List<String>> locationMap = new HashMap<>();
        Map<Long, String> provinceMap = new HashMap<>();
        TaxResult<Map> taxResult = AdminDivisionDataServiceHelper.getPathNameByIds(admindivisionIds);
        if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            locationMap = taxResult.getData();
            locationMap.forEach((key, value) -> {
                String s = provinceMap.put(key, value != null ? value.get(0) : "");
            });
        }
        return provinceMap;
    }

    /**
     * 使用引擎获取数据
     *
     * @param bussinessParamsVo
     * @return
     */
    private List<DraftFetchResultDto> getDataByEngine(BussinessParamsVo bussinessParamsVo, DynamicObjectCollection waterSourceCollection) {
        // Pulls period, template and draft identifiers from the extend params. sbbid and
        // templateId are cast directly to Long here, so they must be stored as Long values.
        String orgid = bussinessParamsVo.getOrgId();
        Long orgId = Long.parseLong(orgid);
        Date skssqq = bussinessParamsVo.getStartDate();
        Date skssqz = bussinessParamsVo.getEndDate();
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        Long draftId = (Long) extendParams.get("sbbid");
        Long templateId = (Long) extendParams.get("templateId");
        String templateType = (String) extendParams.get("templateType");
        // Draft purpose defaults to "nssb" when absent, and is used for both the fetch request and
        // the dynamic-row DTO.
        String draftPurpose = (String) extendParams.getOrDefault("draftpurpose", "nssb");
        Map<String, String> identityColumnMap = (Map) extendParams.get("identityColumnMap");
        String isdimprovision = (String) extendParams.get("isdimprovision");
        String provisiondimension = (String) extendParams.get("provisiondimension");
        /**
         * 调用草稿引擎，并且返回数据
         */
        RuleFetchMainDto ruleFetchMain = new RuleFetchMainDto();
        ruleFetchMain.setOrgId(orgId);
        ruleFetchMain.setSkssqq(skssqq);
        ruleFetchMain.setSkssqz(skssqz);
        ruleFetchMain.setPurpose(draftPurpose);
        ruleFetchMain.setTemplateId(templateId);
        ruleFetchMain.setDraftId(draftId);
        // Marks the fetch as a dynamic-row calculation, so the engine works on the water source
        // rows attached to the DTO below.
        ruleFetchMain.setDynamicRowCal(true);
        ruleFetchMain.setNewVersion(true);
        ruleFetchMain.setCustomEvent(bussinessParamsVo.getExtendParams().getOrDefault("customEvent", "").toString());
        DraftDynamicRowDto draftDynamicRowDTO = new DraftDynamicRowDto();
        draftDynamicRowDTO.setDraftPurpose(draftPurpose);
        draftDynamicRowDTO.setOrgId(orgId);
        draftDynamicRowDTO.setStartDate(skssqq);
        draftDynamicRowDTO.setEndDate(skssqz);
        draftDynamicRowDTO.setTemplateType(templateType);
        draftDynamicRowDTO.setTemplateId(templateId);
        draftDynamicRowDTO.setTaxType("022");
        draftDynamicRowDTO.setDataStatus(DraftDynamicRowDto.TEMPORARY);
        draftDynamicRowDTO.setWaterSourceInfo(waterSourceCollection);

        // On a "regetdata" event, the cell summaries already stored for this draft are preloaded
        // into the DTO before the engine runs.
        if ("regetdata".equals(ruleFetchMain.getCustomEvent())) {
            RuleFetchMainDto queryAllMainDataFromDb = ruleFetchService.queryAllMainDataFromDb(ruleFetchMain);
            if (queryAllMainDataFromDb != null) {
                draftDynamicRowDTO.setFetchCellSummaryList(queryAllMainDataFromDb.getRuleFetchCellSummaryList());
            }
        }
        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = new ArrayList<>(64);
        List<DraftFetchResultDto> draftFetchResults = new ArrayList<>();
        // The engine runs only with an org id and both period dates. Otherwise an empty list is
        // returned and nothing is saved.
        if (kd.taxc.bdtaxr.common.util.string.StringUtil.isNotBlank(orgid)
                && null != skssqq
                && null != skssqz
        ) {
            try {
                // Looks up the engine strategy registered under this taxpayer type key and runs it
                // with identity, provision and dimension settings in the model's custom map.
                TcretStrategy strategy = StrategyEnum.getByTaxPayerType("tcret_szysjtdg").getStrategy();
                TcretDraftEngineModel draftEngineModel = new TcretDraftEngineModel(orgid, DateUtils.format(skssqq), DateUtils.format(skssqz), draftDynamicRowDTO);
                draftEngineModel.getCustom().put("identityColumnMap", identityColumnMap);
                draftEngineModel.getCustom().put("isdimprovision", isdimprovision);
                draftEngineModel.getCustom().put("provisiondimension", provisiondimension);
                draftFetchResults = strategy.executeRuleFetch(RequestContext.getOrCreate(), draftEngineModel);

                // Flattens the cell summaries of every result into one list, which is attached to
                // the main DTO and persisted.
                if (draftFetchResults != null && !draftFetchResults.isEmpty()) {
                    for (DraftFetchResultDto draftFetchResult : draftFetchResults) {
                        ruleFetchCellSummaryList.addAll(draftFetchResult.getRuleFetchCellSummaryDto());
                    }
                }

                ruleFetchMain.setRuleFetchCellSummaryList(ruleFetchCellSummaryList);

                callRuleFetchAddDataService(ruleFetchMain);
            } catch (Exception e) {
                logger.error("tcretDynrowQueryException:%s", e);
            }
        }

        return draftFetchResults;
    }

    /**
     * 调用service保存数据
     *
     * @param ruleFetchMainDto 草稿引擎获取的数据
     */
    protected long callRuleFetchAddDataService(RuleFetchMainDto ruleFetchMainDto) {
        // Persists the fetched cells. On "regetdata" the new cells are merged with the stored
        // data. Otherwise the fetch result is saved first. In both cases the cell data is then
        // added, and the count from addCellData is returned, or 0 when any step throws.
        long startTime = System.currentTimeMillis();
        RuleFetchMainDto finalRuleFetchMainDto = ruleFetchMainDto;
        long result = 0;
        try {
            logger.info("tcret callRuleFetchAddDataService > begin[time = {}ms,org = {}]", System.currentTimeMillis() - startTime, ruleFetchMainDto.getOrgId());
            if ("regetdata".equals(ruleFetchMainDto.getCustomEvent())) {
                logger.info("tcret callRuleFetchAddDataService > regetdata begin");
                RuleFetchMainDto queryAllMainDataFromDb = ruleFetchService.queryAllMainDataFromDb(ruleFetchMainDto);
                finalRuleFetchMainDto = ruleFetchService.mergeData(ruleFetchMainDto, queryAllMainDataFromDb);
            } else {
                ruleFetchService.saveFetchResult(ruleFetchMainDto, true);
            }
            result = ruleFetchService.addCellData(finalRuleFetchMainDto);
            logger.info("tcret callRuleFetchAddDataService > end [time = {}ms,org = {}]", System.currentTimeMillis() - startTime, ruleFetchMainDto.getOrgId());
        } catch (Exception e) {
            logger.error("tcret callRuleFetchAddDataService=" + e.getMessage(), e);
        }
        return result;
    }


    /**
     * Returns null. Rows for this plugin are produced by globalDynrowQuery.
     */
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        return null;
    }

    @Override
    public List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo bussinessParamsVo) {
        // Entry point: loads water sources valid for the period and returns the relief rows
        // followed by the calculation rows.
        String orgId = bussinessParamsVo.getOrgId();
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        List<DynamicRowModel> list = new ArrayList<>(16);
        // 税务机关区域ID
        String taxoffice = String.valueOf(bussinessParamsVo.getExtendParams().getOrDefault("taxauthority", "0"));
        // 基础过滤条件
        QFilter taxofficeFilter = new QFilter("taxauthority", "=", Long.valueOf(taxoffice));
        QFilter statusFilter = new QFilter("enable", "=", true);
        // A validity start or end that is null counts as open, so such sources are always included
        // on that side.
        QFilter startDateFilter = new QFilter("syyxqq", "<=", startDate).or(new QFilter("syyxqq", "is null", null));
        QFilter endDateFilter = new QFilter("syyxqz", ">=", endDate).or(new QFilter("syyxqz", "is null", null));
        // 组织过滤条件
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
        //查询水源
        DynamicObjectCollection waterSourceCollection = QueryServiceHelper.query(SZYJCXX, "number,sylx,hlshl,qyshy.projectname as qyshy,tsyslb.projectname as tsyslb,syse,qsxkzblqk,njhqsl,wblqsxkabzslbsjs,nxkqsl,sycjhljjz", new QFilter[]{
                orgFilter, taxofficeFilter, statusFilter, startDateFilter, endDateFilter
        }, "number");
        // Without water sources, no engine call or configuration lookup happens and an empty list
        // is returned.
        if (CollectionUtils.isEmpty(waterSourceCollection)) {
            return list;
        }
        // 查询水源减免明细表动态行列表
        List<Map<String, String>> sbjmmxList = querySbjmmxList(bussinessParamsVo, waterSourceCollection);
        DynamicRowModel sbjmmxModel = new DynamicRowModel();
        // Both models use the "#1" suffix on their dynamic-row number, so all rows go into the
        // first block of each table.
        sbjmmxModel.setDynRowNo(SZYJCXX_DYN_ROW_NUMBER + "#1");
        sbjmmxModel.setRowList(sbjmmxList);


        // 查询计算明细表动态行列表
        DynamicRowModel jsmxModel = new DynamicRowModel();
        jsmxModel.setDynRowNo(JSMX_ROW_NUM + "#1");
        // Runs after the relief rows are built, because queryJsmx reads each source's previous
        // cumulative usage from them.
        jsmxModel.setRowList(queryJsmx(bussinessParamsVo, sbjmmxList, waterSourceCollection));




        list.add(sbjmmxModel);
        list.add(jsmxModel);


        return list;
    }

    /**
     * 获取 szyssbjmmxb 动态行给定列的新标识
     *
     * @param colNumber 列编号
     * @param index     动态行索引
     * @return 新标识
     */
    private String getTaxDetailNewKey(String colNumber, int index) {
        // Example: column "sybh" at index 3 becomes "szyssbjmmxb#3#sybh".
        return String.format(SZYJCXX_DYN_ROW_NUMBER + "#%s#" + colNumber, index);
    }

    /**
     * 通过本期时间获取税款所属上期时间
     * taxLimit 纳税期限
     * isEndDate 是否是结束时间,是则取上期结束月的月底
     *
     * @return 上期 开始时间或结束时间
     */
    private Date getLastPeriodDateByTaxLimit(Date date, String taxLimit, boolean isEndDate) {
        // Moves the date back by one period: 1, 3, 6 or 12 months for month, season, halfyear or
        // year. Any other value leaves the date unchanged. With isEndDate the result is then moved
        // to the last day of its month.
        Date newDate = date;
        if ("month".equals(taxLimit)) {
            newDate = DateUtils.addMonth(date, -1);
        } else if ("season".equals(taxLimit)) {
            newDate = DateUtils.addMonth(date, -3);
        } else if ("halfyear".equals(taxLimit)) {
            newDate = DateUtils.addMonth(date, -6);
        } else if ("year".equals(taxLimit)) {
            newDate = DateUtils.addMonth(date, -12);
        }

        if (isEndDate)
            newDate = DateUtils.getLastDateOfMonth2(newDate);
        return newDate;
    }

    private DynamicObject[] getRuleDetailsByIdAndNum(Set<String> ruleIds, String number){
        // Loads the rules whose ids are in ruleIds and whose tax source number equals the given
        // number, with number, taxsource and taxdeduction. Each id must parse as a long.
        List<Long> list = new ArrayList<>();
        ruleIds.forEach(t->list.add(Long.valueOf(t)));
        QFilter qFilter = new QFilter("id","in",list);
        qFilter.and("taxsource.number", "=", number);

            DynamicObject[] rules = BusinessDataServiceHelper.load(
                    "tcret_szys_rule",
                    "number,taxsource,taxdeduction",
                    qFilter.toArray()
            );

        return rules;

    }



}
