// Stand-in for the shared tax module (kd.taxc.bdtaxr): fills the cells of a declaration report of a template by calling the fetch-data plug-ins bound to it (template.<templatetype>.fetch=classes), keeps them in tpo_declare_detail_tsd, and keeps the formulas its custom-formula plug-ins (template.<templatetype>.formula=classes) give its dynamic rows in bdtaxr_declare_formula.
package kd.taxc.bdtaxr.common.refactor.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public final class DeclareReportFillService {
    public static final String CELL_ENTITY = "tpo_declare_detail_tsd";
    public static final String FORMULA_ENTITY = "bdtaxr_declare_formula";

    private DeclareReportFillService() {
    }

    /**
     * Replaces the cells of the report mainId: list rows of query(...) ("prefix#field") are kept
     * as "prefix#row#field" under dynrowno "prefix#1", rows of globalDynrowQuery(...) under their block's dynrowno.
     * Returns the saved cells.
     */
    public static List<DynamicObject> fill(String templateType, Long mainId, BussinessParamsVo params) {
        for (DynamicObject old : Store.find(CELL_ENTITY, new QFilter("entryid", "=", mainId))) {
            Store.delete(CELL_ENTITY, old.getPkValue());
        }
        List<DynamicObject> cells = new ArrayList<>();
        List<DynamicRowModel> allBlocks = new ArrayList<>();
        for (String name : Metadata.classes("template." + templateType + ".fetch")) {
            AbstractDynamicListBasePlugin plugin;
            try {
                plugin = (AbstractDynamicListBasePlugin) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("fetch-data plug-in " + name, e);
            }
            List<Map<String, Object>> rows = plugin.query(params);
            for (int i = 0; rows != null && i < rows.size(); i++) {
                for (Map.Entry<String, Object> cell : rows.get(i).entrySet()) {
                    String key = cell.getKey();
                    int cut = key.indexOf('#');
                    String prefix = cut < 0 ? templateType : key.substring(0, cut);
                    cells.add(cell(mainId, prefix + "#" + (i + 1) + "#" + key.substring(cut + 1), prefix + "#1", i,
                            cell.getValue()));
                }
            }
            List<DynamicRowModel> blocks = plugin.globalDynrowQuery(params);
            for (DynamicRowModel block : blocks == null ? new ArrayList<DynamicRowModel>() : blocks) {
                allBlocks.add(block);
                List<Map<String, String>> list = block.getRowList();
                for (int i = 0; i < list.size(); i++) {
                    for (Map.Entry<String, String> cell : list.get(i).entrySet()) {
                        cells.add(cell(mainId, cell.getKey(), block.getDynRowNo(), i, cell.getValue()));
                    }
                }
            }
        }
        for (DynamicObject cell : cells) {
            Store.save(cell);
        }
        saveFormulas(templateType, mainId, params, allBlocks);
        return cells;
    }

    private static void saveFormulas(String templateType, Long mainId, BussinessParamsVo params, List<DynamicRowModel> blocks) {
        for (DynamicObject old : Store.find(FORMULA_ENTITY, new QFilter("entryid", "=", mainId))) {
            Store.delete(FORMULA_ENTITY, old.getPkValue());
        }
        DeclareRequestModel request = new DeclareRequestModel();
        request.setId(mainId);
        request.setOrgId(Long.valueOf(params.getOrgId()));
        request.setTemplateType(templateType);
        request.setSkssqq(DateUtils.format(params.getStartDate()));
        request.setSkssqz(DateUtils.format(params.getEndDate()));
        request.setExtendParams(params.getExtendParams());
        for (String name : Metadata.classes("template." + templateType + ".formula")) {
            AbstractDynamicCustomFormulaPlugin plugin;
            try {
                plugin = (AbstractDynamicCustomFormulaPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("custom-formula plug-in " + name, e);
            }
            for (FormulaVo vo : plugin.queryByDeclareRequestModel(request, blocks).values()) {
                DynamicObject formula = BusinessDataServiceHelper.newDynamicObject(FORMULA_ENTITY);
                formula.set("entryid", mainId);
                formula.set("formulakey", vo.getFormulaKey());
                formula.set("formula", vo.getFormula());
                Store.save(formula);
            }
        }
    }

    private static DynamicObject cell(Long mainId, String cellnumber, String dynrowno, int index, Object value) {
        DynamicObject cell = BusinessDataServiceHelper.newDynamicObject(CELL_ENTITY);
        cell.set("entryid", mainId);
        cell.set("cellnumber", cellnumber);
        cell.set("dynrowno", dynrowno);
        cell.set("index", index);
        cell.set("value", value == null ? null : String.valueOf(value));
        return cell;
    }
}
