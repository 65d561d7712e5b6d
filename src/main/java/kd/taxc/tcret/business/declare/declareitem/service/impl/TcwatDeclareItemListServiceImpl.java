/*
 * Builds declare-item rows for water resource tax relief-detail declarations. queryList finds the
 * relief-detail main records for the given org and tax authority that have neither a sheet id nor
 * a sheet number, and pulls their detail rows through SzysTaxDetailService. It then looks up each
 * row's tax-source number in tcret_water_source to get its payment term and groups the rows by
 * that term. For each group, buildDeclareItem adds at most one tcret_pbt_items row, and only if
 * the period computed for the declaration month appears among that group's details.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.fetchdata.SzysTaxDetailService;

/**
 * 水资源税减免明细申报条目列表
 */
public class TcwatDeclareItemListServiceImpl implements DeclareItemListService {

    /**
     *实体编码：申报主表
     */
    private static final String SZYSBJMMXB_MAIN= "tpo_declare_main_tsd";

    /**
     *实体编码：水资源税源基础信息
     */
    private static final String SZYJCXX= "tcret_water_source";

    /**
     *字段：税源编号
     */
    private static final String SYBH="sybh";

    /**
     * 计税期限与申报条目税种类型的映射关系
     */
    private static final Map<String, String> taxTypeMapping = new HashMap<String, String>() {
        {
            // Values become the declare item's taxtype; keys are the outputs of taxLimitMapping,
            // so a season-paid source yields szysaj.
            put("season", "szysaj");
            put("month", "szysay");
            put("year", "szysan");
        }
    };

    /**
     * 税源缴纳期限与计税期限的映射关系
     */
    private static final Map<String, String> taxLimitMapping = new HashMap<String, String>() {
        {
            // Keys are the jnqx values read from tcret_water_source; any other jnqx maps to null
            // and is passed on as a null tax limit.
            put("aysb", "month");
            put("ajsb", "season");
            put("ansb", "year");
        }
    };
    /**
     * Reads orgid, taxoffice and declaremonth from customParams; a missing orgid or taxoffice
     * becomes 0L rather than being dropped from the filter.
     */
    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        DynamicObjectCollection collection = new DynamicObjectCollection();

        //组织过滤条件
        Long orgid = customParams.get("orgid") != null ? Long.parseLong(String.valueOf(customParams.get("orgid"))) : 0L;
        QFilter orgFilter = new QFilter("org", "=", orgid);

        //税务机关过滤条件
        Long taxofficeId = customParams.get("taxoffice") != null ? Long.parseLong(String.valueOf(customParams.get("taxoffice"))) : 0L;
        QFilter taxofficeFilter = new QFilter("taxauthority", "=", taxofficeId);

        //模板类型过滤条件
        QFilter templateQfilter = new QFilter("templatetype", "=", "tcret_szyssbjmmxb");

