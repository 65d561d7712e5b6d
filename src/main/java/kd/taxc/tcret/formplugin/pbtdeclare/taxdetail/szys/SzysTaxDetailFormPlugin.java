/*
 * Builds the entry grids of a detail form from the declaration rows found for one sbbid, sorting
 * each row into one of three grids by the length of its tax period. afterCreateNewData queries
 * matching tpo_declare_main_tsd headers and lets SzysTaxDetailService turn them into flat string
 * maps. It then groups those maps by period, and updateEntity writes each group into entryentity,
 * entryentity1 or entryentity2. getDataBySuffixKey is the shared lookup that finds map values by
 * key ending and converts dates and the deduction reference into the types the grid needs.
 */
package kd.taxc.tcret.formplugin.pbtdeclare.taxdetail.szys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tcret.business.declare.fetchdata.SzysTaxDetailService;
import kd.taxc.tcret.common.utils.QFilterUtils;

public class SzysTaxDetailFormPlugin extends AbstractFormPlugin {

    //申报主表
    private static final String SZYSBJMMXB_MAIN = "tpo_declare_main_tsd";
    //分录标识
    private static final String ENTRYENTITY = "entryentity";
    private static final String DECLARE_TYPE_ACSB = "acsb";
    private static final String DECLARE_TYPE_AQSB = "aqsb";

