/*
 * A test form that calls the ssc task service by hand. Each of five buttons reads IDs and options
 * from form fields, builds a parameter map, calls one ITaskService method through
 * DispatchServiceHelper.invokeBizService, and shows the exchange on the form. Clicks go from
 * registerListener, which subscribes the buttons, to click, which routes each one by control key
 * to a private handler. Each handler writes the outgoing map as JSON into the "request" field
 * before the call, and writes the returned map as JSON into "response" after the call returns. The
 * four list-based handlers show a tip and skip the call when their ID field is empty.
 */
package kd.ssc.task.approveRebuild;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class TaskMicroserviceTest extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Each key registered here has a matching branch in click, which routes on the same
        // strings.
        this.addClickListeners("btncomplete"
                ,"btnquery"
                ,"btndelete"
                ,"btnterminate"
                ,"btnmodifypriority"
                );
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The event source is cast to Control to read its key. A key other than the five below
        // falls through every branch and does nothing.
        Control control = (Control)evt.getSource();
        String fieldKey = control.getKey();
        if ("btncomplete".equals(fieldKey)){
            //完成
            btncomplete();

        }else if ("btnquery".equals(fieldKey)){
            //查询
            btnquery();

        }else if ("btndelete".equals(fieldKey)){
            //删除
            btndelete();

        }else if ("btnterminate".equals(fieldKey)){
            //终止
            btnterminate();

        }else if ("btnmodifypriority".equals(fieldKey)){
            //批量修改优先级
            btnModifyPriority();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

    }

    /**
     * Builds one entry per comma-separated ID in taskidstr and sends {"list": [...]} to
     * taskApproveByComplete. Each entry holds the task ID, the current user as currentPersonId,
     * and, when the operatorId field is filled, that operator's id. For example, "101,102" gives
     * two entries, with taskId 101 and 102, that share the same currentPersonId.
     */
    private void btncomplete(){// 任务完成
        IDataModel model = this.getModel();
        String taskIdStr = (String) model.getValue("taskidstr");
        if (StringUtils.isNotEmpty(taskIdStr)){
            // String.split drops trailing empty strings, so "1,2," gives two IDs. A leading or
            // doubled comma, or a space around an ID, leaves a token that Long.valueOf rejects
            // with NumberFormatException before request is written.
            String[] split = taskIdStr.split(",");

            Map<String, Object> paramMap = new HashMap<>(8);
            List<Map<String, Object>> batchList = new ArrayList<>(split.length);
            for (String taskId : split) {
                Map<String, Object> itemParamMap = new HashMap<>(8);

                itemParamMap.put("taskId", Long.valueOf(taskId));

                // Read inside the loop, so every entry carries the same user value.
                long currUserId = RequestContext.get().getCurrUserId();
                itemParamMap.put("currentPersonId", currUserId);

                // The operator is optional: when the field is empty, the key is left out of the
                // entry rather than written as null.
                DynamicObject operatorDo = (DynamicObject) model.getValue("operatorId");
                if (operatorDo != null) {
                    Long operatorId = operatorDo.getLong("id");
                    itemParamMap.put("operatorId", operatorId);
                }

                batchList.add(itemParamMap);
            }
            paramMap.put("list", batchList);
            // WriteMapNullValue makes fastjson emit keys whose value is null instead of dropping
            // them, so the request text shows every key in the map sent.
            model.setValue("request", JSON.toJSONString(paramMap, new SerializerFeature[]{ SerializerFeature.WriteMapNullValue }));

            // The call is synchronous, so response is written only after it returns. An exception
            // from the service leaves response holding the previous result while request already
            // shows the new one.
            Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc",
                    "task", "ITaskService",
                    "taskApproveByComplete", new Object[]{ paramMap });
            model.setValue("response", JSON.toJSONString(resultMap, new SerializerFeature[]{ SerializerFeature.WriteMapNullValue }));
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("任务ID为空。", "TaskMicroserviceTest_0", "ssc-task-formplugin"));
        }
    }

    /**
     * Pairs each comma-separated bill ID from billidstr with the single entitynumber value and
     * sends the entries to taskQueryByBillId. For example, "5,6" with entity X gives two entries,
     * both with entityNumber X. The entity number is not checked here, and an empty value is sent
     * as it is.
     */
    private void btnquery(){// 任务查询
        IDataModel model = this.getModel();
        String billIdStr = (String) model.getValue("billidstr");
        String entityNumber = (String) model.getValue("entitynumber");
        if (StringUtils.isNotEmpty(billIdStr)){
            String[] split = billIdStr.split(",");

            Map<String, Object> paramMap = new HashMap<>(8);
            List<Map<String, Object>> batchList = new ArrayList<>(split.length);
            for (String billId : split) {
                Map<String, Object> itemParamMap = new HashMap<>(8);

                itemParamMap.put("billId", Long.valueOf(billId));
                itemParamMap.put("entityNumber", entityNumber);

                batchList.add(itemParamMap);
            }
            paramMap.put("list", batchList);
            model.setValue("request", JSON.toJSONString(paramMap, new SerializerFeature[]{ SerializerFeature.WriteMapNullValue }));

            Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc",
                    "task", "ITaskService",
                    "taskQueryByBillId", new Object[]{ paramMap });
            model.setValue("response", JSON.toJSONString(resultMap, new SerializerFeature[]{ SerializerFeature.WriteMapNullValue }));
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("单据ID为空。", "TaskMicroserviceTest_1", "ssc-task-formplugin"));
        }
    }

    /**
     * Same list shape as btncomplete, but it reads taskidstr1, adds no operator, and calls
     * taskDeleteByTaskId.
     */
    private void btndelete(){// 任务删除
        IDataModel model = this.getModel();
        String taskIdStr = (String) model.getValue("taskidstr1");
        if (StringUtils.isNotEmpty(taskIdStr)){
            String[] split = taskIdStr.split(",");

            Map<String, Object> paramMap = new HashMap<>(8);
            List<Map<String, Object>> batchList = new ArrayList<>(split.length);
            for (String taskId : split) {
                Map<String, Object> itemParamMap = new HashMap<>(8);
                itemParamMap.put("taskId", Long.valueOf(taskId));

                long currUserId = RequestContext.get().getCurrUserId();
                itemParamMap.put("currentPersonId", currUserId);

                batchList.add(itemParamMap);
            }
            paramMap.put("list", batchList);
            model.setValue("request", JSON.toJSONString(paramMap, new SerializerFeature[]{ SerializerFeature.WriteMapNullValue }));

            Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc",
                    "task", "ITaskService",
                    "taskDeleteByTaskId", new Object[]{ paramMap });
            model.setValue("response", JSON.toJSONString(resultMap, new SerializerFeature[]{ SerializerFeature.WriteMapNullValue }));
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("任务ID为空。", "TaskMicroserviceTest_0", "ssc-task-formplugin"));
        }
    }

    /**
     * Mirrors btncomplete with its own inputs, taskidstr2 and operatorId2, and calls
     * taskApproveByTerminate. It shares the empty-ID tip key TaskMicroserviceTest_0 with the other
     * task handlers.
     */
    private void btnterminate(){// 任务终止
        IDataModel model = this.getModel();
        String taskIdStr = (String) model.getValue("taskidstr2");
        if (StringUtils.isNotEmpty(taskIdStr)){
            String[] split = taskIdStr.split(",");

            Map<String, Object> paramMap = new HashMap<>(8);
            List<Map<String, Object>> batchList = new ArrayList<>(split.length);
            for (String taskId : split) {
                Map<String, Object> itemParamMap = new HashMap<>(8);

                itemParamMap.put("taskId", Long.valueOf(taskId));

                long currUserId = RequestContext.get().getCurrUserId();
                itemParamMap.put("currentPersonId", currUserId);

                DynamicObject operatorDo = (DynamicObject) model.getValue("operatorId2");
                if (operatorDo != null) {
                    Long operatorId = operatorDo.getLong("id");
                    itemParamMap.put("operatorId", operatorId);
                }

                batchList.add(itemParamMap);
            }
            paramMap.put("list", batchList);
            model.setValue("request", JSON.toJSONString(paramMap, new SerializerFeature[]{ SerializerFeature.WriteMapNullValue }));

            Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc",
                    "task", "ITaskService",
                    "taskApproveByTerminate", new Object[]{ paramMap });
            model.setValue("response", JSON.toJSONString(resultMap, new SerializerFeature[]{ SerializerFeature.WriteMapNullValue }));
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("任务ID为空。", "TaskMicroserviceTest_0", "ssc-task-formplugin"));
        }
    }

    /**
     * Unlike the other handlers, this one sends one flat map rather than a list, and it calls
     * taskModifyPriority even when taskidstr3 is empty. In that case the taskIdList key is absent,
     * while currentPersonId, the optional targetLevelId and adjustSource are still sent.
     */
    private void btnModifyPriority(){// 批量修改优先级
        Map<String, Object> paramMap = new HashMap<>(8);
        IDataModel model = this.getModel();
        String taskIdStr = (String) model.getValue("taskidstr3");
        if (StringUtils.isNotEmpty(taskIdStr)) {
            String[] split = taskIdStr.split(",");

            // Capacity 8 is only an initial size, and the list grows for longer ID strings.
            List<Long> taskIdList = new ArrayList<>(8);
            for (String taskIdItem : split) {
                taskIdList.add(Long.valueOf(taskIdItem));
            }
            paramMap.put("taskIdList", taskIdList);
        }
        Long currUserId = RequestContext.get().getCurrUserId();
        paramMap.put("currentPersonId", currUserId);

        DynamicObject targetLevelDo = (DynamicObject) model.getValue("targetlevelid");
        if (targetLevelDo != null) {
            Long targetLevelId = targetLevelDo.getLong("id");
            paramMap.put("targetLevelId", targetLevelId);
        }
        // adjustSource is put even when the field is empty, so with WriteMapNullValue the request
        // can show "adjustSource":null.
        String adjustSource = (String) model.getValue("adjustsource");
        paramMap.put("adjustSource", adjustSource);

        model.setValue("request", JSON.toJSONString(paramMap, new SerializerFeature[]{ SerializerFeature.WriteMapNullValue }));

        Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc",
                "task", "ITaskService",
                "taskModifyPriority", new Object[]{ paramMap });
        model.setValue("response", JSON.toJSONString(resultMap, new SerializerFeature[]{ SerializerFeature.WriteMapNullValue }));
    }

}
