// Stand-in for the host platform's interface: the workflow's task service.
package kd.bos.workflow.engine;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

public interface TaskService {
    /** Circulates the task to the users with the message; the result holds "issuccess" and, on failure, "message". */
    Map<String, Object> taskCirculation(Long taskId, List<Long> userIds, ILocaleString message, Long senderUserId);
}
