/*
 * Checks the code-value plugins that fill the relief-tax cell of a tdzzs declaration. Given the
 * appreciation ratio and a tax amount, each plugin returns the relief as a string and may add or
 * remove tcret_wp_jm_entry_tp rows in Store. All three plugin classes work on the same
 * declaration, 7001, loaded from tdzzs-clear.json.
 */
package kd.taxc.tcret.business.taxsource.tdzzs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractCodeGetValueBasePlugin;
import kd.taxc.tcret.LandPropertyHost;

class TdzzsJmseGetValuePluginTest {

    /**
     * Builds the context the plugins read: sbbid goes in the context map, and for cell c1
     * parameter 0 is the ratio and parameter 1 the tax, keyed as codePluginParam_c1_<index>.
     */
    private static String cell(AbstractCodeGetValueBasePlugin plugin, String ratio, String tax) {
        Map<String, Object> context = new HashMap<>();
        context.put("sbbid", "7001");
        plugin.setContext(new AbstractCodeGetValueBasePlugin.Context(context, null));
        Map<String, Object> param = new HashMap<>();
        param.put("cellKey", "c1");
        param.put("codePluginParam_c1_0", ratio);
        param.put("codePluginParam_c1_1", tax);
        return plugin.query(param);
    }

    @Test
    void ordinaryHousingReliefFollowsTheRatio() {
        LandPropertyHost.load("tdzzs-clear.json");
        // An appreciation ratio up to 20% adds the ordinary-housing relief once.
        assertEquals("300", cell(new TdzzsWpJmseGetValuePlugin(), "0.15", "300"));
        // At exactly 0.2 the relief still applies. The result is 300 even though 999 is passed as
        // the tax, so the relief amount does not come from that parameter.
        assertEquals("300", cell(new TdzzsQsJmseGetValuePlugin(), "0.2", "999"));
        // Above 20% it is removed.
        assertEquals("0", cell(new TdzzsWpJmseGetValuePlugin(), "0.25", "300"));
        // After the removal, one relief row of the declaration is still stored; the next call
        // clears it.
        assertEquals(1, Store.find("tcret_wp_jm_entry_tp").size());
        // The old-house transfer drops every relief row of the declaration.
        assertEquals("0", cell(new TdzzsZrjfJmseGetValuePlugin(), "0.1", "300"));
        assertEquals(0, Store.find("tcret_wp_jm_entry_tp").size());
    }
}
