/*
 * Builds the vehicle-and-vessel rows of the main sheet for one declaration. query maps the vehicle
 * and vessel summary entities to their editing-state names and reads every row carrying the sbbid
 * from the extended params. It feeds all rows into one ZbRowMerger under the vehicle tax name,
 * which sums rows that share class, rate and period.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;
import kd.taxc.tcret.common.enums.CcsTypeEnum;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;

/**
 * 车船税取数实现类
 * <p>
 * Reads the vehicle and vessel rows that CcsEngineServiceImpl (or a ccs draft copied by
 * runDraftEngine) keeps in the temporary summary entity with the sbbid, and merges them per
 * vehicle or vessel class (cclx), unit tax (taxrate) and period: jsyj = taxbasis, ynse, jmse,
 * and yjse = paidtaxes (written back by a saved draft, else 0).
 */
public class CcsFetchDataService implements IZbFetchDataService {

    /**
     * Only these columns are read: cclx becomes sm and taxrate the rate. A new summed column must
     * be added both here and to the add call below.
     */
    private static final String FIELDS = "cclx,taxrate,skssqq,skssqz,taxbasis,ynse,jmse,paidtaxes";

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        Long sbbid = (Long) bussinessParamsVo.getExtendParams().get("sbbid");
        ZbRowMerger merger = new ZbRowMerger(TcretTaxTypeEnum.TAXTYPE_CCS_CL.getCategoryName().loadKDString());
        // 车辆、船舶可能共用一个汇总实体，只读一次
        Set<String> entities = new LinkedHashSet<>(4);
        for (CcsTypeEnum type : new CcsTypeEnum[]{CcsTypeEnum.CCSCL, CcsTypeEnum.CCSCB}) {
            entities.add(EntityMappingUtils.getEntityName(OperationStatus.EDIT, type.getEntityName()));
        }
        // Sorting by skssqq decides which merged row comes first, because the merger keeps the
        // order in which each key first appears.
        for (String entity : entities) {
            DynamicObjectCollection rows = QueryServiceHelper.query(entity, FIELDS,
                    new QFilter[]{new QFilter("sbbid", "=", sbbid)}, "skssqq asc");
            for (DynamicObject row : rows) {
                // This tax has no sub-item, so zm is null and rows differ only by class, rate and
                // period.
                merger.add(row.getString("cclx"), null, row.getBigDecimal("taxrate"), row.getDate("skssqq"),
                        row.getDate("skssqz"), row.getBigDecimal("taxbasis"), row.getBigDecimal("ynse"),
                        row.getBigDecimal("jmse"), row.getBigDecimal("paidtaxes"));
            }
        }
        return merger.toList();
    }
}
