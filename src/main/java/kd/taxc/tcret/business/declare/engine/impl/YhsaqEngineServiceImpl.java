/*
 * Rebuilds the stamp-tax declaration rows for one item in ordered steps. It queries and loads the
 * qualifying sources, copies each into the editing entity with the sbbid, and deletes the earlier
 * copies and relief rows. It then saves the relief rows through addXgm before the copies, and maps
 * the sources' tax accounts. The deletes must run before both saves, or a rerun would leave old
 * rows beside the new ones. The returned list holds only the copies; relief rows are saved but not
 * returned.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.declare.engine.EngineService;
import kd.taxc.tcret.common.enums.TcretTaxSource;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

/**
 * 印花税（按期）申报引擎：copies the unbound and this-declaration per-period sources (declaretype
 * aqsb) of exactly the item's period into declaration rows, adds the relief rows, replaces the
 * saved rows (and this declaration's earlier relief rows of the period) and maps the related tax
 * accounts to sbbid, like YhsacEngineServiceImpl does for the per-time sources.
 */
public class YhsaqEngineServiceImpl implements EngineService {

    /**
     * Source entity of the per-period stamp-tax data; the declaration rows go to the entity that
     * EntityMappingUtils maps it to for editing.
     */
    private final static String TCRET_YHS_TAX_SOURCE_INFO = TcretTaxSource.YHSAQ.getEntryEntity();

    /**
     * Declare type of per-period sources. It is also stamped on the relief rows, so the relief
     * delete in runEngine finds them by it.
     */
    private final static String DECLARE_TYPE = "aqsb";

    private final static String TAX_TYPE = "yhsaq";

    //减免比例
    private static final BigDecimal RATE = BigDecimal.valueOf(0.5);

    /**
     * Maps the reliefPolicy keys to the deductioncode stamped on relief rows. It is filled once in
     * the static block; an unknown or missing key yields 0.
     */
    private static final Map<String, Long> itemMap;

    @Override
    public ApiResult runEngine(EngineModel model) {
        Long sbbid = Long.valueOf(String.valueOf(model.getCustom().get("sbbid")));
        Long orgid = Long.valueOf(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("declaretype", "=", DECLARE_TYPE));
        filters.add(new QFilter("org", "=", orgid));
        // 未被申报表引用（sbbid 为 0 或空）或已被本申报表引用的税源
        filters.add(new QFilter("sbbid", "=", 0L).or(new QFilter("sbbid", "is null", null)).or(new QFilter("sbbid", "=", sbbid)));
        Object taxoffice = model.getCustom().get("taxoffice");
        if (taxoffice != null && StringUtil.isNotBlank(taxoffice.toString())) {
            filters.add(new QFilter("taxoffice", "=", Long.valueOf(taxoffice.toString())));
        }
        // 按期税源的所属期与申报项目的所属期一致（按天比较）
        filters.add(new QFilter("skssqq", ">=", DateUtils.getDayFirst(skssqq)).and(new QFilter("skssqq", "<=", DateUtils.getDayLast(skssqq))));
        filters.add(new QFilter("skssqz", ">=", DateUtils.getDayFirst(skssqz)).and(new QFilter("skssqz", "<=", DateUtils.getDayLast(skssqz))));
        DynamicObjectCollection objects = QueryServiceHelper.query(TCRET_YHS_TAX_SOURCE_INFO, "id", filters.toArray(new QFilter[0]));
        // The query reads ids only; load then fetches the full objects so that copyDynamicObject
        // has every field to copy.
        DynamicObject[] load = BusinessDataServiceHelper.load(objects.stream()
                        .map(a -> a.getLong("id"))
                        .toArray(Long[]::new),
                EntityMetadataCache.getDataEntityType(TCRET_YHS_TAX_SOURCE_INFO));
        // 构建申报信息
        List<DynamicObject> objectList = new ArrayList<>(load.length);
        String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT, TCRET_YHS_TAX_SOURCE_INFO);
        for (DynamicObject object : load) {
            // Only sbbid is set after copying, so every other value of the row comes from its
            // source.
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(entityName);
            BeanCopyUtils.copyDynamicObject(object, target);
            target.set("sbbid", sbbid);
            objectList.add(target);
        }

