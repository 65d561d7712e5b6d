/*
 * Builds the declaration rows of one declaration from the stored tax sources of declare type acsb.
 * runEngine selects the sources of the org and tax office whose period ends by the last day of the
 * declare month and that are unbound (sbbid 0) or bound to this declaration. It copies each source
 * into a new object of the edit entity tagged with the declaration id, lets addXgm save relief
 * rows computed from those copies, then replaces the stored edit rows and maps the sources' tax
 * account records to the declaration.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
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

public class YhsacEngineServiceImpl implements EngineService {

    /**
     * Name of the source entity, taken from the YHSAC tax source enum.
     */
    private final static String TCRET_YHS_TAX_SOURCE_INFO = TcretTaxSource.YHSAC.getEntryEntity();

    private final static String DECLARE_TYPE = "acsb";

    //减免比例
    private static final BigDecimal RATE = BigDecimal.valueOf(0.5);

    /**
     * Maps relief policy keys to deduction code ids; a policy key that is absent or not in the map
     * falls back to 0 in runEngine.
     */
    private static final Map<String, Long> itemMap;

    @Override
    public ApiResult runEngine(EngineModel model) {
        // 查询模板数据
        Long sbbid = Long.valueOf(String.valueOf(model.getCustom().get("sbbid")));
        Long orgid = Long.valueOf(model.getOrgId());
        QFilter q1 = new QFilter("declaretype", "=", DECLARE_TYPE);
        QFilter q2 = new QFilter("org", "=", orgid);
        // Matches sources whose sbbid is 0 or equals this declaration's id.
        QFilter q3 = new QFilter("sbbid", "=", 0L).or("sbbid", "=", sbbid);
        Date declaremonth = (Date) model.getValue("declaremonth");
        // Includes every source whose period ends within the declare month or earlier.
        QFilter q4 = new QFilter("skssqz", "<=", DateUtils.getDayLast(declaremonth));
        Long taxofficeid = Long.valueOf(model.getCustom().get("taxoffice").toString());
        QFilter q5 = new QFilter("taxoffice", "=", taxofficeid);
        DynamicObjectCollection objects = QueryServiceHelper.query(TCRET_YHS_TAX_SOURCE_INFO, "id", new QFilter[]{q1, q2, q3, q4, q5});
        DynamicObject[] load = BusinessDataServiceHelper.load(objects.stream()
                .map(a -> a.getLong("id"))
                .toArray(Long[]::new),
                EntityMetadataCache.getDataEntityType(TCRET_YHS_TAX_SOURCE_INFO));
        // 构建申报信息
        List<DynamicObject> objectList = new ArrayList<>(load.length);
        // All copies are built as objects of the edit-mapped entity, not of the source entity
        // itself.
        String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT, TCRET_YHS_TAX_SOURCE_INFO);
        for (DynamicObject object : load) {
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(entityName);
            BeanCopyUtils.copyDynamicObject(object, target);
            target.set("sbbid", sbbid);
            objectList.add(target);
        }

        // addXgm saves its own rows at once; those rows are not in objectList, so the delete below
        // does not remove them.
        addXgm(model, sbbid, objectList, entityName, itemMap.getOrDefault(model.getCustom().get("reliefPolicy"), 0l));
        QFilter filter = new QFilter("id", "in", objectList.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        // Rows of the edit entity carrying the same ids as the prepared objects are deleted before
        // the save, so re-running the engine replaces them rather than adding a second set.
        DeleteServiceHelper.delete(entityName, new QFilter[]{filter});
        SaveServiceHelper.save(objectList.toArray(new DynamicObject[0]));
        // The ids of the loaded sources, not of the copies, select the tax account rows to map.
        List<Long> sourceIds = Arrays.stream(load).map(a -> a.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection accounts = QueryServiceHelper.query("tcret_yhs_tax_account", "id",
                new QFilter[]{new QFilter("sourceid", "in", sourceIds)});
        SourceOperateHelper.saveMappingData("tcret_yhs_tax_account", sbbid, accounts);
        return ApiResult.success(objectList);
    }


    /**
     * 按减免政策为每个税目和所属期生成减免税数据
     *
     * @param model         引擎参数
     * @param sbbid         申报表id
     * @param objectList    申报数据
     * @param entityName    实体名
     * @param deductioncode 减免性质代码
     */
    private void addXgm(EngineModel model, Long sbbid, List<DynamicObject> objectList, String entityName, Long deductioncode) {
        Long orgid = Long.valueOf(model.getOrgId());
        Map<String, List<DynamicObject>> collect = objectList.stream().collect(Collectors.groupingBy(e -> e.getString("org_id") + e.getString("taxitem") + DateUtils.format(e.getDate("skssqq")) + DateUtils.format(e.getDate("skssqz"))));
        List<DynamicObject> xgmList = new ArrayList<>();

        // Caches change records by org and period so that several tax items of one org and period
        // load the record once; a null result is not stored by computeIfAbsent, so it is loaded
        // again for the next group.
        Map<String, DynamicObject> changeRecordMap = new HashMap<>();

        collect.forEach((k, v) -> {
            // The first row supplies the tax item, rate and period; rows in a group share the tax
            // item and period, but the rate is taken from this row alone.
            DynamicObject object1 = v.get(0);
            String key = object1.getString("org") + DateUtils.format(object1.getDate("skssqq")) +
                    DateUtils.format(object1.getDate("skssqz"));

            String reliefPolicyType = (String) model.getCustom().get("reliefPolicy");
            // 往主表里面插入减免税的数据
            if (StringUtil.isNotBlank(reliefPolicyType)) {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
                object.set("org", orgid);
                object.set("skssqq", object1.getDate("skssqq"));
                object.set("skssqz", object1.getDate("skssqz"));
                object.set("taxitem", object1.get("taxitem"));
                object.set("taxrate", object1.get("taxrate"));
                object.set("deductioncode", deductioncode);
                object.set("declaretype", "acsb");
                object.set("sbbid", sbbid);
                object.set("isxgm", "1");

                // 当月减免的税额
                BigDecimal deducttax = BigDecimal.ZERO;
                for (DynamicObject o : v) {
                    BigDecimal amount = BigDecimalUtil.subtractObject(o.getBigDecimal("ynse"), o.getBigDecimal("deducttax"));
                    // Each row's remaining tax is halved at scale 2 with rounding mode 4 (HALF_UP)
                    // before being summed.
                    deducttax = BigDecimalUtil.addObject(deducttax, BigDecimalUtil.multiplyObject(amount, RATE, 2, 4));
                }

                DynamicObject changeRecord = changeRecordMap.computeIfAbsent(key,
                        d -> OrgChangeRecordUtil.loadChangeRecord(object1.getString("org_id"), object1.getDate("skssqq"), object1.getDate("skssqz")));
                if (changeRecord != null) {
                    deducttax = PbtDeclareUtil.ajustJmse(reliefPolicyType, changeRecord,
                            object1.getDate("skssqq"), object1.getDate("skssqz"),
                            deducttax);
                }

                object.set("deducttax", deducttax);
                // Relief rows of zero or less are discarded, and only the remaining rows are
                // saved.
                if (deducttax.compareTo(BigDecimal.ZERO) > 0) {
                    xgmList.add(object);
                }

            }
        });

        SaveServiceHelper.save(xgmList.toArray(new DynamicObject[0]));

    }

    static {
        itemMap = new HashMap<>();
        itemMap.put("xgmnsr", 1218702811781430272L);
        itemMap.put("gtgsh", 1381170168142543877L);
        itemMap.put("xxwlqy", 1381170168142542854L);

    }
}
