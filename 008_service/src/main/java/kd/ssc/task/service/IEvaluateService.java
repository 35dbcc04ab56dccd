/*
 * Interface declaring one method that builds an evaluation URL string for a task.
 */
package kd.ssc.task.service;

public interface IEvaluateService {

    String getEvaluateUrl(long taskId, String urlKeyHead, String wfVersion);
}
