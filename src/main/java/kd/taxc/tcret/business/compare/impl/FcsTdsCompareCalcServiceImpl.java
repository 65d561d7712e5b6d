/*
 * Builds the comparison entries for property tax (by value or by rent) and urban land use tax by
 * matching accrual draft rows against declared tax-source detail rows. doCalcCompareDetails reads
 * the org's provision share plan to decide whether accounting org and business dimension split the
 * comparison. The path for each tax then queries both sides, groups each side by a composite key,
 * and writes one entry per key into the compare object's entryentity collection. Each entry holds
 * the accrued amount (jtse), the declared amount (sbse) and their difference (btse), filled out
 * with ledger data from the tax source. A last pass reconciles the declared amounts per tax item
 * against the totals in tcret_ccxws_zb_hb.
 */
package kd.taxc.tcret.business.compare.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.compare.CompareCalcService;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.utils.DynamicUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Implements CompareCalcService and keeps no per-call state, so the dimension flags and the
 * default accounting org are passed to every helper as parameters.
 */
public class FcsTdsCompareCalcServiceImpl implements CompareCalcService {
    private static final Log logger = LogFactory.getLog(FcsTdsCompareCalcServiceImpl.class);
    /**
     * Joins the parts of the keys built by jtGroupByFunction and sbbGroupByFunction; both sides
     * must use the same separator so that matching rows produce equal keys.
     */
    private static final String SEPARATE = "_";

    @Override
    public DynamicObjectCollection doCalcCompareDetails(DynamicObject compareObj) {
        // The returned collection is this same entry collection, filled in place by the
        // tax-specific path.
        DynamicObjectCollection detailList = compareObj.getDynamicObjectCollection("entryentity");
        String drafttype = compareObj.getString("drafttype");
        // 计提相关信息
        boolean isdimprovision = false;
        String provisiondimension = null;
        Date skssqq = compareObj.getDate("skssqq");
        Date skssqz = compareObj.getDate("skssqz");
        // Category id 7 is queried for the fcs_bd draft type and 9 for every other type.
        TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(compareObj.getLong("org.id")),
                "fcs_bd".equals(drafttype) ? 7L : 9L, AccrualConstant.TAXSYSTEM_CHINA, skssqq, skssqz);
        // When the query fails or returns nothing, dimensional provision stays off, so grouping
        // ignores accounting org and business dimension and every entry uses the default
        // accounting org.
        if (taxResult.isSuccess() && CollectionUtils.isNotEmpty(taxResult.getData())) {
            DynamicObjectCollection dataList = taxResult.getData();
            // Only the first plan's rule is read; its provisiondimension string is later searched
            // for accountorg and businessdimension.
            DynamicObject object = dataList.get(0);
            isdimprovision = object.getBoolean("ruleentity.rule.isdimprovision");
            provisiondimension = object.getString("ruleentity.rule.provisiondimension");
        }
        // 默认会计主体
        Long defaultAccountOrg = OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(compareObj.getLong("org.id")).getData();

