/*
 * Drives a batch-add dialog in which the user picks tax organisations, projects (zzsprojects) and
 * a tax period, then starts a background job that adds records for them. Picking projects fills a
 * default period from the first project's payment deadline, and changing organisations clears the
 * projects and dates, because the project picker is filtered by the chosen organisations. On the
 * OK button, beforeClick checks the required fields, the month boundaries and each project's
 * payment deadline, and cancels the click on any failure. click then packs the selections into a
 * parameter map and dispatch starts a realtime job. The job's task class and close callback depend
 * on the bill form of the parent list.
 */
package kd.taxc.tcret.formplugin.account;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.account.TdzzsBatchAddTask;
import kd.taxc.tcret.business.account.TdzzsWpBatchAddTask;

public class TdzzsPreBatchAddPlugin extends AbstractTcretLicenseCheckFormPlugin implements BeforeF7SelectListener {

    public static final String ORGS = "orgs";
    public static final String ZZSPROJECTS = "zzsprojects";
    public static final String STARTDATE = "startdate";
    public static final String ENDDATE = "enddate";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
        // The plugin registers itself as the F7 listener on both multi-select fields, so
        // beforeF7Select can filter their pickers.
        MulBasedataEdit orgs = (MulBasedataEdit) this.getView().getControl(ORGS);
        orgs.addBeforeF7SelectListener(this);
        MulBasedataEdit zzsprojects = (MulBasedataEdit) this.getView().getControl(ZZSPROJECTS);
        zzsprojects.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object org = customParams.get("org");
        if (org != null) {
            // The multi-select organisation field takes an array, so a single passed-in
            // organisation is wrapped as a one-element array.
            this.getModel().setValue(ORGS, new Object[]{org});
        }
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORGS);
            DynamicObjectCollection zzsprojects = (DynamicObjectCollection) this.getModel().getValue(ZZSPROJECTS);
            Date startdate = (Date) this.getModel().getValue(STARTDATE);
            Date enddate = (Date) this.getModel().getValue(ENDDATE);
            // A missing field cancels the click without any message; only the date and deadline
            // checks below explain why they reject.
            if (CollectionUtils.isEmpty(orgs)
                    || CollectionUtils.isEmpty(zzsprojects)
                    || startdate == null
                    || enddate == null) {
                evt.setCancel(true);
                return;
            }
            // Each predicate is true for an invalid date: a start that is not the first of its
            // month, or an end that is not the last. The runnable cancels the click on each
            // failure that checkDate finds.
            checkDate(startdate, start -> DateUtils.getFirstDateOfMonth(start).compareTo(start) != 0, () -> evt.setCancel(true));
            checkDate(enddate, end -> DateUtils.getLastDateOfMonth2(end).compareTo(end) != 0, () -> evt.setCancel(true));
            if (!evt.isCancel()) {
                // The tax limit derived from the period must equal each project's paymentdeadline.
                // The names of projects that do not match are joined with no separator into one
                // error message.
                String taxLimit = DateUtils.getTaxLimit(startdate, enddate);
                // Project ids come from the fbasedataid_id column of the multi-select rows, which
                // holds the referenced record's id.
                DynamicObject[] load = BusinessDataServiceHelper.load("tdm_tdzzs_clearing_unit", "paymentdeadline,name",new QFilter[] { new QFilter("id", "in", zzsprojects.stream().map(s -> s.getLong("fbasedataid_id")).toArray())});
                String collect = Arrays.stream(load)
                        .filter(s -> !taxLimit.equals(s.getString("paymentdeadline")))
                        .map(s -> s.getString("name"))
                        .collect(Collectors.joining());
                if (!StringUtil.isEmpty(collect)) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("录入的税款所属期与%s的税款缴纳期限不符，请重新选择。", "TdzzsPreBatchAddPlugin_6", "taxc-tcret"), collect));
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORGS);
            DynamicObjectCollection zzsprojects = (DynamicObjectCollection) this.getModel().getValue(ZZSPROJECTS);
            Date startdate = (Date) this.getModel().getValue(STARTDATE);
            Date enddate = (Date) this.getModel().getValue(ENDDATE);
            Map<String, Object> businessParams = new HashMap<>(16);
            // Each map goes from a selected record's id to its name. Collectors.toMap throws
            // IllegalStateException on a duplicate id.
            businessParams.put("orgMap", orgs.stream().collect(Collectors.toMap(s -> s.getString("fbasedataid_id"), s -> s.getDynamicObject("fbasedataid").getString("name"))));
            businessParams.put("zzsprojectMap", zzsprojects.stream().collect(Collectors.toMap(s -> s.getString("fbasedataid_id"), s -> s.getDynamicObject("fbasedataid").getString("name"))));
            // Dates go into the job parameters as formatted strings, not Date objects.
            businessParams.put("startdate", DateUtils.format(startdate));
            businessParams.put("enddate", DateUtils.format(enddate));
            this.dispatch(businessParams);
            this.getView().close();
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (ORGS.equals(name)) {
            // The projects are filtered by the chosen organisations, so a change of organisations
            // discards the projects and the period chosen for them.
            this.getModel().setValue(ZZSPROJECTS, null);
            this.getModel().setValue(STARTDATE, null);
            this.getModel().setValue(ENDDATE, null);
        } else if (ZZSPROJECTS.equals(name)) {
            MulBasedataDynamicObjectCollection projects = (MulBasedataDynamicObjectCollection) this.getModel().getValue(ZZSPROJECTS);
            // Only the first selected project sets the default period, even when several are
            // chosen.
            if (projects != null && projects.size() > 0) {
                DynamicObject project = projects.get(0).getDynamicObject("fbasedataid");
                initDate(project);
            }
        } else if (STARTDATE.equals(name)) {
            // A date edit is accepted only after both organisations and projects are chosen;
            // otherwise checkOrgAndProjectIsNull resets it. The empty runnable means a bad date
            // here only shows a tip and keeps its value.
            if (checkOrgAndProjectIsNull(STARTDATE)) {
                Date newValue = (Date) e.getChangeSet()[0].getNewValue();
                checkDate(newValue, start -> DateUtils.getFirstDateOfMonth(start).compareTo(start) != 0, () -> {});
            }
        } else if (ENDDATE.equals(name)) {
            if (checkOrgAndProjectIsNull(ENDDATE)) {
                Date newValue = (Date) e.getChangeSet()[0].getNewValue();
                checkDate(newValue, end -> DateUtils.getLastDateOfMonth2(end).compareTo(end) != 0, () -> {});
            }
        }
    }

    /**
     * A "month" deadline gives the previous calendar month: a run on 10 May fills 1 April to 30
     * April. A "season" deadline takes the current quarter's first date and steps back three
     * months: 10 May gives a quarter start of 1 April, so the period becomes 1 January to the end
     * of March. Any other value leaves both dates unchanged.
     */
    public void initDate(DynamicObject tdzzsProject) {
        String limit = tdzzsProject.getString("paymentdeadline");
        if (limit.equals("month")) {
            Date lastMonth = DateUtils.addMonth(new Date(), -1);
            this.getModel().setValue(STARTDATE, DateUtils.getFirstDateOfMonth(lastMonth));
            this.getModel().setValue(ENDDATE, DateUtils.getLastDateOfMonth2(lastMonth));
        } else if (limit.equals("season")) {
            Date currentFirstDateOfSeason = DateUtils.getFirstDateOfSeason(new Date());
            Date lastFirstDateOfSeason = DateUtils.addMonth(currentFirstDateOfSeason, -3);
            Date lastEndDateOfSeason = DateUtils.trunc(DateUtils.getLastDateOfSeason(lastFirstDateOfSeason));
            this.getModel().setValue(STARTDATE, lastFirstDateOfSeason);
            this.getModel().setValue(ENDDATE, lastEndDateOfSeason);
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        if (ORGS.equals(name)) {
            // Limits the organisation picker to organisations the user has permission for, judged
            // from the parent view. The filter is set only when the user lacks all-organisation
            // permission; an empty permitted list leaves nothing to pick.
            HasPermOrgResult permOrgResult = PermissionUtils.getAllPermOrgs(getView().getParentView());
            if(EmptyCheckUtils.isNotEmpty(permOrgResult)){
                if(!permOrgResult.hasAllOrgPerm()) {
                    List<Long> orgList = permOrgResult.getHasPermOrgs();
                    QFilter idsFilter = new QFilter("id", "in", orgList);
                    ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
                    formShowParameter.getListFilterParameter().setFilter(idsFilter);
                }
            }
        } else if (ZZSPROJECTS.equals(name)) {
            // The project picker is blocked with an error until at least one organisation is
            // chosen. After that it lists only projects whose taxorg is among the chosen
            // organisations.
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORGS);
            if (CollectionUtils.isEmpty(orgs)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "TdzzsPreBatchAddPlugin_1", "taxc-tcret"));
                event.setCancel(true);
                return;
            }
            QFilter idsFilter = new QFilter("taxorg", "in", orgs.stream().map(s -> s.getLong("fbasedataid_id")).toArray());
            formShowParameter.getListFilterParameter().setFilter(idsFilter);
        }
    }


    /**
     * Returns TRUE when both organisations and projects are chosen. Otherwise it clears the named
     * field, shows a tip and returns FALSE.
     */
    public Boolean checkOrgAndProjectIsNull(String name) {
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORGS);
        DynamicObjectCollection zzsprojects = (DynamicObjectCollection) this.getModel().getValue(ZZSPROJECTS);
        if (!CollectionUtils.isEmpty(orgs) && !CollectionUtils.isEmpty(zzsprojects)) {
            return Boolean.TRUE;
        }
        this.getModel().setValue(name, null);
        this.getView().showTipNotification(ResManager.loadKDString("请先选择“税务组织”及“土地增值税项目”。", "TdzzsPreBatchAddPlugin_2", "taxc-tcret"));
        return Boolean.FALSE;
    }

    /**
     * The predicate returns true for an invalid date, and a null date skips that first test. The
     * second test reads both dates from the model, not the argument, and fails unless start is
     * strictly before end, so equal dates fail. The runnable runs once for each failed test, which
     * can be twice in one call.
     */
    public void checkDate(Date date, Predicate<Date> predicate, Runnable runnable) {
        Optional<Date> optional = Optional.ofNullable(date).filter(start -> predicate.test(start));
        if (optional.isPresent()) {
            this.getView().showTipNotification(ResManager.loadKDString("“税款所属期”需为自然月或自然季。", "TdzzsPreBatchAddPlugin_3", "taxc-tcret"));
            runnable.run();
        }
        Date start = (Date) this.getModel().getValue(STARTDATE);
        Date end = (Date) this.getModel().getValue(ENDDATE);
        if (start != null && end != null && !start.before(end)) {
            this.getView().showTipNotification(ResManager.loadKDString("“税款所属期止”不能早于“税款所属期起”。", "TdzzsPreBatchAddPlugin_4", "taxc-tcret"));
            runnable.run();
        }
    }

    /**
     * Builds a realtime job that runs as the current user and language and has a fresh random id.
     * By default it uses TdzzsBatchAddTask with a callback to TdzzsPreListPlugin.
     */
    private void dispatch(Map<String, Object> customParams) {
        String appId = this.getView().getFormShowParameter().getAppId();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("任务执行进度", "TdzzsPreBatchAddPlugin_5", "taxc-tcret"));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(TdzzsBatchAddTask.class.getName());
        CloseCallBack closeCallBack = new CloseCallBack(TdzzsPreListPlugin.class.getName(), "taskcloseback");
        IFormView parentView = this.getView().getParentView();
        if (parentView instanceof ListView){
            String billFormId = ((ListView)parentView).getBillFormId();
            // When the dialog was opened from a list of the tcret_tdzzs_wp_account bill form, the
            // job switches to the Wp task class and its list plugin's callback. Any other parent
            // keeps the defaults.
            if ("tcret_tdzzs_wp_account".equals(billFormId)){
               jobInfo.setTaskClassname(TdzzsWpBatchAddTask.class.getName());
               closeCallBack = new CloseCallBack(TdzzsTzWpListPlugin.class.getName(), "taskcloseback");
           }
        }
        jobInfo.setRunByUserId(RequestContext.getOrCreate().getCurrUserId());
        jobInfo.setParams(customParams);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption("");
        jobFormInfo.setCloseCallBack(closeCallBack);
        // The progress form opens over the parent view, and the close callback sends the
        // "taskcloseback" action to the chosen list plugin class.
        JobForm.dispatch(jobFormInfo, this.getView().getParentView());
    }
}
