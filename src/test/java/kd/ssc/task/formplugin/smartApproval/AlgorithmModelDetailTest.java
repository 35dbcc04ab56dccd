/*
 * Replays the algorithm model detail scenario and checks every recorded line in order. The lines
 * cover the hidden prediction panels, a permission check, and the latest model's training size,
 * creation time, comparison and accuracy pie. They then cover the factor pie, two factor clicks
 * that fill the detail panel and refresh the bar chart, the panel being hidden again, and the
 * mapping settings form being opened.
 */
package kd.ssc.task.formplugin.smartApproval;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

class AlgorithmModelDetailTest {

    @Test
    void opensLatestModelDrawsFactorsAndRelevanceAndHandlesSliceClicksAndConfig() throws Exception {
        // The accuracy pie draws 91 against 9, so its two slices sum to 100. The second click, on
        // the amount factor, writes an empty description but still shows the detail panel and
        // refreshes the chart, this time without new series or axis data.
        assertEquals(List.of(
            "visible false: breakrulepredictresult,operationpredictresult,withdrawalpredictresult",
            "checkPermission task_algri_mode 47150e89000000ac org 0: 1",
            "text trainsizelabel: 1200",
            "text createtimelabel: 2026.12.01 10:00:00",
            "text comparelabel: +0.7%",
            "chart piechart4acc series  data [{\"itemStyle\":{\"normal\":{\"color\":\"#1890FF\"}},\"value\":91},{\"itemStyle\":{\"normal\":{\"color\":\"#EDEDEE\"}},\"value\":9}]",
            "text promptlabel: 目前算法的成熟度已经达到一定水平，请谨慎参考算法预测的结果。",
            "visible false: breakrulepredictresult,operationpredictresult,withdrawalpredictresult",
            "text titlelabel: 审核结果预测",
            "chart piechart series factorPie data [{\"field\":\"fbilltypeid\",\"itemStyle\":{\"normal\":{\"color\":\"#40A9FF\"}},\"name\":\"单据类型\",\"value\":45},{\"field\":\"fcreatetime\",\"itemStyle\":{\"normal\":{\"color\":\"#45DAD1\"}},\"name\":\"创建时间\",\"value\":30},{\"field\":\"famount\",\"itemStyle\":{\"normal\":{\"color\":\"#73D13D\"}},\"name\":\"单据金额\",\"value\":5}]",
            "text fieldlabel: 单据类型：",
            "text desclabel: 任务所属单据的类型",
            "visible true: fielddetailfp",
            "chart barchart series null data [80.0,50.0,30.0]",
            "chart barchart x null data [\"Travel\",\"12\",\"Loan\"]",
            "chart barchart refresh",
            "text fieldlabel: 单据金额：",
            "text desclabel: ",
            "visible true: fielddetailfp",
            "chart barchart refresh",
            "visible false: fielddetailfp",
            "showForm task_mapping_setting {}"
            ), Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/smartApproval/algorithm-model-detail.json"));
    }
}
