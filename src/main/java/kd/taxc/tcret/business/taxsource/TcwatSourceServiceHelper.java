/*
 * Computes a water resource tax source's payable tax for the accrual draft. calculateYnseForA
 * loads the full source and builds the intake bands through getBands, which may look up an
 * over-plan configuration via findOverplan and getAreaPath. It then sums the tax on this period's
 * share of each band. The form B path is getZszmConfig followed by calculateYnseForB. Lookups go
 * through the platform cache or single queries, and no state is kept between calls.
 */
package kd.taxc.tcret.business.taxsource;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

/**
 * 水资源税税源服务：计提底稿按税源计算应纳税额。
 * <ul>
 * <li>A（水资源税纳税申报表A）: applicable tax (sysl) × quantity. For a source with a water permit
 * (qsxkzt "1"), a positive annual plan (njhqsl) and no recharge rate (hlshl), the year's cumulative
 * intake is split into bands as the declaration does (SzysJmmxsbbFetchDataPlugin): up to the plan
 * at 1×, then, when over-plan levy applies (sycjhljjz), one band per over-plan step of the
 * tpo_szys_overplan configuration of the tax office's area (plan × (1 + overwaterratio), at
 * overlevyratio1), and above the last step at the last overlevyratio2. This period's intake is the
 * part of [sqljqsl, sqljqsl + bqqsl] falling in each band, taxed at sysl × the band's multiple.
 * The unpermitted-intake multiple (wblqsxkabzslbsjs), when positive, multiplies every band.</li>
 * <li>B: the sub-item's unit tax (entryentity1.taxamount) × quantity.</li>
 * </ul>
 * Amounts are rounded half up to 2 places; missing quantities count as zero.
 */
public class TcwatSourceServiceHelper {

    private static final String OVERPLAN = "tpo_szys_overplan";
    private static final String ADMIN_DIVISION = "bd_admindivision";
    private static final String TAX_ORGAN = "bastax_taxorgan";
    /**
     * Guards the walk up the administrative divisions against a cycle in the data.
     */
    private static final int MAX_DIVISION_DEPTH = 20;

    private TcwatSourceServiceHelper() {
    }

