/*
 * Shared steps for the home page tests. load resets the store for org 100001 from a named fixture,
 * and open builds the show parameter the menu would. page resolves the inner view from the id kept
 * in the page cache. pickAllItems drives the item picker to choose every row it offers.
 */
package kd.taxc.tcret.formplugin.pbtdeclare;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.taxc.tcret.TestStore;

/** The declaration home page tests: fills the store and opens the declaration home page as the menu does. */
public final class PbtHome {
    private PbtHome() {
    }

    /** Clears the store and fills it from src/test/resources/declare-home/NAME.json. */
    public static void load(String name) throws Exception {
        TestStore.load(100001L, "src/test/resources/declare-home/" + name + ".json");
    }

    /** Opens tcret_pbt_declare_home from the menu with the given parameters (key, value, ...). */
    public static FormView open(String... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_pbt_declare_home");
        Map<String, Object> custom = new HashMap<>();
        // Parameters are read as key/value pairs; an odd count throws on the last key.
        for (int i = 0; i < params.length; i += 2) {
            custom.put(params[i], params[i + 1]);
        }
        p.setCustomParams(custom);
        return FormView.open(p);
    }

    /** The inner page the home page shows now. */
    public static FormView page(FormView home) {
        // The home keeps its current inner page's id under declarepageid, so calling this again
        // after each step gives whichever page is shown at that moment.
        return (FormView) home.getView(home.getPageCache().get("declarepageid"));
    }

    /** On page 1: picks every item the item picker offers, small-micro "false". */
    public static FormView pickAllItems(FormView home) {
        FormView page1 = page(home);
        page1.itemClick("advcontoolbarap", "selectitems");
        FormView dialog = page1.openShownForm("tcret_pbt_depending_items");
        // Selects rows 0 to n-1 of the picker's entry, which covers every row offered. An empty
        // picker selects nothing, and OK then only gives the tip.
        int[] rows = new int[dialog.getModel().getEntryRowCount("entryentity")];
        for (int row = 0; row < rows.length; row++) {
            rows[row] = row;
        }
        dialog.<BillList>getControl("billlistap").userSelectRows(rows);
        dialog.click("btnok");
        // The flag is set after OK so that the following next does not stop to ask about it.
        page1.getModel().setValue("isxxwlqy", "false");
        return page1;
    }
}
