/*
 * Builds pre-account bills (entity tcret_tdzzs_pre_account) for one period by crossing every tax
 * organization in the task parameters with every clearing-unit project. A pair is kept only when
 * the project's tax org matches and no bill already exists for the same org, project and dates.
 * Each kept bill takes its per-room rows from the project's room entries, using TdzzsPreService
 * for the clearing-unit rule, receipt amounts, the jzyj base and the prepayment rate. All bills
 * are saved in one batch after the loops. Org-plus-project labels, grouped under "true" or
 * "false", go back to the caller through feedbackCustomdata under "messages".
 */
package kd.taxc.tcret.business.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Scheduled task whose only entry point is execute; it keeps no state between runs.
 */
public class TdzzsBatchAddTask extends AbstractTask{

    public static final String TCRET_TDZZS_PRE_ACCOUNT= "tcret_tdzzs_pre_account";
    /**
     * Field keys of the bill, also reused by TdzzsWpBatchAddTask for its own bill, so renaming one
     * changes both tasks.
     */
    public static final String STARTDATE= "startdate";
    public static final String ENDDATE= "enddate";
    public static final String ORG_ID= "org_id";
    public static final String TDZZSPROJECT_ID= "tdzzsproject_id";
    public static final String BILLNO= "billno";
    public static final String BILLSTATUS= "billstatus";
    public static final String CREATOR= "creator";
    public static final String ISTAX= "istax";


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // Both maps go from an id string to a display name, and their keys must parse as long. The
        // nested loops visit orgs × projects pairs, so with 3 orgs and 4 projects, 12 projects are
        // loaded even if only 4 pairs survive the tax-org check.
        Map<String,String> orgMap = (Map<String, String>) map.get("orgMap");
        Map<String,String> zzsprojectMap = (Map<String, String>) map.get("zzsprojectMap");
        String startdate = (String) map.get(STARTDATE);
        String enddate = (String) map.get(ENDDATE);

        List<DynamicObject> saves = new ArrayList<>(16);

        // Labels are grouped under the keys "true" and "false": success and failure labels are
        // kept apart.
        Map<String, List<String>> messages = new HashMap<>(16);

        for (Map.Entry<String, String> orgEntry : orgMap.entrySet()) {
            String orgId = orgEntry.getKey();
            String orgName = orgEntry.getValue();
            for (Map.Entry<String, String> zzsProjectEntry : zzsprojectMap.entrySet()) {
                String zzsProjectId = zzsProjectEntry.getKey();
                String zzsProjectName = zzsProjectEntry.getValue();
                StringBuilder builder=new StringBuilder();
                // The label is the org name followed directly by the project name, with no
                // separator.
                String tips = builder.append(orgName).append(zzsProjectName).toString();

                // only projects belonging to the current tax organization
                DynamicObject zzsProject = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(zzsProjectId)), "tdm_tdzzs_clearing_unit");
                if(!zzsProject.getString("taxorg.id").equals(orgId))continue;

                QFilter q1 = new QFilter(ORG_ID, QCP.equals, Long.parseLong(orgId));
                QFilter q2 = new QFilter(TDZZSPROJECT_ID, QCP.equals, Long.parseLong(zzsProjectId));
                QFilter q3 = new QFilter(STARTDATE, QCP.equals, DateUtils.stringToDate2(startdate));
                QFilter q4 = new QFilter(ENDDATE, QCP.equals, DateUtils.stringToDate2(enddate));
                // A bill already saved for the same org, project and exact start and end dates
                // skips the pair without adding any message.
                boolean exists = QueryServiceHelper.exists(TCRET_TDZZS_PRE_ACCOUNT, new QFilter[]{q1,q2,q3,q4});
                if(exists)continue;

