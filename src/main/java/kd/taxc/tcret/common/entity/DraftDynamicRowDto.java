/*
 * Draft request that also carries a template id, a data status and the results of rule-based
 * fetching: matched cell summaries, dimension names per key, and fetched rows per formula key. The
 * three containers start as empty, non-null collections, so callers can add to them through the
 * getters; a setter replaces the container outright and can put null in its place.
 */
package kd.taxc.tcret.common.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;

public class DraftDynamicRowDto extends DraftDto {

    /**
     * 底稿数据状态 0:临时数据 1:定稿
     */
    public static String TEMPORARY = "0";

    /**
     * Status value for a finalized draft, the counterpart of TEMPORARY; nothing ties dataStatus to
     * either value.
     */
    public static String FINAL = "1";

    /**
     * 模板id
     */
    private Long templateId;

    /**
     * 数据状态
     */
    private String dataStatus;

    /**
     * 通过公式匹配取数成功的单据信息
     */
    private List<RuleFetchCellSummaryDto> fetchCellSummaryList = new ArrayList<>(0);

    /**
     * 维度信息
     */
    private Map<String, List<String>> collNameMap = new HashMap<>(16);

    /**
     * 根据公式对应规则取数
     */
    private Map<String, List<DynamicObject>> ruleFetchMap = new HashMap<>(16);

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(String dataStatus) {
        this.dataStatus = dataStatus;
    }

    /**
     * Returns the live map, so entries added through it are kept without calling the setter.
     */
    public Map<String, List<String>> getCollNameMap() {
        return collNameMap;
    }

    public void setCollNameMap(Map<String, List<String>> collNameMap) {
        this.collNameMap = collNameMap;
    }

    public Map<String, List<DynamicObject>> getRuleFetchMap() {
        return ruleFetchMap;
    }

    public void setRuleFetchMap(Map<String, List<DynamicObject>> ruleFetchMap) {
        this.ruleFetchMap = ruleFetchMap;
    }

    public List<RuleFetchCellSummaryDto> getFetchCellSummaryList() {
        return fetchCellSummaryList;
    }

    public void setFetchCellSummaryList(List<RuleFetchCellSummaryDto> fetchCellSummaryList) {
        this.fetchCellSummaryList = fetchCellSummaryList;
    }
}
