package kd.taxc.tcret.business.hbs;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 环境保护税申报的税源提供者：按组织、所属期、主管税务机关和申报表找出参与申报的税源。
 * query and exists take the same arguments and must select with the same conditions, so that
 * exists answers whether query has candidate rows.
 */
public interface ISourceProvider {

    /**
     * 查询参与本次申报的税源
     *
     * @param orgId     税务组织
     * @param skssqq    税款所属期起
     * @param skssqz    税款所属期止
     * @param taxoffice 主管税务机关
     * @param sbbid     申报表id
     * @return 参与申报的税源（可修改的列表）
     */
    List<DynamicObject> query(Long orgId, Date skssqq, Date skssqz, Long taxoffice, Long sbbid);

    /**
     * 是否存在符合条件的税源
     */
    boolean exists(Long orgId, Date skssqq, Date skssqz, Long taxoffice, Long sbbid);
}
