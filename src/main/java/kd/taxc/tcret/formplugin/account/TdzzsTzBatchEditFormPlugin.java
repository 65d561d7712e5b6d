/*
 * When OK is clicked, reads the "dwcb" value from the model, hands it to the parent page in a map
 * keyed "dwcb", and closes this page.
 */
package kd.taxc.tcret.formplugin.account;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 批量编辑：确认后将填写的dwcb返回给父页面
 */
public class TdzzsTzBatchEditFormPlugin extends AbstractFormPlugin {


    private static final String  DWCB = "dwcb";
    /**
     * 注册事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Registering btnok is what makes click below fire for that button.
        super.registerListener(e);
        //关联按钮监听
        this.addClickListeners("btnok");
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        // The cast assumes the event comes from a Button; btnok is the only control registered
        // here.
        Button source = (Button) evt.getSource();
        if ("btnok".equals(source.getKey())) {
             //获取填写的值
            BigDecimal dwcb = (BigDecimal)this.getModel().getValue("dwcb" );
            Map<String, BigDecimal> customs = new HashMap<>();
            customs.put("dwcb",dwcb);
            //返回值给父页面并关闭当前页面
            this.getView().returnDataToParent(customs);
            this.getView().close();
        }
    }
}
