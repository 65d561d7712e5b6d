/*
 * Builds the deed-tax rows of the main sheet for one declaration. query loads the editing-state
 * source objects for the sbbid and derives a rate where none is stored. It sums all rows in one
 * merger keyed by transfer object, transfer way, rate and period.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;
import kd.taxc.tcret.common.constant.SourceEntityConstant;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;
import kd.taxc.tcret.common.utils.QFilterUtils;

/**
 * 契税取数实现类
 * <p>
 * Reads the deed-tax sources of the declaration (QFilterUtils, editing state, as the tax-detail
 * page QsFromDetailForm filters them) and merges them per transfer object (sm), transfer way
 * (zm), rate and period (startdate..enddate of the source): jsyj = jsjg (taxable price), ynse,
 * jmse and yjse. The rate is the source's sl; when it holds none, ynse / jsjg to 4 places.
 */
public class QsFetchDataService implements IZbFetchDataService {

    /**
     * qszydxyj and qszyfs are read through ZbRowMerger.text, so they may be base data objects or
     * plain values.
     */
    private static final String FIELDS = "startdate,enddate,qszydxyj,qszyfs,jsjg,sl,ynse,jmse,yjse";

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        Long sbbid = (Long) bussinessParamsVo.getExtendParams().get("sbbid");
        ZbRowMerger merger = new ZbRowMerger(TcretTaxTypeEnum.TAXTYPE_QS.getCategoryName().loadKDString());
        QFilter filter = QFilterUtils.buildQFilter(OperationStatus.EDIT, SourceEntityConstant.ENTITY_QS, sbbid);
        // 权属转移对象、方式可能是基础资料，按对象加载以取名称
        DynamicObject[] rows = BusinessDataServiceHelper.load(SourceEntityConstant.ENTITY_QS, FIELDS,
                new QFilter[]{filter}, "startdate asc");
        for (DynamicObject row : rows) {
            BigDecimal jsjg = row.getBigDecimal("jsjg");
            BigDecimal ynse = row.getBigDecimal("ynse");
            BigDecimal sl = row.getBigDecimal("sl");
            // A null or zero stored rate is derived. For example, ynse 3000 and jsjg 100000 give
            // 0.0300, which the merger keys as 0.03.
            if (sl == null || sl.signum() == 0) {
                sl = BigDecimalUtil.divideObject(ynse, jsjg, 4);
            }
            // jsjg is both the basis and the divisor of a derived rate. Rows with an equal derived
            // rate and the same object, way and period merge into one row.
            merger.add(ZbRowMerger.text(row.get("qszydxyj")), ZbRowMerger.text(row.get("qszyfs")), sl,
                    row.getDate("startdate"), row.getDate("enddate"), jsjg, ynse, row.getBigDecimal("jmse"),
                    row.getBigDecimal("yjse"));
        }
        return merger.toList();
    }
}
