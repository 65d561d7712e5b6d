/*
 * Opens the batch-generate form after the list's "batchnew" operation succeeds, then reports the
 * background task result when a child page closes. The user must first hold the function
 * permission on the wp account entity. The org is then chosen from the list's single org filter,
 * or from the login org, among the orgs permitted on the pre-account entity. The modal opens with
 * a custom caption, and with "org" only when a tax main record exists for that org. packageData
 * shows the start-date column as a start-to-end range. closedCallBack refreshes the list and shows
 * a toast with success and failure counts once the task has ended.
 */
package kd.taxc.tcret.formplugin.account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 归属期为起始日期至截止日期
 *
 */
public class TdzzsTzWpListPlugin extends AbstractListPlugin {
    /**
     * Operation key whose successful completion opens the batch form.
     */
    private static final String BATCHNEW_KEY = "batchnew";

    /**
     * Form number of the modal opened for batch generation.
     */
    private static final String ENTITY = "tcret_tdzzs_batch_add";

    /**
     * Column key whose display text is replaced by the date range in packageData.
     */
    public static final String STARTDATE = "startdate";

    /**
     * End-date field read together with STARTDATE to build the range.
     */
    public static final String ENDDATE = "enddate";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // A failed operation opens nothing.
        if (BATCHNEW_KEY.equals(operateKey) && args.getOperationResult().isSuccess()) {
            RequestContext requestContext = RequestContext.get();
            //应用 id
            String appId = "tcret";
            //表单标识
            String entityNumber = "tcret_tdzzs_wp_account";
            //权限点
            String itempId = "47156aff000000ac";
            // The current user id is converted to Long for the check; without the permission the
            // method returns silently.
            boolean hasPrem = PermissionServiceHelper.checkPermission(Long.valueOf(requestContext.getCurrUserId()), appId, entityNumber, itempId);
            if(!hasPrem){
                return;
            }
            Map<String, Object> customParams = new HashMap<>();
            // Passed as a custom parameter so the opened form can show this localized caption.
            customParams.put("customCaption", ResManager.loadKDString("批量生成尾盘收入明细",
                    "TdzzsTzWpListPlugin_0", "taxc-tcret", new Object[0]));

            // The org list comes from the pre-account entity, while the function check above used
            // the wp account entity.
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(),"tcret_tdzzs_pre_account","47156aff000000ac");
            //获取有权限的组织
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            ControlFilters filters = ((IListView) this.getView()).getControlFilters();
            List<Object> filterList = filters.getFilter("org.id");
            //筛选区选了单个组织时按选择的组织，否则按当前登录的组织，均需有权限
            boolean noLimit = filterList.size() == 1 && StringUtil.isEmpty((CharSequence) filterList.get(0));
            long setOrgId = 0;
            // A single non-blank filter value such as "123" is used when permitted; otherwise
            // setOrgId stays 0.
            if (!noLimit && filterList.size() == 1) {
                String orgId = (String) filterList.get(0);
                //拥有全部组织权限或该组织在权限范围内时使用该组织
                if (hasPermOrgResult.hasAllOrgPerm() || hasPermOrgs.contains(Long.parseLong(orgId))) {
                    setOrgId = Long.parseLong(orgId);
                }
            } else {
                long orgId = RequestContext.get().getOrgId();
                if (hasPermOrgResult.hasAllOrgPerm() || hasPermOrgs.contains(orgId)) {
                    setOrgId = orgId;
                }
            }
            //传参数的方式组织id传进去
            DynamicObject taxMain = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(
                    setOrgId).getData();
            // With no tax main record for setOrgId (including 0), the form opens without the "org"
            // parameter.
            if (taxMain != null) {
                customParams.put("org", setOrgId);
            }
            PageShowCommon.showForm(ShowType.Modal, TdzzsTzWpListPlugin.ENTITY, this.getView(), customParams,
                    this);
        }
    }

    /**
     * Runs for each cell as the list packs row data; only the start-date column is rewritten.
     */
    public void packageData(PackageDataEvent e) {
        // 当前行数据
        DynamicObject data = e.getRowData();
        // 当前操作列
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // 起始日期列显示为起始日期至截止日期
        if (STARTDATE.equals(columnDesc.getKey())) {
            // Combines both dates in the current user's date format; only the displayed text
            // changes, not the stored value.
            String date = DateUtils.getStartToEndDate(data.getDate(STARTDATE), data.getDate(ENDDATE), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            e.setFormatValue(date);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only closes with this action id carry task results.
        if (StringUtil.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            {
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData == null) {
                    return;
                }
                if(returnData instanceof  Map){
                    Map<String, Object> result = (Map<String, Object>) returnData;
                    if(result.containsKey("taskinfo")){
                        String taskInfoStr = (String)result.get("taskinfo");
                        if(StringUtil.isNotBlank(taskInfoStr)){

                            TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr,
                                    TaskInfo.class);
                            // Unfinished tasks leave the list and the user untouched.
                            if(taskInfo.isTaskEnd()){
                                BillList billlist=this.getControl("billlistap");
                                billlist.refresh();

                                //任务返回的数据
                                Map<String, Map<String, List<String>>> data = (Map<String, Map<String, List<String>>>) SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
                                // The "messages" map keys message lists by "true" for success and
                                // "false" for failure.
                                Map<String, List<String>> map = data.get("messages");
                                //操作成功的信息
                                List<String> oks = map.getOrDefault(Boolean.TRUE.toString(), new ArrayList<>());
                                //操作失败的信息
                                List<String> fails = map.getOrDefault(Boolean.FALSE.toString(), new ArrayList<>());
                                // 构建提示信息
                                String title = String.format(ResManager.loadKDString("成功%1$s条，失败%2$s条。", "TdzzsTzWpListPlugin_1", "taxc-tcret", new Object[0]), oks.size(), fails.size());
                                StringBuilder builder = new StringBuilder();
                                //遍历放到提示框中
                                oks.stream().forEach(s -> builder.append(s).append(ResManager.loadKDString("成功；",
                                        "TdzzsTzWpListPlugin_3", "taxc-tcret", new Object[0])).append("\n"));
                                fails.stream().forEach(s -> builder.append(s).append(ResManager.loadKDString("失败；",
                                        "TdzzsTzWpListPlugin_2", "taxc-tcret", new Object[0])).append("\n"));

                                this.getView().showConfirm(title,
                                        builder.toString(), MessageBoxOptions.Toast, ConfirmTypes.Default, null);

                            }
                        }
                    }
                }
            }

        }
    }
}
