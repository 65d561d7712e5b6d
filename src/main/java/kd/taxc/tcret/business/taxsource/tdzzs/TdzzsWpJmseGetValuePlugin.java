/*
 * Reads two numeric cell parameters for the current cell key, each defaulting to "0", and passes
 * them with the context's sbbid to TdzzsTaxSourceService.reactAlterJmxx, returning that method's
 * string unchanged.
 */
package kd.taxc.tcret.business.taxsource.tdzzs;

import java.math.BigDecimal;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractCodeGetValueBasePlugin;

public class TdzzsWpJmseGetValuePlugin extends AbstractCodeGetValueBasePlugin {

    @Override
    public String query(Map<String, Object> param) {
        String cellKey = (String)param.getOrDefault("cellKey", "");
        // Parameter keys combine the cell key with a position suffix, so for cellKey "A1" the
        // first key is codePluginParam_A1_0. A non-numeric value makes new BigDecimal below throw.
        String bl = (String)param.getOrDefault(String.format("codePluginParam_%s_0", cellKey), "0");
        String jmse = (String)param.getOrDefault(String.format("codePluginParam_%s_1", cellKey), "0");
        
        String sbbid = context.getParam().get("sbbid").toString();
        String newValue = TdzzsTaxSourceService.reactAlterJmxx(sbbid, new BigDecimal(bl), new BigDecimal(jmse));
        return newValue;
    }
}
