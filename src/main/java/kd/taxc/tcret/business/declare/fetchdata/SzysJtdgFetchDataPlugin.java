/*
 * Builds two dynamic-row tables for a water-resource tax declaration: a per-source detail table
 * (rows keyed "szyssbjmmxb#n#column") and a tiered calculation table (keys "jsmx#column").
 * globalDynrowQuery loads the org's enabled water sources valid for the whole period and passes
 * them to querySbjmmxList. That method runs the rule-fetch engine through getDataByEngine, copies
 * each source's matched rule amounts, and carries cumulative intake forward from the previous
 * period's declaration in the same year. queryJsmx then reads those rows, finds an over-plan
 * multiplier configuration by walking up the administrative-division chain, and splits intake into
 * bands with calculateWaterResourceDetails. The detail table must be built first because queryJsmx
 * reads its plain "sybh" and "sqljqysl" keys.
 */
package kd.taxc.tcret.business.declare.fetchdata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.common.annotation.GlobalDynamicRowPluginFlag;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.helper.bd.admindivision.AdminDivisionDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.draft.strategy.StrategyEnum;
import kd.taxc.tcret.business.draft.strategy.TcretStrategy;
import kd.taxc.tcret.common.entity.DraftDynamicRowDto;
import kd.taxc.tcret.common.entity.DraftFetchResultDto;
import kd.taxc.tcret.common.entity.TcretDraftEngineModel;

@GlobalDynamicRowPluginFlag
public class SzysJtdgFetchDataPlugin extends AbstractDynamicListBasePlugin {
    private static final Log logger = LogFactory.getLog(SzysJtdgFetchDataPlugin.class);
    /**
     * Shared by getDataByEngine and callRuleFetchAddDataService to read, merge and save rule-fetch
     * results.
     */
    RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();
    /**
     * 水源信息
     */
    private static final String SZYJCXX = "tcret_water_source";
    /**
     * Main entity of earlier declarations, queried for the previous period to carry cumulative
     * intake forward.
     */
    private static final String SZYSBJMMXB_MAIN = "tpo_declare_main_tsd";
    /**
     * Prefix of every indexed key in the detail table; getTaxDetailNewKey builds keys from it and
     * globalDynrowQuery uses it for the row number.
     */
    private static final String SZYJCXX_DYN_ROW_NUMBER = "szyssbjmmxb";
    private static final String JSMX_ROW_NUM = "jsmx";
    /**
     * 0
     */
    private static BigDecimal zero = BigDecimal.ZERO;
    /**
     * 无穷大值
     */
    private static BigDecimal max = new BigDecimal(Long.MAX_VALUE);
    /**
     * 水源类型说明
     */
    private static final Map<String, String> sylxMapping = new HashMap<String, String>() {
        {
            put("dbs", ResManager.loadKDString("地表水", "SzysJmmxsbbFetchDataPlugin_1", "taxc-tcret"));
            put("dxs", ResManager.loadKDString("地下水", "SzysJmmxsbbFetchDataPlugin_2", "taxc-tcret"));
        }
    };

