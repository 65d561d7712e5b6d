/*
 * Narrows the selection lists opened from a form's F7 fields, based on which field is being picked
 * and on values already entered in the form's model. beforeF7 reads org, declaretype, skssqq and
 * skssqz once, then dispatches on the property name to one filter method. Each filter either
 * installs a QFilter on the list's filter parameter, or shows an error notification and cancels
 * the event so the list does not open. The tax item and deduction code filters also branch on
 * skssqq compared with YhsUtils.YHS_NEW_VERSION_DATE.
 */
package kd.taxc.tcret.business.taxsource;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DateProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.common.utils.DateCheckUtils;
import kd.taxc.tcret.common.utils.YhsUtils;

public class BeforeF7FilterHelper {

    private static final String ORG = "org";
    private static final String DECLARETYPE = "declaretype";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String TAX_ITEM = "taxitem";
    private static final String DEDUCTIONCODE = "deductioncode";
    private static final String SUB_TAX_ITEM = "subtaxitem";
    private static final String ACCOUNTORG = "accountorg";
    /**
     * Number lists used by taxItemFilter outside the "aqsb" branch: oldTaxItem when skssqq is
     * before YHS_NEW_VERSION_DATE, and newTaxItem otherwise, including when skssqq is null.
     */
    private static String[] oldTaxItem = {"001", "002", "003", "004", "005", "006", "007", "008", "009", "010", "011", "012", "013", "014"};
    private static String[] newTaxItem = {"01001", "01002", "01003", "01004", "01005", "01006", "01007", "01008", "01009", "01010", "01011", "02001", "02002", "02003", "02004", "03001"};

    /**
     * All model values are read before the switch, even for cases that don't use them, so each
     * cast must match the model's types or it throws. Property names not matched by a case fall to
     * default, which leaves the list unfiltered.
     */
    public static void beforeF7(BeforeF7SelectEvent evt, IFormView view) {
        IDataModel model = view.getModel();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        DynamicObject org = (DynamicObject) model.getValue(ORG);
        String name = evt.getProperty().getName();
        String declaretype = (String) model.getValue(DECLARETYPE);
        Date skssqq = (Date) model.getValue(SKSSQQ);
        Date skssqz = (Date) model.getValue(SKSSQZ);
        switch (name) {
            case ORG:
                // The data of the permission query is used directly as the "in" list, so only org
                // ids visible to the current user can be selected.
                TaxResult<List<Long>> listTaxResult = TaxcCombineDataServiceHelper.queryTaxcOrgIdsWithPerm(RequestContext.get().getCurrUserId());
                listFilterParameter.setFilter(new QFilter("id", "in", listTaxResult.getData()));
                break;
            case ACCOUNTORG:
                accountOrgFilter(evt, view, org);
                break;
            case TAX_ITEM:
                taxItemFilter(evt, view, org, declaretype, skssqq, skssqz);
                break;
            case SUB_TAX_ITEM:
                DynamicObject taxitem = (DynamicObject) model.getValue(TAX_ITEM);
                subTaxItemFilter(evt, view, taxitem);
                break;
            case DEDUCTIONCODE:
                deductionCodeFilter(listFilterParameter, skssqq);
                break;
            default:
                break;
        }
    }

