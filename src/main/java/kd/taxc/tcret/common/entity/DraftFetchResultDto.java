/*
 * Pairs a draft's DynamicRowModel with the per-formula document summaries gathered while fetching
 * it, so one fetch can hand back both together; both are set in the constructor and can be swapped
 * later through the setters.
 */
package kd.taxc.tcret.common.entity;

import java.util.List;

import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * @Description 底稿取数结果
 */
public class DraftFetchResultDto {

    /**
     * 底稿数据实体对象
     */
    private DynamicRowModel dynamicRowModel;

    /**
     * 单据公式汇总数据
     */
    private List<RuleFetchCellSummaryDto> ruleFetchCellSummaryDto;

    /**
     * Both arguments are stored as passed, null included; with no no-argument constructor, both
     * must be supplied up front.
     */
    public DraftFetchResultDto(DynamicRowModel dynamicRowModel, List<RuleFetchCellSummaryDto> ruleFetchCellSummaryDto) {
        this.dynamicRowModel = dynamicRowModel;
        this.ruleFetchCellSummaryDto = ruleFetchCellSummaryDto;
    }

    public DynamicRowModel getDynamicRowModel() {
        return dynamicRowModel;
    }

    public void setDynamicRowModel(DynamicRowModel dynamicRowModel) {
        this.dynamicRowModel = dynamicRowModel;
    }

    public List<RuleFetchCellSummaryDto> getRuleFetchCellSummaryDto() {
        return ruleFetchCellSummaryDto;
    }

    public void setRuleFetchCellSummaryDto(List<RuleFetchCellSummaryDto> ruleFetchCellSummaryDto) {
        this.ruleFetchCellSummaryDto = ruleFetchCellSummaryDto;
    }
}
