// Stand-in for the shared tax module (kd.taxc.bdtaxr): fills the cells of a declaration report of a template by calling the fetch-data plug-ins bound to it (template.<templatetype>.fetch=classes) and keeps them in tpo_declare_detail_tsd.
package kd.taxc.bdtaxr.common.refactor.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public final class DeclareReportFillService {
    public static final String CELL_ENTITY = "tpo_declare_detail_tsd";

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
        for (String name : Metadata.classes("template." + templateType + ".fetch")) {
            AbstractDynamicListBasePlugin plugin;
            try {
                plugin = (AbstractDynamicListBasePlugin) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("fetch-data plug-in " + name, e);
            }
            List<Map<String, Object>> rows = plugin.query(params);
            for (int i = 0; i < rows.size(); i++) {
                for (Map.Entry<String, Object> cell : rows.get(i).entrySet()) {
                    String key = cell.getKey();
                    int cut = key.indexOf('#');
                    String prefix = cut < 0 ? templateType : key.substring(0, cut);
                    cells.add(cell(mainId, prefix + "#" + (i + 1) + "#" + key.substring(cut + 1), prefix + "#1", i,
                            cell.getValue()));
                }
            }
            for (DynamicRowModel block : plugin.globalDynrowQuery(params)) {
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
        return cells;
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
