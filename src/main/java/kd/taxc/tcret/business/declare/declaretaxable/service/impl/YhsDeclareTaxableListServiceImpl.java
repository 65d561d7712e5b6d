/*
 * Builds the list of stamp-tax (yhs) items each organization must declare for a given declare
 * date, each item as a map converted from a TaxableListDto. queryDeclareTaxableList keeps only the
 * licensed orgs enabled for "yhs" and loads each org's default tax office and its zero-declare
 * parameter. It then appends per-occurrence items, read from the tax-source entry and the tax
 * account, and per-period items for every limit in TaxConstant.TAX_LIMITS, all into one shared
 * result list. A per-period item is written once for each tax office that queryPrepay returns;
 * when the org's prepay parameter is on, that set can also hold prepay offices taken from audited
 * prepay declare bills and the project account.
 */
package kd.taxc.tcret.business.declare.declaretaxable.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxableListEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;
import kd.taxc.tcret.common.enums.TcretTaxSource;
import kd.taxc.tcret.common.enums.YhsPrepayTypeEnum;
import kd.taxc.tcret.common.utils.YhsUtils;

public class YhsDeclareTaxableListServiceImpl implements DeclareTaxableListService {

    /**
     * Entity queried for per-occurrence rows; it is the entry entity of the YHSAQ tax source.
     */
    private static final String TCRET_YHS_TAX_SOURCE_INFO = TcretTaxSource.YHSAQ.getEntryEntity();

    /**
     * Tax account entity holding per-occurrence rows, read for the last few closed months.
     */
    private static final String TCRET_YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";

    @Override
    public List<Map<String, Object>> queryDeclareTaxableList(Map<Long, Boolean> licenseMap, Date declareDate) {
        // licenseMap keys give the candidate orgs; its values are later read as flags, and only
        // Boolean.FALSE counts as "no declaration needed".
        List<Long> enableOrgList = TaxBaseDataUtils.filterEnableOrgsByTaxType(new ArrayList<>(licenseMap.keySet()), "yhs");
        Map<Long, Long> taxauthorityMap = new HashMap<>();
        // When this query fails or returns nothing, taxauthorityMap stays empty; queryPrepay then
        // yields only a null office and every per-period item is skipped.
        TaxResult<List<DynamicObject>> mainByOrgIds = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(enableOrgList);
        if (mainByOrgIds.isSuccess() && EmptyCheckUtils.isNotEmpty(mainByOrgIds.getData())){
            List<DynamicObject> mainByOrgIdsData = mainByOrgIds.getData();
            for (DynamicObject taxmain : mainByOrgIdsData){
                // If two main records share one taxorg.id, the later one's tax office overwrites
                // the earlier one.
                taxauthorityMap.put(taxmain.getLong("taxorg.id"),taxmain.getLong("taxoffice.id"));
            }
        }
        // 获取组织的零申报参数
        Map<Long, Object> zeroDeclareMap = SystemParamUtil.getAppParameterBatch("tcret", "zerodeclare", enableOrgList);

        List<Map<String, Object>> result = new ArrayList<>();
        // A null date returns an empty list, although the org and parameter lookups above have
        // already run.
        if (declareDate == null){return result;}
        //查询印花税按次申报项
        buildYhsACDeclareItem(result, declareDate, taxauthorityMap, enableOrgList, licenseMap, zeroDeclareMap);
        //查询印花税按期申报项
        for (String taxLimit : TaxConstant.TAX_LIMITS) {
            // One call per tax limit, all appending to the same list, so one org can get an item
            // for each limit whose period is due.
            buildYhsAQDeclareItem(result, declareDate, taxauthorityMap, enableOrgList, taxLimit, licenseMap, zeroDeclareMap);
        }
        return result;
    }