        // 先删除同 id 的旧数据及本期旧的减免数据，重算时替换而不是重复
        QFilter filter = new QFilter("id", "in", objectList.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        DeleteServiceHelper.delete(entityName, new QFilter[]{filter});
        // Relief rows are matched by sbbid, declare type, isxgm 1 and a period inside the item's
        // days. addXgm gives them no source id, so the id delete above cannot reach them.
        DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter("sbbid", "=", sbbid),
                new QFilter("declaretype", "=", DECLARE_TYPE), new QFilter("isxgm", "=", "1"),
                new QFilter("skssqq", ">=", DateUtils.getDayFirst(skssqq)), new QFilter("skssqz", "<=", DateUtils.getDayLast(skssqz))});
        // Runs after the deletes, so the new relief rows are not removed with the old ones. It
        // reads ynse and deducttax from the copies before they are saved.
        addXgm(model, sbbid, objectList, entityName, itemMap.getOrDefault(model.getCustom().get("reliefPolicy"), 0L));
        SaveServiceHelper.save(objectList.toArray(new DynamicObject[0]));
        // Accounts are matched on the ids of the loaded sources, not on the copies.
        List<Long> sourceIds = Arrays.stream(load).map(a -> a.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection accounts = QueryServiceHelper.query("tcret_yhs_tax_account", "id",
                new QFilter[]{new QFilter("sourceid", "in", sourceIds)});
        SourceOperateHelper.saveMappingData("tcret_yhs_tax_account", TAX_TYPE, sbbid, accounts);
        return ApiResult.success(objectList);
    }

    /**
     * 按减免政策为每个税目和所属期生成减免税数据：(ynse - deducttax) x 50 % summed over the group,
     * prorated by ajustJmse when the org's change record asks for it; only positive relief is saved.
     *
     * @param model         引擎参数
     * @param sbbid         申报表id
     * @param objectList    申报数据
     * @param entityName    实体名
     * @param deductioncode 减免性质代码
     */
    private void addXgm(EngineModel model, Long sbbid, List<DynamicObject> objectList, String entityName, Long deductioncode) {
        // With a blank or missing policy, the old relief rows already deleted by runEngine are not
        // replaced. The value must be a String, or the cast fails.
        String reliefPolicyType = (String) model.getCustom().get("reliefPolicy");
        if (StringUtil.isBlank(reliefPolicyType)) {
            return;
        }
        Long orgid = Long.valueOf(model.getOrgId());
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(16);
        for (DynamicObject row : objectList) {
            Object taxitem = row.get("taxitem");
            // taxitem may come back as a loaded object or as a raw id. Either way the key uses the
            // id, so rows of one tax item share a key.
            Object taxitemId = taxitem instanceof DynamicObject ? ((DynamicObject) taxitem).getPkValue() : taxitem;
            // The key is the tax item id, a bar, then both formatted period dates. runEngine loads
            // only sources of the item's exact period, so in practice groups split by tax item
            // alone.
            String key = taxitemId + "|" + DateUtils.format(row.getDate("skssqq")) + DateUtils.format(row.getDate("skssqz"));
            groups.computeIfAbsent(key, k -> new ArrayList<>(4)).add(row);
        }
        // Caches the change record per period, null included, so loadChangeRecord runs once per
        // distinct period even with many tax items.
        Map<String, DynamicObject> changeRecordMap = new HashMap<>(8);
        List<DynamicObject> xgmList = new ArrayList<>(groups.size());
        for (List<DynamicObject> group : groups.values()) {
            DynamicObject first = group.get(0);
            Date skssqq = first.getDate("skssqq");
            Date skssqz = first.getDate("skssqz");
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
            object.set("org", orgid);
            object.set("skssqq", skssqq);
            object.set("skssqz", skssqz);
            object.set("taxitem", first.get("taxitem"));
            object.set("taxrate", first.get("taxrate"));
            object.set("taxoffice", first.get("taxoffice"));
            object.set("deductioncode", deductioncode);
            object.set("declaretype", DECLARE_TYPE);
            object.set("sbbid", sbbid);
            // runEngine's relief delete filters on isxgm 1, so a rerun removes this row before
            // building a new one.
            object.set("isxgm", "1");

            // 当期减征的税额
            BigDecimal deducttax = BigDecimal.ZERO;
            for (DynamicObject o : group) {
                // Worked example: one row has ynse 100.00 and deducttax 0, another has ynse 51.01
                // and deducttax 1.00, giving amounts 100.00 and 50.01. Halved and rounded to 2
                // places half-up per row, they become 50.00 and 25.01, so the relief is 75.01.
                BigDecimal amount = BigDecimalUtil.subtractObject(o.getBigDecimal("ynse"), o.getBigDecimal("deducttax"));
                deducttax = BigDecimalUtil.addObject(deducttax, BigDecimalUtil.multiplyObject(amount, RATE, 2, BigDecimal.ROUND_HALF_UP));
            }
            String periodKey = DateUtils.format(skssqq) + DateUtils.format(skssqz);
            DynamicObject changeRecord = changeRecordMap.containsKey(periodKey) ? changeRecordMap.get(periodKey)
                    : OrgChangeRecordUtil.loadChangeRecord(String.valueOf(orgid), skssqq, skssqz);
            changeRecordMap.put(periodKey, changeRecord);
            // Without a change record the summed relief stands unchanged; with one, the amount
            // that ajustJmse returns is what gets saved.
            if (changeRecord != null) {
                deducttax = PbtDeclareUtil.ajustJmse(reliefPolicyType, changeRecord, skssqq, skssqz, deducttax);
            }
            object.set("deducttax", deducttax);
            // Relief of zero or less is dropped and no relief row is saved for the group, for
            // example when deducttax already equals ynse on every row.
            if (deducttax.compareTo(BigDecimal.ZERO) > 0) {
                xgmList.add(object);
            }
        }
        SaveServiceHelper.save(xgmList.toArray(new DynamicObject[0]));
    }

    static {
        itemMap = new HashMap<>();
        itemMap.put("xgmnsr", 1218702811781430272L);
        itemMap.put("gtgsh", 1381170168142543877L);
        itemMap.put("xxwlqy", 1381170168142542854L);
    }
}
