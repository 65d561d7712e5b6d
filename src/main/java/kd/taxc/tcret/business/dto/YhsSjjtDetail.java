/*
 * Carries one detail record as a serializable bean with a no-argument constructor and one getter
 * and setter per field. Every field is a reference type that starts as null. No setter validates,
 * converts or copies its argument, so Date and BigDecimal values are stored and returned as the
 * same references the caller passed. Callers fill the bean through setters and read it back
 * through getters; it has no behaviour of its own.
 */
package kd.taxc.tcret.business.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class YhsSjjtDetail implements Serializable {
    /**
     * Fixed serial version id: changing this number makes earlier serialized instances unreadable,
     * while fields added later simply read back as null from old data.
     */
    private static final long serialVersionUID = 1595152797276481274L;
    /**
     * Ids are kept as boxed Long values, so an unset id is null rather than zero, and callers must
     * check before unboxing.
     */
    private Long org;
    /**
     * The tax item is held twice in different forms, as this String and as taxitemid below;
     * nothing here keeps the two in step.
     */
    private String taxitem;
    private Long subtaxitem;
    private Long accountorg;
    /**
     * The three business dimension values are independent strings; setting one does not fill or
     * clear the others.
     */
    private String bizdimensiontype;
    private String bizdimensionname;
    private String bizdimensionid;
    /**
     * Kept as free text; no format is checked here.
     */
    private String taxperiod;
    private Long creater;
    /**
     * Audit value paired with creater, as modifydate is with modifier; the bean sets none of them
     * itself, so they stay null unless a caller assigns them.
     */
    private Date createdate;
    private Long modifier;
    private Date modifydate;
    /**
     * Stored as raw text and never parsed by this class.
     */
    private String filtercondition;
    private Long table;
    private Long amountfield;
    private String datatype;
    private String datadirection;
    /**
     * fetchamount and amount are separate BigDecimal values with no rule between them here; either
     * may be null, so arithmetic on them needs a null check first.
     */
    private BigDecimal fetchamount;
    private BigDecimal amount;
    private String bizname;
    /**
     * skssqq and skssqz are stored as two independent dates; nothing checks that the first is not
     * after the second.
     */
    private Date skssqq;
    private Date skssqz;
    private String type;
    private String ruleid;
    private String serialno;
    private String absolute;
    private String businessmap;
    /**
     * Both JSON fields hold unparsed text, so any syntax error only shows up where a caller parses
     * them.
     */
    private String conditionjson;
    private String advancedconfjson;
    private Long taxitemid;
    /**
     * busdimensionmap and busdimension are Long ids kept apart from the String bizdimension fields
     * above, and no setter derives one set from the other.
     */
    private Long busdimensionmap;
    private Long busdimension;

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public String getTaxitem() {
        return taxitem;
    }

    public void setTaxitem(String taxitem) {
        this.taxitem = taxitem;
    }

    public Long getSubtaxitem() {
        return subtaxitem;
    }

    public void setSubtaxitem(Long subtaxitem) {
        this.subtaxitem = subtaxitem;
    }

    public Long getAccountorg() {
        return accountorg;
    }

    public void setAccountorg(Long accountorg) {
        this.accountorg = accountorg;
    }

    public String getBizdimensiontype() {
        return bizdimensiontype;
    }

    public void setBizdimensiontype(String bizdimensiontype) {
        this.bizdimensiontype = bizdimensiontype;
    }

    public String getBizdimensionname() {
        return bizdimensionname;
    }

    public void setBizdimensionname(String bizdimensionname) {
        this.bizdimensionname = bizdimensionname;
    }

    public String getBizdimensionid() {
        return bizdimensionid;
    }

    public void setBizdimensionid(String bizdimensionid) {
        this.bizdimensionid = bizdimensionid;
    }

    public String getTaxperiod() {
        return taxperiod;
    }

    public void setTaxperiod(String taxperiod) {
        this.taxperiod = taxperiod;
    }

    public Long getCreater() {
        return creater;
    }

    public void setCreater(Long creater) {
        this.creater = creater;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifydate() {
        return modifydate;
    }

    public void setModifydate(Date modifydate) {
        this.modifydate = modifydate;
    }

    public String getFiltercondition() {
        return filtercondition;
    }

    public void setFiltercondition(String filtercondition) {
        this.filtercondition = filtercondition;
    }

    public Long getTable() {
        return table;
    }

    public void setTable(Long table) {
        this.table = table;
    }

    public Long getAmountfield() {
        return amountfield;
    }

    public void setAmountfield(Long amountfield) {
        this.amountfield = amountfield;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public String getDatadirection() {
        return datadirection;
    }

    public void setDatadirection(String datadirection) {
        this.datadirection = datadirection;
    }

    public BigDecimal getFetchamount() {
        return fetchamount;
    }

    public void setFetchamount(BigDecimal fetchamount) {
        this.fetchamount = fetchamount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getBizname() {
        return bizname;
    }

    public void setBizname(String bizname) {
        this.bizname = bizname;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRuleid() {
        return ruleid;
    }

    public void setRuleid(String ruleid) {
        this.ruleid = ruleid;
    }

    public String getSerialno() {
        return serialno;
    }

    public void setSerialno(String serialno) {
        this.serialno = serialno;
    }

    public String getAbsolute() {
        return absolute;
    }

    public void setAbsolute(String absolute) {
        this.absolute = absolute;
    }

    public String getBusinessmap() {
        return businessmap;
    }

    public void setBusinessmap(String businessmap) {
        this.businessmap = businessmap;
    }

    public String getConditionjson() {
        return conditionjson;
    }

    public void setConditionjson(String conditionjson) {
        this.conditionjson = conditionjson;
    }

    public String getAdvancedconfjson() {
        return advancedconfjson;
    }

    public void setAdvancedconfjson(String advancedconfjson) {
        this.advancedconfjson = advancedconfjson;
    }

    public Long getTaxitemid() {
        return taxitemid;
    }

    public void setTaxitemid(Long taxitemid) {
        this.taxitemid = taxitemid;
    }

    public Long getBusdimensionmap() {
        return busdimensionmap;
    }

    public void setBusdimensionmap(Long busdimensionmap) {
        this.busdimensionmap = busdimensionmap;
    }

    public Long getBusdimension() {
        return busdimension;
    }

    public void setBusdimension(Long busdimension) {
        this.busdimension = busdimension;
    }
}
