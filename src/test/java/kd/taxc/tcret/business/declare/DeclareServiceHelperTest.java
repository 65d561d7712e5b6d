/*
 * Drives generation the way its outside caller does, with one request builder that varies only the
 * org and the combine flag. Combined mode writes one declaration with its stamp-duty item and
 * relief row, then refuses a repeat. Split mode applies the tax category filter. The remaining
 * tests take the validator's refusals one by one and the case with no pending item.
 */
package kd.taxc.tcret.business.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;

/**
 * One-shot generation as its outside caller runs it: validate the request, then generate.
 * The org has zero declaration on, so the validator takes the deregistration check (not a licence
 * check) and the item list is limited to stamp duty, as for an org without a licence.
 */
class DeclareServiceHelperTest {
    /**
     * Every request runs on 2026-04-15 for tax authority 5001.
     */
    private static DeclareRequest request(String orgId, boolean combined) {
        DeclareRequest request = new DeclareRequest();
        request.setOrgId(orgId);
        request.setExecuteTime(DateUtils.stringToDate("2026-04-15"));
        request.setTaxauthority(5001L);
        request.setCombineDeclare(combined);
        return request;
    }

    private static String message(Runnable call) {
        // Fails the test unless the call throws KDBizException, and returns its message for
        // comparison.
        return assertThrows(KDBizException.class, call::run).getMessage();
    }

    @Test
    void generatesCombinedDeclarationOnceAndRejectsEmptyOrg() throws Exception {
        DeclarationFixture.load("generate");
        assertEquals("请求参数错误，orgId为空。", message(() -> RequestValidator.validateDeclareRequest(request("", true))));

        DeclareRequest request = request("100001", true);
        RequestValidator.validateDeclareRequest(request);
        Map<String, Object> period = DeclareServiceHelper.generate(request);
        // The returned map carries the declared period; its end here is March 15.
        assertEquals("2026-03-15", DateUtils.format((java.util.Date) period.get("skssqz")));

        DynamicObject main = Store.find("tcret_declare_main_tp").get(0);
        long sbbid = main.getLong("sbbid");
        // The bill record under tcvat_nsrxx shares the declaration's sbbid, and its number starts
        // with SBB.
        assertEquals("SBB", Store.get("tcvat_nsrxx", sbbid).getString("billno").substring(0, 3));
        assertEquals("yhsac", main.getDynamicObjectCollection("entryentity").get(0).getString("taxtype"));
        // the small low-profit flag found at creation is kept on the declaration and gives the relief row
        assertEquals("true", main.getString("isxxwlqy"));
        List<DynamicObject> relief = Store.find("tcret_yhs_tax_source_info_tp", new QFilter("isxgm", "=", "1"));
        assertEquals(new BigDecimal("40.00"), relief.get(0).getBigDecimal("deducttax"));

        // The same request again is refused, because the declaration now exists.
        assertEquals("已经存在申报记录，不能重复生成申报表。", message(() -> DeclareServiceHelper.generate(request)));
    }

    @Test
    void splitGenerationSkipsOtherCategoriesAndDeclaredTaxTypes() throws Exception {
        DeclarationFixture.load("generate");
        DeclareRequest request = request("100001", false);
        // A category that matches nothing leaves no pending item, so generation is refused.
        request.setTaxcatetory("999");
        assertEquals("无待申报项目，无法生成申报表。", message(() -> DeclareServiceHelper.generate(request)));
        // A null category lifts the filter.
        request.setTaxcatetory(null);
        DeclareServiceHelper.generate(request);
        assertEquals(1, Store.find("tcvat_nsrxx").size());
        // In split mode a repeat is refused with a different message from the combined one.
        assertEquals("已存在对应属期申报表，无需再次生成。", message(() -> DeclareServiceHelper.generate(request)));
    }

    @Test
    void validatorChecksInOrder() throws Exception {
        DeclarationFixture.load("generate");
        // An org id with a non-digit character is refused.
        assertEquals("请求参数错误，组织ID包含非数字字符。", message(() -> RequestValidator.validateDeclareRequest(request("A1", true))));
        DeclareRequest noTime = request("100001", true);
        noTime.setExecuteTime(null);
        assertEquals("请求参数错误，executeTime为空。", message(() -> RequestValidator.validateDeclareRequest(noTime)));
        DeclareRequest early = request("100001", true);
        // A date before the org's registration in the fixture is refused.
        early.setExecuteTime(DateUtils.stringToDate("2025-12-31"));
        assertEquals("当前确认申报的所属税期不得早于企业登记时间。", message(() -> RequestValidator.validateDeclareRequest(early)));
        // without zero declaration the licence check runs, and the stand-in licenses no org
        Store.find("app_parameter").forEach(p -> Store.delete("app_parameter", p.getPkValue()));
        assertEquals("该组织许可校验不通过。", message(() -> RequestValidator.validateDeclareRequest(request("100001", true))));
    }

    @Test
    void noPendingItemsIsRefused() throws Exception {
        DeclarationFixture.load("generate");
        // With source 801 deleted the org has no pending item, and generate refuses.
        Store.delete("tcret_yhs_tax_source_info", 801L);
        assertEquals("无待申报项目，无法生成申报表", message(() -> DeclareServiceHelper.generate(request("100001", true))));
    }
}
