/*
 * Opens lists linked to a compare draft: the provision bills by draft number, then the audited
 * accrual drafts, declared reports and pay records for the draft's org and tax over its skssqq to
 * skssqz period. The draft type picks the accrual entity through CompareListEnum and
 * TcretAccrualEnum. The tax comes from the draft's own taxtype or, if that is empty, from the
 * draft type. Every page is built by newListShowParameter. The last three pages get a QFilter as
 * their list filter, while the provision list gets only string custom parameters.
 */
package kd.taxc.tcret.common.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcret.common.enums.CompareListEnum;
import kd.taxc.tcret.common.enums.TcretAccrualEnum;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;

/**
 * 比对底稿联查：打开比对底稿相关的计提单、计提底稿、申报表、缴款记录列表。
 * The four open methods are found by name through reflection by TcretCompareDraftListPlugin, with
 * the parameters (IFormView, DynamicObject): their names and signatures must not change. Each opens
 * a list in a new main tab, filtered to the compare draft's org and period, i.e. to the records the
 * compare services read. A null draft opens nothing.
 */
public class CompareUtils {

    /**
     * Form id of the generic list host; the entity to list is set separately as billFormId.
     */
    private static final String BOS_LIST = "bos_list";
    /**
     * Tax type numbers of the provision list, the same set the accrual drafts pass.
     */
    private static final String PROVISTON_TAX_TYPE_NUMBERS = "007,008,009,011,018,022";

    private CompareUtils() {
    }

    /**
     * 联查计提单：按比对底稿编号打开计提单列表（itp_proviston_taxes），同计提底稿的【查看计提单】。
     */
    public static void openProvistonBillPage(IFormView view, DynamicObject compareDraft) {
        if (view == null || compareDraft == null) {
            return;
        }
        // The provision list gets no QFilter here. Its only inputs are the custom parameters put
        // below.
        ListShowParameter listShowParameter = newListShowParameter("itp_proviston_taxes");
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("isFromDraft", "true");
        customParams.put("entitynumber", compareDraft.getString("billno"));
        // Custom parameters carry text, so the org and tax system ids are turned into strings
        // before they are put.
        customParams.put("orgId", String.valueOf(compareDraft.getLong("org.id")));
        customParams.put("taxsystem", String.valueOf(compareDraft.getLong("taxsystem.id")));
        customParams.put("taxtype.number", PROVISTON_TAX_TYPE_NUMBERS);
        listShowParameter.setCustomParams(customParams);
        view.showForm(listShowParameter);
    }

    /**
     * 联查计提底稿：该组织、该税种在比对属期内已审核的计提底稿。
     */
    public static void openAccrualListPage(IFormView view, DynamicObject compareDraft) {
        if (view == null || compareDraft == null) {
            return;
        }
        CompareListEnum type = getType(compareDraft);
        // An unknown draft type, or an accrual type with no entity, ends here and opens nothing.
        String accrualEntity = type == null ? null : TcretAccrualEnum.getEntityByDraftType(type.getAccrualDraftType());
        if (accrualEntity == null) {
            return;
        }
        // Only accrual drafts whose whole period lies inside the compare period match. One that
        // starts before skssqq or ends after skssqz is left out.
        QFilter filter = new QFilter("org", "=", compareDraft.getLong("org.id"))
                .and(new QFilter("taxtype", "=", getBaseTaxId(compareDraft, type)))
                .and(new QFilter("skssqq", ">=", compareDraft.getDate("skssqq")))
                .and(new QFilter("skssqz", "<=", compareDraft.getDate("skssqz")))
                .and(new QFilter("billstatus", "=", "C"));
        showFilteredList(view, accrualEntity, filter);
    }

    /**
     * 联查申报表：该组织、该税种在比对属期内已申报的申报表（tcret_query_report）。
     */
    public static void openTcretDeclareListPage(IFormView view, DynamicObject compareDraft) {
        if (view == null || compareDraft == null) {
            return;
        }
        CompareListEnum type = getType(compareDraft);
        // Unlike the accrual case, an unknown draft type still works here as long as the draft
        // carries its own taxtype.
        Long baseTaxId = getBaseTaxId(compareDraft, type);
        if (baseTaxId == null) {
            return;
        }
        // The tax type and the dates are matched on entry rows. The base tax id is first turned
        // into the report's own taxtype code by TcretTaxTypeEnum.
        QFilter filter = new QFilter("org", "=", compareDraft.getLong("org.id"))
                .and(new QFilter("declarestatus", "=", "declared"))
                .and(new QFilter("entryentity.taxtype", "=", TcretTaxTypeEnum.getQueryReportTaxtypeByBaseTaxId(baseTaxId)))
                .and(new QFilter("entryentity.startdate", ">=", compareDraft.getDate("skssqq")))
                .and(new QFilter("entryentity.enddate", "<=", compareDraft.getDate("skssqz")));
        showFilteredList(view, "tcret_query_report", filter);
    }

    /**
     * 联查缴款记录：该组织、该税种在比对属期内的缴款记录（bdtaxr_pay_record）。
     * A yearly compare takes only records of exactly that year, as the stamp duty compare does.
     */
    public static void openPayRecordListPage(IFormView view, DynamicObject compareDraft) {
        if (view == null || compareDraft == null) {
            return;
        }
        CompareListEnum type = getType(compareDraft);
        Long baseTaxId = getBaseTaxId(compareDraft, type);
        if (baseTaxId == null) {
            return;
        }
        Date skssqq = compareDraft.getDate("skssqq");
        Date skssqz = compareDraft.getDate("skssqz");
        // Example: a yearly compare matches only a record with the very same start and end, so a
        // quarterly record inside that year is skipped. Any other frequency takes every record
        // whose period lies inside the compare period.
        QFilter period = "year".equals(compareDraft.getString("frequency"))
                ? new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz))
                : new QFilter("skssqq", ">=", skssqq).and(new QFilter("skssqz", "<=", skssqz));
        QFilter filter = new QFilter("org", "=", compareDraft.getLong("org.id"))
                .and(new QFilter("taxtype", "=", TcretTaxTypeEnum.getQueryReportTaxtypeByBaseTaxId(baseTaxId)))
                .and(period);
        showFilteredList(view, "bdtaxr_pay_record", filter);
    }

    private static void showFilteredList(IFormView view, String billFormId, QFilter filter) {
        ListShowParameter listShowParameter = newListShowParameter(billFormId);
        listShowParameter.getListFilterParameter().setFilter(filter);
        view.showForm(listShowParameter);
    }

    private static ListShowParameter newListShowParameter(String billFormId) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(billFormId);
        listShowParameter.setFormId(BOS_LIST);
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return listShowParameter;
    }

    private static CompareListEnum getType(DynamicObject compareDraft) {
        // The same match as CompareListEnum's lookup, which is private. A null drafttype gives
        // false from equals and ends in null.
        String drafttype = compareDraft.getString("drafttype");
        for (CompareListEnum value : CompareListEnum.values()) {
            if (value.getDraftType().equals(drafttype)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The draft's tax type, or the one of its draft type when the draft has none.
     */
    private static Long getBaseTaxId(DynamicObject compareDraft, CompareListEnum type) {
        // A zero id is taken to mean the draft has no tax type set, so the draft type's own base
        // tax id is used instead.
        long taxtype = compareDraft.getLong("taxtype.id");
        if (taxtype != 0L) {
            return taxtype;
        }
        return type == null ? null : type.getBaseTaxId();
    }
}
