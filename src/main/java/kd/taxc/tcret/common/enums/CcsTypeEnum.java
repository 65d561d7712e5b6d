/*
 * Maps each vehicle and vessel source code to the register entity, the detail entity and the
 * register field keys that callers need. A caller holding only a type code looks up the constant
 * with getByTaxType and reads field names through the getters, so it does not hard-code them per
 * register. Both constants share the sbqx key and the declaration detail entity. They differ in
 * the org field, the start-date field, the identifier fields and the item list.
 */
package kd.taxc.tcret.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.taxc.tcret.common.constant.SourceEntityConstant;

/**
 * 车船税税源类型：车辆（ccscl）与船舶（ccscb）。Each constant names its register entity and the
 * register fields the declaration engine and the item list read, which differ between the two
 * registers (the vessel register keeps its org in orgfield and starts from the ownership date).
 */
public enum CcsTypeEnum {

    /**
     * 车辆：货车、挂车、专用作业车、轮式专用机械车（税目 10-13）按整备质量计税，其余按辆。
     */
    CCSCL("ccscl", "org", "sbqx", "vehicleregdate", SourceEntityConstant.ENTITY_CAR_TAX_FUND_INFO,
            SourceEntityConstant.ENTITY_CCS, "clsbh", "cphm", Arrays.asList("10", "11", "12", "13")),
    /**
     * 船舶：游艇（税目 5-8）按艇身长度计税，其余按净吨位。
     */
    CCSCB("ccscb", "orgfield", "sbqx", "ownershipdate", SourceEntityConstant.ENTITY_SHIP_TAX_FUND_INFO,
            SourceEntityConstant.ENTITY_CCS, "cbsbh", "cbdjh", Arrays.asList("5", "6", "7", "8"));

    /**
     * 申报项目税种类型
     */
    private final String type;

    /**
     * 登记表中的纳税组织字段
     */
    private final String org;

    /**
     * 登记表中的申报月份字段（月份数字，文本）
     */
    private final String sbqx;

    /**
     * 登记表中的计税起始日期字段（车辆登记日期 / 船舶所有权登记日期）
     */
    private final String start;

    /**
     * 税源登记表
     */
    private final String sourceEntity;

    /**
     * 申报明细实体（编辑时使用其 _tp 实体）
     */
    private final String entityName;

    /**
     * 登记表中的车船识别代码字段
     */
    private final String ccsbdm;

    /**
     * 登记表中的车船牌照（登记）号码字段
     */
    private final String ccpzdm;

    /**
     * 按整备质量（车辆）或艇身长度（船舶）计税的税目（itemcollection）
     */
    private final List<String> jsyj;

    CcsTypeEnum(String type, String org, String sbqx, String start, String sourceEntity, String entityName,
                String ccsbdm, String ccpzdm, List<String> jsyj) {
        this.type = type;
        this.org = org;
        this.sbqx = sbqx;
        this.start = start;
        this.sourceEntity = sourceEntity;
        this.entityName = entityName;
        this.ccsbdm = ccsbdm;
        this.ccpzdm = ccpzdm;
        // The wrapper stops callers from changing the item codes; the Arrays.asList list behind it
        // already cannot grow, and the wrapper also blocks set.
        this.jsyj = Collections.unmodifiableList(jsyj);
    }

    public String getType() {
        return type;
    }

    public String getOrg() {
        return org;
    }

    public String getSbqx() {
        return sbqx;
    }

    public String getStart() {
        return start;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getCcsbdm() {
        return ccsbdm;
    }

    public String getCcpzdm() {
        return ccpzdm;
    }

    /**
     * The list is shared and read-only.
     */
    public List<String> getJsyj() {
        // Item codes are strings, so a membership test with contains must pass text such as "10";
        // an Integer would never match.
        return jsyj;
    }

    /**
     * Exact match on the tax type code ("ccscl" or "ccscb"). Null or any other code returns null.
     */
    public static CcsTypeEnum getByTaxType(String taxType) {
        // The call goes value.type.equals(taxType), with the constant's own non-null field on the
        // left, so a null argument makes equals false and does not throw.
        for (CcsTypeEnum value : values()) {
            if (value.type.equals(taxType)) {
                return value;
            }
        }
        return null;
    }
}
