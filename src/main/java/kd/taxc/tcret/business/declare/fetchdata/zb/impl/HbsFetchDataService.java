/*
 * Builds the environment-protection-tax rows of the main sheet for one declaration. query first
 * looks up the declaration's period, then reads the air/water, solid-waste and noise sources in
 * that order into one merger, so air/water items come before solid waste and noise. add turns each
 * source row into a merger call, choosing the period and dropping jmse where the row has none. zm
 * picks the sub-item text.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;
import kd.taxc.tcret.common.constant.SourceEntityConstant;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;
import kd.taxc.tcret.common.utils.QFilterUtils;

/**
 * 环境保护税取数实现类
 * <p>
 * Reads the environment-tax sources of the declaration (QFilterUtils, editing state, as the
 * tax-detail page HbsTaxDetailFormPlugin filters them): levied air and water rows (islevy "1"),
 * solid waste rows and the noise rows. Each row gives sm = pollutant category, zm = collection
 * sub-item (else the pollutant name), sl = unit tax (dwse), jsyj = pollution equivalents
 * (air/water), emission amount (solid waste) or the noise row's basis, and ynse, jmse (none on
 * noise rows: their entries have no jmse), yjse (bqyjse). The period is that of the declaration's
 * hbsaq item; without one, the month of the row.
 */
public class HbsFetchDataService implements IZbFetchDataService {

    /**
     * Tax-type code that queryPeriod matches against the entries of the declaration main entity.
     */
    private static final String HBS_TAXTYPE = "hbsaq";

    /**
     * Logical entity name, mapped to its editing-state entity before the query.
     */
    private static final String DECLARE_MAIN = "tcret_declare_main";

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        Long sbbid = (Long) bussinessParamsVo.getExtendParams().get("sbbid");
        ZbRowMerger merger = new ZbRowMerger(TcretTaxTypeEnum.TAXTYPE_HBS_AQ.getCategoryName().loadKDString());
        // Fetched once and shared by all three sources. When both ends are null, each row falls
        // back to its own month.
        Date[] period = queryPeriod(sbbid);

        // 大气、水污染物：只取征收的
        DynamicObjectCollection airWater = QueryServiceHelper.query(SourceEntityConstant.ENTITY_HBS_SDQ,
                "month,wrwlb.projectname as sm,wrwzszm.projectname as zszm,wrwmc.projectname as wrwmc,dwse,wrwdls,ynse,jmse,bqyjse",
                new QFilter[]{QFilterUtils.buildQFilter(OperationStatus.EDIT, SourceEntityConstant.ENTITY_HBS_SDQ, sbbid),
                        new QFilter("islevy", "=", "1")}, "month asc");
        for (DynamicObject row : airWater) {
            add(merger, period, row, row.getString("sm"), zm(row), row.getBigDecimal("wrwdls"));
        }

        // 固体废物
        DynamicObjectCollection solid = QueryServiceHelper.query(SourceEntityConstant.ENTITY_HBS_GTFW,
                "month,wrwlb.projectname as sm,wrwzszm.projectname as zszm,wrwmc.name as wrwmc,dwse,wrwpfl,ynse,jmse,bqyjse",
                new QFilter[]{QFilterUtils.buildQFilter(OperationStatus.EDIT, SourceEntityConstant.ENTITY_HBS_GTFW, sbbid)},
                "month asc");
        for (DynamicObject row : solid) {
            add(merger, period, row, row.getString("sm"), zm(row), row.getBigDecimal("wrwpfl"));
        }

        // 噪声：按分录逐行
        DynamicObjectCollection noise = QueryServiceHelper.query(SourceEntityConstant.ENTITY_HBS_ZS,
                "month,entryentity.dwse as dwse,entryentity.jsyj as jsyj,entryentity.ynse as ynse,entryentity.bqyjse as bqyjse",
                new QFilter[]{QFilterUtils.buildQFilter(OperationStatus.EDIT, SourceEntityConstant.ENTITY_HBS_ZS, sbbid)},
                "month asc");
        // The noise query selects no category, so every noise row gets this one localized label as
        // sm and a null zm. Noise rows therefore merge by rate and period only.
        String noiseName = ResManager.loadKDString("噪声", "HbsFetchDataService_0", "taxc-tcret", new Object[0]);
        for (DynamicObject row : noise) {
            add(merger, period, row, noiseName, null, row.getBigDecimal("jsyj"));
        }
        return merger.toList();
    }

    private static void add(ZbRowMerger merger, Date[] period, DynamicObject row, String sm, String zm,
                            BigDecimal jsyj) {
        // The declaration period always wins. A row's month is used only when that period is
        // missing.
        Date start = period[0];
        Date end = period[1];
        Date month = row.getDate("month");
        // A row with no month, when there is also no declaration period, passes null dates. All
        // such rows merge under the same null period.
        if (start == null && month != null) {
            start = DateUtils.getFirstDateOfMonth(month);
            end = DateUtils.getLastDateOfMonth(month);
        }
        // The noise query selects no jmse alias, so containsProperty is false and null is passed.
        // The merger skips a null amount instead of adding it.
        merger.add(sm, zm, row.getBigDecimal("dwse"), start, end, jsyj, row.getBigDecimal("ynse"),
                row.containsProperty("jmse") ? row.getBigDecimal("jmse") : null, row.getBigDecimal("bqyjse"));
    }

    private static String zm(DynamicObject row) {
        // Returns the collection sub-item name when it has text, else the pollutant name. Both
        // come from the query aliases zszm and wrwmc.
        String zszm = row.getString("zszm");
        return StringUtil.isNotBlank(zszm) ? zszm : row.getString("wrwmc");
    }

    /**
     * 申报表环保税申报项目的所属期（编辑中的申报主表），没有时两端都为 null。
     */
    private static Date[] queryPeriod(Long sbbid) {
        String entity = EntityMappingUtils.getEntityName(OperationStatus.EDIT, DECLARE_MAIN);
        DynamicObjectCollection items = QueryServiceHelper.query(entity,
                "entryentity.taxtype as taxtype,entryentity.skssqq as skssqq,entryentity.skssqz as skssqz",
                new QFilter[]{new QFilter("sbbid", "=", sbbid), new QFilter("entryentity.taxtype", "=", HBS_TAXTYPE)});
        // The loop re-checks taxtype and skips entries that have no start date. It returns the
        // first usable start and end pair it finds.
        for (DynamicObject item : items) {
            if (HBS_TAXTYPE.equals(item.getString("taxtype")) && item.getDate("skssqq") != null) {
                return new Date[]{item.getDate("skssqq"), item.getDate("skssqz")};
            }
        }
        return new Date[]{null, null};
    }
}
