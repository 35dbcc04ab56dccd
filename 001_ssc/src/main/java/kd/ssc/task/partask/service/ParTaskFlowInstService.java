/*
 * Flow instance contract: create an instance for a sharing center, bill type, bill, flow and
 * workflow; set its status; check it by id; and map an instance to its flow id.
 */
package kd.ssc.task.partask.service;

import kd.bos.exception.KDException;
import kd.ssc.task.partask.enums.FlowInstEnum;

/**
 * 多级任务流程实例服务
 */
public interface ParTaskFlowInstService {

    void updateInstStatus(long instId, FlowInstEnum flowInstEnum);

    Long CreateParTaskIns(Long sscid, Long billtype, String billId, Long flowCode, Long workFlowId);

    boolean isParTaskInsFiled(Long insId);

    Long getFlowIdWithInsId(Long insId) throws KDException;
}
