/*
 * Groups the three lists of one accrual detail row so they are read and written together as a
 * single JSON value. Nothing here creates the lists, so callers must treat null as empty.
 */
package kd.taxc.tcret.business.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 印花税实际计提明细数据：计提明细行 details_tag 中保存的 JSON（取数明细、卡片调整、调整记录）。
 * A plain bean with a no-argument constructor, read and written through JsonUtil; every list
 * starts null.
 */
public class YhsSjjtData implements Serializable {
    /**
     * Fixed so serialized instances stay compatible when the class changes.
     */
    private static final long serialVersionUID = -1862330974153120945L;

    /** 取数明细 */
    private List<YhsSjjtDetail> details;
    /** 各卡片的调整 */
    private List<YhsSjjtAdjust> adjusts;
    /** 调整记录 */
    private List<YhsSjjtRecord> records;

    public List<YhsSjjtDetail> getDetails() {
        return details;
    }

    public void setDetails(List<YhsSjjtDetail> details) {
        this.details = details;
    }

    public List<YhsSjjtAdjust> getAdjusts() {
        return adjusts;
    }

    public void setAdjusts(List<YhsSjjtAdjust> adjusts) {
        this.adjusts = adjusts;
    }

    public List<YhsSjjtRecord> getRecords() {
        return records;
    }

    public void setRecords(List<YhsSjjtRecord> records) {
        this.records = records;
    }
}
