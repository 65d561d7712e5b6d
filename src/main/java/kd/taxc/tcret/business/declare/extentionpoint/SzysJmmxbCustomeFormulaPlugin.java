/*
 * Builds per-cell calculation formulas for the two dynamic tables of the water-resource tax
 * declaration: the reduction-detail rows and the tax-detail rows. Each row's source number is used
 * to look up its registered water source, whose allowance, case flag and over-plan setting decide
 * which formula text is written. Formulas are expression strings with {Q[table#row#field]}
 * references. They are returned in a map keyed by those same cell keys. Reduction rows are
 * processed first. Tax-detail rows point back at the reduction row sharing their source number,
 * and tax amounts of tax-detail rows are summed per source into the reduction-row tax formula.
 */
package kd.taxc.tcret.business.declare.extentionpoint;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tcret.business.declare.fetchdata.SzysTaxDetailService;

/**
 * 动态行自定义取数公式生成类
 */
public class SzysJmmxbCustomeFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {


    private static Log logger = LogFactory.getLog(SzysJmmxbCustomeFormulaPlugin.class);
    private static final String SZYJCXX = "tcret_water_source";

    /**
     * The request model is not read; formulas depend only on the dynamic rows and the registered
     * sources.
     */
    @Override
    public Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {
        //自定义取数公式集合
        Map<String, FormulaVo> formulaVoMap = getTaxDetailFormula(dynList);
        return formulaVoMap;
    }

    /**
     * 根据申报减免明细和计税明细动态行生成各行的自定义取数公式
     */
    private Map<String, FormulaVo> getTaxDetailFormula(List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> formulaVoMap = new HashMap<>(16);
        // With no dynamic rows an empty map is returned, so no formulas are overridden.
        if (CollectionUtils.isEmpty(dynList))
            return formulaVoMap;

        //获取动态行申报减免明细
        List<Map<String, String>> jmmxList = new ArrayList<>();
        //获取动态行计税明细
        List<Map<String, String>> taxDetailList = new ArrayList<>();
        for (DynamicRowModel dyn : dynList) {
            // Each table is identified by its first-row key; if several models match, the last one
            // wins.
            if ("szyssbjmmxb#1".equals(dyn.getDynRowNo())) {
                jmmxList = dyn.getRowList();
            }
            if ("jsmx#1".equals(dyn.getDynRowNo())) {
                taxDetailList = dyn.getRowList();
            }
        }
        List<String> sybhLsit = new ArrayList<>(16);
        if (!CollectionUtils.isEmpty(jmmxList)) {
            for (Map<String, String> map : jmmxList) {
                String sybh = "";
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    if (entry.getKey().endsWith("#sybh")) {
                        sybh = entry.getValue();
                        sybhLsit.add(sybh);
                    }
                }
            }
        }
        // Loads every registered source whose number appears in the reduction rows; tax-detail
        // rows are matched only against this set.
        DynamicObjectCollection taxsourceCollection = QueryServiceHelper.query(SZYJCXX,
                "id,number,jnqx,nxkqsl,wblqsxkabzslbsjs,qsxkzblqk,sycjhljjz", new QFilter[]{
                        new QFilter("number", "in", sybhLsit)});