    /**
     * Column bases copied from each row; the grid field is the base plus the group suffix, and the
     * source key is matched by the base with a leading #.
     */
    private static final List<String> FEILD_LIST = Arrays.asList("sm", "zm", "sybh", "jldw", "sqljqysl", "bqsjqyslfdl", "hlshl", "bqjsqyslfdl",
            "bqljqysl", "ljcxkcjhqysl", "ljcxkcjhbl", "syse", "bqynse", "jmzcdmjmc", "bqjmsqyslfdl", "jzbl", "bqjmse", "yjse", "ybtse");

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams.get("sbbid") != null) {
            // orgid defaults to 0 when absent and is later passed to Long.valueOf, so it must hold
            // digits.
            String orgid = (String) customParams.getOrDefault("orgid", "0");
            Long sbbid = Long.parseLong(String.valueOf(customParams.get("sbbid")));
            QFilter sbbIdFilter = new QFilter("sbbid", "=", sbbid);
            QFilter isxgm = new QFilter("isxgm", "!=", "1");
            QFilter[] qFilters = new QFilter[]{sbbIdFilter, isxgm};
            QFilter q1 = QFilterUtils.buildQFilter(formShowParameter.getStatus(), "tpo_declare_main_tsd", sbbid);
            QFilter templateQfilter = new QFilter("templatetype", "=", "tcret_szyssbjmmxb");
            // Only headers of template type tcret_szyssbjmmxb are read, and only their id and
            // period bounds.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tpo_declare_main_tsd", "id,skssqq,skssqz", new QFilter[]{q1, templateQfilter});
            List<Map<String, String>> jmmxData = SzysTaxDetailService.getSzysList(dynamicObjects);
            Map<String, List<Map<String, String>>> declaretype = new HashMap<>(16);
            List<Map<String, String>> aysb = new ArrayList<>(16);
            List<Map<String, String>> ajsb = new ArrayList<>(16);
            List<Map<String, String>> ansb = new ArrayList<>(16);
            for (Map<String, String> load : jmmxData) {
                Object skssqq = getDataBySuffixKey(load, "skssqq");
                Object skssqz = getDataBySuffixKey(load, "skssqz");
                if (EmptyCheckUtils.isNotEmpty(skssqq) && EmptyCheckUtils.isNotEmpty(skssqz)) {
                    int monthSkssqq = DateUtils.getMonthOfDate(DateUtils.stringToDate2(String.valueOf(skssqq)));
                    int monthSkssqz = DateUtils.getMonthOfDate(DateUtils.stringToDate2(String.valueOf(skssqz)));
                    // The months of the period start and end pick the group: equal months go to
                    // declare, a difference of 2 to declare1 and 11 to declare2. For example,
                    // start month 4 and end month 6 differ by 2, so the row lands in entryentity1.
                    // Rows with any other difference, or with a missing bound, are shown in no
                    // grid, and only month numbers are compared.
                    if (monthSkssqq == monthSkssqz) {
                        aysb.add(load);
                    }
                    if (monthSkssqz - monthSkssqq == 2) {
                        ajsb.add(load);
                    }
                    if (monthSkssqz - monthSkssqq == 11) {
                        ansb.add(load);
                    }
                }
            }
            declaretype.put("declare", aysb);
            declaretype.put("declare1", ajsb);
            declaretype.put("declare2", ansb);
            for (Map.Entry<String, List<Map<String, String>>> entry : declaretype.entrySet()) {
                // Removing declare from the key leaves the suffix: empty, 1 or 2.
                String suffix = entry.getKey().replace("declare", "");
                List<Map<String, String>> list = entry.getValue();
                updateEntity(list, suffix, Long.valueOf(orgid));
            }
        }
    }

    private void updateEntity(List<Map<String, String>> dynamicObjects, String suffix, Long orgid) {
        // An empty group adds no rows and leaves its grid untouched.
        if (EmptyCheckUtils.isNotEmpty(dynamicObjects)) {
            this.getModel().beginInit();
            String entityKey = ENTRYENTITY + suffix;
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityKey);
            for (Map<String, String> object : dynamicObjects) {
                DynamicObject dynamicObject = entryEntity.addNew();
                // The organisation is read from the cache for every row; if the returned map lacks
                // the id, the org cell is set to null.
                Map<Object, DynamicObject> orgObj = BusinessDataServiceHelper.loadFromCache("bos_org", new QFilter[]{new QFilter("id", "=", orgid)});
                if (orgObj != null) {
                    dynamicObject.set("org" + suffix, orgObj.get(orgid));
                }
                dynamicObject.set("skssqq" + suffix, getDataBySuffixKey(object, "skssqq"));
                dynamicObject.set("skssqz" + suffix, getDataBySuffixKey(object, "skssqz"));
                for (String feild : FEILD_LIST) {
                    Object value = getDataBySuffixKey(object, "#" + feild);
                    // Columns whose source key is missing keep their default instead of being set
                    // to null.
                    if (value != null) {
                        dynamicObject.set(feild + suffix, value);
                    }
                }
            }
            this.getModel().endInit();
            this.getView().updateView(entityKey);
        }
    }

    /**
     * Returns the value of the first entry, in the map's iteration order, whose key ends with
     * matchKey, or null for a null or empty map or no match. Period bounds come back as yyyy-MM-dd
     * text, and blank ones as null.
     */
    private Object getDataBySuffixKey(Map<String, String> data, String matchKey) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (entry.getKey().endsWith(matchKey)) {
                String value = entry.getValue();
                if (Arrays.asList("skssqq", "skssqz").contains(matchKey)) {
                    if (StringUtil.isBlank(value)) {
                        return null;
                    }
                    return DateUtils.format(DateUtils.stringToDate2(value), "yyyy-MM-dd");
                }
                // The deduction column holds an id, which is swapped for the cached
                // tpo_taxdeduction object; if the cache lookup returns null, the raw id text is
                // returned instead.
                if (matchKey.equals("#jmzcdmjmc")) {
                    if (StringUtil.isBlank(value)) {
                        return null;
                    }
                    Long id = Long.valueOf(value);
                    Map<Object, DynamicObject> obj = BusinessDataServiceHelper.loadFromCache("tpo_taxdeduction", new QFilter[]{new QFilter("id", "=", id)});
                    if (obj != null) {
                        return obj.get(id);
                    }
                }
                return value;
            }
        }
        return null;
    }

    /**
     * Maps each row's id column value to its position in the grid named by suffix, counting from
     * 0.
     */
    private void creatIdIndexmap(Map<Long, Integer> idMap, String suffix) {
        String entityKey = ENTRYENTITY + suffix;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityKey);
        int rowIndex = 0;
        for (DynamicObject dynamicObject : entryEntity) {
            idMap.put(dynamicObject.getLong("id" + suffix), rowIndex);
            rowIndex++;
        }
    }
}
