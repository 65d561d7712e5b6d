/*
 * Reads the water resources tax deduction detail cells for a set of declaration main records and
 * regroups them into one string map per table row. Each row map is tagged with its main record's
 * tax period start and end. A companion helper looks up a value in such a row map by key suffix.
 */
package kd.taxc.tcret.business.declare.fetchdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 水资源税减免明细
 */
public class SzysTaxDetailService {
    private static final String SZYSBJMMXB = "tpo_declare_detail_tsd";
    private static final String SZYSBJMMXBZB = "tpo_declare_main_tsd";

    /**
     * Each element of mainCollection must expose id, skssqq and skssqz. A detail row is matched to
     * its main record by comparing the detail's entryid string with the main id string, and detail
     * rows with no matching main record are skipped.
     */
    public static List<Map<String, String>> getSzysList(List<DynamicObject> mainCollection) {
        // 查询税源id
        List<Long> taxSourceIds = mainCollection.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("entryid", "in", taxSourceIds);
        // Only cells whose dynrowno equals this single value are read, so the isNotEmpty check
        // below holds for every returned row.
        QFilter dynFilter = new QFilter("dynrowno", "=", "szyssbjmmxb#1");
        DynamicObjectCollection temp = QueryServiceHelper.query(SZYSBJMMXB, "entryid,cellnumber, dynrowno, index, value, valuetype", 
        		new QFilter[] {qFilter, dynFilter}, "index");
        Map<String, List<Map<String, String>>> dyMap = new HashMap<>(16);
        List<Map<String, String>> rowList = new ArrayList<>(16);
        List<Map<String, String>> allList = new ArrayList<>(16);
        for (DynamicObject d : temp) {
            String id = d.getString("entryid");
            DynamicObject mainObj = mainCollection.stream().filter(e -> Objects.equals(e.getString("id"), id)).findFirst().orElse(null);
            if (mainObj == null)
                continue;
            
            String skssqq = mainObj.getString("skssqq");
            String skssqz = mainObj.getString("skssqz");
            String cellKey = d.getString("cellnumber");
            String cellValue = d.getString("value");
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
                        // Cells belong to the same row map when the first two '#'-separated parts
                        // of their keys match, e.g. a#b#x joins the map already holding a#b#y.
                        if(entry.getKey().split("#")[0].equals(cellKey.split("#")[0]) && entry.getKey().split("#")[1].equals(cellKey.split("#")[1])) {
                            m.put(cellKey, cellValue);
                            find = true;
                            break;
                        }
                        
                    }
                }
                // A cell with no matching row starts a new map, which also receives the period
                // dates so that each output row carries them.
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
        // Rows are flattened across main records in HashMap order, so the output order follows
        // neither the main record order nor the index sort.
        for (Map.Entry<String, List<Map<String, String>>> entry : dyMap.entrySet()) {
            List<Map<String, String>> list = entry.getValue();
            if (!CollectionUtils.isEmpty(list)) {
                allList.addAll(list);
            }
        }
        return allList;
    }

    /**
     * 获取key以matchKey结尾的值
     */
    public static String getDataByMatchKey(Map<String, String> data, String matchKey) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // With several matching keys, HashMap iteration order decides which value is returned;
            // a null or empty map, or no match, gives null.
            if (entry.getKey().endsWith(matchKey)) {
                String value = entry.getValue();
                return value;
            }
        }
        return null;
    }
}
