// Stand-in for the shared tax module (kd.taxc.bdtaxr): the sources of a declaration, kept in the host
// stand-in's store: mapping rows (SourceRelationConstant.BDTAXR_SOURCE_MAPPING: sbbid, taxtype,
// sourceentity, taxsourceid) and the temporary copies (entities named "..._tp" with a sbbid field).
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.constant.SourceRelationConstant;

/**
 * The temporary entities are the editing copies that this module's declarations use; a temporary
 * row belongs to the declaration whose id is in its sbbid field, so the template type does not
 * narrow them further.
 */
public class SourceOperateHelper {
    public static final List<String> TP_ENTITIES = Arrays.asList("tcret_declare_main_tp", "tcret_pbt_ccs_sum_tp",
            "tcret_zys_collect_tp", "tcret_tdzzs_wp_det_tp", "tcret_tdzzs_yj_det_tp", "tcret_tdzzswp_adj_de_tp",
            "tcret_tdzzswp_edit_tp", "tcret_wp_jm_entry_tp", "tcret_pbt_fcs_price_sum_tp", "tcret_pbt_fcs_hire_sum_tp",
            "tcret_pbt_tds_sum_tp", "tcret_yhs_tax_source_info_tp");

    /**
     * Replaces the declaration's mapping rows for the source entity (of that tax type, when one is
     * given) with one row per source object.
     */
    public static void saveMappingData(String entity, String taxType, Long sbbid, List<DynamicObject> sources) {
        String mapping = SourceRelationConstant.BDTAXR_SOURCE_MAPPING;
        QFilter sameType = taxType == null ? null : new QFilter("taxtype", "=", taxType);
        for (DynamicObject old : Store.find(mapping, new QFilter("sbbid", "=", sbbid), new QFilter("sourceentity", "=", entity), sameType)) {
            Store.delete(mapping, old.getPkValue());
        }
        if (sources == null) {
            return;
        }
        for (DynamicObject source : sources) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(mapping));
            row.set("sbbid", sbbid);
            row.set("taxtype", taxType);
            row.set("sourceentity", entity);
            row.set("taxsourceid", source.getLong("id"));
            Store.save(row);
        }
    }

    public static void saveMappingData(String entity, Long sbbid, List<DynamicObject> sources) {
        saveMappingData(entity, null, sbbid, sources);
    }

    /** Ids of the declaration's sources from the entity. */
    public static List<Long> queryTaxSourceIds(String entity, Long sbbid) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : Store.find(SourceRelationConstant.BDTAXR_SOURCE_MAPPING, new QFilter("sbbid", "=", sbbid),
                new QFilter("sourceentity", "=", entity))) {
            ids.add(row.getLong("taxsourceid"));
        }
        return ids;
    }

    /** Deletes the declaration's temporary rows, except those of the entities named in keep. */
    public static void deleteSourceTpEntity(String templateType, Long sbbid, String... keep) {
        if (sbbid == null) {
            return;
        }
        List<String> kept = Arrays.asList(keep);
        for (String tp : TP_ENTITIES) {
            if (!kept.contains(tp)) {
                for (DynamicObject row : Store.find(tp, new QFilter("sbbid", "=", sbbid))) {
                    Store.delete(tp, row.getPkValue());
                }
            }
        }
    }

    /** Copies the declaration's rows of each formal entity into its temporary entity, replacing the old copies. */
    public static void saveSourceTemporaryEntity(String templateType, String sbbid) {
        deleteSourceTpEntity(templateType, Long.valueOf(sbbid));
        for (String tp : TP_ENTITIES) {
            String formal = tp.substring(0, tp.length() - 3);
            for (DynamicObject row : Store.find(formal, new QFilter("sbbid", "=", sbbid))) {
                DynamicObject copy = new DynamicObject(new DynamicObjectType(tp));
                copy.values().putAll(row.values());
                copy.values().remove("id");
                Store.save(copy);
            }
        }
    }
}
