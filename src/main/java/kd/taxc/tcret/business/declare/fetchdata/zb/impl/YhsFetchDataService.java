/*
 * Builds the stamp-duty rows of the main sheet for one declaration. query maps the per-time and
 * per-period sources to their editing-state entities and reads each distinct entity once for the
 * sbbid. Every row goes to one merger under the localized stamp-duty name. Ordinary rows bring
 * basis, tax due, relief and paid tax, with the basis worked out by getJsyj. Relief rows bring
 * only deducttax.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;
import kd.taxc.tcret.common.enums.TcretTaxSource;

/**
 * 印花税取数实现类
 * <p>
 * Reads the stamp-duty rows that the yhsac and yhsaq engines copy into the temporary source
 * entity with the sbbid, and merges them per tax item, rate and period. An ordinary row gives
 * jsyj (verifybasis, or the taxable amount when no basis is kept), ynse, jmse (deducttax) and
 * yjse; a relief row (isxgm) adds only its deducttax. The tax name is the text that
 * DeclareServiceHelper.checkSbbwithYhs looks for.
 */
public class YhsFetchDataService implements IZbFetchDataService {

    /**
     * taxrate is read as text, so the merger keys on it as it stands, without BigDecimal
     * normalisation. isxgm chooses the branch below.
     */
    private static final String FIELDS = "taxitem.name as taxitemname,taxrate,skssqq,skssqz,taxation,calctaxamount,"
            + "verifyrate,verifybasis,ynse,deducttax,yjse,isxgm";

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        Long sbbid = (Long) bussinessParamsVo.getExtendParams().get("sbbid");
        ZbRowMerger merger = new ZbRowMerger(getYhs());
        // 按次、按期的税源可能是同一个实体，只读一次
        Set<String> entities = new LinkedHashSet<>(4);
        entities.add(EntityMappingUtils.getEntityName(OperationStatus.EDIT, TcretTaxSource.YHSAC.getEntryEntity()));
        entities.add(EntityMappingUtils.getEntityName(OperationStatus.EDIT, TcretTaxSource.YHSAQ.getEntryEntity()));
        for (String entity : entities) {
            DynamicObjectCollection rows = QueryServiceHelper.query(entity, FIELDS,
                    new QFilter[]{new QFilter("sbbid", "=", sbbid)}, "skssqq asc");
            for (DynamicObject row : rows) {
                // Relief rows add no basis, tax due or paid tax. A relief row that shares item,
                // rate and period with an ordinary row therefore only raises that row's jmse.
                if (row.getBoolean("isxgm")) {
                    merger.add(row.getString("taxitemname"), null, row.getString("taxrate"), row.getDate("skssqq"),
                            row.getDate("skssqz"), null, null, row.getBigDecimal("deducttax"), null);
                } else {
                    merger.add(row.getString("taxitemname"), null, row.getString("taxrate"), row.getDate("skssqq"),
                            row.getDate("skssqz"), getJsyj(row), row.getBigDecimal("ynse"),
                            row.getBigDecimal("deducttax"), row.getBigDecimal("yjse"));
                }
            }
        }
        return merger.toList();
    }

    /**
     * 计税依据：已有核定计税依据时直接取，否则按征收方式由计税金额推算（核定征收乘核定比例）。
     */
    private static BigDecimal getJsyj(DynamicObject row) {
        BigDecimal verifybasis = row.getBigDecimal("verifybasis");
        // A zero basis counts as absent, so the amount-based fallback applies.
        if (verifybasis != null && verifybasis.signum() != 0) {
            return verifybasis;
        }
        BigDecimal amount = row.getBigDecimal("calctaxamount");
        // A missing amount gives a basis of 0 instead of null.
        if (amount == null) {
            return BigDecimal.ZERO;
        }
        // Under hdzs the basis is the amount times the verified ratio, for example 200000 × 0.8 =
        // 160000. A missing ratio gives 0, and any other taxation value uses the amount unchanged.
        if ("hdzs".equals(row.getString("taxation"))) {
            BigDecimal verifyrate = row.getBigDecimal("verifyrate");
            return verifyrate == null ? BigDecimal.ZERO : amount.multiply(verifyrate);
        }
        return amount;
    }

    /**
     * The localized key and module are fixed, so changing this text changes the tax name on every
     * merged row.
     */
    private static String getYhs() {
        return ResManager.loadKDString("印花税", "YhsFetchDataService_0", "taxc-tcret", new Object[0]);
    }
}
