package kd.ssc.task.business.task;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * Test stand-in for the quality-check scheme's "excutedonothing" operation plug-in, which extracts the quality-check
 * tasks and is not part of this project. It answers as that plug-in does, a JSON message {"num": n}; here n is the
 * sum of the scheme's sample sizes (taskbillentry.samplenum). Registered in src/test/resources/host-registry.properties.
 */
public class QualityCheckExtractStandIn extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject scheme : e.getDataEntities()) {
            int num = 0;
            for (DynamicObject row : scheme.getDynamicObjectCollection("taskbillentry")) {
                num += row.getInt("samplenum");
            }
            JSONObject result = new JSONObject();
            result.put("num", num);
            operationResult.setMessage(result.toJSONString());
        }
    }
}