    /**
     * 查询印花税按次申报项
     */
    private void buildYhsACDeclareItem(List<Map<String, Object>> result, Date declareDate, Map<Long, Long> taxauthorityMap, List<Long> enableOrgList, Map<Long, Boolean> licenseMap, Map<Long, Object> zeroDeclareMap) {
        // Rows must be per-occurrence ("acsb"), have no declaration id yet (sbbid 0), end on or
        // before the last moment of the declare day, and have isxgm "0".
        QFilter declareTypeFilter = new QFilter("declaretype", "=", "acsb");
        QFilter sbbidFilter = new QFilter("sbbid", "=", 0L);
        QFilter skssqzFilter = new QFilter("skssqz", "<=", DateUtils.getDayLast(declareDate));
        QFilter isxgmFilter = new QFilter("isxgm", "=", "0");
        QFilter enableOrgFilter = new QFilter("org", "in", enableOrgList);
        //查询印花税企业信息表
        DataSet dataSet = QueryServiceHelper.queryDataSet(YhsDeclareTaxableListServiceImpl.class.getName(),
                TCRET_YHS_TAX_SOURCE_INFO,
                "org,taxoffice,skssqq,skssqz",
                new QFilter[]{enableOrgFilter, declareTypeFilter, sbbidFilter, skssqzFilter,isxgmFilter},
                null
        ).distinct();
        try (DataSet ds = dataSet) {
            for (Row row : ds) {
                Long orgId = row.getLong("org");
                // 无需申报 且 非零申报项
                if (Boolean.FALSE.equals(licenseMap.get(orgId)) && !Boolean.TRUE.equals(zeroDeclareMap.get(orgId))) {
                    TaxableListDto taxableListDto = createDto(row, declareDate);
                    result.add(taxableListDto.transformToMap());
                }
            }
        }
        // Only account rows with sourceid 0 are read.
        QFilter sourceIdFilter = new QFilter("sourceid", "=", 0L);
        //所属期起不早于前3个月的月初，所属期止不晚于上个月的月末
        Date preDate = DateUtils.addMonth(declareDate, - 3);
        Date preMonthLastDate = DateUtils.getLastDateOfMonth1(DateUtils.addMonth(declareDate,-1));
        QFilter periodFilter = new QFilter("skssqq", ">=", DateUtils.getFirstDateOfMonth(preDate))
                .and(new QFilter("skssqz", "<=", DateUtils.getDayLast(preMonthLastDate)));
        //查询印花税账簿
        DataSet dataSet2 = QueryServiceHelper.queryDataSet(YhsDeclareTaxableListServiceImpl.class.getName(),
                TCRET_YHS_TAX_ACCOUNT,
                "org,taxoffice,skssqq,skssqz",
                new QFilter[]{enableOrgFilter, declareTypeFilter, sourceIdFilter, periodFilter},
                null
        ).distinct();
        try(DataSet ds2 = dataSet2) {
            for (Row row : ds2) {
                Long orgId = row.getLong("org");
                // 无需申报 且 非零申报项
                if (Boolean.FALSE.equals(licenseMap.get(orgId)) && !Boolean.TRUE.equals(zeroDeclareMap.get(orgId))) {
                    TaxableListDto taxableListDto = createDto(row, declareDate);
                    //所属期起取账簿记录的所属期止
                    taxableListDto.setSkssqq(row.getDate("skssqz"));
                    result.add(taxableListDto.transformToMap());
                }
            }
        }
    }