        String ljcxkcjhqyslKey = "szyssbjmmxb#%s#ljcxkcjhqysl";
        String ljcxkcjhqyslFormula = "{C[0]}";
        String bqynseKey = "szyssbjmmxb#%s#bqynse";
        String bqynseFormula = "";
        String bqqsgqjlFormulaKey = "jsmx#%s#bqqsgqjl";
        String bqqsgqjlFormula = "";
        String gqjseFormula = "";
        String bqljqyslKey = "szyssbjmmxb#%s#bqljqysl";
        String ljcxkcjhblKey = "szyssbjmmxb#%s#ljcxkcjhbl";
        String ljcxkcjhblFormula = "{C[0]}";
        Map<String, String> jsmxgqjsehjFormulaMap = new HashMap<>(16);
        // Joins tax-amount references per source number. Detail rows 1 and 2 for source A and row
        // 3 for B give A = "{Q[jsmx#1#gqjse]}+{Q[jsmx#2#gqjse]}" and B = "{Q[jsmx#3#gqjse]}".
        if (!CollectionUtils.isEmpty(taxDetailList)) {
            for (int i = 1; i <= taxDetailList.size(); i++) {
                String sybh = getDataBySuffixKey(taxDetailList.get(i - 1), "#sybh");
                String formulaRow = String.format("{Q[jsmx#%s#gqjse]}", i);
                if (!jsmxgqjsehjFormulaMap.isEmpty() && !StringUtil.isBlank(jsmxgqjsehjFormulaMap.get(sybh))) {
                    String formulaOld = jsmxgqjsehjFormulaMap.get(sybh);
                    String formula = formulaOld + "+" + formulaRow;
                    jsmxgqjsehjFormulaMap.put(sybh, formula);
                } else {
                    jsmxgqjsehjFormulaMap.put(sybh, formulaRow);
                }
            }
        }

        int jmmxIndex = 1;
        // Rows are numbered from 1 in list order, and that number is substituted into every cell
        // key this row writes.
        for (Map<String, String> map : jmmxList) {
            // Reset for each row so one row's formulas do not carry into the next.
            ljcxkcjhqyslFormula = "{C[0]}";
            bqynseFormula = "";
            String sybh = getDataBySuffixKey(map, "#sybh");
            // Defaults used when no source matches the number: no allowance, case "0" (no tax
            // formula without a source), and over-plan counting on.
            String nxkqsl = "0";
            String qsxkzblqk = "0";
            boolean sycjhljjz = true;

            DynamicObject taxsource = taxsourceCollection.stream()
                    .filter(item -> sybh.equals(item.getString("number")))
                    .findFirst().orElse(null);
            if (taxsource != null) {
                nxkqsl = taxsource.getString("nxkqsl");
                qsxkzblqk = taxsource.getString("qsxkzblqk");
                sycjhljjz = taxsource.getBoolean("sycjhljjz");
            }
            String hlshl = SzysTaxDetailService.getDataByMatchKey(map, "#hlshl");
            // 是否为0
            Boolean zeroHlshl = BigDecimal.ZERO.compareTo(new BigDecimal(hlshl)) == 0;
            if (taxsource != null && "0".equals(qsxkzblqk)) {
                String wblqsxkabzslbsjs = taxsource.getString("wblqsxkabzslbsjs");
                bqynseFormula = String.format("{Q[szyssbjmmxb#%s#bqjsqyslfdl]} * {Q[szyssbjmmxb#%s#syse]} * "
                        + wblqsxkabzslbsjs, jmmxIndex, jmmxIndex);
            }
            if ("1".equals(qsxkzblqk)) {
                if (zeroHlshl) {
                    // With a zero ratio the tax is the plain product while the over-plan quantity
                    // is zero, otherwise the joined tax amounts of all detail rows for this
                    // source.
                    bqynseFormula = String.format("if({Q[szyssbjmmxb#%s#ljcxkcjhqysl]} == 0, {Q[szyssbjmmxb#%s#bqjsqyslfdl]} * {Q[szyssbjmmxb#%s#syse]}, "
                            + jsmxgqjsehjFormulaMap.get(sybh) + ")", jmmxIndex, jmmxIndex, jmmxIndex);
                } else {
                    bqynseFormula = String.format("{Q[szyssbjmmxb#%s#bqjsqyslfdl]} * {Q[szyssbjmmxb#%s#syse]}", jmmxIndex, jmmxIndex);
                }
                String bqljqyslFormulaKey = String.format(bqljqyslKey, jmmxIndex);
                if (sycjhljjz){
                    // Over-plan quantity is the cumulative quantity above the allowance, floored
                    // at zero; an allowance of 1000 and cumulative 1200 give 200, cumulative 900
                    // gives 0.
                    ljcxkcjhqyslFormula = "if({Q[" + bqljqyslFormulaKey + "]} >= " + nxkqsl + ", {Q[" + bqljqyslFormulaKey + "]} - " + nxkqsl + ", 0)";
                }
            }

            String bqynseFormulaKey = String.format(bqynseKey, jmmxIndex);
            FormulaVo bqynseFormulaVo = getFormulaVo(bqynseFormulaKey, bqynseFormula);
            formulaVoMap.put(bqynseFormulaKey, bqynseFormulaVo);

            String ljcxkcjhqyslFormulaKey = String.format(ljcxkcjhqyslKey, jmmxIndex);
            FormulaVo ljcxkcjhqyslFormulaVo = getFormulaVo(ljcxkcjhqyslFormulaKey, ljcxkcjhqyslFormula);
            formulaVoMap.put(ljcxkcjhqyslFormulaKey, ljcxkcjhqyslFormulaVo);
            String ljcxkcjhblFormulaKey = String.format(ljcxkcjhblKey, jmmxIndex);
            // Ratio of over-plan quantity to allowance, e.g. 200 / 1000; a zero allowance keeps
            // the {C[0]} default, so no division by zero is written.
            ljcxkcjhblFormula = BigDecimal.ZERO.compareTo(new BigDecimal(nxkqsl)) == 0 ? "{C[0]}" : "{Q[" + ljcxkcjhqyslFormulaKey + "]} / " + nxkqsl;
            FormulaVo ljcxkcjhblFormulaVo = getFormulaVo(ljcxkcjhblFormulaKey, ljcxkcjhblFormula);
            formulaVoMap.put(ljcxkcjhblFormulaKey, ljcxkcjhblFormulaVo);
            jmmxIndex++;
        }

