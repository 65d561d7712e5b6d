// Stand-in for the shared tax module (kd.taxc.bdtaxr): keeps rule-engine fetch results in the
// in-memory store. A result is one bdtaxr_rulefetch_main row (orgid, skssqq, skssqz, purpose,
// templateid, draftid) with one entryentity row per report cell (ruletype, ruleid, reportitem,
// reportitemname, fetchamount, amount, adjustamount, lastamount, dynamicuniquevalue); the cards of
// a cell are not kept. addCellData writes the cell amounts into the declaration's cells
// (tpo_declare_detail_tsd: entryid = the draft id, cellnumber, dynrowno, index, value, valuetype).
package kd.taxc.bdtaxr.business.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;

public class RuleFetchServiceImpl {
    private static final String MAIN = "bdtaxr_rulefetch_main";
    private static final String CELLS = "tpo_declare_detail_tsd";

    private static QFilter sameFetch(RuleFetchMainDto dto) {
        return new QFilter("orgid", "=", dto.getOrgId()).and(new QFilter("skssqq", "=", dto.getSkssqq()))
                .and(new QFilter("skssqz", "=", dto.getSkssqz())).and(new QFilter("purpose", "=", dto.getPurpose()))
                .and(new QFilter("templateid", "=", dto.getTemplateId())).and(new QFilter("draftid", "=", dto.getDraftId()));
    }

    /** The stored result of the same org, period, purpose, template and draft, or null. */
    public RuleFetchMainDto queryAllMainDataFromDb(RuleFetchMainDto dto) {
        List<DynamicObject> found = Store.find(MAIN, sameFetch(dto));
        if (found.isEmpty()) {
            return null;
        }
        DynamicObject main = found.get(0);
        RuleFetchMainDto stored = new RuleFetchMainDto();
        stored.setOrgId(main.getLong("orgid"));
        stored.setSkssqq(main.getDate("skssqq"));
        stored.setSkssqz(main.getDate("skssqz"));
        stored.setPurpose(main.getString("purpose"));
        stored.setTemplateId(main.getLong("templateid"));
        stored.setDraftId(main.getLong("draftid"));
        stored.setDynamicRowCal(dto.isDynamicRowCal());
        stored.setNewVersion(dto.isNewVersion());
        stored.setCustomEvent(dto.getCustomEvent());
        List<RuleFetchCellSummaryDto> cells = new ArrayList<>();
        for (DynamicObject row : main.getDynamicObjectCollection("entryentity")) {
            RuleFetchCellSummaryDto cell = new RuleFetchCellSummaryDto(row.getString("ruletype"), row.getString("ruleid"),
                    row.getString("reportitem"), row.getString("reportitemname"), row.getBigDecimal("fetchamount"),
                    row.getBigDecimal("amount"), row.getBigDecimal("adjustamount"), row.getBigDecimal("lastamount"));
            cell.setDynamicUniqueValue(row.getString("dynamicuniquevalue"));
            cells.add(cell);
        }
        stored.setRuleFetchCellSummaryList(cells);
        return stored;
    }

    /**
     * The new result, each cell keeping the adjustment made to the same stored cell (same unique
     * row value, else same report item): amount = fetched amount + adjustment. The merged result is
     * saved in place of the stored one.
     */
    public RuleFetchMainDto mergeData(RuleFetchMainDto fetched, RuleFetchMainDto stored) {
        Map<String, RuleFetchCellSummaryDto> old = new HashMap<>();
        if (stored != null && stored.getRuleFetchCellSummaryList() != null) {
            for (RuleFetchCellSummaryDto cell : stored.getRuleFetchCellSummaryList()) {
                old.put(cellKey(cell), cell);
            }
        }
        if (fetched.getRuleFetchCellSummaryList() != null) {
            for (RuleFetchCellSummaryDto cell : fetched.getRuleFetchCellSummaryList()) {
                RuleFetchCellSummaryDto before = old.get(cellKey(cell));
                if (before != null && before.getAdjustAmount() != null && before.getAdjustAmount().signum() != 0) {
                    BigDecimal base = cell.getFetchAmount() != null ? cell.getFetchAmount() : zero(cell.getAmount());
                    cell.setAdjustAmount(before.getAdjustAmount());
                    cell.setAmount(base.add(before.getAdjustAmount()));
                }
            }
        }
        saveFetchResult(fetched, true);
        return fetched;
    }

    /** Stores the result; with replace, an earlier result of the same fetch is removed first. */
    public void saveFetchResult(RuleFetchMainDto dto, boolean replace) {
        if (replace) {
            DeleteServiceHelper.delete(MAIN, new QFilter[] {sameFetch(dto)});
        }
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject(MAIN);
        main.set("orgid", dto.getOrgId());
        main.set("skssqq", dto.getSkssqq());
        main.set("skssqz", dto.getSkssqz());
        main.set("purpose", dto.getPurpose());
        main.set("templateid", dto.getTemplateId());
        main.set("draftid", dto.getDraftId());
        DynamicObjectCollection rows = main.getDynamicObjectCollection("entryentity");
        if (dto.getRuleFetchCellSummaryList() != null) {
            for (RuleFetchCellSummaryDto cell : dto.getRuleFetchCellSummaryList()) {
                DynamicObject row = rows.addNew();
                row.set("ruletype", cell.getRuleType());
                row.set("ruleid", cell.getRuleId());
                row.set("reportitem", cell.getReportItem());
                row.set("reportitemname", cell.getReportItemName());
                row.set("fetchamount", cell.getFetchAmount());
                row.set("amount", cell.getAmount());
                row.set("adjustamount", cell.getAdjustAmount());
                row.set("lastamount", cell.getLastAmount());
                row.set("dynamicuniquevalue", cell.getDynamicUniqueValue());
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {main});
    }

    /**
     * Writes each cell's amount into the declaration's cell of that report item (replacing the
     * value there) and returns how many cells were written. A result without draft id writes none.
     */
    public long addCellData(RuleFetchMainDto dto) {
        if (dto == null || dto.getDraftId() == null || dto.getRuleFetchCellSummaryList() == null) {
            return 0;
        }
        List<DynamicObject> written = new ArrayList<>();
        for (RuleFetchCellSummaryDto cell : dto.getRuleFetchCellSummaryList()) {
            String item = cell.getReportItem();
            if (item == null) {
                continue;
            }
            QFilter same = new QFilter("entryid", "=", dto.getDraftId()).and(new QFilter("cellnumber", "=", item));
            List<DynamicObject> found = Store.find(CELLS, same);
            DynamicObject row = found.isEmpty() ? BusinessDataServiceHelper.newDynamicObject(CELLS) : found.get(0);
            String[] parts = item.split("#");
            row.set("entryid", dto.getDraftId());
            row.set("cellnumber", item);
            if (parts.length > 2) {
                row.set("dynrowno", parts[0] + "#1");
                row.set("index", parts[1].matches("\\d+") ? Long.valueOf(parts[1]) : parts[1]);
            }
            row.set("value", zero(cell.getAmount()).toPlainString());
            row.set("valuetype", "number");
            written.add(row);
        }
        SaveServiceHelper.save(written.toArray(new DynamicObject[0]));
        return written.size();
    }

    private static String cellKey(RuleFetchCellSummaryDto cell) {
        return cell.getDynamicUniqueValue() != null ? "u:" + cell.getDynamicUniqueValue() : "i:" + cell.getReportItem();
    }

    private static BigDecimal zero(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
