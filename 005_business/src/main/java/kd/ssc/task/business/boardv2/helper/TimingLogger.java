/*
 * Logs elapsed time in steps: each info call logs the milliseconds since creation or since the
 * previous call, then restarts the clock from now.
 */
package kd.ssc.task.business.boardv2.helper;

import kd.bos.logging.Log;

/**
 * 分段计时：每次记录自上次记录（或创建）以来的耗时。
 */
public class TimingLogger {

    private long last = System.currentTimeMillis();

    public void info(String step, Log logger) {
        long now = System.currentTimeMillis();
        logger.info(String.format("%s cost %d ms", step, now - last));
        last = now;
    }
}
