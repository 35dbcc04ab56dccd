/*
 * Keeps short-lived marker entries in the shared distributed cache so that code can flag a task as
 * in use and test that flag before acting on the task. There are three separate key families:
 * user-held task markers, distribution markers and approval markers, and each family is set,
 * checked and cleared only through its own methods. Every key starts with the current account id
 * from RequestContext, so calls need a request context and markers never cross accounts. User-held
 * markers are also recorded under a per-user entry, which lets removeMutexCache4User clear all of
 * one user's markers at once.
 */
package kd.ssc.task.helper;

import java.util.Arrays;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;

public final class MutexCacheHelper{

    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("ssc-task");

    public static void putMutexCache(String userId, String taskId) {
        if (StringUtils.isEmpty(userId) || StringUtils.isEmpty(taskId)) {
            return;
        }

        String key = getTaskKey(taskId);
        // The task key is stored twice: as a marker of its own, and as a field of the user's
        // entry. removeMutexCache4User later reads that field back to find the task keys.
        cache.put(key, "1", 7200);
        cache.put(getUserKey(userId), key, "1", 7200);
    }

    public static void putMutexCache4Dist(long taskId){
        // Zero means no task: the put and remove methods do nothing and the contains methods
        // report false.
        if(taskId == 0){
            return;
        }
        String key = getDistTaskKey(taskId);
        cache.put(key,"1",10*60);
    }


    public static void removeMutexCache(String taskId) {
        if (StringUtils.isEmpty(taskId)) {
            return;
        }

        cache.remove(getTaskKey(taskId));
    }

    public static void removeMutexCache4Dist(long taskId){
        if(taskId == 0){
            return;
        }
        cache.remove(getDistTaskKey(taskId));
    }

    public static void batchRemoveMutexCache(String[] taskIds) {
        if (taskIds == null || taskIds.length == 0) {
            return;
        }

        // Each id maps to the same key that putMutexCache created, for example 123 becomes the
        // account id followed by :mutex_t:123. All keys are removed in one batched call.
        String[] keys = Arrays.stream(taskIds).map(MutexCacheHelper::getTaskKey).toArray(String[]::new);
        cache.remove(keys);
    }

    public static void batchRemoveMutexCache4Dist(Long[] taskIds){
        if (taskIds == null || taskIds.length == 0) {
            return;
        }

        // The elements are unboxed to long, so none of them may be null.
        String[] keys = Arrays.stream(taskIds).map(MutexCacheHelper::getDistTaskKey).toArray(String[]::new);
        cache.remove(keys);
    }

    public static boolean containsMutexCache(String taskId) {
        if (StringUtils.isEmpty(taskId)) {
            return false;
        }

        return cache.contains(getTaskKey(taskId));
    }

    public static boolean containsMutexCache4Dist(long taskId){
        if(taskId == 0){
            return false;
        }
        return cache.contains(getDistTaskKey(taskId));
    }

    public static void removeMutexCache4User(String userId) {
        if (StringUtils.isEmpty(userId)) {
            return;
        }

        Map<String, String> all = cache.getAll(getUserKey(userId));
        if (all.isEmpty()) {
            return;
        }

        // The field names of the user entry are the task keys themselves, so removing them clears
        // this user's task markers before the user entry itself is removed.
        String[] keys = all.keySet().toArray(new String[0]);

        cache.remove(keys);
        cache.remove(getUserKey(userId));
    }

    private static String getTaskKey(String taskId) {
        return RequestContext.get().getAccountId() + ":mutex_t:" + taskId;
    }

    private static String getUserKey(String userId) {
        return RequestContext.get().getAccountId() + ":mutex_u:" + userId;
    }

    private static String getDistTaskKey(long taskId){
        return RequestContext.get().getAccountId()+":mutex_t_dist:"+taskId;
    }

    public static boolean containsMutexCache4Approve(long taskId){
        if(taskId == 0){
            return false;
        }
        return cache.contains(getApproveTaskKey(taskId));
    }

    public static void putMutexCache4Approve(long taskId){
        if(taskId == 0){
            return;
        }
        String key = getApproveTaskKey(taskId);
        // Same lifetime (10*60) as the distribution markers, shorter than the 7200 used for
        // user-held task markers.
        cache.put(key,"1",10*60);
    }

    public static void removeMutexCache4Approve(long taskId){
        if(taskId == 0){
            return;
        }
        cache.remove(getApproveTaskKey(taskId));
    }

    private static String getApproveTaskKey(long taskId){
        return RequestContext.get().getAccountId()+":mutex_t_approve:"+taskId;
    }
	
}
