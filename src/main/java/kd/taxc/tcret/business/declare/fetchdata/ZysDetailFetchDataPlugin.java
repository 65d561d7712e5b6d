/*
 * Builds the resource tax deduction detail rows for a declaration from two sources. First, the
 * deduction entries of the collected resource tax records for the sbbid are summed per tax item,
 * sub-item, period and deduction by an in-memory SQL step. These become rows keyed by
 * tcret_ccxws_zys_fb field names. Next, the water resources tax deduction detail cells are read,
 * regrouped into rows, renamed to the same keys and merged by a composite key. The merged water
 * rows are appended after the resource tax rows, and query returns that combined list.
 */
package kd.taxc.tcret.business.declare.fetchdata;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * 资源税填报带入明细数据
 */
public class ZysDetailFetchDataPlugin extends AbstractDynamicListBasePlugin {

    /**
     * Output field names, in the order they are written. jmxzdm is not a dataset column; it is
     * built from the deduction number and name.
     */
    private static final List<String> ZYS_FB_FIELDS = Lists.newArrayList("sm","zm","startdate","enddate","jmxzdm","jmse");

    /**
     * Collapses rows that share tax item, sub-item, period and deduction into one row, summing
     * their jmse.
     */
    private static final String ZYS_FB_SELECT_SQL = "select sm,zm,startdate,enddate,taxdeductionnumber,taxdeductionname,sum(jmse) as jmse " +
            "group by sm,zm,startdate,enddate,taxdeductionnumber,taxdeductionname";

    /**
     * Resource tax rows carrying one of these deduction numbers are dropped when their summed jmse
     * is zero or negative.
     */
    private final List<String> itemMap = Lists.newArrayList("06049901", "06049902", "06049903");

    private static final String SZYSBJMMXB = "tpo_declare_detail_tsd";
    private static final String SZYSBJMMXBZB = "tpo_declare_main_tsd";