        List<QFilter> list = new ArrayList<>();
        list.add(orgFilter);
        list.add(taxofficeFilter);
        list.add(templateQfilter);
        //申报表id(如果有申报单的id就做排除处理，因为已经进入填报页面)
        QFilter sbbIdFilter = new QFilter("sbbid", "=",0L).or(new QFilter("sbbid","is null",null));
        // Sheet id 0 and null both count as not yet opened, so main records already tied to a
        // sheet are left out.
        list.add(sbbIdFilter);
        //所属期
        Date declaremonth = DateUtils.stringToDate2((String) customParams.get("declaremonth"));
        // 查询尚未生成申报表编号的水资源税减免明细申报主表
        DynamicObjectCollection sbjmmxbCollection = QueryServiceHelper.query(SZYSBJMMXB_MAIN, "id,skssqq,skssqz,sbbno", list.toArray(new QFilter[0]));
        // A second guard after the query: records that already carry a sheet number are dropped
        // even when their sbbid passed the filter.
        List<DynamicObject> sbjmmxbList = sbjmmxbCollection.stream().filter(e -> StringUtils.isBlank(e.getString("sbbno"))).collect(Collectors.toList());
        // Each returned map is one detail row whose keys include skssqq, skssqz and one or more
        // keys ending in #sybh.
        List<Map<String,String>> jmmxData= SzysTaxDetailService.getSzysList(sbjmmxbList);
        List<String> sybhLsit=new ArrayList<>(16);
        //遍历明细，找出key以#sybh结尾的税源编号
        for (Map<String, String> map : jmmxData) {
            // A row with no #sybh key keeps an empty sybh, which no tax-source number can equal,
            // so that row is never matched later.
            String sybh="";
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (entry.getKey().endsWith("#sybh")) {
                    sybh=entry.getValue();
                    // Every #sybh value goes into the lookup list, but the row's own sybh ends up
                    // holding only the last one seen.
                    sybhLsit.add(sybh);
                }
            }
            // 将sybh的值赋值给map的sybh属性
            map.put("sybh", sybh);
        }
        // Fetches only the tax sources named in the details, together with jnqx, their payment
        // term.
        DynamicObjectCollection taxsourceCollection = QueryServiceHelper.query(SZYJCXX, "id,number,jnqx", new QFilter[]{new QFilter("number", "in", sybhLsit)});
        List<Map<String,Object>> syxxList=new ArrayList<>(16);
        for (DynamicObject obj : taxsourceCollection) {
            // Several detail rows can share one source number, and each of them yields its own
            // entry.
            List<Map<String, String>> jmmxMaps = jmmxData.stream().filter(e -> obj.getString("number").equals(e.get("sybh"))).collect(Collectors.toList());
            for (Map<String, String> jmmxMap : jmmxMaps) {
                if (jmmxMap!=null){
                    Map<String,Object> map=new HashMap<>(16);
                    map.put("skssqq",jmmxMap.get("skssqq"));
                    map.put("skssqz",jmmxMap.get("skssqz"));
                    // The entry keeps the row's period strings and takes its taxperiod from the
                    // source's jnqx, which is the key used for grouping below.
                    map.put("taxperiod",obj.getString("jnqx"));
                    syxxList.add(map);
                }
            }
        }
        //按税源的缴纳期限分组后，为每个计税期限生成申报条目
        Map<String, List<Map<String, Object>>> groupByMap = syxxList.stream().collect(Collectors.groupingBy(syxx -> String.valueOf(syxx.get("taxperiod"))));
        for (Map.Entry<String, List<Map<String, Object>>> map : groupByMap.entrySet()) {
            String taxperiod=map.getKey();
            // Converts the grouped jnqx into the month, season or year tax limit that DateUtils
            // and taxTypeMapping expect.
            String taxLimit = taxLimitMapping.get(taxperiod);
            List<Map<String, Object>> zysCollection = map.getValue();
            //按月、季度、年的所属期生成申报条目
            buildDeclareItem(collection, zysCollection, declaremonth, taxLimit);
        }

        // Rows are added straight into this collection, and its order follows the HashMap
        // iteration order of the groups.
        return collection;
    }

    private void buildDeclareItem(DynamicObjectCollection collection, List<Map<String, Object>> zysCollection, Date declaremonth, String taxLimit) {
        // Asks DateUtils for the period start and end that belong to declaremonth under this tax
        // limit; a null result adds nothing.
        Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(declaremonth, taxLimit);
        if (skssqzMap != null) {
            Date skssqq = skssqzMap.get("skssqq");
            Date skssqz = skssqzMap.get("skssqz");

            //判断明细中是否存在当前所属期的数据，存在则生成对应的申报条目
            Optional<Map<String, Object>> result =
                    zysCollection.stream().filter(item ->
                                    skssqq.equals(DateUtils.stringToDate2(String.valueOf(item.get("skssqq"))))
                                            && skssqz.equals(DateUtils.stringToDate2(String.valueOf(item.get("skssqz")))))
                            .findFirst();
            // Dates must match exactly after the detail strings are parsed, so a detail row for a
            // different period of the same term produces no item.
            if(result.isPresent()){
                //此处生成对应的申报条目
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
                // Only the first matching detail counts, so each term adds at most one item no
                // matter how many sources match.
                DynamicObject yearObjects = new DynamicObject(dataEntityType);
                yearObjects.set("taxtype", taxTypeMapping.get(taxLimit));
                yearObjects.set("skssqq", skssqq);
                // The end date is truncated, while the start date is stored exactly as it came
                // back from getSkssqzMap.
                yearObjects.set("skssqz", DateUtils.trunc(skssqz));
                yearObjects.set("taxlimit",taxLimit);
                collection.add(yearObjects);
            }
        }
    }

}
