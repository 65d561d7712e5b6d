/*
 * Maps a template type string to the strategy that fetches draft data for it. Both constants
 * currently hold their own JtdgStrategy instance.
 */
package kd.taxc.tcret.business.draft.strategy;

import java.util.Arrays;
import java.util.Optional;

public enum StrategyEnum {

    SZYS_SBJMMXB("tcret_szyssbjmmxb", new JtdgStrategy()),

    SZYS_JTDG("tcret_szysjtdg", new JtdgStrategy());

    private String templateType;

    private TcretStrategy strategy;

    StrategyEnum(String templateType, TcretStrategy strategy) {
        this.templateType = templateType;
        this.strategy = strategy;
    }

    /**
     * Despite the name, this matches on template type. It returns null when no constant matches,
     * and a null argument also returns null because equals(null) is false.
     */
    public static StrategyEnum getByTaxPayerType(String taxpayertype) {
        Optional<StrategyEnum> first = Arrays.stream(StrategyEnum.values()).filter(a -> a.getTemplateType().equals(taxpayertype)).findFirst();
        return first.isPresent() ? first.get():null;
    }

    public String getTemplateType() {
        return templateType;
    }

    public TcretStrategy getStrategy() {
        return strategy;
    }

    
}
