package kd.taxc.tcret.common.constant;

/**
 * 土地增值税相关实体常量
 */
public class TdzzsWpConstant {


    /**
     * 规则设置
     */
    public static final String TCRET_WP_RULE  = "tcret_wp_rule";

    /**
     * 明细模板
     */
    public static final String TCRET_TDZZS_WP_DET_TP  = "tcret_tdzzs_wp_det_tp";


    /**
     * 编辑模板
     */
    public static final String TCRET_TDZZSWP_EDIT_TP  = "tcret_tdzzswp_edit_tp";



    /**
     * 调整明细模板
     */
    public static final String TCRET_TDZZSWP_ADJ_DE_TP  = "tcret_tdzzswp_adj_de_tp";

    /**
     * 调整明细
     */
    public static final String TCRET_TDZZSWP_ADJUST_DE  = "tcret_tdzzswp_adj_de";

    /**
     * 明细
     */
    public static final String TCRET_TDZZS_WP_DET  = "tcret_tdzzs_wp_det";

    /**
     * 编辑
     */
    public static final String TCRET_TDZZSWP_EDIT  = "tcret_tdzzswp_edit";



    /**
     * 台账
     */
    public static final String TCRET_TDZZS_WP_ACCOUNT  = "tcret_tdzzs_wp_account";
}