    /**
     * Shared by both per-occurrence queries; the tax authority comes from the row's taxoffice, not
     * from the main-data map, and the deadline is skssqz plus 15 days, e.g. 30 Apr gives 15 May.
     */
    public TaxableListDto createDto(Row row, Date declareDate) {
        TaxableListDto taxableListDto = new TaxableListDto();
        taxableListDto.setTaxcatetory(TaxableListEnum.YHS.getBaseTaxId());
        taxableListDto.setOrg(row.getLong("org"));
        taxableListDto.setTaxauthority(row.getLong("taxoffice"));
        taxableListDto.setSkssqq(row.getDate("skssqq"));
        taxableListDto.setSkssqz(row.getDate("skssqz"));
        taxableListDto.setMonth(declareDate);
        taxableListDto.setDeadline(DateUtils.addDay(row.getDate("skssqz"),15));
        return taxableListDto;
    }
    /**
     * 查询印花税按期申报项
     */
    private void buildYhsAQDeclareItem(List<Map<String, Object>> result, Date declareDate, Map<Long, Long> taxauthorityMap,List<Long> enableOrgList, String taxLimit, Map<Long, Boolean> licenseMap, Map<Long, Object> zeroDeclareMap) {
        // A null map means no period of this limit is due on the declare date, and nothing is
        // appended; the prepay map and mapping query below still run first.
        Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(declareDate, taxLimit);
        //获取原征收方式为预缴的组织
        Map<Long,Map<String,Boolean>> orgprepaymap = YhsAccountServiceHelper.createOrgPrepayMap(enableOrgList);

        //预缴税目配置
        DynamicObjectCollection taxitemMappingCollection = QueryServiceHelper.query("tcret_taxitem_mapping",
                "entryentity.precollectitem,entryentity.taxitem.number,entryentity.subitem,orgentryentity.orgid",
                new QFilter[]{new QFilter("orgentryentity.orgid","in",enableOrgList),
                        new QFilter("enable","=","1")});
        if (skssqzMap != null) {
            Date skssqq = skssqzMap.get("skssqq");
            Date skssqz = skssqzMap.get("skssqz");
            //查询纳税组织的所有税种信息，包括印花税，每个pk中对应多条
            TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(enableOrgList);
            if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                for (DynamicObject taxMain : taxResult.getData()) {
                    //yhsentity中的印花税企业信息
                    List<DynamicObject> yhsEntitys = taxMain.getDynamicObjectCollection("yhsentity").stream()
                            .filter(d -> YhsUtils.isValidate(d, skssqq, skssqz, "aqsb", taxLimit))
                            .collect(Collectors.toList());
                    Long orgId = taxMain.getLong("taxorg.id");
                    for (DynamicObject yhsEntity : yhsEntitys) {
                        //印花税企业信息中的税率代码
                        String tnumber = yhsEntity.getString("taxrate.number");
                        // Holds the default office plus any prepay offices; being a set, an office
                        // found twice yields only one item.
                        Set<Long> taxoffices = queryPrepay(orgId, skssqq, skssqz, taxauthorityMap, orgprepaymap, taxitemMappingCollection, tnumber);
                        for (Long taxoffice : taxoffices) {
                            // 跳过空税务机关；仅保留无需申报 或 零申报的组织
                            if (taxoffice == null || taxoffice == 0L || !(Boolean.FALSE.equals(licenseMap.get(orgId)) || Boolean.TRUE.equals(zeroDeclareMap.get(orgId)))) {
                                continue;
                            }
                            // Unlike createDto, no deadline is set on per-period items.
                            TaxableListDto taxableListDto = new TaxableListDto();
                            taxableListDto.setTaxcatetory(TaxableListEnum.YHS.getBaseTaxId());
                            taxableListDto.setOrg(orgId);
                            taxableListDto.setTaxauthority(taxoffice);
                            taxableListDto.setSkssqq(skssqq);
                            taxableListDto.setSkssqz(skssqz);
                            taxableListDto.setMonth(declareDate);
                            result.add(taxableListDto.transformToMap());
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断原预缴企业所属征收方式为预缴
     * @param orgid 纳税组织
     * @param skssqq 所属期起
     * @param skssqz 所属期止
     * @param tnumber 税目代码
     * @return 返回预缴主管税务
     */
    private static Set<Long> queryPrepay(Long orgid, Date skssqq, Date skssqz,Map<Long,Long> taxauthorityMap, Map<Long,Map<String,Boolean>> orgprepaymap, DynamicObjectCollection taxitemMappingCollection, String tnumber) {
        //纳税组织默认主管税务机关
        Set<Long> taxoffice = new HashSet<>();
        // Adds null when the org has no entry in taxauthorityMap; the caller drops null and 0
        // offices.
        taxoffice.add(taxauthorityMap.get(orgid));
        // 判断原预缴企业所属征收方式为预缴
        Boolean prepayflag = SystemParamUtil.getZeroDeclareParameter("tcret", "prepay", orgid);
        // 如果 prepay=false，预缴主管税务机关取纳税组织主管税务机关，结束逻辑
        if (!prepayflag) {
            // With prepay off, only the default office is returned.
            return taxoffice;
        }else {
            // Prepay offices are searched only when the tax-rate number is in the org's prepay map
            // and mapped to true.
            if(orgprepaymap.get(orgid).containsKey(tnumber)){
                //按税目代码在数据中心查询一般纳税人预征配置表的预征类型
                if(orgprepaymap.get(orgid).get(tnumber)) {
                    // The first mapping row with this org and tax item number decides the prepay
                    // collection item; if none matches, only the default office remains.
                    Optional<DynamicObject> generalOption = taxitemMappingCollection.stream()
                            .filter(a -> a.getLong("orgentryentity.orgid") == (orgid)
                                    && a.get("entryentity.taxitem.number").equals(tnumber)).findFirst();
                    // 根据预征类型按对应添加预征数据是否存在，如果存在查询预征主管税务机关信息
                    if (generalOption.isPresent()) {
                        //按税目代码获取预征代码
                        String precollectitem = generalOption.get().getString("entryentity.precollectitem");
                        //将预征代码转换为预征类型
                        List<String> prepaytype = YhsPrepayTypeEnum.getTypeByItem(precollectitem);
                        // Adds prepay offices straight into the set that is returned below.
                        queryPrepayTaxoffice(orgid, skssqq, skssqz, prepaytype, taxoffice);
                    }
                }
            }
        }
        return taxoffice;

    }


    /**
     * 按所属期查询已审核的预缴申报单，将对应预缴台账中的预征主管税务机关加入集合
     */
    private static void queryPrepayTaxoffice(Long orgid, Date skssqq, Date skssqz, List<String> prepaytype, Set<Long> taxoffice ) {
        // Month starts inside the period are listed so that bills filed month by month also match
        // a longer period.
        List<String> monthBetween = DateUtils.getMonthBetween(skssqq, skssqz, "yyyy-MM-dd");
        List<Date> monthList = monthBetween.stream().map(m -> DateUtils.stringToDate(m)).collect(Collectors.toList());
        // Only bills of this org with billstatus "C" are read.
        QFilter filter = new QFilter("org", "=", orgid).and(new QFilter("billstatus", "=", "C"));
        QFilter timefilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        // Each month's start-to-end range is OR-ed onto the whole-period match; e.g. a 1 Jan–31
        // Mar period also matches bills for January, February or March alone.
        monthList.forEach(s -> timefilter.or(new QFilter("skssqq", "=", s).and(new QFilter("skssqz", "=", DateUtils.getLastDateOfMonth2(s)))));
        DynamicObjectCollection prepayDeclareQuery = QueryServiceHelper.query("tcvat_prepay_declare_bill", "sbbid,declareserialno", new QFilter[]{filter, timefilter});
        if ((prepayDeclareQuery != null) && (prepayDeclareQuery.size() > 0)) {
            List<String> declareserialnoList = prepayDeclareQuery.stream().map(p -> p.getString("declareserialno")).collect((Collectors.toList()));
            // Account rows must share a serial number with a found bill, have a prepay type
            // derived from the mapping, and have an entry whose tax type equals the localized
            // stamp-tax name.
            QFilter accountFilter = new QFilter("orgid", "=", orgid).and(new QFilter("declareserialno", "in", declareserialnoList)).and(new QFilter("prepaytype", "in", prepaytype)).and(new QFilter("entryentity.taxtype", "=", ResManager.loadKDString("印花税", "YhsDeclareTaxableListServiceImpl_0", "taxc-tcret", new Object[0])));
            DynamicObjectCollection prepayAccount = QueryServiceHelper.query("tcvat_project_account", "orgid,taxoffice,prepaytype,declareserialno", new QFilter[]{accountFilter});
            if ((prepayAccount != null) && (prepayAccount.size() > 0)) {
                // Offices of 0 or below are dropped, so only real office ids are added.
                Set<Long> prepaytaxoffice = prepayAccount.stream().filter(d -> d.getLong("taxoffice") > 0).map(s -> s.getLong("taxoffice")).collect(Collectors.toSet());
                taxoffice.addAll(prepaytaxoffice);
            }
        }
    }
}