    /**
     * Cancels the selection when no org is chosen; otherwise it limits the list to the account
     * orgs related to that org.
     */
    public static void accountOrgFilter(BeforeF7SelectEvent evt, IFormView view, DynamicObject org) {
        if (null == org) {
            view.showErrorNotification(ResManager.loadKDString("请先选中税务组织", "BeforeF7FilterHelper_0", "taxc-tcret", new Object[0]));
            evt.setCancel(true);
            return;
        }
        //获取当前组织下可选的核算组织列表
        Date now = new Date();
        // Passing the same instant as both range ends asks for the relations that are valid right
        // now.
        List<Long> accountOrgs = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(org.getLong("id")), now, now);
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter().getShowParameter();
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", accountOrgs));
    }

    public static void taxItemFilter(BeforeF7SelectEvent evt, IFormView view, DynamicObject org, String declaretype, Date skssqq, Date skssqz) {
        if (null == org) {
            view.showErrorNotification(ResManager.loadKDString("请先选中税务组织", "BeforeF7FilterHelper_0", "taxc-tcret", new Object[0]));
            evt.setCancel(true);
            return;
        }
        DateProp skssqqProp = (DateProp) view.getModel().getProperty(SKSSQQ);
        boolean mustInput = skssqqProp.isMustInput();
        // The period check runs only when skssqq is mandatory. Otherwise null dates continue, and
        // in the non-"aqsb" branch a null skssqq selects newTaxItem.
        if (mustInput && (null == skssqq || null == skssqz)) {
            view.showErrorNotification(ResManager.loadKDString("请先选择所属税期", "BeforeF7FilterHelper_1", "taxc-tcret", new Object[0]));
            evt.setCancel(true);
            return;
        }
        if ("aqsb".equals(declaretype)) {
            // No notification is shown here when the check fails; the method only cancels.
            if (!DateCheckUtils.checkDate(skssqq, skssqz, view)) {

                evt.setCancel(true);
                return;
            }
            String periodByChinese = DateUtils.getPeriodByChinese(skssqq, skssqz);
            List<DynamicObject> yhsEntityList = new ArrayList<>();
            List<DynamicObject> fitPeriodYhsEntity = new ArrayList<>();
            // Besides returning taxList, queryYhsEntity fills the two lists passed in. The three
            // lists are tested in order below, and the first empty one decides which message the
            // user sees and cancels the event.
            List<DynamicObject> taxList = YhsUtils.queryYhsEntity(org.getLong("id"), skssqq, skssqz, declaretype, yhsEntityList, fitPeriodYhsEntity);
            if (EmptyCheckUtils.isEmpty(yhsEntityList)) {
                view.showErrorNotification(String.format(ResManager.loadKDString("“%s”未维护“印花税税目”，请先在基础设置进行维护。", "BeforeF7FilterHelper_21", "taxc-tcret", new Object[0]), org.getString("name")));
                evt.setCancel(true);
            } else if (EmptyCheckUtils.isEmpty(fitPeriodYhsEntity)) {
                view.showErrorNotification(String.format(ResManager.loadKDString("所选的“税款所属期起止”的期限为“%1$s”，（组织：%2$s）维护的印花税税目的“缴纳期限”无“%3$s”的税目。","BeforeF7FilterHelper_4",
                                "taxc-tcret", new Object[0]),
                        periodByChinese, org.getString("name"), periodByChinese));
                evt.setCancel(true);
            } else if (EmptyCheckUtils.isEmpty(taxList)) {
                view.showErrorNotification(String.format(ResManager.loadKDString("所选的“税款所属期起止”的时间不在“组织：%s”维护的印花税税目的“有效期起止”的范围内。","BeforeF7FilterHelper_5",
                        "taxc-tcret", new Object[0]), org.getString("name")));
                evt.setCancel(true);
            } else {
                // The list is filtered by tax rate id, not tax item id. Card lines without a
                // taxrate are skipped.
                List<Long> taxRateIdList = taxList.stream().map(v -> v.getDynamicObject("taxrate")).filter(v -> v != null).map(v -> v.getLong("id")).collect(Collectors.toList());
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter().getShowParameter();
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", taxRateIdList));
                // The org id is also handed to the opened list as the custom param "orgid".
                showParameter.setCustomParam("orgid", org.getLong("id"));
            }
        } else {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // Example: an skssqq one day before the constant makes compareTo positive, which
            // selects oldTaxItem. An skssqq equal to the constant gives 0, which selects
            // newTaxItem. setQFilters replaces any filters the list already had. requireNonNull
            // throws if the constant is null.
            if (skssqq != null && Objects.requireNonNull(YhsUtils.YHS_NEW_VERSION_DATE).compareTo(skssqq) > 0) {
                listFilterParameter.setQFilters(Lists.newArrayList(new QFilter("number", "in", oldTaxItem)));
            } else {
                listFilterParameter.setQFilters(Lists.newArrayList(new QFilter("number", "in", newTaxItem)));
            }
        }
    }

    /**
     * Cancels the selection until a tax item is chosen. Otherwise it shows only sub-items whose
     * parent number equals the chosen item's number.
     */
    public static void subTaxItemFilter(BeforeF7SelectEvent evt, IFormView view, DynamicObject taxitem) {
        if (taxitem == null) {
            view.showErrorNotification(ResManager.loadKDString("请先选择税目", "BeforeF7FilterHelper_3", "taxc-tcret", new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        listFilterParameter.setFilter(new QFilter("parent.number", "=", taxitem.getString("number")));

    }

    /**
     * The comparison is strict: a null skssqq, or one equal to YHS_NEW_VERSION_DATE, keeps this
     * code selectable, and only later dates exclude it. So on the boundary date the tax item list
     * already uses newTaxItem while the code is still offered.
     */
    public static void deductionCodeFilter(ListFilterParameter listFilterParameter, Date skssqq) {
        if (skssqq != null && Objects.requireNonNull(YhsUtils.YHS_NEW_VERSION_DATE).compareTo(skssqq) < 0) {
            // Appends to the list's existing filters instead of replacing them, so filters set
            // elsewhere on the list still apply.
            listFilterParameter.getQFilters().add(new QFilter("number", "!=", "09129906"));
        }
    }
}
