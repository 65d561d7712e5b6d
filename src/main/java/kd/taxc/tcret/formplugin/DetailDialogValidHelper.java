/*
 * Checks the rows of a card entry: a row whose total amount differs from its original amount must
 * have a non-empty adjustment note. The loop visits every row and sets the note field's font
 * colour, red for a failing row and black otherwise, so a red mark from an earlier check is reset
 * once the row passes. A single error notification is shown after the loop if any row failed, and
 * the result tells the caller whether all rows passed.
 */
package kd.taxc.tcret.formplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class DetailDialogValidHelper {

    public static boolean validMustInput(AbstractFormPlugin plugin, String cardEntityKey, String tzsmKey, String cardtotalamountKey, String cardoriginamountKey){
        boolean success = true;
        CardEntry cardEntry = (CardEntry) plugin.getControl(cardEntityKey);
        DynamicObjectCollection entryEntity = plugin.getView().getModel().getEntryEntity(cardEntityKey);

        for (DynamicObject row : entryEntity) {
            // The row's seq is one-based but setCustomProperties takes a zero-based row index, so
            // seq 3 becomes index 2.
            int index = row.getInt("seq") - 1;

            BigDecimal cardtotalamount = row.getBigDecimal(cardtotalamountKey);
            BigDecimal cardoriginamount = row.getBigDecimal(cardoriginamountKey);
            String tzsm = row.getString(tzsmKey);
            String fc = "black";
            // Objects.equals counts two nulls as equal, so a row with both amounts empty needs no
            // note; BigDecimal.equals also compares scale, so 10.0 and 10.00 count as different
            // here.
            if(!Objects.equals(cardtotalamount, cardoriginamount) && StringUtil.isEmpty(tzsm)){
                success = false;
                fc = "red";
            }

            HashMap<String, Object> propertiesMap = new HashMap<>(8);
            HashMap<String, Object> properties = new HashMap<>(8);
            propertiesMap.put("fc", fc);
            properties.put(tzsmKey, propertiesMap);
            cardEntry.setCustomProperties(cardEntityKey, index, properties);
        }
        if(!success){
            plugin.getView().showErrorNotification(ResManager.loadKDString("“调整说明”为必填项，请录入值。", "DetailDialogValidHelper_0", "taxc-tcret", new Object[0]));
        }

        return success;
    }
}