    /**
     * 查询申报减免明细信息
     */
    public List<Map<String, String>> querySbjmmxList(BussinessParamsVo bussinessParamsVo, DynamicObjectCollection waterSourceCollection) {
        List<Map<String, String>> list = new ArrayList<>(16);
        String orgId = bussinessParamsVo.getOrgId();
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        // Missing keys fall back to empty strings; an empty taxlimit leaves the previous-period
        // dates equal to the current ones.
        String templateType = String.valueOf(bussinessParamsVo.getExtendParams().getOrDefault("templateType", ""));
        String taxlimit = String.valueOf(bussinessParamsVo.getExtendParams().getOrDefault("taxlimit", ""));
        // 上期申报表查询条件
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
        QFilter templateTypeFilter = new QFilter("templatetype", "=", templateType);
        // Returns before the engine runs, so nothing is fetched or saved when there are no water
        // sources.
        if (CollectionUtils.isEmpty(waterSourceCollection)) {
            return list;
        }
        //收集所有规则取数信息
        List<DraftFetchResultDto> draftFetchResults = getDataByEngine(bussinessParamsVo, waterSourceCollection);
        // Shifts both bounds back by one tax period. For example, with "season" the start moves
        // back three months. The end date also goes through getLastDateOfMonth2.
        Date lastStart = getLastPeriodDateByTaxLimit(startDate, taxlimit, false);
        Date lastEnd = getLastPeriodDateByTaxLimit(endDate, taxlimit, true);
        //查询当前申报周期的上期申报数据
        QFilter lastDateFilter = new QFilter("skssqq", "=", lastStart).and(new QFilter("skssqz", "=", lastEnd));
        // Only declarations whose period bounds equal the computed previous bounds exactly, for
        // the same org and template type, are found.
        DynamicObjectCollection lastSzysbjmmxb = QueryServiceHelper.query(SZYSBJMMXB_MAIN, "id,skssqq, skssqz", new QFilter[]{orgFilter, lastDateFilter, templateTypeFilter});
        // Carry-forward restarts each year. For a January–March season, lastStart falls in the
        // prior year, so the list is empty and every source starts from zero cumulative intake.
        List<Map<String, String>> lastSzysbjmmxbData = DateUtils.getYearOfDate(startDate) != DateUtils.getYearOfDate(lastStart) ? new ArrayList<Map<String, String>>(0) : SzysTaxDetailService.getSzysList(lastSzysbjmmxb);
        // One-based row number shared by all indexed keys of a source. The second source writes
        // keys such as "szyssbjmmxb#2#sm".
        int index = 1;
        for (DynamicObject obj : waterSourceCollection) {
            Map<String, String> map = new HashMap<>(16);
            String qsxkzblqk = obj.getString("qsxkzblqk");
            // Plain keys sit beside the indexed ones. queryJsmx later matches rows by the plain
            // "sybh" and reads "sqljqysl".
            map.put("qsxkzblqk", qsxkzblqk);
            map.put("wblqsxkabzslbsjs", obj.getString("wblqsxkabzslbsjs"));
            String sybh = obj.getString("number");
            map.put("sybh", sybh);
            //将取数信息跟取水规则进行匹配
            for (DraftFetchResultDto tempRow : draftFetchResults) {
                List<RuleFetchCellSummaryDto> ruleFetchCellSummaryDto = tempRow.getRuleFetchCellSummaryDto();
                Set<String> ruleIds = ruleFetchCellSummaryDto.stream().map(RuleFetchCellSummaryDto::getRuleId).collect(Collectors.toSet());
                DynamicObject[] rules = getRuleDetailsByIdAndNum(ruleIds, sybh);
                if (!EmptyCheckUtils.isEmpty(rules)) {
                    DynamicObject temp = null;
                    // When several rules match, the first one with a non-empty taxdeduction wins.
                    // If none has one, temp stays null, and this result adds no amounts for the
                    // source.
                    if (rules.length != 1) {
                        for (DynamicObject rule : rules) {
                            if (!EmptyCheckUtils.isEmpty(rule.getDynamicObject("taxdeduction"))) {
                                temp = rule;
                                break;
                            }
                        }
                    } else {
                        temp = rules[0];
                    }
                    // Copies only the chosen rule's cells, keyed by report item. A later engine
                    // result with the same report item overwrites an earlier value.
                    for (RuleFetchCellSummaryDto row : ruleFetchCellSummaryDto) {
                        if (temp != null && String.valueOf(temp.getPkValue()).equals(row.getRuleId())) {
                            map.put(row.getReportItem(), String.valueOf(row.getAmount()));
                        }
                    }
                    DynamicObject taxdeduction = temp == null ? null : temp.getDynamicObject("taxdeduction");
                    if (taxdeduction != null) {
                        // Records the chosen rule's taxdeduction primary key in the indexed
                        // jmzcdmjmc column.
                        map.put(this.getTaxDetailNewKey("jmzcdmjmc", index), String.valueOf(taxdeduction.getPkValue()));
                    }
                }
            }
            map.put(this.getTaxDetailNewKey("sybh", index), sybh); //水源编号
            map.put(this.getTaxDetailNewKey("qsxkzblqk", index), qsxkzblqk);
            map.put(this.getTaxDetailNewKey("sm", index), sylxMapping.get(obj.getString("sylx"))); //水目
            // Takes the qyshy project name when present, otherwise the tsyslb project name; both
            // are aliases selected in globalDynrowQuery.
            map.put(this.getTaxDetailNewKey("zm", index), obj.get("qyshy") != null ? obj.getString("qyshy") : obj.getString("tsyslb")); //子目
            map.put(this.getTaxDetailNewKey("hlshl", index), obj.getString("hlshl")); //回灌水率
            map.put(this.getTaxDetailNewKey("syse", index), obj.getString("syse")); //适用税额
            //按水源编号匹配上期申报数据
            BigDecimal sqljqysl = BigDecimal.ZERO;
            // Finds the previous declaration row whose "#sybh" value equals this source number;
            // when several rows match, the first one is used.
            Map<String, String> lastSzysbjmmxbDataMap = lastSzysbjmmxbData.stream().filter(e -> {
                        String sybh1 = SzysTaxDetailService.getDataByMatchKey(e, "#sybh");
                        return sybh.equals(sybh1);
                    }
            ).findFirst().orElse(null);
            if (lastSzysbjmmxbDataMap != null) {
                String lastBqsjqyslfdl = SzysTaxDetailService.getDataByMatchKey(lastSzysbjmmxbDataMap, "#bqsjqyslfdl");
                // Blank previous values count as zero, while non-numeric text would make new
                // BigDecimal throw.
                if (StringUtil.isBlank(lastBqsjqyslfdl)) {
                    lastBqsjqyslfdl = "0";
                }
                String lastSqljqysl = SzysTaxDetailService.getDataByMatchKey(lastSzysbjmmxbDataMap, "#sqljqysl");
                if (StringUtil.isBlank(lastSqljqysl)) {
                    lastSqljqysl = "0";
                }
                //当期累计取水量=上期本期取水量反对录+上期累计取水量
                sqljqysl = new BigDecimal(lastBqsjqyslfdl).add(new BigDecimal(lastSqljqysl));
            }
            // Written under the plain key for queryJsmx and under the indexed key for the table
            // cell.
            map.put("sqljqysl", sqljqysl.toString());
            map.put(this.getTaxDetailNewKey("sqljqysl", index), sqljqysl.toString());
            map.put("nxkqsl", obj.getString("nxkqsl"));
            list.add(map);
            index++;
        }
        return list;
    }

