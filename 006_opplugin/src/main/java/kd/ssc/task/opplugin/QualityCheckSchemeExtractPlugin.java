/*
 * Runs a quality check scheme's sampling after the operation transaction and reports the result as
 * the operation message. Each scheme is reloaded in full, then sampled by QualityCheckSchemeUtil,
 * with smart check schemes flagged separately. The result map is serialised to JSON.
 */
package kd.ssc.task.opplugin;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.task.common.QualityCheckSchemeUtil;

/**
 * 质检方案执行抽检（操作 excutedonothing）：按方案抽取质检任务，操作结果的消息为抽检结果 {num, error}
 */
public class QualityCheckSchemeExtractPlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(QualityCheckSchemeExtractPlugin.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // setMessage replaces the message each time, so with several schemes only the last result
        // remains.
        for (DynamicObject scheme : e.getDataEntities()) {
            String entityName = scheme.getDataEntityType().getName();
            // 抽检需要方案的全部字段
            DynamicObject checkScheme = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), entityName);
            // The second argument is true only for smart check schemes (task_smartcheckscheme).
            Map<String, Object> result = QualityCheckSchemeUtil.qualityCheckByImplement(checkScheme,
                    "task_smartcheckscheme".equals(entityName));
            log.info(String.format("质检方案%s抽检结果：%s", scheme.getPkValue(), result));
            this.operationResult.setMessage(JSONObject.toJSONString(result));
        }
    }
}
