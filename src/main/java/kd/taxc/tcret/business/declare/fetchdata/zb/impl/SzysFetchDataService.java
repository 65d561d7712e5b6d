/*
 * Builds the detail rows of the combined minor-taxes return for water resource tax. It first looks
 * up the declaration masters linked to the return id in the extended parameters. It then gets
 * their relief detail rows from SzysTaxDetailService and renames the wanted fields to
 * "tcret_ccxws_zb_hb#" keys. Rows with the same item, rate field, start date and end date are
 * merged into one by adding their amounts. The amount still payable is worked out again after each
 * merge.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.SzysTaxDetailService;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;

/**
 * 水资源税取数实现类
 */
public class SzysFetchDataService implements IZbFetchDataService {

    /**
     * Entity of the declaration masters. It is both the source for the linked tax-source ids and
     * the entity queried for period dates.
     */
    private final static String SZYSBJMMXB_MAIN = "tpo_declare_main_tsd";
    private final static String SZYSBJMMXB = "tpo_declare_detail_tsd";

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {

        // The caller must supply "sbbid" as a Long in the extended parameters; any other type
        // fails this cast.
        Long sbbid = (Long) bussinessParamsVo.getExtendParams().get("sbbid");
        String declaremonth = (String) bussinessParamsVo.getExtendParams().get("declaremonth");
        QFilter declaremonthFilter = new QFilter("skssqq", "<=", DateUtils.stringToDate(declaremonth));
        String taxlimit = (String) bussinessParamsVo.getExtendParams().get("taxlimit");

        // The linked master ids become an "in" filter, and the template type keeps only water
        // resource relief masters.
        List<Long> taxSourceIds = SourceOperateHelper.queryTaxSourceIds(SZYSBJMMXB_MAIN, sbbid);
        QFilter q1 = new QFilter("id", "in", taxSourceIds);
        QFilter templateQfilter = new QFilter("templatetype", "=", "tcret_szyssbjmmxb");

        // 查询水资源税主档
        DynamicObjectCollection mainCollection = QueryServiceHelper.query(SZYSBJMMXB_MAIN, "id,skssqq,skssqz", new QFilter[]{q1,templateQfilter});

        // Each map is one detail row keyed by field name. Only the field-name suffix is used
        // below.
        List<Map<String, String>> jmmxData = SzysTaxDetailService.getSzysList(mainCollection);

        List<Map<String, Object>> result = new ArrayList<>(16);

        // One output row per detail row, unless an earlier output row has the same unitKey, in
        // which case the amounts are added into that row.
        for (Map<String, String> map : jmmxData) {
            Map<String, Object> zbMap = new HashMap<>(16);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String oldKey = entry.getKey();
                // 默认 新key 为 oldKey，防止出现没有部分值
                String newKey = oldKey;
                String value = entry.getValue();

                // Each suffix is checked on its own. A key that matches none of them is not copied
                // into the output row.
                if (oldKey.endsWith("#sm")) {
                    newKey = "tcret_ccxws_zb_hb#sm";
                    zbMap.put(newKey,value);
                }
                if (oldKey.endsWith("#zm")) {
                    newKey = "tcret_ccxws_zb_hb#zm";
                    zbMap.put(newKey,value);
                }
                // The taxable base comes from the "#bqjsqyslfdl" field.
                if (oldKey.endsWith("#bqjsqyslfdl")) {
                    newKey = "tcret_ccxws_zb_hb#jsyj";
                    zbMap.put(newKey,value);
                }
                // The "#syse" value is stored under the rate key "#sl", so it becomes part of the
                // merge key.
                if (oldKey.endsWith("#syse")) {
                    newKey = "tcret_ccxws_zb_hb#sl";
                    zbMap.put(newKey,value);
                }
                if (oldKey.endsWith("#bqynse")) {
                    newKey = "tcret_ccxws_zb_hb#ynse";
                    zbMap.put(newKey,value);
                }
                if(oldKey.endsWith("#bqjmse")) {
                    newKey = "tcret_ccxws_zb_hb#jmse";
                    zbMap.put(newKey,value);
                }
                if (oldKey.endsWith("#yjse")) {
                    newKey = "tcret_ccxws_zb_hb#yjse";
                    zbMap.put(newKey,value);
                }
                // Period dates match on a suffix with no "#", so any key ending in these letters
                // is taken.
                if (oldKey.endsWith("skssqq")) {
                    newKey = "tcret_ccxws_zb_hb#startdate";
                    zbMap.put(newKey,value);
                }
                if (oldKey.endsWith("skssqz")) {
                    newKey = "tcret_ccxws_zb_hb#enddate";
                    zbMap.put(newKey,value);
                }
            }
            // Amounts missing from the row count as "0", so the BigDecimal parsing below has a
            // number to work with.
            String jsyj = String.valueOf(zbMap.getOrDefault("tcret_ccxws_zb_hb#jsyj", "0"));
            String ynse = String.valueOf(zbMap.getOrDefault("tcret_ccxws_zb_hb#ynse", "0"));
            String jmse = String.valueOf(zbMap.getOrDefault("tcret_ccxws_zb_hb#jmse", "0"));
            String yjse = String.valueOf(zbMap.getOrDefault("tcret_ccxws_zb_hb#yjse", "0"));

            // 应补退税额 = 本期应纳税额 - 本期减免税额 - 本期已缴税额，小于0时取0
            BigDecimal ybtse = new BigDecimal(ynse).subtract(new BigDecimal(jmse)).subtract(new BigDecimal(yjse));
            // Worked example: payable 100.00 minus relief 30 minus already paid 80 gives -10. That
            // is raised to 0 and stored as "0.00".
            if (ybtse.compareTo(BigDecimal.ZERO) < 0){
                ybtse = BigDecimal.ZERO;
            }
            ybtse = ybtse.setScale(2, BigDecimal.ROUND_HALF_UP);
            zbMap.put("tcret_ccxws_zb_hb#ybtse", ybtse.toString());
            // 判断是合并还是新增一条子表数据
            // key 格式：|税目|税率|起始日期|结束日期|

            StringBuilder unitKey = new StringBuilder("|");
            // A field that is missing shows up as the text "null" in the key. Two rows that both
            // lack the same field therefore still match.
            unitKey.append(String.valueOf(zbMap.get("tcret_ccxws_zb_hb#sm"))).append("|").append(String.valueOf(zbMap.get("tcret_ccxws_zb_hb#sl"))).append("|").append(String.valueOf(zbMap.get("tcret_ccxws_zb_hb#startdate")))
                    .append("|").append(String.valueOf(zbMap.get("tcret_ccxws_zb_hb#enddate"))).append("|");
            zbMap.put("unitKey", unitKey.toString());
            // This is a linear search of the rows built so far, and the first match wins. Every
            // stored row carries "unitKey", so the equals call has a value to compare.
            Map<String, Object> map1 = result.stream().filter(m -> m.get("unitKey").equals(unitKey.toString())).findFirst().orElse(null);
            if (map1 != null) {
                String jsyj1 = String.valueOf(map1.getOrDefault("tcret_ccxws_zb_hb#jsyj", "0"));
                String ynse1 = String.valueOf(map1.getOrDefault("tcret_ccxws_zb_hb#ynse", "0"));
                String jmse1 = String.valueOf(map1.getOrDefault("tcret_ccxws_zb_hb#jmse", "0"));
                String yjse1 = String.valueOf(map1.getOrDefault("tcret_ccxws_zb_hb#yjse", "0"));

                // Worked merge: a stored row with payable 100, relief 0 and paid 40, plus a new
                // row with payable 50, relief 10 and paid 0, gives 150, 10 and 40. The amount
                // still payable becomes 100.00. The base is summed too, but it plays no part in
                // that figure.
                BigDecimal newJsyj = new BigDecimal(jsyj).add(new BigDecimal(jsyj1)).setScale(2, BigDecimal.ROUND_HALF_UP);
                BigDecimal newYnse = new BigDecimal(ynse).add(new BigDecimal(ynse1)).setScale(2, BigDecimal.ROUND_HALF_UP);
                BigDecimal newJmse = new BigDecimal(jmse).add(new BigDecimal(jmse1)).setScale(2, BigDecimal.ROUND_HALF_UP);
                BigDecimal newYjse = new BigDecimal(yjse).add(new BigDecimal(yjse1)).setScale(2, BigDecimal.ROUND_HALF_UP);
                // The amount still payable is worked out again from the summed figures rather than
                // by adding the two earlier values. Otherwise zeros that were clamped row by row
                // would hide a shortfall.
                BigDecimal newYbtse = newYnse.subtract(newJmse).subtract(newYjse).setScale(2, BigDecimal.ROUND_HALF_UP);
                if (newYbtse.compareTo(BigDecimal.ZERO) < 0){
                    newYbtse = BigDecimal.ZERO;
                }
                map1.put("tcret_ccxws_zb_hb#jsyj", newJsyj.toString());
                map1.put("tcret_ccxws_zb_hb#ynse", newYnse.toString());
                map1.put("tcret_ccxws_zb_hb#jmse", newJmse.toString());
                map1.put("tcret_ccxws_zb_hb#yjse", newYjse.toString());
                map1.put("tcret_ccxws_zb_hb#ybtse", newYbtse.toString());
            } else {
                // The localized tax-type label is set only on a row that is kept. Merged rows
                // already have it.
                zbMap.put("tcret_ccxws_zb_hb#taxtype", getSzys());
                result.add(zbMap);
            }
        }
        return result;
    }

    private static String getSzys() {
        return ResManager.loadKDString("水资源税", "SzysFetchDataService_0", "taxc-tcret");
    }
}
