/*
 * Holds a center's live counts of tasks waiting for assignment, waiting for processing and paused,
 * and turns them into two board charts. Titles and axis labels come from localized resources.
 * toChart1005 shows the three counts as one series, and toChart1006 shows the paused share.
 */
package kd.ssc.task.business.boardv2.pojo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * 共享中心当前（实时）任务量：待分配、待处理、暂挂。
 */
public class TaskTaskData {

    private int toBeDisCnt;
    private int toBeAuditCnt;
    private int pauseCnt;

    public TaskTaskData(int toBeDisCnt, int toBeAuditCnt, int pauseCnt) {
        this.toBeDisCnt = toBeDisCnt;
        this.toBeAuditCnt = toBeAuditCnt;
        this.pauseCnt = pauseCnt;
    }

    /**
     * 实时任务量：待分配、待处理、暂挂
     */
    public ChartData toChart1005() {
        ChartData chart = new ChartData();
        chart.setTitle(ResManager.loadKDString("实时任务量", "TaskTaskData_0", "ssc-task-business"));
        chart.setxAxis(Arrays.asList(ResManager.loadKDString("待分配", "TaskTaskData_1", "ssc-task-business"),
                ResManager.loadKDString("待处理", "TaskTaskData_2", "ssc-task-business"),
                ResManager.loadKDString("暂挂", "TaskTaskData_3", "ssc-task-business")));
        MulSeriesData series = new MulSeriesData();
        // The values line up with the three axis labels in the same order.
        series.setData(Arrays.asList(toBeDisCnt, toBeAuditCnt, pauseCnt));
        chart.addSeries(series);
        return chart;
    }

    /**
     * 实时暂挂任务占比：暂挂任务占待处理与暂挂任务的百分比，一位小数
     */
    public ChartData toChart1006() {
        ChartData chart = new ChartData();
        chart.setTitle(ResManager.loadKDString("实时暂挂任务占比", "TaskTaskData_4", "ssc-task-business"));
        chart.setxAxis(Arrays.asList(ResManager.loadKDString("暂挂任务占比", "TaskTaskData_5", "ssc-task-business")));
        // Tasks waiting for assignment are left out of the base of the percentage.
        int all = toBeAuditCnt + pauseCnt;
        // The percentage is rounded half-up to one decimal place; e.g. 1 paused task and 2 waiting
        // tasks give 100 / 3 = 33.3. When both counts are zero, the result is "0.0" instead of a
        // division by zero.
        BigDecimal ratio = all == 0 ? BigDecimal.ZERO.setScale(1)
                : new BigDecimal(pauseCnt * 100).divide(new BigDecimal(all), 1, RoundingMode.HALF_UP);
        MulSeriesData series = new MulSeriesData();
        // The value is added as a string, so its one-decimal scale is kept in the output.
        series.addData(ratio.toString());
        chart.addSeries(series);
        return chart;
    }
}