    /**
     * 超计划加征计算明细
     */
    public List<Map<String, String>> queryJsmx(BussinessParamsVo bussinessParamsVo, List<Map<String, String>> jmmxbList, DynamicObjectCollection waterSourceCollection) {
        List<Map<String, String>> jsmxList = new ArrayList<>(16);
        // sbbid must be present and numeric, or Long.parseLong in the loop throws.
        String sbbid = String.valueOf(bussinessParamsVo.getExtendParams().get("sbbid"));
        //当前申报周期的开始时间
        Date skssqq = bussinessParamsVo.getStartDate();
        //当前申报周期的结束时间
        Date skssqz = bussinessParamsVo.getEndDate();
        //征收机关所在行政区划
        List<Long> taxorganaddressList = waterSourceCollection.stream().map(e -> e.getLong("taxorganaddress")).collect(Collectors.toList());
        //查当期超计划取水征收倍数配置
        //上下级机关关系
        Map<String, String> parentMap = new HashMap<>(16);
        Map<String, DynamicObject> cjhqszsbspzObjMap = querySzysCjhqszsbspz(skssqq, skssqz, taxorganaddressList, parentMap);
        // Without any active configuration, the calculation table gets no rows at all.
        if (cjhqszsbspzObjMap == null || cjhqszsbspzObjMap.isEmpty()) {
            logger.error("超计划取水征收倍数配置为空");
            return new ArrayList<>(0);
        }
        for (DynamicObject object : waterSourceCollection) {
            String taxorganaddress = object.getString("taxorganaddress");
            //查取税务机关最新上下级查询的配置
            DynamicObject cjhqszsbspzObj = this.getCurrentCjhqszsbspz(cjhqszsbspzObjMap, parentMap, taxorganaddress);
            // Sources with no configuration anywhere up their division chain produce no
            // calculation rows.
            if (null == cjhqszsbspzObj) {
                continue;
            }
            //累计取水量(上期累计加计算的本期)
            BigDecimal sqljqsl = BigDecimal.ZERO;
            //本期取水量
            BigDecimal bqqsl = BigDecimal.ZERO;
            //获取水源编号
            String sybh = object.getString("number");
            // Matches the detail row through its plain "sybh" key; without a match, cumulative
            // intake stays zero.
            Map<String, String> jmmxMap = jmmxbList.stream().filter(e -> e.get("sybh").equals(sybh)).findFirst().orElse(null);
            if (jmmxMap != null) {
                sqljqsl = new BigDecimal(jmmxMap.getOrDefault("sqljqysl", "0"));
            }
            DynamicObjectCollection collection = cjhqszsbspzObj.getDynamicObjectCollection("entryentity");
            jsmxList.addAll(calculateWaterResourceDetails(Long.parseLong(sbbid), sybh, object, collection, sqljqsl, bqqsl));
        }
        return jsmxList;
    }

    /**
     * Recursively climbs the division tree until a configured area is found. Example: if county 35
     * has no configuration and parentMap holds 35→20, the configuration of division 20 is used.
     * The walk stops with null at a division with no recorded parent, or one recorded as its own
     * parent.
     */
    private DynamicObject getCurrentCjhqszsbspz(Map<String, DynamicObject> cjhqszsbspzObjMap, Map<String, String> parentMap, String taxorganaddress) {
        DynamicObject cjhqszsbspzObj = cjhqszsbspzObjMap.get(taxorganaddress);
        if (cjhqszsbspzObj != null) {
            return cjhqszsbspzObj;
        }
        String parent = parentMap.get(taxorganaddress);
        if (StringUtil.isBlank(parent) || taxorganaddress.equals(parent)) {
            return null;
        }
        return this.getCurrentCjhqszsbspz(cjhqszsbspzObjMap, parentMap, parent);
    }

