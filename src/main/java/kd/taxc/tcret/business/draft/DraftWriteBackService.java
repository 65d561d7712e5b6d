/*
 * Keeps the declaration link fields on the draft entities in step with a declaration. Each public
 * method walks every draft entity from getDraftEntities, loads the affected drafts, edits the link
 * fields in memory (clear resets them) and passes each entity's changed drafts to save as one
 * batch. No state is kept between calls. Order matters only inside writeBackDeclareReportInfo,
 * which collects both the released links and the new links before the single save per entity.
 */
package kd.taxc.tcret.business.draft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;
import kd.taxc.tcret.common.enums.TcretTypeEnum;
import kd.taxc.tcret.common.utils.CommonUtils;

/**
 * 计税底稿回写服务：把引用底稿的申报表信息写到底稿上。
 * <p>
 * A draft used by a declaration carries the declaration's id (sbbid), its number
 * (declarenumber), its declare status (declarestatus: editing / declared) and its bill status
 * (declarebillstatus: A saved, B submitted, C audited). CcxwsDraftOp reads the last two to keep a
 * locked draft from being deleted or un-audited; the declaration list operations keep them in
 * step with the declaration, and deleting the declaration clears them.
 */
public class DraftWriteBackService {

    private static final Log LOGGER = LogFactory.getLog(DraftWriteBackService.class);

    private static final String SBBID = "sbbid";
    private static final String DECLARE_NUMBER = "declarenumber";
    private static final String DECLARE_STATUS = "declarestatus";
    private static final String DECLARE_BILL_STATUS = "declarebillstatus";

    /**
     * id is needed to match drafts against the referenced set; the other four are exactly the
     * fields that clear and the linking loop write.
     */
    private static final String SELECT_FIELDS = "id,sbbid,declarenumber,declarestatus,declarebillstatus";

    /**
     * Static helpers only; no instances.
     */
    private DraftWriteBackService() {
    }

    /**
     * 申报表引用底稿后回写申报信息。
     * <p>
     * The drafts named in the map (tax type -> draft ids, as runDraftEngine returns it; the ids
     * may come back from JSON as any number type) take the declaration's id, number and statuses.
     * Drafts that were linked to this declaration before but are no longer named are released.
     */
    public static void writeBackDeclareReportInfo(Map<String, List<Long>> draftIdsByTaxtype, Long sbbid, String billno,
                                                  String declarestatus, String declarebillstatus) {
        // A null map returns before anything is released, whereas an empty map goes on and
        // releases every draft linked to sbbid in every entity.
        if (sbbid == null || draftIdsByTaxtype == null) {
            return;
        }
        // 底稿实体 -> 本次引用的底稿 id（车船税两种类型共用一个底稿实体）
        Map<String, Set<Long>> idsByEntity = new HashMap<>(8);
        for (Map.Entry<String, List<Long>> entry : draftIdsByTaxtype.entrySet()) {
            // Tax types with no draft entity are skipped. Two tax types sharing an entity merge
            // into one set, which also drops duplicate ids.
            String draftEntity = TcretTypeEnum.getDraftByType(entry.getKey());
            if (StringUtil.isBlank(draftEntity) || entry.getValue() == null) {
                continue;
            }
            // 取自页面缓存 JSON 时元素可能是 Integer 等其他数字类型
            idsByEntity.computeIfAbsent(draftEntity, k -> new LinkedHashSet<>(8)).addAll(toLongList(entry.getValue()));
        }
        // Walks every draft entity, not just those in the map, so an entity the declaration no
        // longer names still has its old links released.
        for (String draftEntity : getDraftEntities()) {
            Set<Long> ids = idsByEntity.get(draftEntity);
            List<DynamicObject> changed = new ArrayList<>(8);
            // 不再引用的底稿解除锁定
            for (DynamicObject draft : BusinessDataServiceHelper.load(draftEntity, SELECT_FIELDS,
                    new QFilter[]{new QFilter(SBBID, "=", sbbid)})) {
                // With ids null the entity was not named at all, and every draft linked to sbbid
                // is released. A draft that stays referenced is skipped here and rewritten by the
                // next loop.
                if (ids == null || !ids.contains(draft.getLong("id"))) {
                    clear(draft);
                    changed.add(draft);
                }
            }
            // An empty set only releases. The id query ignores sbbid, so a draft linked to another
            // declaration is taken over by this one, and ids with no draft are ignored.
            if (ids != null && !ids.isEmpty()) {
                for (DynamicObject draft : BusinessDataServiceHelper.load(draftEntity, SELECT_FIELDS,
                        new QFilter[]{new QFilter("id", "in", new ArrayList<>(ids))})) {
                    draft.set(SBBID, sbbid);
                    draft.set(DECLARE_NUMBER, billno);
                    draft.set(DECLARE_STATUS, declarestatus);
                    draft.set(DECLARE_BILL_STATUS, declarebillstatus);
                    changed.add(draft);
                }
            }
            // The two loops add disjoint drafts (not in ids, in ids), so each draft is saved once,
            // in one batch per entity.
            save(draftEntity, changed);
        }
    }

