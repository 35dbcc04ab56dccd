/*
 * Two image operations, rescan and cancel rescan, keyed by image number, bill, user and operation;
 * both may throw.
 */
package kd.ssc.task.face;

/**
 * 对接业务系统的影像
 */
public interface ImageFacade {

    void imageRescan(String imageNumber, String billId, String userId, String operation) throws Exception;

    void cancelReScan(String imageNumber, String billId, String userId, String operation) throws Exception;
}
