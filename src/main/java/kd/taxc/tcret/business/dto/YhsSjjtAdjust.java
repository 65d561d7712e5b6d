/*
 * Holds one card's result from the stamp tax accrual adjustment dialog; it is stored in
 * YhsSjjtData.adjusts and written to JSON with it. Next to the fetched amount, the adjustment and
 * the adjusted total, it carries the card's tax org, period, accounting org, sub tax item and
 * business dimension. The bean has no logic: the totalamount sum and every check are left to its
 * callers.
 */
package kd.taxc.tcret.business.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 印花税实际计提调整：调整弹窗中一张卡片的调整结果（JSON 存于计提明细行的 details_tag）。
 * ruleid "0" is the manual-adjustment card; any other value is the id of the accrual rule whose
 * fetched amount the card shows. totalamount = amount + adjustamount.
 */
public class YhsSjjtAdjust implements Serializable {
    /**
     * Fixed so that serialized instances stay readable after the class is recompiled.
     */
    private static final long serialVersionUID = -3904718650238516127L;

    /** 规则id，"0" 为手工录入调整 */
    private String ruleid;
    /** 卡片标题（规则名称） */
    private String titlename;
    /** 税目名称 */
    private String taxitem;
    /** 本期取数金额 */
    private BigDecimal amount;
    /** 调整金额 */
    private BigDecimal adjustamount;
    /** 调整后计税金额 */
    private BigDecimal totalamount;
    /** 调整说明 */
    private String adjustexplain;
    /** 税务组织 */
    private Long org;
    /** 税款所属期起 */
    private Date skssqq;
    /** 税款所属期止 */
    private Date skssqz;
    /** 核算组织 */
    private Long accountorg;
    /** 子税目 */
    private Long subtaxitem;
    /** 业务维度id */
    private String bizdimensionid;

    /**
     * A String here, while YhsSjjtRecord keeps the rule id as a Long. Matching a card to its
     * records therefore needs a conversion, with "0" standing for 0.
     */
    public String getRuleid() {
        return ruleid;
    }

    public void setRuleid(String ruleid) {
        this.ruleid = ruleid;
    }

    public String getTitlename() {
        return titlename;
    }

    public void setTitlename(String titlename) {
        this.titlename = titlename;
    }

    public String getTaxitem() {
        return taxitem;
    }

    public void setTaxitem(String taxitem) {
        this.taxitem = taxitem;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAdjustamount() {
        return adjustamount;
    }

    public void setAdjustamount(BigDecimal adjustamount) {
        this.adjustamount = adjustamount;
    }

    public BigDecimal getTotalamount() {
        return totalamount;
    }

    /**
     * Stored as given; nothing here recomputes it. A caller that changes amount or adjustamount
     * must set the total again.
     */
    public void setTotalamount(BigDecimal totalamount) {
        this.totalamount = totalamount;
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

    public Date getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }

    public Long getAccountorg() {
        return accountorg;
    }

    public void setAccountorg(Long accountorg) {
        this.accountorg = accountorg;
    }

    public Long getSubtaxitem() {
        return subtaxitem;
    }

    public void setSubtaxitem(Long subtaxitem) {
        this.subtaxitem = subtaxitem;
    }

    public String getBizdimensionid() {
        return bizdimensionid;
    }

    public void setBizdimensionid(String bizdimensionid) {
        this.bizdimensionid = bizdimensionid;
    }
}
