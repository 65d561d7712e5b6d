/*
 * Shared keys for the tax-calculation drafts: entity ids, draft field keys, page-cache keys, and
 * one default method that form plug-ins override to report their base tax. The plan dates sit in
 * the page cache as text, so every reader must parse them with the same pattern. A missing end key
 * means the plan is open-ended. One vehicle and vessel draft entity serves two source types, so
 * any query on it must also filter on sourcetype to get a single type.
 */
package kd.taxc.tcret.common.constant;

/**
 * 计税底稿常量：底稿实体、字段和页面缓存键。
 * <p>
 * The draft entity ids are those TcretTypeEnum gives per tax type. Besides constants the
 * interface carries the one member that the draft base plug-in reads from every draft form:
 * getBaseTaxCategory. It has a default so that the operation plug-in CcxwsDraftOp, which also
 * implements this interface, needs nothing; each draft form plug-in overrides it.
 */
public interface TcretDraftConstant {

    /************************* 计税底稿实体 *************************/

    /** 房产税（从价）计税底稿 */
    String FCS_PRICE_TAXDRAFT = "tcret_fcs_price_taxdraft";

    /** 房产税（从租）计税底稿 */
    String FCS_HIRE_TAXDRAFT = "tcret_fcs_hire_taxdraft";

    /** 城镇土地使用税计税底稿 */
    String TDS_TAXDRAFT = "tcret_tds_taxdraft";

    /** 车船税计税底稿，车辆、船舶以 sourcetype 区分 */
    String CCS_TAXDRAFT = "tcret_ccs_taxdraft";

    /************************* 底稿字段 *************************/

    /** 采集时间 */
    String DRAFT_COLLECTIONDATE = "collectiondate";

    /** 来源类型（车船税：ccscl / ccscb） */
    String DRAFT_SOURCETYPE = "sourcetype";

    /** 分录：应补退税额 */
    String DRAFT_YBTSE = "ybtse";

    /************************* 页面缓存 *************************/

    /** 计提方案生效开始日期，yyyy-MM-dd */
    String CACHE_PLAN_START_DATE = "planstartdate";

    /** 计提方案生效结束日期，yyyy-MM-dd；方案无结束日期时不放 */
    String CACHE_PLAN_END_DATE = "planenddate";

    /**
     * 底稿的基础税种（如 DeclareTaxType.FCS 的 id），用于计提方案校验。
     *
     * @return the draft's base tax category; null outside a draft form, which no plan matches
     */
    default Long getBaseTaxCategory() {
        return null;
    }
}