    /**
     * 按申报表回写底稿的一个申报字段（declarestatus、declarebillstatus …）。
     */
    public static void writeBackDeclareReportByField(List<Object> sbbIds, String field, String value) {
        // Ids that convert to null or 0 are dropped. If none remain, or field is blank, nothing is
        // loaded.
        List<Long> ids = toLongList(sbbIds);
        if (ids.isEmpty() || StringUtil.isBlank(field)) {
            return;
        }
        for (String draftEntity : getDraftEntities()) {
            // Only id, sbbid and the given field are loaded. The value is set on every linked
            // draft, whether or not the draft already holds it.
            DynamicObject[] drafts = BusinessDataServiceHelper.load(draftEntity, "id,sbbid," + field,
                    new QFilter[]{new QFilter(SBBID, "in", ids)});
            List<DynamicObject> changed = new ArrayList<>(drafts.length);
            for (DynamicObject draft : drafts) {
                draft.set(field, value);
                changed.add(draft);
            }
            save(draftEntity, changed);
        }
    }

    /**
     * 删除申报表后解除底稿的引用：sbbid 0 and the declaration number and statuses cleared.
     */
    public static void deleteDeclareReportInfo(List<Long> sbbIds) {
        // Same conversion as writeBackDeclareReportByField: no usable id means no query.
        List<Long> ids = toLongList(sbbIds);
        if (ids.isEmpty()) {
            return;
        }
        for (String draftEntity : getDraftEntities()) {
            DynamicObject[] drafts = BusinessDataServiceHelper.load(draftEntity, SELECT_FIELDS,
                    new QFilter[]{new QFilter(SBBID, "in", ids)});
            List<DynamicObject> changed = new ArrayList<>(drafts.length);
            for (DynamicObject draft : drafts) {
                clear(draft);
                changed.add(draft);
            }
            save(draftEntity, changed);
        }
    }

    private static void clear(DynamicObject draft) {
        // 0 rather than null marks an unlinked draft. toLongList never yields 0, so the sbbid
        // queries of writeBackDeclareReportByField and deleteDeclareReportInfo never pick these
        // drafts up again.
        draft.set(SBBID, 0L);
        draft.set(DECLARE_NUMBER, null);
        draft.set(DECLARE_STATUS, null);
        draft.set(DECLARE_BILL_STATUS, null);
    }

    private static void save(String draftEntity, List<DynamicObject> drafts) {
        // An entity with no changes is neither logged nor saved.
        if (!drafts.isEmpty()) {
            LOGGER.info("DraftWriteBackService回写计税底稿" + draftEntity + "，数量：" + drafts.size());
            SaveServiceHelper.save(drafts.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Every draft entity, once each (TcretTypeEnum per tax type).
     */
    private static Set<String> getDraftEntities() {
        // The linked set keeps enum order and drops entities shared by several tax types, so each
        // entity is loaded and saved once per call.
        Set<String> entities = new LinkedHashSet<>(8);
        for (TcretTaxTypeEnum taxType : TcretTaxTypeEnum.values()) {
            String draftEntity = TcretTypeEnum.getDraftByType(taxType.getTaxtype());
            if (StringUtil.isNotBlank(draftEntity)) {
                entities.add(draftEntity);
            }
        }
        return entities;
    }

    private static List<Long> toLongList(List<?> values) {
        List<Long> ids = new ArrayList<>(8);
        if (values != null) {
            for (Object value : values) {
                Long id = CommonUtils.toLong(value);
                // Never returns null. A value that CommonUtils.toLong gives as null or 0 is left
                // out, so a list holding only such values becomes empty.
                if (id != null && id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }
}
