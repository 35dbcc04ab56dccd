/*
 * Creates, looks up, reads and updates task_partaskinst records, each tying a bill in a shared
 * service center to a task flow and a workflow. New records start in PROCESSING with a start time.
 * updateInstStatus later writes a FlowInstEnum code, and for any state other than PROCESSING it
 * also stamps an end time. findParTaskIns and saveIns report absence or failure as -1 instead of
 * null or an exception. getFlowIdWithInsId throws when the record does not exist.
 */
package kd.ssc.task.partask.service.impl;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.partask.enums.FlowInstEnum;
import kd.ssc.task.partask.service.ParTaskFlowInstService;

public class ParTaskFlowInstServiceImpl implements ParTaskFlowInstService {


    private static final Log log = LogFactory.getLog(ParTaskFlowInstServiceImpl.class);

    @Override
    public void updateInstStatus(long instId, FlowInstEnum flowInstEnum) {
        // Loads only the two fields that are written back.
        DynamicObject flowInst = BusinessDataServiceHelper.loadSingle(instId,
                "task_partaskinst", "ptstatus, ptendtime");
        flowInst.set("ptstatus", flowInstEnum.getValue());
        // Setting PROCESSING again leaves any earlier end time in place, because the end time is
        // only written here and never cleared.
        if (flowInstEnum != FlowInstEnum.PROCESSING) {
            flowInst.set("ptendtime", new Date());
        }
        SaveServiceHelper.save(new DynamicObject[]{flowInst});
    }

    @Override
    public Long CreateParTaskIns(Long sscid, Long billtype, String billId, Long flowCode, Long  workFlowId) {
        return saveIns(sscid, billtype, billId, flowCode, workFlowId);
    }

    public Long findParTaskIns(String sscid, Long billtype, String billId){
        QFilter[] qFilters = new QFilter[] {
                new QFilter("sscid", "=", sscid),
                new QFilter("billtype", "=", billtype),
                new QFilter("billid", "=", billId)
        };
        // At most one key is fetched, so if several instances match, only one of them is returned.
        List<Object> results = QueryServiceHelper.queryPrimaryKeys("task_partaskinst", qFilters, null, 1);
        if(results.isEmpty()) {
            return -1L;
        } else {
            return (Long) results.get(0);
        }
    }


    @Override
    public boolean isParTaskInsFiled(Long insId) {
        int status = BusinessDataServiceHelper.loadSingle(insId, "task_partaskinst").getInt("ptstatus");
        // Only FAILED (2) and REPULSE (3) count here; PROCESSING (0) and SUCCESS (1) return false.
        if (FlowInstEnum.FAILED.getValue() == status || FlowInstEnum.REPULSE.getValue() == status) {
            return true;
        }
        return false;
    }

    @Override
    public Long getFlowIdWithInsId(Long insId) throws KDException {
        // The existence check comes first so that a missing id raises a KDException with a
        // localized message.
        if (!QueryServiceHelper.exists("task_partaskinst", insId)) {
            throw new KDException(ResManager.loadKDString("多级任务实例不存在。","ParTaskFlowInstServiceImpl_0",
                    "ssc-task-common"));

        }
        DynamicObject instDo = BusinessDataServiceHelper.loadSingle(insId, "task_partaskinst", "id,flowcode.id");
        return instDo.getLong("flowcode.id");
    }


    // Returns -1 when the instance could not be created.
    private Long saveIns(Long sscid, Long billtype, String billId, Long flowCode, Long workflowId) {
        Object[] result = null;
        try {
            DynamicObject saveIns = BusinessDataServiceHelper.newDynamicObject("task_partaskinst");
            saveIns.set("sscid", sscid);
            saveIns.set("billtype", billtype);
            saveIns.set("billid", billId);
            saveIns.set("flowcode", flowCode);
            saveIns.set("workflowid", workflowId);
            // With name X, bill 100 and flow 7, the subject becomes X-100SSC7; a null name gives
            // -100SSC7.
            String billTypeName = BusinessDataServiceHelper.loadSingle(billtype, "task_taskbill").getString("bindbill.name");
            if (billTypeName == null) {
                billTypeName = "";
            }
            saveIns.set("subject", billTypeName + "-" + billId + "SSC" + flowCode);
            saveIns.set("ptstarttime", new Date());
            saveIns.set("ptstatus", FlowInstEnum.PROCESSING.getValue());
            result = SaveServiceHelper.save(new DynamicObject[]{saveIns});
        } catch (Exception e) {
            log.error("创建并行任务实例并写库异常：" + e.getMessage(), e);
            return -1L;
        }

        // The primary key comes from the first saved object that save returns.
        return (Long) ((DynamicObject)result[0]).getPkValue();
    }


}
