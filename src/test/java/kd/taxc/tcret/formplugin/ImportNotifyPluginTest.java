/*
 * Checks that importing on the pollution-outlet base-data list first asks for a confirmation about
 * the template, and opens the import page only after the user answers Yes.
 */
package kd.taxc.tcret.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

class ImportNotifyPluginTest {

    @Test
    void importAsksToUseTheNewTemplateThenOpensTheImportPage() {
        // Clears Store so the list opens without data left over from other tests.
        Store.clear();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("tcret_pollution_basedata");
        ListView list = ListView.open(parameter);
        // The operation returns null while the confirmation is pending, and no form is shown yet.
        assertNull(list.invokeOperation("importdata"));
        assertTrue(list.getMessages().get(0).startsWith("confirm: 排污口基础信息模板已于2023年4月20日完成更新"));
        assertTrue(list.getShownForms().isEmpty());
        list.answerConfirm(MessageBoxResult.Yes);
        // Answering Yes adds no further message. The shown form is bos_importentity, with the
        // list's bill form id passed as BillFormId.
        assertEquals(1, list.getMessages().size());
        assertEquals("bos_importentity", list.getShownForms().get(0).getFormId());
        assertEquals("tcret_pollution_basedata", list.getShownForms().get(0).getCustomParam("BillFormId"));
    }
}
