/*
 * Turns audited reconciliation drafts into tax-accrual requests. Field preloading and
 * CreateProvisionValidator run first; after the transaction each bill is turned by createParams
 * into one request map per accounting org, marked as having generated its business document and
 * saved, and the maps from all bills are sent in one JSON call to the accrual service.
 * createParams asks getDimensionData for the period's accrual plan and, when that plan enables
 * dimensional accrual, attaches per-row details through addDimensionData or, for stamp duty,
 * addMultiDimensionData.
 */
package kd.taxc.tcret.opplugin.compare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.fi.FinanceSourceService;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.common.enums.CompareListEnum;
import kd.taxc.tcret.opplugin.compare.validate.CreateProvisionValidator;

/**
 * 对账底稿生成计提单：组装计提参数并调用计提服务
 */
public class CompareCreateProvisionOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are requested for the operation so that the validator and createParams can
        // read them from the entities they receive.
        e.getFieldKeys().addAll(Arrays.asList("drafttype", "generatebusinessdoc", "billstatus",
                "totalbtse", "org", "taxsystem", "taxtype", "taxareagroup", "accountsettype",
                "skssqq", "skssqz",
                "entryentity.taxitem", "entryentity.btse", "entryentity.accountorg",
                "entryentity.bizdimensiontype", "entryentity.bizdimensionname", "entryentity.bizdimensionid"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Rejects already-generated, unaudited or disabled-item drafts before
        // endOperationTransaction builds any request.
        e.getValidators().add(new CreateProvisionValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // Requests from every bill go into one list, so a single service call covers the whole
        // batch.
        ArrayList<Object> params = new ArrayList<>();
        for (DynamicObject dataEntity : args.getDataEntities()) {
            params.addAll(createParams(dataEntity));
            dataEntity.set("generatebusinessdoc", Boolean.TRUE);
        }
        // The generated flag is persisted before the accrual service is called; the validator
        // relies on this flag to refuse a second generation for the same draft.
        SaveServiceHelper.save(args.getDataEntities());
        // 调计提接口
        DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxprovisionService", "createTaxprovision", new Object[]{SerializationUtils.toJsonString(params)});
    }

    /**
     * 按核算组织生成计提参数，多个则生成多条计提
     *
     * @param dynamicObject 当前操作的单据数据
     * @return 调用计提服务参数实体类
     */
    private List<Map<String, Object>> createParams(DynamicObject dynamicObject) {
        long taxTypeId = dynamicObject.getLong("taxtype.id");
        DynamicObject org = dynamicObject.getDynamicObject("org");
        // The accrual plan is looked up once per bill, for the tax-payer org, tax type and period,
        // and shared by every account-org group below.
        DynamicObject dimensionResult = getDimensionData(org.getLong("id"), dynamicObject.getLong("taxtype.id"), dynamicObject.getDate("skssqq"), dynamicObject.getDate("skssqz"));

        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        // 印花税的对账底稿改取印花税底稿的分录
        if (BaseTaxCategory.YHS.longValue() == taxTypeId && "tcret_compare_list".equals(dynamicObject.getDataEntityType().getName())) {
            // Stamp-duty drafts of type tcret_compare_list take their rows from the
            // tcret_compare_yhs record with the same id, replacing the rows loaded with the bill.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), "tcret_compare_yhs");
            entryentity = object.getDynamicObjectCollection("entryentity");
        }
        // 按核算组织分组,获取每个核算组织下的信息
        Map<Long, List<DynamicObject>> accountOrgEntryentityMap = entryentity.stream().collect(Collectors.groupingBy(d -> d.getLong("accountorg.id")));
        List<Map<String, Object>> params = new ArrayList<>(accountOrgEntryentityMap.size());

        for (Map.Entry<Long, List<DynamicObject>> entry : accountOrgEntryentityMap.entrySet()) {
            Long accountOrg = entry.getKey();
            List<DynamicObject> dynamicObjects = entry.getValue();
            Map<String, Object> map = new HashMap<>(16);
            // drafttype picks both the provision item and the entity type sent to the service,
            // through CompareListEnum.
            String drafttype = dynamicObject.getString("drafttype");

            map.put("total", BigDecimalUtil.sumDynamicObjectAmount(dynamicObjects, "btse"));
            String billno = (String) dynamicObject.get("billno");
            String userId = RequestContext.get().getUserId();

            map.put("taxtype", dynamicObject.getLong("taxtype.id"));
            map.put("taxsystem", dynamicObject.getLong("taxsystem.id"));
            map.put("taxarea", dynamicObject.getLong("taxareagroup.id"));
            map.put("coins", 1); // 币种
            map.put("provistonitem", CompareListEnum.getProvistonItemByDraftType(drafttype));
            map.put("taxorg", org.getLong("id"));
            map.put("accountorg", accountOrg);
            map.put("startdate", dynamicObject.get("skssqq"));
            map.put("enddate", dynamicObject.get("skssqz"));
            map.put("entitytype", CompareListEnum.getEntityNameByDraftType(drafttype));//单据标识
            map.put("entitynumber", billno);//单据编号
            map.put("creator", userId);
            map.put("modifier", userId);
            // 入账日期：税款所属期止次月的最后一天
            Date entrydate = DateUtils.getLastDateOfMonth(DateUtils.addMonth(dynamicObject.getDate("skssqz"),1));
            map.put("entrydate", entrydate);

            // 获取启用的维度信息，判断是否新增维度信息到入参
            boolean isDimension = Objects.nonNull(dimensionResult) && dimensionResult.getBoolean("ruleentity.rule.isdimprovision");
            if (isDimension) {
                List<Map<String, Object>> details = new ArrayList<>(dynamicObjects.size());
                for (DynamicObject object : dynamicObjects) {
                    Map<String, Object> detail = new HashMap<>();
                    detail.put("taxitem", object.get("taxitem"));
                    // Stamp duty uses the flexible multi-dimension form; other tax types carry
                    // account org and a single business dimension.
                    if (BaseTaxCategory.YHS.longValue() == taxTypeId) {
                        addMultiDimensionData(detail, dimensionResult, object);
                    } else {
                        addDimensionData(detail, dimensionResult, object);
                    }
                    // Each detail carries its own row's btse as sjjt, while total above is taken
                    // over all rows of the group.
                    detail.put("sjjt", object.getBigDecimal("btse"));
                    details.add(detail);
                }
                map.put("details", details);
            }
            params.add(map);
        }
        return params;
    }

    /**
     * 获取税款所属期内的计提方案数据
     *
     * @param orgid     计提组织id
     * @param taxtypeId 税种
     * @param skssqq    税款所属期起
     * @param skssqz    税款所属期止
     * @return 计提方案数据
     */
    private DynamicObject getDimensionData(Long orgid, Long taxtypeId, Date skssqq, Date skssqz) {
        // The query covers only this one org and the China tax system, for the given category and
        // period.
        TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange
                (Collections.singletonList(orgid), taxtypeId, AccrualConstant.TAXSYSTEM_CHINA, skssqq, skssqz);
        if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            // 取第一个计提方案数据
            return taxResult.getData().get(0);
        }
        return null;
    }

    /**
     * 新增核算主体维度信息到入参
     *
     * @param detail          当前组织下单条明细信息
     * @param dimensionResult 核算维度计提方案信息
     * @param entry           分录信息
     */
    private void addDimensionData(Map<String, Object> detail, DynamicObject dimensionResult, DynamicObject entry) {
        // Account org is always written; the business dimension fields are copied only when the
        // plan's provisiondimension string contains businessdimension.
        boolean isdimprovision = dimensionResult.getBoolean("ruleentity.rule.isdimprovision");
        String provisiondimension = dimensionResult.getString("ruleentity.rule.provisiondimension");
        // 核算组织
        detail.put("accountorg", entry.getLong("accountorg.id"));
        // 业务维度
        if (isdimprovision && provisiondimension.contains("businessdimension")) {
            detail.put("bizdimensiontype", entry.getString("bizdimensiontype.id"));
            detail.put("bizdimensionname", entry.getString("bizdimensionname"));
            detail.put("bizdimensionid", entry.get("bizdimensionid"));
        }
    }

    /**
     * 新增核算主体维度信息到入参
     *
     * @param detail          当前组织下单条明细信息
     * @param dimensionResult 核算维度计提方案信息
     * @param entry           分录信息
     */
    private void addMultiDimensionData(Map<String, Object> detail, DynamicObject dimensionResult, DynamicObject entry) {
        // Unlike addDimensionData, account org here is also optional and depends on
        // provisiondimension containing accountorg.
        boolean isdimprovision = dimensionResult.getBoolean("ruleentity.rule.isdimprovision");
        String provisiondimension = dimensionResult.getString("ruleentity.rule.provisiondimension");
        // 核算组织
        if (isdimprovision && provisiondimension.contains("accountorg")) {
            detail.put("accountorg", entry.getLong("accountorg.id"));
        }
        // 业务维度
        if (isdimprovision && provisiondimension.contains("businessdimension")) {
            List<Map<String, Object>> flexdims = new ArrayList<>(16);
            // The row's busdimension is expanded by FinanceSourceService into the dimension
            // records to send.
            List<DynamicObject> bizdimensionObjects = FinanceSourceService.getBizDimension(entry.getDynamicObject("busdimension"));
            // 无业务维度时不添加
            if(CollectionUtils.isEmpty(bizdimensionObjects)){
                // Returning here drops flexdims and taxplan but keeps any accountorg already put
                // into detail.
                return;
            }
            for (DynamicObject object : bizdimensionObjects) {
                Map<String, Object> bizdimensionParams = new HashMap<>(16);
                // Each flexible dimension is described by its entity type name, its localized name
                // and its id.
                bizdimensionParams.put("bizdimensiontype", object.getDataEntityType().getName());
                bizdimensionParams.put("bizdimensionname", object.getLocaleString("name").getLocaleValue());
                bizdimensionParams.put("bizdimensionid", object.get("id"));
                flexdims.add(bizdimensionParams);
            }
            detail.put("flexdims", flexdims);
            // taxplan takes the id of the row's busdimensionmap.
            detail.put("taxplan", entry.getLong("busdimensionmap.id"));
        }
    }
}
