/*
 * Opens the batch-add form from the land value tax pre-account list, then reports the result of
 * the background task that the form returns. On a click of the batch-generate item, it checks the
 * user's permission, picks one org, and opens the batch-add form as a modal. The org comes from
 * the list's org filter, or from the login org. When a child page closes with action id
 * "taskcloseback", it reads the returned task info. If the task has ended, it refreshes the list
 * and shows a toast with the success and failure counts and one line per message.
 */
package kd.taxc.tcret.formplugin.account;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.TaskInfo;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 土地增值税预征台账列表插件
 *
 */
public class TdzzsPreListPlugin extends AbstractListPlugin {
    /**
     * Toolbar item key that starts the batch flow in itemClick.
     */
    private static final String BATCHNEW_KEY = "batchnew";


   /**
    * Form number of the modal opened for batch generation.
    */
   private static final String ENTITY = "tcret_tdzzs_batch_add";


    /**
     * 列表插件点击事件
     * 点击批量生成按钮，打开批量新增界面
     */
    public void itemClick(ItemClickEvent evt) {
        if (BATCHNEW_KEY.equals(evt.getItemKey())) {
            //获取当前组织id
            long orgId = RequestContext.get().getOrgId();
            // The result either grants all orgs or lists the permitted org ids, and every check
            // below accepts either case.
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(),"tcret_tdzzs_pre_account","47156aff000000ac");
            //获取有权限的组织
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            // Outer gate: nothing opens unless the login org itself is permitted, even when the
            // filter selects another org.
            if (hasPermOrgResult.hasAllOrgPerm() || hasPermOrgs.contains(orgId)){

                ControlFilters filters = ((IListView) this.getView()).getControlFilters();
                List<Object> filterList = filters.getFilter("org.id");
                Map<String, Object> customParams = new HashMap<>(16);
                //筛选区选了单个组织时按选择的组织，否则按当前登录的组织，均需有权限
                boolean noLimit = filterList.size() == 1 && StringUtil.isEmpty((CharSequence) filterList.get(0));
                // Stays 0 when a chosen org is not permitted, so the tax main lookup below runs
                // with 0.
                long setOrgId = 0;
                if (!noLimit && filterList.size() == 1) {
                    // Assumes the single filter value is a numeric org id string; parseLong throws
                    // otherwise.
                    String orgid = (String) filterList.get(0);
                    //拥有全部组织权限或该组织在权限范围内时使用该组织
                    if (hasPermOrgResult.hasAllOrgPerm() || hasPermOrgs.contains(Long.parseLong(orgid))) {
                        setOrgId = Long.parseLong(orgid);
                    }
                } else if (hasPermOrgResult.hasAllOrgPerm() || hasPermOrgs.contains(orgId)) {
                    setOrgId = orgId;
                }
                //传参数的方式组织id传进去
                DynamicObject taxMain = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(
                        setOrgId).getData();
                // The "org" parameter is passed only when a tax main record exists for the org, so
                // the form can open without a preset org.
                if (taxMain != null) {
                    customParams.put("org", setOrgId);
                }
                PageShowCommon.showForm(ShowType.Modal, TdzzsPreListPlugin.ENTITY, this.getView(), customParams,
                        this);
            }
        }
    }





    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only closes with this action id carry task results; any other close is ignored.
        if (StringUtil.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            {
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData == null) {
                    return;
                }
                // A return value that is not a Map is ignored.
                if(returnData instanceof  Map){
                    Map<String, Object> result = (Map<String, Object>) returnData;
                    if(result.containsKey("taskinfo")){
                        String taskInfoStr = (String)result.get("taskinfo");
                        if(StringUtil.isNotBlank(taskInfoStr)){
                            // The "taskinfo" entry is a JSON string that deserializes to a
                            // TaskInfo.
                            TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr,
                                    TaskInfo.class);
                            // Tasks that have not ended leave the list and the user untouched.
                            if(taskInfo.isTaskEnd()){
                                //刷新列表
                                BillList billlist=this.getControl("billlistap");
                                billlist.refresh();

                                // Task data is expected to be JSON with a "messages" map that keys
                                // message lists by "true" for success and "false" for failure.
                                Map<String, Map<String, List<String>>> data = (Map<String, Map<String, List<String>>>) SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
                                Map<String, List<String>> map = data.get("messages");
                                List<String> oks = map.get(Boolean.TRUE.toString());
                                List<String> fails = map.get(Boolean.FALSE.toString());
                                // A missing list counts as 0. For example, 3 success messages and
                                // no "false" key gives the title "成功3条，失败0条。".
                                Integer successNum = Optional.ofNullable(oks).map(s->s.size()).orElseGet(()->0);
                                Integer errorNum =  Optional.ofNullable(fails).map(s->s.size()).orElseGet(()->0);
                                String title = String.format(ResManager.loadKDString("成功%1$s条，失败%2$s条。",
                                        "TdzzsPreListPlugin_0", "taxc-tcret", new Object[0]), successNum, errorNum);
                                // Each message gets a localized success or failure suffix and a
                                // newline, with success lines listed first.
                                StringBuilder builder = new StringBuilder();
                                Optional.ofNullable(oks).ifPresent(a->a.stream().forEach(s->builder.append(s).append(ResManager.loadKDString("成功；",
                                        "TdzzsPreListPlugin_1", "taxc-tcret", new Object[0])).append("\n")));
                                Optional.ofNullable(fails).ifPresent(a->a.stream().forEach(s->builder.append(s).append(ResManager.loadKDString("失败；",
                                        "TdzzsPreListPlugin_2", "taxc-tcret", new Object[0])).append("\n")));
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
