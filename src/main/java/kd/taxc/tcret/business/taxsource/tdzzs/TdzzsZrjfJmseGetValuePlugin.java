/*
 * Reads two numeric cell parameters for the current cell key, each defaulting to "0", and passes
 * them with an sbbid to TdzzsTaxSourceService.reactAlterJmxxZrjf, returning its string result.
 */
package kd.taxc.tcret.business.taxsource.tdzzs;

import java.math.BigDecimal;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractCodeGetValueBasePlugin;

public class TdzzsZrjfJmseGetValuePlugin extends AbstractCodeGetValueBasePlugin {

    @Override
    public String query(Map<String, Object> param) {
        String cellKey = (String)param.getOrDefault("cellKey", "");
        // The keys follow the pattern codePluginParam_<cellKey>_<index>, so index 0 is the first
        // value passed on and index 1 the second.
        String bl = (String)param.getOrDefault(String.format("codePluginParam_%s_0", cellKey), "0");
        String jmse = (String)param.getOrDefault(String.format("codePluginParam_%s_1", cellKey), "0");
        
        // The id is taken from the context params first, then from the business params, and stays
        // "0" when neither holds it.
        String sbbid = "0";
        if(context.getParam().containsKey("sbbid")) {
        	sbbid = context.getParam().get("sbbid").toString();
        }else if(context.getBusinessParam().containsKey("sbbid")){
        	sbbid = context.getBusinessParam().get("sbbid").toString();
        }
        String newValue = TdzzsTaxSourceService.reactAlterJmxxZrjf(sbbid, new BigDecimal(bl), new BigDecimal(jmse));
        return newValue;
    }
}