    @Override
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        //附表1
        Long sbbid = (Long) bussinessParamsVo.getExtendParams().get("sbbid");
        // declaremonth must be a String and must parse as a date, because the period filter is
        // always built. That filter is applied only when taxlimit equals single; otherwise every
        // collected record of the sbbid is read.
        String declaremonth = ( String ) bussinessParamsVo.getExtendParams().get("declaremonth");
        QFilter qFilter = new QFilter("sbbid", QCP.equals, sbbid);
        QFilter declaremonthFilter = new QFilter("skssqq", "<=", DateUtils.stringToDate(declaremonth));
        String taxlimit = ( String ) bussinessParamsVo.getExtendParams().get("taxlimit");
        DataSet dataSet;
        if ("single".equals(taxlimit)) {
            dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "tcret_zys_collect_tp",
                    "entryentity.taxitem.taxitem as sm," +
                            "entryentity.taxsubitem as zm," +
                            "skssqq as startdate," +
                            "skssqz as enddate," +
                            "entryentity.jmse as jmse," +
                            "entryentity.taxdeduction.number as taxdeductionnumber," +
                            "entryentity.taxdeduction.name as taxdeductionname", new QFilter[] {qFilter,declaremonthFilter}, "skssqq asc");
        } else {
            dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "tcret_zys_collect_tp",
                    "entryentity.taxitem.taxitem as sm," +
                            "entryentity.taxsubitem as zm," +
                            "skssqq as startdate," +
                            "skssqz as enddate," +
                            "entryentity.jmse as jmse," +
                            "entryentity.taxdeduction.number as taxdeductionnumber," +
                            "entryentity.taxdeduction.name as taxdeductionname", new QFilter[] {qFilter}, "skssqq asc");
        }

        // Aggregation runs before conversion, so the row skipping in dataSet2ListMapForZys sees
        // summed jmse values rather than single entries.
        DataSet zysFbSet = dataSet.executeSql(ZYS_FB_SELECT_SQL);
        List<Map<String, Object>> zysData = dataSet2ListMapForZys(zysFbSet, "tcret_ccxws_zys_fb", ZYS_FB_FIELDS, Collections.singletonList("jmse"));

        //附表2
        List<Map<String,String>> szysData = getSzysList(sbbid);
        // Water rows are merged only among themselves, not with the resource tax rows, before both
        // sets are returned in one list.
        return mergeData(zysData,szysData);
    }

    /**
     * Renames each water row's keys ending in #sm, #zm, #jmzcdmjmc, #bqjmse, skssqq and skssqz to
     * the resource tax field keys. Rows whose deduction text is blank or absent are dropped. Rows
     * with equal item, sub-item, period and deduction are merged by adding their jmse. zysData
     * itself is extended and returned.
     */
    private List<Map<String,Object>>  mergeData(List<Map<String,Object>> zysData,List<Map<String,String>> szysData){
        List<Map<String,Object>> result = new ArrayList<>(16);
        for(Map<String,String> szysMap : szysData){
            Map<String,Object> map = new HashMap<>();
            String newKey = null;
            boolean enableData = false;
            for(Map.Entry<String,String> entry : szysMap.entrySet()){
                String oldKey = entry.getKey();
                String value = entry.getValue();
                newKey = oldKey;
                if(oldKey.endsWith("#sm")){
                    newKey = "tcret_ccxws_zys_fb#sm";
                    map.put(newKey,value);
                }
                if(oldKey.endsWith("#zm")){
                    newKey = "tcret_ccxws_zys_fb#zm";
                    map.put(newKey,value);
                }
                // A blank deduction text ends the scan and drops the row. A row with no such key
                // also stays disabled and is dropped.
                if(oldKey.endsWith("#jmzcdmjmc")){
                    if(StringUtil.isBlank(value)){
                        enableData = false;
                        break;
                    }
                    enableData = true;
                    newKey =  "tcret_ccxws_zys_fb#jmxzdm";
                    map.put(newKey,value);

                }
                if(oldKey.endsWith("#bqjmse")){
                    newKey = "tcret_ccxws_zys_fb#jmse";
                    map.put(newKey,value);
                }
                if(oldKey.endsWith("skssqq")){
                    newKey = "tcret_ccxws_zys_fb#startdate";
                    map.put(newKey,value);
                }
                if(oldKey.endsWith("skssqz")){
                    newKey = "tcret_ccxws_zys_fb#enddate";
                    map.put(newKey,value);
                }
            }

            if(enableData){
                // A row without a #bqjmse cell counts as 0. The value must be a numeric string,
                // because BigDecimal parsing fails on anything else.
                String jmse = String.valueOf(map.getOrDefault("tcret_ccxws_zys_fb#jmse", "0"));
                StringBuilder unitKey = new StringBuilder("|");
                unitKey.append(String.valueOf(map.get("tcret_ccxws_zys_fb#sm")))
                        .append("|")
                        .append(String.valueOf(map.get("tcret_ccxws_zys_fb#zm")))
                        .append("|")
                        .append(String.valueOf(map.get("tcret_ccxws_zys_fb#startdate")))
                        .append("|")
                        .append(String.valueOf(map.get("tcret_ccxws_zys_fb#enddate")))
                        .append("|")
                        .append(String.valueOf(map.get("tcret_ccxws_zys_fb#jmxzdm")))
                        .append("|");

                // The key has the form |sm|zm|start|end|code| and stays in the output row. Rows
                // with identical keys are merged.
                map.put("unitKey",unitKey.toString());
                Map<String, Object> map1 = result.stream().filter(m -> m.get("unitKey").equals(unitKey.toString())).findFirst().orElse(null);
                if (map1 == null) {
                    if (enableData) {
                        result.add(map);
                    }
                }else{
                    String jmse1 = String.valueOf(map1.getOrDefault("tcret_ccxws_zys_fb#jmse", "0"));
                    // Adds the two amounts and rounds half up to two places, e.g. 10.5 plus 3.255
                    // gives 13.76. The row seen first keeps all its other values.
                    BigDecimal newJmse = new BigDecimal(jmse).add(new BigDecimal(jmse1)).setScale(2, BigDecimal.ROUND_HALF_UP);
                    map1.put("tcret_ccxws_zys_fb#jmse", newJmse.toString());
                }
            }
        }
        if(!CollectionUtils.isEmpty(result)){
            zysData.addAll(result);
        }
        return zysData;
    }

    /**
     * Resolves the water tax source ids linked to the sbbid and keeps the main records of the
     * water deduction template for their periods. It then groups the detail cells into row maps,
     * like SzysTaxDetailService.getSzysList, but without sorting by index and with deduction ids
     * replaced by number and name.
     */
    private List<Map<String,String>> getSzysList(Long sbbid){
        List<Long> taxSourceIds = SourceOperateHelper.queryTaxSourceIds(SZYSBJMMXBZB, sbbid);
        QFilter q1 = new QFilter("id", "in", taxSourceIds);
        QFilter templateQfilter = new QFilter("templatetype", QCP.equals, "tcret_szyssbjmmxb");

        DynamicObjectCollection mainCollection = QueryServiceHelper.query(
                SZYSBJMMXBZB,
                "id,skssqq,skssqz",
                new QFilter[] { q1, templateQfilter });

        // 查询明细行数据
        QFilter qFilter = new QFilter("entryid", "in", taxSourceIds);
        QFilter dynFilter = new QFilter("dynrowno", "=", "szyssbjmmxb#1");
        DynamicObjectCollection temp = QueryServiceHelper.query(SZYSBJMMXB, "entryid,cellnumber, dynrowno, index, value, valuetype", new QFilter[] {qFilter, dynFilter});
        Map<String, List<Map<String, String>>> dyMap = new HashMap<>(16);
        List<Map<String, String>> rowList = new ArrayList<>(16);
        List<Map<String, String>> allList = new ArrayList<>(16);
        for (DynamicObject d : temp) {
            String id = d.getString("entryid");
            // Detail rows whose entryid has no main record of this template type are skipped,
            // which limits the output to that template.
            DynamicObject mainObj = mainCollection.stream().filter(e -> Objects.equals(e.getString("id"), id)).findFirst().orElse(null);
            if (mainObj == null)
                continue;

            String skssqq = mainObj.getString("skssqq");
            String skssqz = mainObj.getString("skssqz");
            String cellKey = d.getString("cellnumber");
            String cellValue = d.getString("value");
            if(cellKey.endsWith("#jmzcdmjmc")){
                // The stored cell holds a tpo_taxdeduction id. It is replaced here so that
                // mergeData can test it for blank and use it as the deduction text.
                cellValue = getJmzcdmjmc(cellValue);
            }

            String dynrowno = d.getString("dynrowno");
            String mainId = d.getString("entryid");
            if (StringUtils.isNotEmpty(dynrowno)) {
                rowList = dyMap.get(mainId);
                if (rowList == null) {
                    rowList = new ArrayList<>();
                }
                boolean find = false;
                for (Map<String, String> m : rowList) {
                    for (Map.Entry<String, String> entry : m.entrySet()) {
                        // Cells whose keys share their first two '#'-separated parts are gathered
                        // into one row map.
                        if(entry.getKey().split("#")[0].equals(cellKey.split("#")[0]) && entry.getKey().split("#")[1].equals(cellKey.split("#")[1])) {
                            m.put(cellKey, cellValue);
                            find = true;
                            break;
                        }
                    }
                }
                if (!find) {
                    Map<String, String> map = new HashMap<>();
                    map.put(cellKey, cellValue);
                    map.put("skssqq", skssqq);
                    map.put("skssqz", skssqz);
                    rowList.add(map);
                }
                dyMap.put(mainId, rowList);
            }
        }

        for (Map.Entry<String, List<Map<String, String>>> entry : dyMap.entrySet()) {
            List<Map<String, String>> list = entry.getValue();
            if (!kd.bos.util.CollectionUtils.isEmpty(list)) {
                allList.addAll(list);
            }
        }
        return allList;
    }

    /**
     * 按id取出减免性质编号和名称
     */
    private String getJmzcdmjmc(String jmzcdmId) {
        // A blank id, or an id with no deduction record, gives an empty string. A non-numeric id
        // makes Long.valueOf throw.
        if(StringUtils.isBlank(jmzcdmId)){
            return "";
        }
        DynamicObject object = QueryServiceHelper.queryOne(
                "tpo_taxdeduction",
                "number,name",
                new QFilter[]{
                        new QFilter("id","=",Long.valueOf(jmzcdmId))
                }
        );
        if(object==null){
            return "";
        }
        return object.getString("number")+object.getString("name");
    }

    /**
     * Converts each grouped row into a map keyed entry#field. A row is skipped when it has neither
     * a deduction number nor a name. It is also skipped when its number is in itemMap and its
     * jmse, after BigDecimalUtil.setScale, is zero or less.
     */
    public List<Map<String, Object>> dataSet2ListMapForZys(DataSet dataSet, String entry, List<String> fields, List<String> scale2Fields) {
        List<Map<String, Object>> maps = new ArrayList<>(10);
        while (dataSet.hasNext()) {
            HashMap<String, Object> resultMap = new HashMap<>();
            Row row = dataSet.next();

            if (StringUtil.isBlank(row.getString("taxdeductionnumber")) && StringUtil.isBlank(row.getString("taxdeductionname"))
                    || (itemMap.contains(row.getString("taxdeductionnumber"))&&BigDecimalUtil.setScale(row.getBigDecimal("jmse")).compareTo(BigDecimal.ZERO) <= 0)) {
                continue;
            }
            for (String field : fields) {
                String key = String.format("%s#%s", entry, field);

                // 转换名称
                if(Objects.equals("zm",field)){
                    String zm = row.getString(field);
                    resultMap.put(key, getZm(zm));
                }else if("jmxzdm".equals(field)){
                    resultMap.put(key, row.getString("taxdeductionnumber") + row.getString("taxdeductionname"));
                }else{
                    resultMap.put(key,row.get(field));
                }

                // jmxzdm has no column of its own, so the date and scale handling below is skipped
                // for it.
                if("jmxzdm".equals(field)){
                    continue;
                }
                // A Date column is replaced by its formatted string, and jmse, when it is a
                // BigDecimal, by its scaled value. Either one overwrites the raw value put above.
                if (row.get(field) instanceof Date) {
                    resultMap.put(key, DateUtils.format((Date) row.get(field)));
                }
                else if(scale2Fields != null && scale2Fields.contains(field)
                        && row.get(field) instanceof BigDecimal) {
                    resultMap.put(key, BigDecimalUtil.setScale(row.get(field)));
                }
            }
            maps.add(resultMap);
        }
        return maps;
    }

    /**
     * Only yk and xk map to resource strings; any other code, null included, gives an empty
     * string.
     */
    private static String getZm(String zm) {
        if("yk".equals(zm)){
            return ResManager.loadKDString("原矿", "ZysDetailFetchDataPlugin_0", "taxc-tcret");
        }else if("xk".equals(zm)){
            return ResManager.loadKDString("选矿", "ZysDetailFetchDataPlugin_1", "taxc-tcret");
        }else {
            return "";
        }
    }
}
