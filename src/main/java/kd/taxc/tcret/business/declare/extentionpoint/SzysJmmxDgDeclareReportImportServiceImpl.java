/*
 * Checks and shapes an imported Excel declaration for water-resource tax reduction details before
 * it is saved. The framework is expected to call getDynRowList per sheet to size the dynamic
 * tables, then validExcelDataBeforeSave on the parsed cells, then afterImportData. Validation
 * rejects the import on the first problem found: no tax authority, a blank source number, numbers
 * not registered for the organization and tax authority, or numbers repeated within the imported
 * reduction rows.
 */
package kd.taxc.tcret.business.declare.extentionpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.DeclareReportImportService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.vo.DynRowVo;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

/**
 * 申报减免明细Excel解析处理校验
 */
public class SzysJmmxDgDeclareReportImportServiceImpl implements DeclareReportImportService {

    public static final String SPLIT = "#";
    /**
     * Entity holding the registered water sources, looked up by organization and tax authority to
     * get the valid source numbers.
     */
    private static final String SZYJCXX = "tcret_water_source";

    @Override
    public ValidDataResultVo validExcelDataBeforeSave(Map<String, String> excelDataMap, DynamicObject templateContent, ImportDataVo importDataVo, Map<String, String> resultMap) {
        if (!resultMap.containsKey("tpo_declare_main_tsd#taxauthority") || StringUtils.isEmpty(resultMap.get("tpo_declare_main_tsd#taxauthority"))) {
            return ValidDataResultVo.fail(ResManager.loadKDString("请填写税务机关。", "SzysJmmxDgDeclareReportImportServiceImpl_5", "taxc-tcret", new Object[0]));

        }
        String orgId = excelDataMap.get("tpo_declare_main_tsd#org");
        String taxauthority = excelDataMap.get("tpo_declare_main_tsd#taxauthority");
        // Both ids must be numeric text; Long.valueOf throws NumberFormatException on anything
        // else, including null.
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
        QFilter taxauthorityFilter = new QFilter("taxauthority", "=", Long.valueOf(taxauthority));
        DynamicObjectCollection sy = QueryServiceHelper.query(SZYJCXX, "number", new QFilter[]{orgFilter, taxauthorityFilter});
        // 已录入税源编号
        List<String> enableSybhs = sy.stream().map(row -> row.getString("number")).collect(Collectors.toList());
        // 模板中税源编号不匹配的
        List<String> errorSybhs = new ArrayList(16);
        // 所属期开始
        String skssqq = resultMap.get("tpo_declare_main_tsd#skssqq");
        // 所属期结束
        String skssqz = resultMap.get("tpo_declare_main_tsd#skssqz");
        // 减免明细
        List<String> rowSet = resultMap.entrySet().stream().filter(entry -> entry.getKey().endsWith("#sybh")
                && entry.getKey().startsWith("szyssbjmmxb#")).map(entry -> entry.getValue()).collect(Collectors.toList());
        // Counts how often each source number occurs among the reduction rows, so duplicates can
        // be reported after the loop.
        Map<String, Integer> sybhMap = new HashMap(16);
        //税源编号、所属期不能重复
        //判断模版是否有税源编号没录入过 要判断 组织和 税务机关
        for (String key : rowSet) {
            // A blank number stops validation at once, before any mismatch or duplicate is
            // reported.
            if (StringUtil.isBlank(key)) {
                return ValidDataResultVo.fail(ResManager.loadKDString("税源编号不能为空。", "SzysJmmxDgDeclareReportImportServiceImpl_6", "taxc-tcret", new Object[0]));
            }
            if (!enableSybhs.contains(key)) {
                errorSybhs.add(key);
            }
            int count = sybhMap.getOrDefault(key, 0);
            sybhMap.put(key, ++count);
        }
        // Unregistered numbers are reported before duplicates, so a file with both kinds of error
        // shows only the mismatch message.
        if (CollectionUtils.isNotEmpty(errorSybhs)) {
            return ValidDataResultVo.fail(String.format(ResManager.loadKDString("税源编号：%1$s”和“水资源税基础信息”中的“税务组织”、“税务机关”中不匹配。", "SzysJmmxDgDeclareReportImportServiceImpl_4", "taxc-tcret", new Object[0]), String.join(",", errorSybhs)));
        }

        // Any number counted more than once is a duplicate; for example rows A, B, A give A=2,
        // B=1, so only A is reported.
        List<String> sybhList = sybhMap.entrySet().stream().filter(entry -> entry.getValue() > 1).map(entry -> entry.getKey()).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(sybhList)) {
            String sybhs = sybhList.stream().collect(Collectors.joining(","));
            return ValidDataResultVo.fail(String.format(ResManager.loadKDString("税源编号：%1$s在所属期“%2$s至%3$s”已存在。", "SzysJmmxDgDeclareReportImportServiceImpl_3", "taxc-tcret", new Object[0]), sybhs, skssqq, skssqz));
        }
        return ValidDataResultVo.success();
    }

    @Override
    public List<DynRowVo> getDynRowList(String sheetName, Map<String, String> excelDataMap) {
        List<DynRowVo> dynRowList = new ArrayList();
        // Localized sheet titles; a dynamic table is produced only when the incoming sheet name
        // equals one of these titles exactly.
        String kjb = ResManager.loadKDString("申报减免明细", "SzysJmmxDgDeclareReportImportServiceImpl_1", "taxc-tcret", new Object[0]);
        String jmb = ResManager.loadKDString("计税明细", "SzysJmmxDgDeclareReportImportServiceImpl_2", "taxc-tcret", new Object[0]);
        DynRowVo szyssbjmmxb = buildDynRowVo(kjb, sheetName, "szyssbjmmxb", excelDataMap);

        if (szyssbjmmxb != null) {
            dynRowList.add(szyssbjmmxb);
        }
        DynRowVo jsmx = buildDynRowVo(jmb, sheetName, "jsmx", excelDataMap);

        if (jsmx != null) {
            dynRowList.add(jsmx);
        }
        return dynRowList;
    }

    /**
     * Returns null when the file's sheet is not this table's sheet. Otherwise the row count is the
     * largest row number found in keys containing "<sheet>#", taking the second '#' segment as the
     * row; for example keys "<sheet>#2#x" and "<sheet>#5#y" give 5. It is never below 1, even with
     * no matching keys. A second segment that is not an integer makes parseInt throw.
     */
    private static DynRowVo buildDynRowVo(String fileSheetName, String mbSheetName, String dynRowKey, Map<String, String> excelDataMap) {
        if (fileSheetName.equals(mbSheetName)) {
            int rowSize = 1;
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                if (!entry.getKey().contains(mbSheetName + "#")) {
                    continue;
                }
                int currentRow = Integer.parseInt(entry.getKey().split("#")[1]) ;
                if (currentRow > rowSize) {
                    rowSize = currentRow;
                }
            }

            return new DynRowVo(0, dynRowKey, rowSize);
        }
        return null;
    }

    @Override
    public void afterImportData(ImportDataVo importDataVo, Map<String, String> resultMap) {
        //导入后申报表状态置为A
        resultMap.put("tpo_declare_main_tsd#billstatus", "A");
    }
}
