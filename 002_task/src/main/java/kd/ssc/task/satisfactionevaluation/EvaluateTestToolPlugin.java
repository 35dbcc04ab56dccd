/*
 * Test form that builds an evaluation link. When btnok is clicked, it reads a bill id, an entity
 * number and an optional permission field key from the model. It asks the EvaluateService of the
 * ssc task app for the URL through dispatch, then logs the URL and writes it into the link field.
 */
package kd.ssc.task.satisfactionevaluation;

import java.util.EventObject;

import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class EvaluateTestToolPlugin extends AbstractFormPlugin{

    private static final Log logger = LogFactory.getLog(EvaluateTestToolPlugin.class);

    @Override
    public void registerListener(EventObject e) {

        Button btn = getView().getControl("btnok");
        btn.addClickListener(this);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if("btnok".equals(control.getKey())){

            // billid must be filled and numeric; otherwise parsing throws before the service call.
            long billId = Long.parseLong(getModel().getValue("billid").toString());
            String entityNumber = (String) getModel().getValue("entitynumber");
            // A missing permission field key is sent as an empty string.
            String permFieldKey = getModel().getValue("permfieldkey")==null?"":(String) getModel().getValue("permfieldkey");

            String url = (String) DispatchServiceHelper.invokeBizService("ssc", "task",
                    "EvaluateService", "getEvaluateUrl", new Object[]{billId,entityNumber,permFieldKey});
            logger.info("url:{},billId:{},entityNumber:{},permFieldKey:{}",url,billId,entityNumber,permFieldKey);
            getModel().setValue("link",url);

        }
    }

}