    /**
     * 按申报表A计算应纳税额
     *
     * @param taxsource 水资源税源
     * @param sqljqsl   上期累计取水量
     * @param bqqsl     本期取水量
     * @return 应纳税额（2位小数）
     */
    public static BigDecimal calculateYnseForA(DynamicObject taxsource, BigDecimal sqljqsl, BigDecimal bqqsl) {
        BigDecimal current = BigDecimalUtil.toBigDecimal(bqqsl);
        // A zero or null bqqsl returns 0.00 before the source is loaded.
        if (taxsource == null || current.signum() == 0) {
            return BigDecimal.ZERO.setScale(2);
        }
        DynamicObject source = loadFull(taxsource);
        BigDecimal sysl = decimal(source, "sysl");
        BigDecimal unpermittedMultiple = decimal(source, "wblqsxkabzslbsjs");
        // Folding the multiple into the unit tax applies it to every band; a zero or negative
        // multiple leaves sysl unchanged.
        BigDecimal unitTax = unpermittedMultiple.signum() > 0 ? sysl.multiply(unpermittedMultiple) : sysl;

        BigDecimal plan = decimal(source, "njhqsl");
        // Fields the source type lacks read as zero or null. So a missing qsxkzt or njhqsl falls
        // back to the flat rate, and a missing hlshl does not block banding.
        boolean banded = "1".equals(text(source, "qsxkzt")) && plan.signum() > 0 && decimal(source, "hlshl").signum() == 0;
        if (!banded) {
            // A negative bqqsl gives a negative amount here, whereas on the banded path every
            // overlap is then empty and the result is 0.00.
            return unitTax.multiply(current).setScale(2, RoundingMode.HALF_UP);
        }
        BigDecimal from = BigDecimalUtil.toBigDecimal(sqljqsl);
        BigDecimal to = from.add(current);
        BigDecimal ynse = BigDecimal.ZERO;
        // Example: plan 1000 with steps at overwaterratio 0.2 (overlevyratio1 2) and 0.4
        // (overlevyratio1 3, overlevyratio2 4) gives bands 0-1000 at 1, 1000-1200 at 2, 1200-1400
        // at 3 and 1400 up at 4. With sqljqsl 900, bqqsl 400 and unit tax 0.5, the shares are 100,
        // 200, 100 and 0, so the tax is 0.5 × (100 + 400 + 300) = 400.00.
        for (BigDecimal[] band : getBands(source, plan)) {
            BigDecimal quantity = overlap(band[0], band[1], from, to);
            if (quantity.signum() != 0) {
                // Band amounts stay unrounded; the sum is rounded once at the end.
                ynse = ynse.add(unitTax.multiply(band[2]).multiply(quantity));
            }
        }
        return ynse.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * 取税源上某征收子目的税额配置
     *
     * @param zszm      征收子目
     * @param taxsource 水资源税源
     * @return 税源 entryentity1 中该子目的行（含 taxamount）；没有时为 null
     */
    public static DynamicObject getZszmConfig(DynamicObject zszm, DynamicObject taxsource) {
        if (zszm == null || taxsource == null) {
            return null;
        }
        Object zszmId = zszm.getPkValue();
        // The full source is needed because entryentity1 may be absent from a partial F7 value.
        DynamicObject source = loadFull(taxsource);
        for (DynamicObject row : source.getDynamicObjectCollection("entryentity1")) {
            DynamicObject rowZszm = row.getDynamicObject("zszm");
            // Primary keys are compared as text so that ids held as different number types still
            // match; the first matching row wins.
            if (rowZszm != null && zszmId != null && String.valueOf(zszmId).equals(String.valueOf(rowZszm.getPkValue()))) {
                return row;
            }
        }
        return null;
    }

    /**
     * 按申报表B计算应纳税额：子目税额 × 本期取用量
     *
     * @param zszmConfig 征收子目税额配置（getZszmConfig 的结果）
     * @param bqqsl      本期取用量
     * @return 应纳税额（2位小数）；没有配置时为 0
     */
    public static BigDecimal calculateYnseForB(DynamicObject zszmConfig, BigDecimal bqqsl) {
        if (zszmConfig == null) {
            return BigDecimal.ZERO.setScale(2);
        }
        // Rounding to 2 places half up is requested from multiplyObject.
        return BigDecimalUtil.multiplyObject(zszmConfig.getBigDecimal("taxamount"), bqqsl, 2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Bands as {start, end (null = open), multiple}: the plan at 1×, the over-plan steps, and the
     * open top band. Without over-plan levy, or without a configuration for the area, everything
     * above the plan is at 1×.
     */
    private static List<BigDecimal[]> getBands(DynamicObject source, BigDecimal plan) {
        List<BigDecimal[]> bands = new ArrayList<>();
        // The first band is always 0 to plan at 1×, so when no step is added the top band starts
        // at plan.
        bands.add(new BigDecimal[]{BigDecimal.ZERO, plan, BigDecimal.ONE});
        BigDecimal start = plan;
        BigDecimal topMultiple = BigDecimal.ONE;
        if (source.getBoolean("sycjhljjz")) {
            DynamicObject overplan = findOverplan(source);
            if (overplan != null) {
                List<DynamicObject> steps = new ArrayList<>(overplan.getDynamicObjectCollection("entryentity"));
                // Sorting by ratio keeps the bands contiguous and ascending, whatever order the
                // rows are stored in.
                steps.sort(Comparator.comparing(s -> s.getBigDecimal("overwaterratio")));
                for (DynamicObject step : steps) {
                    // Example: plan 1000 and ratio 0.2 give an end of 1200.
                    BigDecimal end = plan.add(plan.multiply(step.getBigDecimal("overwaterratio")));
                    bands.add(new BigDecimal[]{start, end, step.getBigDecimal("overlevyratio1")});
                    // Overwritten on each step, so the open top band uses overlevyratio2 of the
                    // largest ratio.
                    topMultiple = step.getBigDecimal("overlevyratio2");
                    start = end;
                }
            }
        }
        bands.add(new BigDecimal[]{start, null, topMultiple});
        return bands;
    }

    /**
     * The length of [start, end] inside [from, to]; zero when they do not meet.
     */
    private static BigDecimal overlap(BigDecimal start, BigDecimal end, BigDecimal from, BigDecimal to) {
        // Example: band 1000-1200 against 900-1300 gives 1200 − 1000 = 200. An open band from 1400
        // against the same range gives a negative length, which is returned as 0.
        BigDecimal lower = start.max(from);
        BigDecimal upper = end == null ? to : end.min(to);
        BigDecimal length = upper.subtract(lower);
        return length.signum() > 0 ? length : BigDecimal.ZERO;
    }

    /**
     * The enabled over-plan configuration in force today for the tax office's area: the area's own
     * one, else the nearest one up the administrative divisions. Null without a tax office, an area
     * or a configuration.
     */
    private static DynamicObject findOverplan(DynamicObject source) {
        List<Long> areaIds = getAreaPath(source);
        if (areaIds.isEmpty()) {
            return null;
        }
        // Validity is checked against the current date, not the tax period.
        Date today = new Date();
        QFilter[] filters = new QFilter[]{
                new QFilter("area", "in", areaIds),
                new QFilter("enable", "=", "1"),
                new QFilter("startdate", "<=", today),
                new QFilter("enddate", ">=", today).or(new QFilter("enddate", "is null", null))};
        Map<Object, DynamicObject> configs = BusinessDataServiceHelper.loadFromCache(OVERPLAN, filters);
        // Areas are tried nearest first, so the tax office's own area wins over any ancestor.
        // Among several configurations for one area, the first the map yields is used.
        for (Long areaId : areaIds) {
            for (DynamicObject config : configs.values()) {
                DynamicObject area = config.getDynamicObject("area");
                // The area field may be a loaded reference or a bare id.
                long configArea = area != null ? area.getLong("id") : config.getLong("area");
                if (areaId == configArea) {
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * The tax office's administrative division followed by its ancestors, nearest first.
     */
    private static List<Long> getAreaPath(DynamicObject source) {
        List<Long> path = new ArrayList<>();
        // A source type without taxauthority, or with it empty, yields an empty path and so no
        // over-plan configuration.
        DynamicObject taxOrgan = source.containsProperty("taxauthority") ? source.getDynamicObject("taxauthority") : null;
        if (taxOrgan == null) {
            return path;
        }
        DynamicObject fullTaxOrgan = BusinessDataServiceHelper.loadSingleFromCache(taxOrgan.getPkValue(), TAX_ORGAN);
        // Falls back to the partial tax organ when the cache has none.
        DynamicObject area = (fullTaxOrgan != null ? fullTaxOrgan : taxOrgan).getDynamicObject("taxorganaddress");
        long areaId = area == null ? 0L : area.getLong("id");
        // The walk stops at a 0 id, on an id already seen, or after MAX_DIVISION_DEPTH levels.
        for (int depth = 0; areaId != 0L && !path.contains(areaId) && depth < MAX_DIVISION_DEPTH; depth++) {
            path.add(areaId);
            DynamicObject division = QueryServiceHelper.queryOne(ADMIN_DIVISION, "id,parent.id as parentid",
                    new QFilter[]{new QFilter("id", "=", areaId)});
            // A division with no row gives 0 and ends the walk.
            areaId = division == null ? 0L : division.getLong("parentid");
        }
        return path;
    }

    /**
     * The whole tax source: the F7 value on a form row may hold only some of its fields.
     */
    private static DynamicObject loadFull(DynamicObject taxsource) {
        Object pk = taxsource.getPkValue();
        // An unsaved object has no key to load by and is used as it is.
        if (pk == null) {
            return taxsource;
        }
        // Loaded from the cache by the object's own entity name, so any tax source type works; a
        // cache miss falls back to the object passed in.
        DynamicObject full = BusinessDataServiceHelper.loadSingleFromCache(pk, taxsource.getDataEntityType().getName());
        return full != null ? full : taxsource;
    }

    private static BigDecimal decimal(DynamicObject obj, String field) {
        // An absent field reads as zero, which the banding rules treat as not set.
        return obj.containsProperty(field) ? BigDecimalUtil.toBigDecimal(obj.get(field)) : BigDecimal.ZERO;
    }

    private static String text(DynamicObject obj, String field) {
        return obj.containsProperty(field) ? obj.getString(field) : null;
    }
}