    /**
     * 查询动态表
     */
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        // Returns null; rows of this plugin come from globalDynrowQuery instead.
        return null;
    }

    @Override
    public List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo bussinessParamsVo) {
        String orgId = bussinessParamsVo.getOrgId();
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        List<DynamicRowModel> list = new ArrayList<>(16);
        // 只需要查询有效的
        QFilter statusFilter = new QFilter("enable", "=", true);
        // 取水时间在取数期间内水源
        QFilter startDateFilter = new QFilter("syyxqq", "<=", startDate).or(new QFilter("syyxqq", "is null", null));
        QFilter endDateFilter = new QFilter("syyxqz", ">=", endDate).or(new QFilter("syyxqz", "is null", null));
        // 查询当前组织是否存在此取水项目数据
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
        // Ordered by number, which fixes the row index each source receives in querySbjmmxList.
        DynamicObjectCollection waterSourceCollection = QueryServiceHelper.query(SZYJCXX,
                "number,sylx,hlshl,qyshy.projectname as qyshy,tsyslb.projectname as tsyslb,syse," +
                        "qsxkzblqk,njhqsl,wblqsxkabzslbsjs,nxkqsl,taxauthority.taxorganaddress as taxorganaddress,sycjhljjz",
                new QFilter[]{orgFilter, statusFilter, startDateFilter, endDateFilter}, "number");
        // With no sources, neither table model is returned.
        if (CollectionUtils.isEmpty(waterSourceCollection)) {
            return list;
        }
        // Built before the calculation model because queryJsmx depends on these rows.
        List<Map<String, String>> sbjmmxList = querySbjmmxList(bussinessParamsVo, waterSourceCollection);
        DynamicRowModel sbjmmxModel = new DynamicRowModel();
        sbjmmxModel.setDynRowNo(SZYJCXX_DYN_ROW_NUMBER + "#1");
        sbjmmxModel.setRowList(sbjmmxList);
        // 计算明细
        DynamicRowModel jsmxModel = new DynamicRowModel();
        jsmxModel.setDynRowNo(JSMX_ROW_NUM + "#1");
        jsmxModel.setRowList(queryJsmx(bussinessParamsVo, sbjmmxList, waterSourceCollection));
        list.add(sbjmmxModel);
        list.add(jsmxModel);
        return list;
    }


    private String getTaxDetailNewKey(String colNumber, int index) {
        // Example: ("sm", 2) yields "szyssbjmmxb#2#sm".
        return String.format(SZYJCXX_DYN_ROW_NUMBER + "#%s#" + colNumber, index);
    }

    /**
     * Unknown taxLimit values return the input unchanged, or its month-end form when isEndDate is
     * true.
     */
    private Date getLastPeriodDateByTaxLimit(Date date, String taxLimit, boolean isEndDate) {
        Date newDate = date;
        if ("month".equals(taxLimit)) {
            newDate = DateUtils.addMonth(date, -1);
        } else if ("season".equals(taxLimit)) {
            newDate = DateUtils.addMonth(date, -3);
        } else if ("halfyear".equals(taxLimit)) {
            newDate = DateUtils.addMonth(date, -6);
        } else if ("year".equals(taxLimit)) {
            newDate = DateUtils.addMonth(date, -12);
        }
        if (isEndDate) {
            newDate = DateUtils.getLastDateOfMonth2(newDate);
        }
        return newDate;
    }

    /**
     * 计算用水量明细（根据规则动态对应关系匹配、超计划倍数匹配，计算水源取水量）
     *
     * @param sbbid           申报表id
     * @param sybh            水源编号
     * @param taxsource       水源数据
     * @param entryentity     超计划加征比例
     * @param sqljqsl         累计取数量
     * @param bqqsl           本期取数量
     */
    public static List<Map<String, String>> calculateWaterResourceDetails(Long sbbid, String sybh, DynamicObject taxsource, DynamicObjectCollection entryentity, BigDecimal sqljqsl, BigDecimal bqqsl) {
        BigDecimal sysl = taxsource.getBigDecimal("syse"); // 适用税额
        BigDecimal wblqszjs = taxsource.getBigDecimal("wblqsxkabzslbsjs"); // 未办理取水许可计算增加
        BigDecimal hlshl = taxsource.getBigDecimal("hlshl"); //回灌水率
        boolean sycjhljjz = taxsource.getBoolean("sycjhljjz");
        // Compares by value, so a recharge rate of 0.00 still counts as zero.
        Boolean zeroHlshl = (BigDecimal.ZERO.compareTo(hlshl) == 0);
        List<Map<String, String>> details = new ArrayList<>();
        // When qsxkzblqk is "0" or the recharge rate is non-zero, tiering is skipped. A single row
        // is returned with bounds 0–0 and multiplier 1, and its amount is syse × wblqsxkabzslbsjs
        // × bqqsl at scale 2.
        if ("0".equals(taxsource.getString("qsxkzblqk")) || !zeroHlshl) {
            Map<String, String> map = new HashMap<>(16);
            map.put("sybh", sybh);//水源编号
            map.put("jsmx#sybh", sybh);//水源编号
            map.put("jsmx#sbbid", String.valueOf(sbbid));//申报表id
            map.put("jsmx#qslqjxx", "0");//取水量区间下限
            map.put("jsmx#qslqjsx", "0");//取水量区间上限
            map.put("jsmx#sybs", "1");//水源倍数
            map.put("jsmx#syse", sysl.toString());//适用税额
            map.put("jsmx#wblqsxkabzslbsjs", wblqszjs.toString());//未办理取水许可计算增加
            map.put("jsmx#bqqsqgjl", bqqsl.toString());//本期取数区间部分量
            map.put("jsmx#gqjse", BigDecimalUtil.setScale(sysl.multiply(wblqszjs).multiply(bqqsl), 2).toString());//根据公式计算得出
            details.add(map);
            return details;
        }
        // The first band runs from zero to the planned annual intake njhqsl at multiplier 1.
        BigDecimal qslStart = zero;
        BigDecimal jhnqsl = taxsource.getBigDecimal("njhqsl");
        // Cumulative intake at the end of this period; each band's share is its overlap with the
        // span from sqljqsl to this value.
        BigDecimal bqljqsl = BigDecimalUtil.addObject(sqljqsl, bqqsl);
        BigDecimal qslEnd = jhnqsl;

        BigDecimal bqqsqgjl = calBqqsqgjl(qslStart, qslEnd, sqljqsl, bqljqsl);
        BigDecimal bl = BigDecimal.ONE;

        details.add(createDetailRow(sbbid, sybh, qslStart, qslEnd, sysl, bl, wblqszjs, bqqsqgjl));

        // Each configuration entry adds a band from the previous upper bound to njhqsl × (1 +
        // overwaterratio). Example: njhqsl 1000 with ratios 0.2 and 0.4 gives bands 0–1000,
        // 1000–1200 and 1200–1400, then an open band from 1400. The entries are assumed to come in
        // increasing ratio order.
        if (sycjhljjz) {
            for (DynamicObject entry : entryentity) {
                BigDecimal cjhbbs1 = entry.getBigDecimal("overlevyratio1");
                BigDecimal qslcjhbl = entry.getBigDecimal("overwaterratio");
                // The band row records overlevyratio1. Meanwhile bl keeps overlevyratio2, so the
                // last entry's value becomes the final open band's multiplier; with no entries it
                // stays 1.
                bl = entry.getBigDecimal("overlevyratio2");

                qslStart = qslEnd;
                qslEnd = BigDecimalUtil.addObject(jhnqsl.multiply(qslcjhbl), jhnqsl);

                bqqsqgjl = calBqqsqgjl(qslStart, qslEnd, sqljqsl, bqljqsl);
                details.add(createDetailRow(sbbid, sybh, qslStart, qslEnd, sysl, cjhbbs1, wblqszjs, bqqsqgjl));
            }
        }

        // The final band is open-ended through max, but its row shows an upper bound of zero.
        bqqsqgjl = calBqqsqgjl(qslEnd, max, sqljqsl, bqljqsl);
        details.add(createDetailRow(sbbid, sybh, qslEnd, zero, sysl, bl, wblqszjs, bqqsqgjl));
        return details;
    }


    /**
     * 计算本期取数区间部分量方法
     * 假设说(起始累计取数量和结束累计取数量)在(起始取数量区间和结束取数量区间)之间，那么本期取水量区间块的取数量区间部分量为(本期累计取数量-累计起始取数量)。
     * 假设说(起始取数量区间小于起始累计取数量，结束取数量区间等于或大于本期累计取数量)，那么本期取水量区间块的取数量区间部分量为(本期取数量)。
     * 假设说(起始取数量区间小于起始累计取数量，且结束取数量区间小于本期累计取数量)，那么本期取水量区间块的取数量区间部分量为(结束取数量区间-起始累计取数量)。
     *
     * @param qslqjxx 取水量区间下限
     * @param qslqjsx 取水量区间上限
     * @param sqljqsl 累计取数量
     * @param bqljqsl 本期累计取数量
     */
    private static BigDecimal calBqqsqgjl(BigDecimal qslqjxx, BigDecimal qslqjsx, BigDecimal sqljqsl, BigDecimal bqljqsl) {
        // Returns the overlap length of the band with the range from sqljqsl to bqljqsl, or zero
        // when they do not meet. Example: cumulative moving from 900 to 1300 gives 100 in band
        // 0–1000, 200 in band 1000–1200 and 100 from 1200 upward, totalling 400.
        if (qslqjsx.compareTo(sqljqsl) >= 0 && qslqjxx.compareTo(bqljqsl) <= 0) {
            BigDecimal start = BigDecimalUtil.max(qslqjxx, sqljqsl);
            BigDecimal end = BigDecimalUtil.min(qslqjsx, bqljqsl);
            return BigDecimalUtil.subtractObject(end, start);
        }
        return zero;
    }


    private static Map<String, String> createDetailRow(Long sbbid, String sybh, BigDecimal qslqjxx, BigDecimal qslqjsx, BigDecimal sysl, BigDecimal bl, BigDecimal wblbsjs, BigDecimal bqqsqgjl) {
        Map<String, String> detail = new HashMap<>(16);
        detail.put("sybh", sybh);
        detail.put("jsmx#sybh", sybh);
        detail.put("jsmx#sbbid", String.valueOf(sbbid));
        detail.put("jsmx#qslqjxx", qslqjxx.toString());
        detail.put("jsmx#qslqjsx", qslqjsx.toString());
        detail.put("jsmx#syse", sysl.toString());
        detail.put("jsmx#sybs", bl.toString());
        detail.put("jsmx#wblqsxkabzslbsjs", wblbsjs.toString());
        detail.put("jsmx#bqqsqgjl", bqqsqgjl.toString());
        // bqqsqgjl 本期取数量区间部分量
        BigDecimal value = BigDecimalUtil.setScale(sysl.multiply(wblbsjs).multiply(bqqsqgjl), 2);
        detail.put("jsmx#gqjse", value.toString());
        return detail;
    }


    /**
     * 查询超计划取水征收倍数配置
     */
    public Map<String, DynamicObject> querySzysCjhqszsbspz(Date skssqq, Date skssqz, List<Long> taxofficeAdmindivisionId, Map<String, String> parentMap) {
        List<QFilter> list = new ArrayList<>();
        List<String> adminDivisionIds = new ArrayList<>(16);
        // Expands the given divisions with all their ancestors, so a configuration set on a
        // higher-level area can match, and fills parentMap along the way.
        getAdminDivisionIds(adminDivisionIds, taxofficeAdmindivisionId, parentMap);
        list.add(new QFilter("startdate", "<=", skssqq));
        // A configuration must start on or before the period start and end on or after the period
        // end, or have no end date.
        list.add(new QFilter("enddate", ">=", skssqz).or(new QFilter("enddate", "=", null)));
        list.add(new QFilter("enable", "=", "1"));
        list.add(new QFilter("area", "in", adminDivisionIds));
        Map<Object, DynamicObject> objectCollection = BusinessDataServiceHelper.loadFromCache("tpo_szys_overplan", list.toArray(new QFilter[0]));
        List<DynamicObject> szysCjhqszsbspz = new ArrayList<>(objectCollection.values());
        // Returns null rather than an empty map; queryJsmx treats both the same way.
        if (CollectionUtils.isEmpty(szysCjhqszsbspz)) {
            return null;
        }
        // Keyed by area for lookup by taxorganaddress. Two active configurations for the same area
        // make Collectors.toMap throw IllegalStateException.
        Map<String, DynamicObject> szysCjhqszsbspzMap = szysCjhqszsbspz.stream().collect(Collectors.toMap(e -> e.getString("area"), e -> e));
        return szysCjhqszsbspzMap;
    }

    /**
     * 获取所有行政区划的id包括上级行政区划
     *
     * @param ids
     * @param idList
     */
    public void getAdminDivisionIds(List<String> ids, List<Long> idList, Map<String, String> parentMap) {
        // Walks upward one level per call. Example: [35] at level 3 with parent 20 adds 35 and 20
        // and maps 35→20, then recurses on [20]. That call adds 1 and maps 20→1, and the walk
        // stops at level-1 division 1.
        DynamicObjectCollection obj = getAdminDivision(idList);
        if (obj == null) {
            return;
        }
        List<Long> idListNew = new ArrayList<>(16);
        for (DynamicObject d : obj) {
            String id = d.getString("id");
            ids.add(id);
            int level = d.getInt("level");
            // Only divisions at level 2 or deeper have a parent followed; lower levels end the
            // chain.
            if (level >= 2) {
                Long parent = d.getLong("parent");
                //添加父行政
                if (parent == null || ids.contains(String.valueOf(parent))) {
                    if (parent != null) {
                        parentMap.put(id, String.valueOf(parent));
                    }
                    continue;
                }
                idListNew.add(parent);
                // Added here and again when its own row is processed in the next call, so ids can
                // hold duplicates; the "in" filter only uses them as a set.
                ids.add(String.valueOf(parent));
                parentMap.put(id, String.valueOf(parent));
            }
        }
        if (CollectionUtils.isEmpty(idListNew)) {
            return;
        }
        getAdminDivisionIds(ids, idListNew, parentMap);
    }

    private DynamicObjectCollection getAdminDivision(List<Long> idList) {
        QFilter filter = new QFilter("id", "in", idList);
        DynamicObjectCollection dyns = QueryServiceHelper.query("bd_admindivision", "id,level,parent", new QFilter[]{filter});
        // Returns null instead of an empty collection, which ends the recursion in
        // getAdminDivisionIds.
        if (!CollectionUtils.isEmpty(dyns)) {
            return dyns;
        }
        return null;
    }

    /**
     * Maps each division id to the first entry of its path-name list, or "" when the list is null.
     * A failed or empty lookup yields an empty map.
     */
    public static Map<Long, String> dealprovinceMap(List<Long> admindivisionIds) {
        Map<Long, List<String>> locationMap = new HashMap<>();
        Map<Long, String> provinceMap = new HashMap<>();
        TaxResult<Map> taxResult = AdminDivisionDataServiceHelper.getPathNameByIds(admindivisionIds);
        if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            locationMap = taxResult.getData();
            locationMap.forEach((key, value) -> {
                String s = provinceMap.put(key, value != null ? value.get(0) : "");
            });
        }
        return provinceMap;
    }

    /**
     * 通过规则取数引擎获取取数结果并保存。
     *
     * @param bussinessParamsVo 取数参数
     */
    private List<DraftFetchResultDto> getDataByEngine(BussinessParamsVo bussinessParamsVo, DynamicObjectCollection waterSourceCollection) {
        //组织
        String orgid = bussinessParamsVo.getOrgId();
        Long orgId = Long.parseLong(orgid);
        Date skssqq = bussinessParamsVo.getStartDate();
        Date skssqz = bussinessParamsVo.getEndDate();

        // 页面传参
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        // Direct casts require these parameters to have exactly these types, or ClassCastException
        // is thrown before the try block.
        Long draftId = (Long) extendParams.get("sbbid");
        Long templateId = (Long) extendParams.get("templateId");
        String templateType = (String) extendParams.get("templateType");
        //草稿取数目的
        String draftPurpose = (String) extendParams.getOrDefault("draftpurpose", "sjjt");
        Map<String, String> identityColumnMap = (Map<String, String>) extendParams.get("identityColumnMap");

        //是否按维度计提
        String isdimprovision = (String) extendParams.get("isdimprovision");
        //计提维度
        String provisiondimension = (String) extendParams.get("provisiondimension");

        //规则取数主参数
        RuleFetchMainDto ruleFetchMain = new RuleFetchMainDto();
        ruleFetchMain.setOrgId(orgId);
        ruleFetchMain.setSkssqq(skssqq);
        ruleFetchMain.setSkssqz(skssqz);
        ruleFetchMain.setPurpose(draftPurpose);
        // 企业信息主体-模板ID
        ruleFetchMain.setTemplateId(templateId);
        ruleFetchMain.setDraftId(draftId);
        ruleFetchMain.setDynamicRowCal(true);
        ruleFetchMain.setNewVersion(true);
        ruleFetchMain.setCustomEvent(bussinessParamsVo.getExtendParams().getOrDefault("customEvent", "").toString());

        // 取数引擎动态行参数
        DraftDynamicRowDto draftDynamicRowDTO = new DraftDynamicRowDto();

        //草稿缓存参数
        draftDynamicRowDTO.setDraftPurpose(draftPurpose);
        draftDynamicRowDTO.setOrgId(orgId);
        draftDynamicRowDTO.setStartDate(skssqq);
        draftDynamicRowDTO.setEndDate(skssqz);
        draftDynamicRowDTO.setTemplateType(templateType);
        draftDynamicRowDTO.setTemplateId(templateId);
        draftDynamicRowDTO.setTaxType("022");
        draftDynamicRowDTO.setDataStatus(DraftDynamicRowDto.TEMPORARY);

        //动态行上带出的数据
        draftDynamicRowDTO.setWaterSourceInfo(waterSourceCollection);

        //重新取数时加载已保存的取数结果
        if ("regetdata".equals(ruleFetchMain.getCustomEvent())) {
            RuleFetchMainDto queryAllMainDataFromDb = ruleFetchService.queryAllMainDataFromDb(ruleFetchMain);
            if (queryAllMainDataFromDb != null) {
                draftDynamicRowDTO.setFetchCellSummaryList(queryAllMainDataFromDb.getRuleFetchCellSummaryList());
            }
        }

        //对应规则返回数据
        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = new ArrayList<>(64);
        //对应规则返回数据新
        List<DraftFetchResultDto> draftFetchResults = new ArrayList<>();
        // Without an org or period bounds, nothing is fetched or saved and an empty list is
        // returned.
        if (!kd.taxc.bdtaxr.common.util.string.StringUtil.isNotBlank(orgid) || null == skssqq || null == skssqz) {
            return draftFetchResults;
        }
        try {
            //转调TCRET,策略取数规则
            TcretStrategy strategy = StrategyEnum.getByTaxPayerType("tcret_szysjtdg").getStrategy();
            TcretDraftEngineModel draftEngineModel = new TcretDraftEngineModel(orgid, DateUtils.format(skssqq), DateUtils.format(skssqz), draftDynamicRowDTO);
            draftEngineModel.getCustom().put("identityColumnMap", identityColumnMap);

            //是否按维度计提
            draftEngineModel.getCustom().put("isdimprovision", isdimprovision);
            //计提维度
            draftEngineModel.getCustom().put("provisiondimension", provisiondimension);

            draftFetchResults = strategy.executeRuleFetch(RequestContext.getOrCreate(), draftEngineModel);

            // Flattens all results' cell summaries into one list so they can be saved together.
            if (null != draftFetchResults && !draftFetchResults.isEmpty()) {
                for (DraftFetchResultDto draftFetchResult : draftFetchResults) {
                    ruleFetchCellSummaryList.addAll(draftFetchResult.getRuleFetchCellSummaryDto());
                }
            }

            //保存取数结果
            ruleFetchMain.setRuleFetchCellSummaryList(ruleFetchCellSummaryList);
            this.callRuleFetchAddDataService(ruleFetchMain);
        } catch (Exception e) {
            // Exceptions are only logged. The caller gets whatever results were assigned before
            // the failure, which is the empty list if executeRuleFetch itself failed.
            logger.error("tcretDynrowQueryException:%s", e);
        }
        return draftFetchResults;
    }

    protected long callRuleFetchAddDataService(RuleFetchMainDto ruleFetchMainDto) {
        long startTime = System.currentTimeMillis();
        RuleFetchMainDto finalRuleFetchMainDto = ruleFetchMainDto;
        long result = 0L;
        try {
            logger.info("tcret callRuleFetchAddDataService > begin[time = {}ms,org = {}]", (System.currentTimeMillis() - startTime), ruleFetchMainDto.getOrgId());
            // A re-fetch merges the new summaries with data already stored; otherwise the results
            // are saved first. Both paths then call addCellData.
            if ("regetdata".equals(ruleFetchMainDto.getCustomEvent())) {
                logger.info("tcret callRuleFetchAddDataService > regetdata begin");
                RuleFetchMainDto queryAllMainDataFromDb = ruleFetchService.queryAllMainDataFromDb(ruleFetchMainDto);
                finalRuleFetchMainDto = ruleFetchService.mergeData(ruleFetchMainDto, queryAllMainDataFromDb);
            } else {
                //保存取数结果
                ruleFetchService.saveFetchResult(ruleFetchMainDto, true);
            }
            result = ruleFetchService.addCellData(finalRuleFetchMainDto);
            logger.info("tcret callRuleFetchAddDataService > end [time = {}ms,org = {}]", (System.currentTimeMillis() - startTime), ruleFetchMainDto.getOrgId());
        } catch (Exception e) {
            logger.error("tcret callRuleFetchAddDataService=" + e.getMessage(), e);
        }
        // Returns addCellData's value, or 0 when any step threw.
        return result;
    }

    private DynamicObject[] getRuleDetailsByIdAndNum(Set<String> ruleIds, String number) {
        List<Long> list = new ArrayList<>();
        // Rule ids must be numeric strings, or Long.valueOf throws.
        ruleIds.forEach(t -> list.add(Long.valueOf(t)));
        QFilter qFilter = new QFilter("id", "in", list);
        // Narrows the rules to those whose tax source number equals the given source number.
        qFilter.and("taxsource.number", "=", number);
        DynamicObject[] rules = BusinessDataServiceHelper.load("tcret_szys_rule",
                "number,taxsource,taxdeduction", qFilter.toArray());
        return rules;
    }
}
