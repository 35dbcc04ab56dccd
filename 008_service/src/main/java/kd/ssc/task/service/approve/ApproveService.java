package kd.ssc.task.service.approve;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 审核前置、后置扩展接口
 */
public interface ApproveService {

    /**
     * 审核前调用
     */
    void beforeApproveOperation(String key, DynamicObject billData, Map<String, String> map, IFormView view,
            IDataModel model, IFormView subView, boolean flag);

    /**
     * 审核后调用
     *
     * @param hisTaskId 审核生成的历史任务id
     */
    void afterApproveOperation(String key, DynamicObject billData, Map<String, String> map, IFormView view,
            IDataModel model, IFormView subView, boolean flag, long hisTaskId);
}
