/*
 * Supports a two-tab declaration view. initBaseData copies org, declare date, tax authority and
 * bill number from custom parameters into the data model. setActiveTab restyles the tab headers,
 * then calls showTab. showTab writes extra entries into the view's custom-parameter map, builds a
 * read-mode DeclareRequestModel and fetches a stored template id through queryHistoryNsrxx. It
 * then opens the form that pageMap ties to the tab inside the flexcontent container, passing that
 * same map.
 */
package kd.taxc.tcret.common.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareShowUtils {
    public static final String ORG = "org";
    public static final String PARA_ORG = "orgid";
    public static final String TABPAGEAP1 = "tabpageap1";
    public static final String TABPAGEAP2 = "tabpageap2";
    private static final String[] tab_keys = {TABPAGEAP1, TABPAGEAP2};

    public static String[] getTabKeys() {
        return tab_keys;
    }

    /**
     * 数据初始化
     * @param customParams
     * @param dataModel
     */
    public static void initBaseData(Map<String, Object> customParams, IDataModel dataModel) {
        dataModel.setValue(ORG, customParams.get(PARA_ORG));
        // The declare date prefers declaredate and falls back to sbrq when it is absent.
        dataModel.setValue("declaredate", customParams.get("declaredate") != null ? customParams.get("declaredate") : customParams.get("sbrq"));
        dataModel.setValue("taxauthority", customParams.get("taxauthority"));
        dataModel.setValue("billno", customParams.get("billno"));
    }

    /**
     * 设置单据激活页签
     *
     * @param tabKey
     */
    public static void setActiveTab(String tabKey, IFormView formView, Map<String, String> pageMap) {
        // The active tab gets the #F3F6FF fill and a 2px solid border; every other key in tab_keys
        // is reset to white with a zero-width border.
        Map<String, Object> stylemap = new HashMap<>(2);
        stylemap.put("bc", "#F3F6FF");
        String linestyle = "2px_solid_#5582F3";
        Map<String, Object> style = new HashMap<>();
        Map<String, Object> border = new HashMap<>();
        border.put("b", linestyle);
        style.put("b", border);
        stylemap.put("s", style);
        formView.updateControlMetadata(tabKey, stylemap);

        Map<String, Object> stylemap1 = new HashMap<>(2);
        stylemap1.put("bc", "#ffffff");
        String linestyle1 = "0px_solid_#ffffff";
        Map<String, Object> style1 = new HashMap<>();
        Map<String, Object> border1 = new HashMap<>();
        border1.put("b", linestyle1);
        style1.put("b", border1);
        stylemap1.put("s", style1);
        Arrays.asList(tab_keys).forEach(key -> {
            if (!key.equals(tabKey)) {
                formView.updateControlMetadata(key, stylemap1);
            }
        });
        // Styling runs before the form is opened, so the header changes even when pageMap has no
        // form id for the tab.
        showTab(tabKey,formView, pageMap);
    }

    /**
     * 在容器中打开页签对应的申报表
     * @param tableKey
     */
    public static void showTab(String tableKey,IFormView formView, Map<String,String> pageMap) {
        String formId = pageMap.get(tableKey);
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        // These entries go into the same map that is later set on the child form's show parameter,
        // marking it as from history with btn_visible false.
        customParams.put("from", "history");
        customParams.put("btn_visible", false);

        String templatetype = (String) customParams.get("templatetype");

        DeclareRequestModel requestModel = new DeclareRequestModel();
        // sbbid and orgid must be numeric strings when present; when missing they default to "0",
        // giving id 0.
        requestModel.setId(Long.parseLong((String)customParams.getOrDefault("sbbid", "0")));
        requestModel.setOrgId(Long.parseLong((String)customParams.getOrDefault(PARA_ORG, "0")));
        requestModel.setTemplateType(templatetype);
        requestModel.setOperation("read");
        requestModel.setSkssqq((String)customParams.get("skssqq"));
        requestModel.setSkssqz((String)customParams.get("skssqz"));

        // The template lookup reads orgid and the period from the view's parameters and returns
        // null when any is blank, leaving any existing templateid untouched.
        DynamicObject object = queryHistoryNsrxx(templatetype,
                getParam(formView,"orgid"),
                getParam(formView,"skssqq"),
                getParam(formView,"skssqz"));
        if(null!=object && StringUtils.isNotEmpty(object.getString("templateid")))
            customParams.put("templateid",object.getString("templateid"));

        // Only these two entity ids set a data source; any other entityid leaves it unset on the
        // request.
        if("bdtaxr_history_sbb".equals(customParams.get("entityid"))){
            requestModel.setDataSource("history");
        }

        if("bdtaxr_taxbureau_sbb".equals(customParams.get("entityid"))){
            requestModel.setDataSource("taxBureau");
        }
        requestModel.setRefresh(false);

        // Serialized only after every field is set, since the opened form receives the request as
        // this JSON string inside its parameters.
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));

        // With no form mapped to the tab nothing is opened, though the parameter map has already
        // been updated.
        if (!StringUtils.isEmpty(formId)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(formId);
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey("flexcontent");
            parameter.setCustomParams(customParams);
            parameter.setStatus(OperationStatus.VIEW);
            formView.showForm(parameter);
        }
    }

    /**
     * 根据组织、所属期和模板类型查询历史申报表的模板ID
     * @param templateType
     * @param orgId
     * @param startdate
     * @param enddate
     * @return
     */
    private static DynamicObject queryHistoryNsrxx(String templateType,String orgId, String startdate, String enddate) {
        if (StringUtils.isBlank(orgId) || StringUtils.isBlank(startdate) || StringUtils.isBlank(enddate))
            return null;
        // 获取历史申报表数据
        QFilter qFilter = new QFilter(ORG, "=", Long.parseLong(orgId));
        // Matches on org, exact start and end dates parsed by DateUtils.stringToDate, and template
        // type; showTab uses only the templateid of the single row returned.
        qFilter = qFilter.and("skssqq", "=", DateUtils.stringToDate(startdate))
                .and("skssqz", "=", DateUtils.stringToDate(enddate))
                .and("type", "=", templateType);
        DynamicObject sbobj = QueryServiceHelper.queryOne("bdtaxr_history_sbb", "templateid, id,modifytime, creator, datatype", qFilter.toArray());
        return sbobj;
    }

    private static String getParam(IFormView formView,String param){
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        return (String) customParams.get(param);
    }
}
