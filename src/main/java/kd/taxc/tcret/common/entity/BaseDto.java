/*
 * Generic carrier of an organisation id and a start and end date, which request objects extend;
 * the type parameters let each subclass pick its id and date types. The fields are plain, with no
 * checks: any of them may be null, and start is never compared with end.
 */
package kd.taxc.tcret.common.entity;

/**
 * 请求dto基类：组织、起止日期
 *
 * @param <ID> 组织id类型
 * @param <D> 日期类型
 */
public class BaseDto<ID, D> {
    /**
     * 组织id
     */
    private ID orgId;

    /**
     * 开始日期
     */
    private D startDate;

    /**
     * 结束日期
     */
    private D endDate;

    public ID getOrgId() {
        return orgId;
    }

    public void setOrgId(ID orgId) {
        this.orgId = orgId;
    }

    public D getStartDate() {
        return startDate;
    }

    public void setStartDate(D startDate) {
        this.startDate = startDate;
    }

    public D getEndDate() {
        return endDate;
    }

    public void setEndDate(D endDate) {
        this.endDate = endDate;
    }
}
