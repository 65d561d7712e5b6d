/*
 * One history row of the stamp tax accrual adjustment, kept in YhsSjjtData.records. It holds the
 * amount before and after, the explanation, the tax org, and the user and time of the change. The
 * bean has no logic; callers fill it in and match it to its card.
 */
package kd.taxc.tcret.business.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 印花税实际计提调整记录：一次调整的历史行。adjusttype "1" is a rule card, "2" the manual card.
 * title + ruleid identifies the card across saves, so it must read the same as the card's
 * titlename + ruleid text.
 */
public class YhsSjjtRecord implements Serializable {
    /**
     * Fixed so serialized records stay compatible after the class is recompiled.
     */
    private static final long serialVersionUID = 7512638893120447731L;

    /** 调整类型：1 规则，2 手工 */
    private String adjusttype;
    /** 规则id，手工录入为 0 */
    private Long ruleid;
    /** 卡片标题 */
    private String title;
    /** 调整前金额 */
    private BigDecimal preadjust;
    /** 调整后金额 */
    private BigDecimal postadjust;
    /** 调整说明 */
    private String adjustexplain;
    /** 税务组织 */
    private Long org;
    /** 调整人（用户id） */
    private Long creator;
    /** 调整时间 */
    private Date createtime;

    public String getAdjusttype() {
        return adjusttype;
    }

    public void setAdjusttype(String adjusttype) {
        this.adjusttype = adjusttype;
    }

    public Long getRuleid() {
        return ruleid;
    }

    /**
     * A Long, unlike YhsSjjtAdjust.ruleid, which is a String; the manual card's "0" becomes 0
     * here.
     */
    public void setRuleid(Long ruleid) {
        this.ruleid = ruleid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BigDecimal getPreadjust() {
        return preadjust;
    }

    public void setPreadjust(BigDecimal preadjust) {
        this.preadjust = preadjust;
    }

    public BigDecimal getPostadjust() {
        return postadjust;
    }

    public void setPostadjust(BigDecimal postadjust) {
        this.postadjust = postadjust;
    }

    public String getAdjustexplain() {
        return adjustexplain;
    }

    public void setAdjustexplain(String adjustexplain) {
        this.adjustexplain = adjustexplain;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }
}