        int jsmxIndex = 1;
        for (Map<String, String> map : taxDetailList) {
            // Reset for each row so one row's formulas do not carry into the next.
            bqqsgqjlFormula = "";
            gqjseFormula = "";
            int row = 1;
            String qslStart = String.format("jsmx#%s#qslqjxx", jsmxIndex);
            String qslEnd = String.format("jsmx#%s#qslqjsx", jsmxIndex);
            String hlshl = "";
            String qsxkzblqk = "";
            String wblqsxkabzslbsjs = "";
            String sybh = getDataBySuffixKey(map, "#sybh");
            // Skipped rows still advance the index so later keys stay aligned with their row
            // positions.
            if (sybh == null || StringUtil.isBlank(sybh)) {
                jsmxIndex++;
                continue;
            }
            DynamicObject taxsource = taxsourceCollection.stream()
                    .filter(item -> sybh.equals(item.getString("number")))
                    .findFirst().orElse(null);
            if (taxsource != null) {
                qsxkzblqk = taxsource.getString("qsxkzblqk");
            }
            // Uses the first reduction row with the same source number; with no match, row 1's
            // keys are referenced and the ratio stays empty.
            for (int i = 1; i <= jmmxList.size(); i++) {
                if (sybh.equals(getDataBySuffixKey(jmmxList.get(i - 1), "#sybh"))) {
                    row = i;
                    hlshl = SzysTaxDetailService.getDataByMatchKey(jmmxList.get(i - 1), "#hlshl");
                    break;
                }
            }
            String sqljKey = String.format("szyssbjmmxb#%s#sqljqysl", row);
            String bqsjKey = String.format("szyssbjmmxb#%s#bqsjqyslfdl", row);
            String bqlj = String.format("szyssbjmmxb#%s#bqljqysl", row);
            if ("0".equals(qsxkzblqk)) {
                bqqsgqjlFormula = "{Q[" + bqsjKey + "]} * (1 - " + hlshl + ")";
                gqjseFormula = "{Q[" + String.format("jsmx#%s#syse", jsmxIndex) + "]} * {Q[" + String.format("jsmx#%s#sybs", jsmxIndex) + "]}* {Q["
                        + String.format("jsmx#%s#wblqsxkabzslbsjs", jsmxIndex) + "]}* {Q["
                        + String.format("jsmx#%s#bqqsgqjl", jsmxIndex) + "]}";
            }
            // In this case the ratio is parsed as a number, so a detail row whose source has no
            // reduction row fails here on the empty string.
            if ("1".equals(qsxkzblqk)) {
                Boolean enableHllsl = BigDecimal.ZERO.compareTo(new BigDecimal(hlshl)) == 0;
                // Writes the overlap of this row's bracket [lower, upper] with the period's
                // quantity span (previous cumulative, current cumulative), scaled by (1 - ratio);
                // bracket 0–1000 with span 800–1500 gives 1000 − 800 = 200, and a disjoint bracket
                // gives 0.
                bqqsgqjlFormula = "if({Q[" + qslEnd + "]} < {Q[" + sqljKey + "]} || {Q[" + qslStart + "]} > {Q[" + bqlj +
                        "]}, 0, (MIN({Q[" + qslEnd + "]}, {Q[" + bqlj + "]}) - MAX({Q[" + qslStart + "]}, {Q[" + sqljKey + "]}))  * (1 - " + hlshl + "))";
                int totalRowSize = taxDetailList.size();
                // For the last bracket of a source, meaning the next row has another number or
                // this is the final row, the upper limit is dropped; bracket from 1000 with span
                // 800–2500 gives 2500 − 1000 = 1500.
                if ((jsmxIndex < totalRowSize && !sybh.equals(getDataBySuffixKey(taxDetailList.get(jsmxIndex), "#sybh"))) || jsmxIndex == totalRowSize) {
                    bqqsgqjlFormula = "if({Q[" + qslStart + "]} > {Q[" + bqlj + "]}, 0, {Q[" + bqlj + "]} - MAX({Q[" + qslStart + "]}, {Q[" + sqljKey + "]}))";
                }

                // A non-zero ratio replaces either bracket formula with actual quantity times (1 -
                // ratio), so the bracket formulas survive only when the ratio is zero.
                if (!enableHllsl) {
                    bqqsgqjlFormula = "{Q[" + bqsjKey + "]} * (1 - " + hlshl + ")";
                }
                gqjseFormula = "{Q[" + String.format("jsmx#%s#syse", jsmxIndex) + "]} * {Q[" + String.format("jsmx#%s#sybs", jsmxIndex) + "]}* {Q["
                        + String.format("jsmx#%s#bqqsgqjl", jsmxIndex) + "]}";
            }
            // Rows whose source has neither case flag still get entries, with empty formula text.
            formulaVoMap.put(String.format(bqqsgqjlFormulaKey, jsmxIndex), getFormulaVo(String.format(bqqsgqjlFormulaKey, jsmxIndex), bqqsgqjlFormula));

            formulaVoMap.put(String.format("jsmx#%s#gqjse", jsmxIndex), getFormulaVo(String.format("jsmx#%s#gqjse", jsmxIndex), gqjseFormula));

            jsmxIndex++;
        }
        return formulaVoMap;
    }

    /**
     * Returns the value of the first entry whose key ends with the suffix, in the map's iteration
     * order, or null for a null or empty map or when no key matches.
     */
    private String getDataBySuffixKey(Map<String, String> data, String matchKey) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (entry.getKey().endsWith(matchKey)) {
                String value = entry.getValue();
                return value;
            }
        }
        return null;
    }

    /**
     * Every formula built here is tagged with the same type code "1".
     */
    private static FormulaVo getFormulaVo(String key, String formula) {
        FormulaVo formulaVo = new FormulaVo();
        formulaVo.setFormulaKey(key);
        formulaVo.setFormula(formula);
        formulaVo.setFormulaType("1");
        return formulaVo;
    }

}
