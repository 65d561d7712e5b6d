/*
 * Builds the property-tax and urban land-use-tax rows of the main sheet for one declaration. query
 * runs addRows for the by-price and by-rent entities into one merger and for the land-use entity
 * into a second, then joins both lists with property tax first. addRows reads the editing-state
 * rows for the sbbid in two passes: first the ordinary rows, indexed by rowKey, then the relief
 * rows. Each relief row borrows the tax item, rate and period of its matching ordinary row, so its
 * relief is summed onto that row.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import java.util.ArrayList;
import java.util.HashMap;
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
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;

/**
 * 房产税（从价、从租）、城镇土地使用税取数实现类
 * <p>
 * Reads the declaration rows that the fcscj, fcscz and cztdsys engines (or the drafts copied by
 * runDraftEngine) keep in the temporary summary entities for the sbbid:
 * <ul>
 * <li>从价: jsyj = taxbasis, sl = taxrate;</li>
 * <li>从租: jsyj = currental, sl = taxrate;</li>
 * <li>城镇土地使用税: sm = landlevel, jsyj = taxbasis, sl = taxstandard.</li>
 * </ul>
 * ynse = currentpayable and yjse = paidtaxes of the ordinary rows; jmse = currentjmamount of
 * all rows. A small-scale relief row (isxgm) only adds its currentjmamount, to the ordinary row
 * of the same number and period, as AbstractDraftPlugin.setValue folds it.
 */
public class FcsFetchDataService implements IZbFetchDataService {

    private static final String COMMON_FIELDS = "number,isxgm,skssqq,skssqz,currentpayable,currentjmamount,paidtaxes";

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        Long sbbid = (Long) bussinessParamsVo.getExtendParams().get("sbbid");
        List<Map<String, Object>> result = new ArrayList<>(16);
        // 房产税：从价、从租合并在同一个税种名称下
        ZbRowMerger fcs = new ZbRowMerger(TcretTaxTypeEnum.TAXTYPE_FCS_PRICE.getCategoryName().loadKDString());
        // By-price and by-rent rows share a merger, but getSm gives them different sm texts, so
        // they never merge with each other.
        addRows(fcs, FcsTypeEnum.FCS_BY_PRICE, sbbid, "taxbasis", "taxrate");
        addRows(fcs, FcsTypeEnum.FCS_BY_HIRE, sbbid, "currental", "taxrate");
        result.addAll(fcs.toList());
        // 城镇土地使用税
        ZbRowMerger tds = new ZbRowMerger(TcretTaxTypeEnum.TAXTYPE_FCS_TDS.getCategoryName().loadKDString());
        addRows(tds, FcsTypeEnum.TDS, sbbid, "taxbasis", "taxstandard");
        result.addAll(tds.toList());
        return result;
    }

    private void addRows(ZbRowMerger merger, FcsTypeEnum type, Long sbbid, String jsyjField, String slField) {
        String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT, type.getEntityName());
        // landlevel is requested only for the land-use entity, the only case in which getSm reads
        // it.
        String fields = COMMON_FIELDS + "," + jsyjField + "," + slField + (FcsTypeEnum.TDS == type ? ",landlevel" : "");
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, fields,
                new QFilter[]{new QFilter("sbbid", "=", sbbid)}, "skssqq asc");
        // 普通行：按 编号+所属期 记下税目和税率，供小规模减免行归并
        Map<String, DynamicObject> ordinaryRows = new HashMap<>(16);
        for (DynamicObject row : rows) {
            if (row.getBoolean("isxgm")) {
                continue;
            }
            // putIfAbsent keeps the first ordinary row of a number and period. With duplicates, a
            // relief row follows that first row's item and rate.
            ordinaryRows.putIfAbsent(rowKey(row), row);
            merger.add(getSm(type, row), null, row.getBigDecimal(slField), row.getDate("skssqq"), row.getDate("skssqz"),
                    row.getBigDecimal(jsyjField), row.getBigDecimal("currentpayable"),
                    row.getBigDecimal("currentjmamount"), row.getBigDecimal("paidtaxes"));
        }
        // The second pass runs only after the map is complete, so a relief row finds its ordinary
        // row whatever order the query returned.
        for (DynamicObject row : rows) {
            if (!row.getBoolean("isxgm")) {
                continue;
            }
            DynamicObject ordinary = ordinaryRows.get(rowKey(row));
            // Without a matching ordinary row, the relief row keys on its own item, rate and
            // period. It then becomes a merged row holding only jmse, since the other amounts are
            // null.
            DynamicObject target = ordinary != null ? ordinary : row;
            merger.add(getSm(type, target), null, target.getBigDecimal(slField), target.getDate("skssqq"),
                    target.getDate("skssqz"), null, null, row.getBigDecimal("currentjmamount"), null);
        }
    }

    /**
     * The key is the number joined with the formatted start and end dates, so the same number with
     * a different period gives a separate key.
     */
    private static String rowKey(DynamicObject row) {
        return row.getString("number") + "|" + DateUtils.format(row.getDate("skssqq")) + "|"
                + DateUtils.format(row.getDate("skssqz"));
    }

    /**
     * For the land-use tax, sm is the row's land level. For property tax it is a fixed localized
     * label naming the levy basis.
     */
    private static String getSm(FcsTypeEnum type, DynamicObject row) {
        if (FcsTypeEnum.TDS == type) {
            return row.getString("landlevel");
        }
        if (FcsTypeEnum.FCS_BY_PRICE == type) {
            return ResManager.loadKDString("从价计征", "FcsFetchDataService_0", "taxc-tcret", new Object[0]);
        }
        return ResManager.loadKDString("从租计征", "FcsFetchDataService_1", "taxc-tcret", new Object[0]);
    }
}