                // Empty when the clearing unit has no yjwh row whose validity covers the whole
                // period; that case is reported as a failure.
                Optional<DynamicObject> first = TdzzsPreService.loadClearUnit(Long.parseLong(zzsProjectId), DateUtils.stringToDate2(startdate), DateUtils.stringToDate2(enddate));
                DynamicObject preAccount = BusinessDataServiceHelper.newDynamicObject(TCRET_TDZZS_PRE_ACCOUNT);
                // The bill number comes from the code rule for this entity, evaluated against the
                // new object and the org id.
                preAccount.set(BILLNO,CodeRuleServiceHelper.getNumber(TCRET_TDZZS_PRE_ACCOUNT,preAccount,orgId));
                preAccount.set(ORG_ID,Long.parseLong(orgId));
                preAccount.set(TDZZSPROJECT_ID,Long.parseLong(zzsProjectId));
                preAccount.set(STARTDATE,DateUtils.stringToDate2(startdate));
                preAccount.set(ENDDATE,DateUtils.stringToDate2(enddate));
                preAccount.set(BILLSTATUS,"A");
                preAccount.set(CREATOR,requestContext.getCurrUserId());
                // Copied from the project and read back from the bill in getRate.
                preAccount.set(ISTAX,zzsProject.getBoolean("tdxsytsftscl"));
                if(first.isPresent()){
                    // permethod decides which formula getJzyj applies; any value other than jzzs
                    // or jxxs gives a zero jzyj.
                    preAccount.set("permethod",first.get().getString("yzjzyjqdff"));
                    DynamicObjectCollection entryentity = preAccount.getDynamicObjectCollection("entryentity");

                    DynamicObjectCollection zzsProjectDynamicObjectCollectionentryentity = zzsProject.getDynamicObjectCollection("entryentity");
                    // keep rooms in the wsb/yyzsb stages with a standard usage, or un_calc_state rooms flagged by sftdyt
                    zzsProjectDynamicObjectCollectionentryentity=zzsProjectDynamicObjectCollectionentryentity.stream().filter(s->{
                        boolean a = "wsb".equals(s.getString("sbjd"))||"yyzsb".equals(s.getString("sbjd"));
                        boolean b = Lists.newArrayList("normal_house","un_normal_house","un_house").contains(s.getString("swyt"));
                        boolean c = "un_calc_state".equals(s.getString("swyt"))&&"yes".equals(s.getString("sftdyt"));
                        return a&&(b||c);
                    }).collect(Collectors.toCollection(DynamicObjectCollection::new));
                    if(CollectionUtils.isEmpty(zzsProjectDynamicObjectCollectionentryentity)){
                        // The first failure creates the list and later failures append to it. A
                        // failure here drops the bill, even though its bill number was already
                        // drawn.
                        messages.merge(Boolean.FALSE.toString(), Lists.newArrayList(tips), (o1, n) -> {
                            o1.add(tips);
                            return o1;
                        });
                        continue;
                    }else {
                        for (DynamicObject object : zzsProjectDynamicObjectCollectionentryentity) {
                            DynamicObject row = entryentity.addNew();
                            row.set("roombasedata",object.get("roombasedata"));
                            row.set("xsyt",object.get("xsyt"));
                            String swyt = object.getString("swyt");
                            row.set("jsyt",object.getString("swyt"));
                            row.set("swyt",object.getString("swyt"));
                            // Sums the room's receipts dated within the period, inclusive of both
                            // ends.
                            BigDecimal bqysk = TdzzsPreService.getAmount(object.getLong("roombasedata_id"), DateUtils.stringToDate2(startdate), DateUtils.stringToDate2(enddate));
                            row.set("bqysk", bqysk);
                            BigDecimal jzyj = TdzzsPreService.getJzyj(preAccount.getString("permethod"), zzsProject.getString("applyrate"), bqysk);
                            row.set("jzyj", jzyj);
                            // swyt is passed for both the swyt and jsyt arguments, so the rate
                            // depends only on swyt. Rows kept as un_calc_state have no entry in
                            // the service's mapping and so get a zero yzl.
                            BigDecimal yzl = TdzzsPreService.getRate(zzsProject,preAccount.getBoolean(ISTAX),DateUtils.stringToDate2(startdate),DateUtils.stringToDate2(enddate),swyt,swyt);
                            row.set("yzl",yzl);
                            // bqyyjsj = jzyj × yzl rounded half up to 2 places, e.g. 1087.16 ×
                            // 0.02 = 21.7432 → 21.74.
                            row.set("bqyyjsj",jzyj.multiply(yzl).setScale(2,BigDecimal.ROUND_HALF_UP));
                        }
                    }
                }else {
                    messages.merge(Boolean.FALSE.toString(), Lists.newArrayList(tips), (o1, n) -> {
                        o1.add(tips);
                        return o1;
                    });
                    continue;
                }
                // totals over the entry rows
                preAccount.set("bqysksum", preAccount.getDynamicObjectCollection("entryentity").stream().map(s->s.getBigDecimal("bqysk")).reduce(BigDecimal.ZERO,BigDecimal::add));
                preAccount.set("yyjsjsum", preAccount.getDynamicObjectCollection("entryentity").stream().map(s->s.getBigDecimal("bqyyjsj")).reduce(BigDecimal.ZERO,BigDecimal::add));
                // Only bills with at least one entry row reach this point, because both empty
                // cases continue before here.
                saves.add(preAccount);
                messages.merge(Boolean.TRUE.toString(), Lists.newArrayList(tips), (o1, n) -> {
                    o1.add(tips);
                    return o1;
                });
            }
        }
        // A single save covers every bill, so nothing is persisted until all pairs are processed,
        // and an exception inside the loops saves nothing.
        if(!saves.isEmpty()){
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        }

        HashMap<String, Object> result = new HashMap<>(16);
        result.put("messages", messages);
        // Hands the grouped labels back to whoever started the task as its custom feedback data.
        feedbackCustomdata(result);

    }
}
