/*
 * Catalogs formula rule categories, each with a rule type, the form id of its rule form and a
 * group id, plus the extra list columns shown for rules of that kind. getStrategyByGroupId and
 * getGroupId look constants up from either id, and each constant overrides getListColumnByRuleType
 * to supply its columns. Three constants share the rule type yhs, so rule type alone does not pick
 * out one constant, while group id and form id do.
 */
package kd.taxc.tcret.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;

/**
 * @Description 公式类别枚举
 */
public enum RuleTypeEnum {

    /**
     * 水资源税
     */
    SZYS("szys", "tcret_szys_rule", 2476875675265429504L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            //水资源税没有多余的展示单据列
            return new ArrayList<>(0);
        }
    },
    ZYS("zys", "tcret_zys_rule", 2000804860148101120L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    FCS("fcs", "tcret_rule_fcczzj", 2084269184560155648L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    YHS_YSHT("yhs", "tcsd_rule_yshtpz", 2086392333628138496L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            //优惠事项-应税行为发生的应税销售额情况:合同凭证和账簿-合同凭证
            Map<String, String> columnMap = new HashMap<String, String>() {
                {
                    // The caption is loaded through ResManager under resource key RuleTypeEnum_0
                    // on every call, the same key YHS_YSCQZYSJ uses.
                    put("yhssubitem.projectname", ResManager.loadKDString("子目", "RuleTypeEnum_0", "taxc-tcret"));
                }
            };
            return getiListColumnsList(columnMap);
        }
    },
    YHS_YSCQZYSJ("yhs", "tcsd_rule_cqzysj", 2086392698574528512L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            //优惠事项-应税行为发生的应税销售额情况:财产和自然资源税-产权转移书据
            Map<String, String> columnMap = new HashMap<String, String>() {
                {
                    put("yhssubitem.projectname", ResManager.loadKDString("子目", "RuleTypeEnum_0", "taxc-tcret"));
                }
            };
            return getiListColumnsList(columnMap);
        }
    },
    YHS_YSYYZB("yhs", "tcsd_rule_zjzb", 2086393108106372096L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            //优惠事项-应税行为发生的应税销售额情况:资金账簿-资金账簿
            return new ArrayList<>(0);
        }
    },
    /**
     * Fallback that getStrategyByGroupId returns for an unmatched group id; its group id 0 is also
     * what getGroupId returns when no form id matches, including for null.
     */
    DEFAULT("default", "", 0L) {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    };

    private String ruleType;

    private String formId;

    private Long groupId;

    RuleTypeEnum(String ruleType, String formId, Long groupId) {
        this.ruleType = ruleType;
        this.formId = formId;
        this.groupId = groupId;
    }

    /**
     * Every constant must override this; only YHS_YSHT and YHS_YSCQZYSJ return a column,
     * yhssubitem.projectname, and the rest return an empty list.
     */
    public abstract List<IListColumn> getListColumnByRuleType();

    /**
     * Builds one ListColumn per map entry, using the key as the list field key and the value as
     * the caption, and lets rows with a blank value still be sorted and filtered; column order
     * follows the map's iteration order, which a HashMap does not fix.
     */
    public static List<IListColumn> getiListColumnsList(Map<String, String> columnMap) {
        List<IListColumn> list = new ArrayList<>(5);
        for (Map.Entry<String, String> entry : columnMap.entrySet()) {
            ListColumn taxationColumn = new ListColumn();
            taxationColumn.setListFieldKey(entry.getKey());
            taxationColumn.setBlankFieldCanOrderAndFilter(true);
            taxationColumn.setCaption(new LocaleString(entry.getValue()));
        list.add(taxationColumn);
        }
        return list;
    }

    public String getRuleType() {
        return ruleType;
    }

    public String getFormId() {
        return formId;
    }

    public Long getGroupId() {
        return groupId;
    }

    /**
     * Compares each constant's group id as text, so "2476875675265429504" yields SZYS; a null or
     * unknown id falls back to DEFAULT rather than null.
     */
    public static RuleTypeEnum getStrategyByGroupId(String groupId) {
        for (RuleTypeEnum value : values()) {
            if (value.groupId.toString().equals(groupId)) {
                return value;
            }
        }
        return RuleTypeEnum.DEFAULT;
    }

    /**
     * 根据单据id反查分类id
     *
     * @param formId
     * @return
     */
    public static Long getGroupId(String formId) {
        return Arrays.stream(RuleTypeEnum.values())
            .filter(s -> s.getFormId().equals(formId))
            .map(s -> s.getGroupId())
            .findFirst()
            .orElseGet(() -> 0L);
    }
}
