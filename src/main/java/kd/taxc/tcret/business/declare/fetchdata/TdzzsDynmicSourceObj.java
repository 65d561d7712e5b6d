/*
 * Holds one main-sheet land VAT row as getDataByRowNumbers builds and sums it and
 * AbstractTdzssFetchDataService.query writes it out: text for the tax item and period, BigDecimal
 * for the amounts.
 */
package kd.taxc.tcret.business.declare.fetchdata;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 土地增值税主表取数行：税目、所属期及金额。
 * <p>
 * Amounts start at zero, so rows built from partial data can still be summed.
 */
public class TdzzsDynmicSourceObj implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 税目 */
    private String sm;
    /** 税款所属期起，yyyy-MM-dd */
    private String startdate;
    /** 税款所属期止，yyyy-MM-dd */
    private String enddate;
    /** 计税依据 */
    private BigDecimal jsyj = BigDecimal.ZERO;
    /** 税率 */
    private BigDecimal sl = BigDecimal.ZERO;
    /** 本期应纳税额 */
    private BigDecimal ynse = BigDecimal.ZERO;
    /** 本期减免税额 */
    private BigDecimal jmse = BigDecimal.ZERO;
    /** 本期已缴税额 */
    private BigDecimal yjse = BigDecimal.ZERO;

    public TdzzsDynmicSourceObj() {
    }

    public String getSm() {
        return sm;
    }

    public void setSm(String sm) {
        this.sm = sm;
    }

    public String getStartdate() {
        return startdate;
    }

    /**
     * Kept as yyyy-MM-dd text, so the plain string sort in getDataByRowNumbers orders rows by
     * date.
     */
    public void setStartdate(String startdate) {
        this.startdate = startdate;
    }

    public String getEnddate() {
        return enddate;
    }

    public void setEnddate(String enddate) {
        this.enddate = enddate;
    }

    public BigDecimal getJsyj() {
        return jsyj;
    }

    /**
     * Amount setters must not receive null, because getDataByRowNumbers sums jsyj, ynse, jmse and
     * yjse with BigDecimal.add.
     */
    public void setJsyj(BigDecimal jsyj) {
        this.jsyj = jsyj;
    }

    public BigDecimal getSl() {
        return sl;
    }

    /**
     * getDataByRowNumbers calls stripTrailingZeros on this value for its group key, so it must not
     * be set to null.
     */
    public void setSl(BigDecimal sl) {
        this.sl = sl;
    }

    public BigDecimal getYnse() {
        return ynse;
    }

    public void setYnse(BigDecimal ynse) {
        this.ynse = ynse;
    }

    public BigDecimal getJmse() {
        return jmse;
    }

    public void setJmse(BigDecimal jmse) {
        this.jmse = jmse;
    }

    public BigDecimal getYjse() {
        return yjse;
    }

    public void setYjse(BigDecimal yjse) {
        this.yjse = yjse;
    }
}