        // Any draft type other than these two leaves the entry collection unchanged.
        if ("fcs_bd".equals(drafttype)) {
            calFcsList(compareObj, detailList, isdimprovision, provisiondimension, defaultAccountOrg);
        } else if ("cztdsys_bd".equals(drafttype)) {
            calTdsList(compareObj, detailList, isdimprovision, provisiondimension, defaultAccountOrg);
        }
        return detailList;
    }

    /**
     * 计算房产税
     */
    private void calFcsList(DynamicObject compareObj, DynamicObjectCollection detailList, boolean isdimprovision, String provisiondimension, Long defaultAccountOrg) {
        // Cleared once here because createFcsDetail is called twice below and each call appends to
        // the same collection.
        detailList.clear();

        DynamicObjectCollection jtPriceDetail = findJtDetail(compareObj, FcsTypeEnum.FCS_BY_PRICE, defaultAccountOrg);
        DynamicObjectCollection jtHireDetail = findJtDetail(compareObj, FcsTypeEnum.FCS_BY_HIRE, defaultAccountOrg);

        DynamicObjectCollection sbbPriceDetail = findSbbDetail(compareObj, FcsTypeEnum.FCS_BY_PRICE, defaultAccountOrg);
        DynamicObjectCollection sbbHireDetail = findSbbDetail(compareObj, FcsTypeEnum.FCS_BY_HIRE, defaultAccountOrg);

        // Accrual rows are keyed by taxsourceid and taxitem and declaration rows by sourceid and
        // the matching tax item text, each with the same optional dimensions, so a source present
        // on both sides lands under one key.
        Map<String, List<DynamicObject>> jtPriceGroup = jtPriceDetail.stream().collect(Collectors.groupingBy(
                jtGroupByFunction(isdimprovision, provisiondimension)));
        Map<String, List<DynamicObject>> jtHireGroup = jtHireDetail.stream().collect(Collectors.groupingBy(
                jtGroupByFunction(isdimprovision, provisiondimension)));
        Map<String, List<DynamicObject>> sbbPriceGroup = sbbPriceDetail.stream().collect(Collectors.groupingBy(
                sbbGroupByFunction(isdimprovision, provisiondimension, FcsTypeEnum.FCS_BY_PRICE, "sourceid.accountorg")));
        Map<String, List<DynamicObject>> sbbHireGroup = sbbHireDetail.stream().collect(Collectors.groupingBy(
                sbbGroupByFunction(isdimprovision, provisiondimension, FcsTypeEnum.FCS_BY_HIRE, "sourceid.accorg")));

        // Value-based entries are written before rent-based ones; the rent call's reconciliation
        // pass then groups the whole collection by taxitem, including the value-based rows.
        createFcsDetail(FcsTypeEnum.FCS_BY_PRICE, jtPriceDetail, sbbPriceDetail, isdimprovision, provisiondimension, defaultAccountOrg, jtPriceGroup, sbbPriceGroup, detailList);
        createFcsDetail(FcsTypeEnum.FCS_BY_HIRE, jtHireDetail, sbbHireDetail, isdimprovision, provisiondimension, defaultAccountOrg, jtHireGroup, sbbHireGroup, detailList);
    }

    /**
     * 计算土地使用税
     */
    private void calTdsList(DynamicObject compareObj, DynamicObjectCollection detailList, boolean isdimprovision, String provisiondimension, Long defaultAccountOrg) {
        // Unlike the property tax path, the collection is cleared inside createTdsDetail.
        DynamicObjectCollection jtDetail = findJtDetail(compareObj, FcsTypeEnum.TDS, defaultAccountOrg);
        DynamicObjectCollection sbbDetail = findSbbDetail(compareObj, FcsTypeEnum.TDS, defaultAccountOrg);

        Map<String, List<DynamicObject>> jtGroup = jtDetail.stream().collect(Collectors.groupingBy(
                jtGroupByFunction(isdimprovision, provisiondimension)));
        Map<String, List<DynamicObject>> sbbGroup = sbbDetail.stream().collect(Collectors.groupingBy(
                sbbGroupByFunction(isdimprovision, provisiondimension, FcsTypeEnum.TDS, "sourceid.accountorg")));

        createTdsDetail(jtDetail, sbbDetail, isdimprovision, provisiondimension, defaultAccountOrg, jtGroup, sbbGroup, detailList);
    }

    /**
     * Makes the declared amounts of each tax item add up to what tcret_ccxws_zb_hb holds for that
     * item by putting the whole gap on the entry with the largest sbse. Example: entries with sbse
     * 100 and 50 against a summary of 152 leave a gap of 2, so the 100 entry becomes 102 and its
     * btse is recomputed as 102 minus its jtse. Tax items with no summary total are left alone.
     */
    private void setDiffAmount(FcsTypeEnum typeEnum, DynamicObjectCollection sbbDetail,
                               DynamicObjectCollection detailList) {
        // 按税目汇总 tcret_ccxws_zb_hb 中的应补税额
        Map<String, BigDecimal> hbAmountMap = getHbAmountMap(typeEnum, sbbDetail);
        // With no summary rows the declared amounts stay as computed.
        if (EmptyCheckUtils.isNotEmpty(hbAmountMap)) {
            Map<String, List<DynamicObject>> detailMap = detailList.stream()
                    .collect(Collectors.groupingBy(row -> row.getString("taxitem")));
            for (Map.Entry<String, List<DynamicObject>> map : detailMap.entrySet()) {
                if (hbAmountMap.get(map.getKey()) == null) {
                    continue;
                }
                List<DynamicObject> itemList = map.getValue();
                BigDecimal sumAmount = itemList.stream().map(row -> row.getBigDecimal("sbse"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal hbSumAmount = hbAmountMap.get(map.getKey());
                // compareTo ignores scale, so 10.0 against 10.00 does not count as a gap.
                if (sumAmount.compareTo(hbSumAmount) != 0) {
                    Optional<DynamicObject> optional = itemList.stream()
                            .max(Comparator.comparing(row -> row.getBigDecimal("sbse")));
                    if (optional.isPresent()) {
                        DynamicObject maxObject = optional.get();
                        BigDecimal diffAmount = hbSumAmount.subtract(sumAmount);
                        BigDecimal newAmount = maxObject.getBigDecimal("sbse").add(diffAmount);
                        maxObject.set("sbse", newAmount);
                        // btse must follow the adjusted sbse, or the entry's difference would no
                        // longer match its declared amount.
                        maxObject.set("btse", BigDecimalUtil.subtractObject(newAmount, maxObject.getBigDecimal("jtse")));
                    }
                }
            }
        }
    }

    /**
     * Writes one entry per key found on either side. A key found only in accrual data gives an
     * entry with just jtse, and one found only in declarations gives just sbse. The declaration
     * side runs second, so where both sides exist its taxitem, taxlimit, accounting org, project
     * number and ledger fields replace the accrual values.
     */
    private void createFcsDetail(FcsTypeEnum typeEnum, DynamicObjectCollection jtDetail, DynamicObjectCollection sbbDetail,
                                 boolean isdimprovision, String provisiondimension, Long defaultAccountOrg,
                                 Map<String, List<DynamicObject>> jtGroup, Map<String, List<DynamicObject>> sbbGroup,
                                 DynamicObjectCollection detailList) {
        logger.info("createFcsDetail-开始生成【{}】比对底稿明细", typeEnum.getType());
        // The union of both key sets, so unmatched rows on either side still get an entry.
        Set<String> keys = new HashSet<>();
        keys.addAll(jtGroup.keySet());
        keys.addAll(sbbGroup.keySet());
        // 查询分录中项目信息
        Set<Long> sourceIds = jtDetail.stream().map(row -> row.getLong("taxsourceid")).collect(Collectors.toSet());
        sourceIds.addAll(sbbDetail.stream().map(row -> row.getLong("sourceid")).collect(Collectors.toSet()));
        Map<Long, DynamicObject> sourcesMap = findSource(sourceIds, typeEnum.getSourceEntity());
        DataEntityPropertyCollection properties = detailList.getDynamicObjectType().getProperties();
        for (String key : keys) {
            DynamicObject entity = detailList.addNew();
            List<DynamicObject> jtEntityList = jtGroup.get(key);
            if (EmptyCheckUtils.isNotEmpty(jtEntityList)) {
                // Descriptive fields come from the first row of the group, while jtse is built
                // from all its rows in setEntityByJt.
                DynamicObject jtEntity = jtEntityList.get(0);
                setEntityByJt(properties, entity, jtEntityList, isdimprovision, provisiondimension, defaultAccountOrg);
                // 项目编号
                entity.set("projectnumber", DynamicUtils.setDynamicObject(properties, "projectnumber", jtEntity.getLong("taxsourceid")));
                // 使用台账数据
                if (sourcesMap.get(jtEntity.getLong("taxsourceid")) != null) {
                    entity.set("taxoffice", sourcesMap.get(jtEntity.getLong("taxsourceid")).get("taxauthority")); // 预缴税务所（科）
                    entity.set("itemnumber", sourcesMap.get(jtEntity.getLong("taxsourceid")).get("number")); // 项目编码
                    entity.set("projectname", sourcesMap.get(jtEntity.getLong("taxsourceid")).get("name")); // 项目名称
                    // 租计征时，基础信息取出租方的信息
                    if (FcsTypeEnum.FCS_BY_HIRE == typeEnum) {
                        entity.set("projectnumber", sourcesMap.get(jtEntity.getLong("taxsourceid")).get("fcsbasicinfo")); // 出租方基础信息
                        entity.set("itemnumber", sourcesMap.get(jtEntity.getLong("taxsourceid")).get("leasecontractno")); // 租赁合同编码
                        entity.set("projectname", sourcesMap.get(jtEntity.getLong("taxsourceid")).get("fcsbasicinfo.name")); // 出租方名称
                    }
                }
            }
            List<DynamicObject> sbbEntityList = sbbGroup.get(key);
            if (EmptyCheckUtils.isNotEmpty(sbbEntityList)) {
                // Only a row with a non-blank taxlimit serves as the representative; if the group
                // has none, the declaration side is skipped and this entry gets no sbse from it.
                Optional<DynamicObject> optional = sbbEntityList.stream()
                        .filter(row -> StringUtil.isNotBlank(row.getString("taxlimit"))).findFirst();
                if (optional.isPresent()) {
                    DynamicObject sbbEntity = optional.get();
                    setEntityBySbb(properties, entity, sbbEntityList, sbbEntity, isdimprovision, provisiondimension, defaultAccountOrg, typeEnum);
                    // 项目编号
                    entity.set("projectnumber", DynamicUtils.setDynamicObject(properties, "projectnumber", sbbEntity.getLong("sourceid")));
                    // For rent-based tax the project number points to the lessor basic info
                    // carried on the declaration row, not to the source itself.
                    if (FcsTypeEnum.FCS_BY_HIRE == typeEnum) {
                        entity.set("projectnumber", DynamicUtils.setDynamicObject(properties, "projectnumber", sbbEntity.getLong("sourceid.fcsbasicinfo")));
                    }
                    // 使用台账数据
                    if (sourcesMap.get(sbbEntity.getLong("sourceid")) != null) {
                        entity.set("taxoffice", sourcesMap.get(sbbEntity.getLong("sourceid")).get("taxauthority")); // 预缴税务所（科）
                        entity.set("itemnumber", sourcesMap.get(sbbEntity.getLong("sourceid")).get("number")); // 项目编码
                        entity.set("projectname", sourcesMap.get(sbbEntity.getLong("sourceid")).get("name")); // 项目名称
                        // 租计征时，基础信息取出租方的信息
                        if (FcsTypeEnum.FCS_BY_HIRE == typeEnum) {
                            entity.set("itemnumber", sourcesMap.get(sbbEntity.getLong("sourceid")).get("leasecontractno")); // 租赁合同编码
                            entity.set("projectname", sourcesMap.get(sbbEntity.getLong("sourceid")).get("fcsbasicinfo.name")); // 出租方名称
                        }
                    }
                }
            }
            // 计算匹配结果
            entity.set("btse", BigDecimalUtil.subtractObject(entity.getBigDecimal("sbse"), entity.getBigDecimal("jtse")));
        }
        // 根据 tcret_ccxws_zb_hb 汇总金额，修正比对差异
        setDiffAmount(typeEnum, sbbDetail, detailList);
    }

    /**
     * 获取sbb_hb数据
     */
    private Map<String, BigDecimal> getHbAmountMap(FcsTypeEnum typeEnum, DynamicObjectCollection sbbDetail) {
        // Sums bqdybtse (the selected ybse column) per sm over the summary rows of the
        // declarations behind sbbDetail; with no summary rows an empty map is returned and
        // setDiffAmount changes nothing.
        List<String> sbbidList = sbbDetail.stream().map(row -> row.getString("sbbid")).collect(Collectors.toList());
        DynamicObjectCollection sbbHbDetail = findSbbHbDetail(typeEnum, sbbidList);
        if (EmptyCheckUtils.isEmpty(sbbHbDetail)) {
            return new HashMap<>(0);
        }
        Map<String, List<DynamicObject>> sbbHbDetailGroup = sbbHbDetail.stream()
                .collect(Collectors.groupingBy(row -> row.getString("sm")));
        Map<String, BigDecimal> sbbHbAmountMap = new HashMap<>(sbbHbDetailGroup.size());
        for (Map.Entry<String, List<DynamicObject>> map : sbbHbDetailGroup.entrySet()) {
            List<DynamicObject> hbDetailList = map.getValue();
            BigDecimal sumAmount = hbDetailList.stream().map(row -> row.getBigDecimal("bqdybtse"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            sbbHbAmountMap.put(map.getKey(), sumAmount);
        }
        return sbbHbAmountMap;
    }

    /**
     * Performs the same matching as createFcsDetail for land use tax, taking ledger data from
     * tdm_tds_basic_info and using a land number instead of project number and item number. A
     * missing source record falls back to taxoffice 0 and a single-space project name instead of
     * leaving those fields unset.
     */
    private void createTdsDetail(DynamicObjectCollection jtDetail, DynamicObjectCollection sbbDetail,
                                 boolean isdimprovision, String provisiondimension, Long defaultAccountOrg,
                                 Map<String, List<DynamicObject>> jtGroup, Map<String, List<DynamicObject>> sbbGroup,
                                 DynamicObjectCollection detailList) {
        Set<String> keys = new HashSet<>();
        keys.addAll(jtGroup.keySet());
        keys.addAll(sbbGroup.keySet());
        // 查询分录中项目信息
        Set<Long> sourceIds = jtDetail.stream().map(row -> row.getLong("taxsourceid")).collect(Collectors.toSet());
        sourceIds.addAll(sbbDetail.stream().map(row -> row.getLong("sourceid")).collect(Collectors.toSet()));
        Map<Long, DynamicObject> sourcesMap = findSource(sourceIds, "tdm_tds_basic_info");

        DataEntityPropertyCollection properties = detailList.getDynamicObjectType().getProperties();
        // Cleared only after the entry type's properties have been read from it; this path makes a
        // single pass, so nothing is appended across calls.
        detailList.clear();

        for (String key : keys) {
            DynamicObject entity = detailList.addNew();
            List<DynamicObject> jtEntityList = jtGroup.get(key);
            if (EmptyCheckUtils.isNotEmpty(jtEntityList)) {
                DynamicObject jtEntity = jtEntityList.get(0);
                setEntityByJt(properties, entity, jtEntityList, isdimprovision, provisiondimension, defaultAccountOrg);
                // 使用台账数据
                entity.set("taxoffice", sourcesMap.get(jtEntity.getLong("taxsourceid")) == null ? 0L : sourcesMap.get(jtEntity.getLong("taxsourceid")).get("taxauthority")); // 预缴税务所（科）
                // landnumber refers to the tax source id itself, so it is set even when the source
                // record was not loaded.
                entity.set("landnumber", DynamicUtils.setDynamicObject(properties, "landnumber", jtEntity.getLong("taxsourceid")));// 土地编号
                entity.set("projectname", sourcesMap.get(jtEntity.getLong("taxsourceid")) == null ? " " : sourcesMap.get(jtEntity.getLong("taxsourceid")).get("name")); // 项目名称
            }
            List<DynamicObject> sbbEntityList = sbbGroup.get(key);
            if (EmptyCheckUtils.isNotEmpty(sbbEntityList)) {
                // 取首条有计征周期的申报明细
                Optional<DynamicObject> optional = sbbEntityList.stream().filter(row -> StringUtil.isNotBlank(row.getString("taxlimit"))).findFirst();
                if (optional.isPresent()) {
                    DynamicObject sbbEntity = optional.get();
                    // Runs after the accrual side, so its taxitem, taxlimit and accounting org
                    // replace the accrual values where both sides share the key.
                    setEntityBySbb(properties, entity, sbbEntityList, sbbEntity,
                            isdimprovision, provisiondimension, defaultAccountOrg, FcsTypeEnum.TDS);

                    // 使用台账数据
                    entity.set("taxoffice", sourcesMap.get(sbbEntity.getLong("sourceid")) == null ? 0L : sourcesMap.get(sbbEntity.getLong("sourceid")).get("taxauthority")); // 预缴税务所（科）
                    entity.set("landnumber", DynamicUtils.setDynamicObject(properties, "landnumber", sbbEntity.getLong("sourceid")));// 土地编号
                    entity.set("projectname", sourcesMap.get(sbbEntity.getLong("sourceid")) == null ? " " : sourcesMap.get(sbbEntity.getLong("sourceid")).get("name")); // 项目名称
                }
            }
            // 计算匹配结果
            entity.set("btse", BigDecimalUtil.subtractObject(entity.getBigDecimal("sbse"), entity.getBigDecimal("jtse")));
        }
        // 根据 tcret_ccxws_zb_hb 汇总金额，修正比对差异
        setDiffAmount(FcsTypeEnum.TDS, sbbDetail, detailList);
    }

    /**
     * 根据计提明细生成比对底稿实体
     */
    private void setEntityByJt(DataEntityPropertyCollection properties, DynamicObject entity, List<DynamicObject> jtEntityList, boolean isdimprovision, String provisiondimension, Long defaultAccountOrg) {
        // taxitem and the dimension fields agree across the group because they are part of the
        // key, and taxlimit was already fixed to the compare frequency by findJtDetail.
        DynamicObject jtEntity = jtEntityList.get(0);
        entity.set("taxitem", jtEntity.getString("taxitem"));
        entity.set("taxlimit", jtEntity.getString("taxlimit")); // 计征周期
        // The org comes from the row only when dimensional provision is on and the dimension
        // string mentions accountorg; otherwise every entry takes the default accounting org, just
        // as the group key then leaves the org out.
        if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("accountorg")) {
            // 核算主体维度
            entity.set("accountorg", DynamicUtils.setDynamicObject(properties, "accountorg", jtEntity.getLong("accountorg")));
        } else {
            // 默认会计主体
            entity.set("accountorg", DynamicUtils.setDynamicObject(properties, "accountorg", defaultAccountOrg));
        }
        // 业务划分维度
        if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("businessdimension")) {
            // Business dimension fields are filled only when that dimension is active; otherwise
            // the entry leaves them empty.
            entity.set("bizdimensiontype", DynamicUtils.setDynamicObject(properties, "bizdimensiontype", jtEntity.getString("bizdimensiontype")));
            entity.set("bizdimensionname", jtEntity.getString("bizdimensionname"));
            entity.set("bizdimensionid", jtEntity.getString("bizdimensionid"));
        }
        // jtse combines jtynse over every row of the group through
        // BigDecimalUtil.sumDynamicObjectAmount, not just the first row.
        entity.set("jtse", BigDecimalUtil.sumDynamicObjectAmount(jtEntityList, "jtynse"));

    }

    /**
     * 根据sbb明细生成比对底稿实体
     */
    private void setEntityBySbb(DataEntityPropertyCollection properties, DynamicObject entity, List<DynamicObject> sbbEntityList,
                                DynamicObject sbbEntity, boolean isdimprovision, String provisiondimension, Long defaultAccountOrg, FcsTypeEnum typeEnum) {
        // 土地使用税税目：土地等级
        if (FcsTypeEnum.TDS == typeEnum) {
            // The land grade serves as the tax item, the same value sbbGroupByFunction puts in the
            // key.
            entity.set("taxitem", sbbEntity.getString("landlevel"));
        } else if (FcsTypeEnum.FCS_BY_PRICE == typeEnum) {
            // This localized label must equal the taxitem text filtered in findJtDetail, so both
            // sides group and reconcile on the same item.
            entity.set("taxitem", ResManager.loadKDString("从价计征", "FcsTdsCompareCalcServiceImpl_0", "taxc-tcret"));
        } else if (FcsTypeEnum.FCS_BY_HIRE == typeEnum) {
            entity.set("taxitem", ResManager.loadKDString("从租计征", "FcsTdsCompareCalcServiceImpl_1", "taxc-tcret"));
        }
        entity.set("taxlimit", sbbEntity.getString("taxlimit"));
        // 业务划分维度
        if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("businessdimension")) {
            // Business dimension values come from the tax source that the declaration row
            // references.
            entity.set("bizdimensiontype", DynamicUtils.setDynamicObject(properties, "bizdimensiontype", sbbEntity.getString("sourceid.bizdimensiontype")));
            entity.set("bizdimensionname", sbbEntity.getString("sourceid.bizdimensionname"));
            entity.set("bizdimensionid", sbbEntity.getString("sourceid.bizdimensionid"));
        }
        // 核算主体维度
        if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("accountorg")) {
            // 核算主体维度
            if (sbbEntity.containsProperty("sourceid.accountorg")) {
                // The value-based and land use paths select sourceid.accountorg and the rent path
                // selects sourceid.accorg, so whichever property is present decides which one is
                // read.
                entity.set("accountorg", DynamicUtils.setDynamicObject(properties, "accountorg", sbbEntity.getLong("sourceid.accountorg")));
            } else {
                entity.set("accountorg", DynamicUtils.setDynamicObject(properties, "accountorg", sbbEntity.getLong("sourceid.accorg")));
            }
        } else {
            // 默认会计主体
            entity.set("accountorg", DynamicUtils.setDynamicObject(properties, "accountorg", defaultAccountOrg));
        }
        // sbse covers every row of the group, not only the representative row.
        entity.set("sbse", calSbse(sbbEntityList));
    }

    /**
     * Declared amount of a group: payable minus relief over rows with isxgm false, less the relief
     * of rows with isxgm true. Example: an ordinary row with currentpayable 1000 and
     * currentjmamount 100 plus an isxgm row with currentjmamount 50 gives 900 minus 50, so 850. An
     * empty list gives zero.
     */
    private BigDecimal calSbse(List<DynamicObject> sbbEntityList) {
        List<DynamicObject> notXgmList = sbbEntityList.stream().filter(row -> !row.getBoolean("isxgm")).collect(Collectors.toList());
        List<DynamicObject> xgmList = sbbEntityList.stream().filter(row -> row.getBoolean("isxgm")).collect(Collectors.toList());
        // 非 isxgm 明细：currentpayable - currentjmamount 之和
        BigDecimal sbseNotXgm = notXgmList.stream().map(row -> row.getBigDecimal("currentpayable")
                .subtract(row.getBigDecimal("currentjmamount"))).collect(Collectors.toList())
                .stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // isxgm 明细：currentjmamount 之和
        BigDecimal jmseXgm = xgmList.stream().map(row -> row.getBigDecimal("currentjmamount"))
                .collect(Collectors.toList()).stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // 申报税额 = 非 isxgm 合计 - isxgm 减免合计
        return sbseNotXgm.subtract(jmseXgm);
    }

    /**
     * The key is taxsourceid_taxitem, then _accountorg and then _bizdimensiontype_bizdimensionname
     * when those dimensions are active; e.g. source 1001 with item 从价计征 under org 2002 gives
     * 1001_从价计征_2002 when only the org dimension is on.
     */
    private Function<DynamicObject, String> jtGroupByFunction(boolean isdimprovision, String provisiondimension) {
        return row -> {
            String key = row.getString("taxsourceid") + SEPARATE + row.getString("taxitem");
            if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("accountorg")) {
                key = key + SEPARATE + row.getString("accountorg");
            }
            if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("businessdimension")) {
                key = key + SEPARATE + row.getString("bizdimensiontype") + SEPARATE + row.getString("bizdimensionname");
            }
            return key;
        };
    }

    /**
     * Builds keys in the same shape as jtGroupByFunction so that a declaration row and an accrual
     * row for the same source, item and dimensions collide: sourceid, then the land grade or the
     * localized value or rent label, then the org read from accorgName, then the source's business
     * dimension type and name. The order of these parts must stay aligned with the accrual key.
     */
    private Function<DynamicObject, String> sbbGroupByFunction(boolean isdimprovision, String provisiondimension,
                                                               FcsTypeEnum typeEnum, String accorgName) {
        return row -> {
            StringBuilder sb = new StringBuilder();
            sb.append(row.getString("sourceid")).append(SEPARATE);
            if (FcsTypeEnum.TDS == typeEnum) {
                sb.append(row.getString("landlevel"));
            } else if (FcsTypeEnum.FCS_BY_PRICE == typeEnum) {
                sb.append(ResManager.loadKDString("从价计征", "FcsTdsCompareCalcServiceImpl_0", "taxc-tcret"));
            } else {
                sb.append(ResManager.loadKDString("从租计征", "FcsTdsCompareCalcServiceImpl_1", "taxc-tcret"));
            }
            // 核算主体维度
            if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("accountorg")) {
                sb.append(SEPARATE).append(row.getString(accorgName));
            }
            // 业务划分维度
            if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("businessdimension")) {
                sb.append(SEPARATE).append(row.getString("sourceid.bizdimensiontype")).append(SEPARATE)
                        .append(row.getString("sourceid.bizdimensionname"));
            }
            return sb.toString();
        };
    }

    /**
     * Loads summary rows for the given declaration ids, renaming startdate, enddate and ybse to
     * skssqq, skssqz and bqdybtse. For types other than cztdsys the rows are also restricted by
     * sl: 0.012 for fcscj and 0.12 for any other type, so the two property tax variants read
     * disjoint sets of rows.
     */
    private DynamicObjectCollection findSbbHbDetail(FcsTypeEnum typeEnum, List<String> sbbidList) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("sbbid", QCP.in, sbbidList));
        if (!"cztdsys".equals(typeEnum.getType())) {
            String sl = "fcscj".equals(typeEnum.getType()) ? "0.012" : "0.12";
            filters.add(new QFilter("sl", QCP.equals, sl));
        }
        return QueryServiceHelper.query("tcret_ccxws_zb_hb",
                "id,sbbid,taxtype,sm,startdate as skssqq,enddate as skssqz,ybse as bqdybtse",
                filters.toArray(new QFilter[]{}));
    }

    /**
     * Loads the accrual draft entries for the org whose period lies inside the compare period,
     * whose entry taxlimit equals the compare frequency, with billstatus C and the type's tax
     * category. The two property tax types also filter the entry tax item by its localized label.
     */
    private DynamicObjectCollection findJtDetail(DynamicObject compareObj, FcsTypeEnum typeEnum, Long defaultAccountOrg) {
        String selectFields = "entryentity.taxitem as taxitem,entryentity.taxlimit as taxlimit,entryentity.accorg as accountorg,entryentity.jtynse as jtynse," +
                "entryentity.bizdimensiontype as bizdimensiontype,entryentity.bizdimensionname as bizdimensionname,entryentity.bizdimensionid as bizdimensionid," +
                "entryentity.taxsourceid as taxsourceid,entryentity.projectname as projectname";
        QFilter q1 = new QFilter("org", QCP.equals, compareObj.get("org.id"));
        QFilter q2 = new QFilter("skssqq", QCP.large_equals, compareObj.get("skssqq"));
        QFilter q3 = new QFilter("skssqz", QCP.less_equals, compareObj.get("skssqz"));
        QFilter q4 = new QFilter("entryentity.taxlimit", QCP.equals, compareObj.get("frequency"));

        QFilter q5 = new QFilter("billstatus", QCP.equals, "C");
        QFilter q6 = new QFilter("taxtype", QCP.equals, typeEnum.getTaxCategory());
        if (FcsTypeEnum.FCS_BY_PRICE == typeEnum) {
            q6.and(new QFilter("entryentity.taxitem", QCP.equals, ResManager.loadKDString("从价计征", "FcsTdsCompareCalcServiceImpl_0", "taxc-tcret")));
        } else if (FcsTypeEnum.FCS_BY_HIRE == typeEnum) {
            q6.and(new QFilter("entryentity.taxitem", QCP.equals, ResManager.loadKDString("从租计征", "FcsTdsCompareCalcServiceImpl_1", "taxc-tcret")));
        }

        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tcret_fcs_accrual_draft", selectFields, new QFilter[]{q1, q2, q3, q4, q5, q6});
        dynamicObjectCollection.forEach(row -> {
            // A zero accountorg is replaced by the default accounting org so these rows group with
            // declaration rows defaulted the same way in findSbbDetail.
            if (row.getLong("accountorg") == 0) {
                row.set("accountorg", defaultAccountOrg);
            }
        });
        return dynamicObjectCollection;
    }

    /**
     * Two-step lookup: first the ids of declared reports for the org within the compare period,
     * then the detail rows of the type's entity under those report ids.
     */
    private DynamicObjectCollection findSbbDetail(DynamicObject compareObj, FcsTypeEnum typeEnum, Long defaultAccountOrg) {
        String selectFields = "id,sbbid,sourceid,number,name,taxlimit,currentpayable,currentjmamount,sourceid.bizdimensiontype,sourceid.bizdimensionname,sourceid.bizdimensionid,isxgm";
        // 先查询报表条件
        QFilter q1 = new QFilter("org", QCP.equals, compareObj.get("org.id"));
        QFilter q2 = new QFilter("entryentity.startdate", QCP.large_equals, compareObj.get("skssqq"));
        QFilter q3 = new QFilter("entryentity.enddate", QCP.less_equals, compareObj.get("skssqz"));
        // Land use reports are found by tax type cztdsys and both property tax variants by fcs;
        // the report filters apply to the report's entry dates.
        QFilter q4 = new QFilter("entryentity.taxtype", QCP.in, FcsTypeEnum.TDS == typeEnum ? "cztdsys" : "fcs");
        QFilter q5 = new QFilter("declarestatus", QCP.equals, "declared");

        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tcret_query_report", "id",
                new QFilter[]{q1, q2, q3, q4, q5});

        List<Long> sbbIds = dynamicObjectCollection.stream().map(row -> row.getLong("id")).collect(Collectors.toList());

        // Adds the org field that setEntityBySbb and sbbGroupByFunction read for this type, plus
        // landlevel for land use and the lessor basic info for rent.
        if (FcsTypeEnum.TDS == typeEnum) {
            selectFields = selectFields + ",sourceid.accountorg,landlevel";
        } else if (FcsTypeEnum.FCS_BY_PRICE == typeEnum) {
            selectFields = selectFields + ",sourceid.accountorg";
        } else if (FcsTypeEnum.FCS_BY_HIRE == typeEnum) {
            selectFields = selectFields + ",sourceid.accorg,sourceid.fcsbasicinfo";
        }

        // 先查询 isxgm 为否且计征周期相符的明细
        QFilter periodFilter = new QFilter("skssqq", QCP.large_equals, compareObj.get("skssqq"))
                .and(new QFilter("skssqz", QCP.less_equals, compareObj.get("skssqz")));
        // The first pass takes rows with isxgm false whose own period lies inside the compare
        // period and whose taxlimit equals the compare frequency.
        QFilter bqybntsdseFilter = new QFilter("sbbid", QCP.in, sbbIds);
        QFilter isxgmFilter = new QFilter("isxgm", QCP.equals, false);
        QFilter taxLimitFilter = new QFilter("taxlimit", QCP.equals, compareObj.getString("frequency"));
        DynamicObjectCollection taxsources = QueryServiceHelper.query(typeEnum.getEntityName(), selectFields, new QFilter[]{bqybntsdseFilter, periodFilter, taxLimitFilter, isxgmFilter});

        // These ids and source ids limit the second pass to sources already matched.
        Set<Long> ids = taxsources.stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
        Set<Long> sourceids = taxsources.stream().map(row -> row.getLong("sourceid")).collect(Collectors.toSet());
        // 补充同一税源下 isxgm 为是的明细
        QFilter isxgmFilter1 = new QFilter("isxgm", QCP.equals, true);
        // The second pass adds isxgm rows from the same reports and period, only for sources found
        // in the first pass and without the taxlimit filter; excluding first-pass ids keeps a row
        // from being counted twice in calSbse.
        DynamicObjectCollection taxsources1 = QueryServiceHelper.query(typeEnum.getEntityName(), selectFields, new QFilter[]{bqybntsdseFilter, periodFilter, isxgmFilter1, new QFilter("sourceid", QCP.in, sourceids), new QFilter("id", QCP.not_in, ids)});
        taxsources.addAll(taxsources1);

        // 设置默认会计主体（有些单据会计主体可能为空）
        taxsources.forEach(row -> {
            // Only one of the two org fields is selected per type, so containsProperty picks the
            // field to default, and zero is treated as no org.
            if (row.containsProperty("sourceid.accountorg") && row.getLong("sourceid.accountorg") == 0) {
                row.set("sourceid.accountorg", defaultAccountOrg);
            } else if (row.containsProperty("sourceid.accorg") && row.getLong("sourceid.accorg") == 0) {
                row.set("sourceid.accorg", defaultAccountOrg);
            }
        });
        return taxsources;
    }

    private Map<Long, DynamicObject> findSource(Set<Long> sourceidSet, String entityname) {
        // Loads full source records so that fields such as taxauthority, number, name and the
        // lease data can be read by path; if two records share an id, the first is kept.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(sourceidSet.toArray(), MetadataServiceHelper.getDataEntityType(entityname));
        Map<Long, DynamicObject> idMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(row -> row.getLong("id"), row -> row, (first, second) -> first));
        return idMap;
    }
}
