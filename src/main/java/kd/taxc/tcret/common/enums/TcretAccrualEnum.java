/*
 * Links each draft type to the entity of its accrual form and lists all draft types in declaration
 * order. FCS and CZTDSYS point to the same entity, so a lookup by entity would not be one-to-one.
 */
package kd.taxc.tcret.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum TcretAccrualEnum {
    //预提管理字典信息初始化（底稿类型、预提表单）
    FCS("fcs", "tcret_fcs_accrual_draft"),
    CZTDSYS("cztdsys", "tcret_fcs_accrual_draft"),
    YHS("yhs", "tcret_yhs_acccrual"),
    HJBHS("hjbhs","tcret_hbs_accrual_draft"),
    CCS("ccs","tcret_ccs_accrual_draft"),
    SZYS("szys","tcret_szys_accrual_draft"),
    SZYSJTDG("tcret_szysjtdg","tcret_szys_jtdg"),

    ;

    private String drafttype;
    private String entity;



    public String getDrafttype() {
        return drafttype;
    }
    public String getEntity() {
        return entity;
    }

    TcretAccrualEnum(String drafttype, String entity) {
        this.drafttype = drafttype;
        this.entity = entity;
    }

    /**
     * 根据底稿类型获取预提表单entity
     * @param drafttype
     * @return
     */
    public static String getEntityByDraftType(String drafttype){
        // Linear scan that returns the first match; an unknown or null draft type yields null.
        for (TcretAccrualEnum tcretAccrualEnum : TcretAccrualEnum.values()) {
            if(tcretAccrualEnum.getDrafttype().equals(drafttype)) {
                return tcretAccrualEnum.getEntity();
            }
        }
        return null;
    }

    /**
     * 获取所有底稿类型
     * @return
     */
    public static List<String> getAllDraftTypes(){
        // Builds a new list on each call, in declaration order, starting fcs, cztdsys, yhs.
        return Arrays.stream(values()).map(TcretAccrualEnum::getDrafttype).collect(Collectors.toList());
    }
}
