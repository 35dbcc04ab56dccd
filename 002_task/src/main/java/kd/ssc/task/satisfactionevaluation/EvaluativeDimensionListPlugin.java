/*
 * Blocks the control-strategy change toolbar item on the evaluation dimension list whenever a
 * selected row is a preset dimension. Before the click goes through, it queries the preset flags
 * of the selected ids. If it finds a preset dimension, it cancels the event and shows a notice
 * that names that dimension's number.
 */
package kd.ssc.task.satisfactionevaluation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 评价维度 列表插件
 */
public class EvaluativeDimensionListPlugin extends AbstractListPlugin {

    private static final String ITEM_CTRL_CHANGE = "bdctrlchange";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (ITEM_CTRL_CHANGE.equals(itemKey)) {
            ListSelectedRowCollection selectedRows = this.<BillList>getControl("billlistap").getSelectedRows();
            // Skips the check when nothing is selected or when an earlier handler already
            // cancelled the click.
            if (selectedRows.size() > 0 && !evt.isCancel()) {
                List<Long> dataIds = new ArrayList<>(selectedRows.size());
                // Primary keys are cast to Long for the id filter.
                selectedRows.forEach(id -> dataIds.add((Long) id.getPrimaryKeyValue()));
                QFilter idFilter = new QFilter("id", "in", dataIds);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("evaluativeDimensionListQuery",
                        "som_evaluative_dimension", "id,number,ispreset",
                        new QFilter[]{idFilter}, null)) {
                    for (Row row : dataSet) {
                        if (row.getBoolean("ispreset")) {
                            getView().showTipNotification(ResManager.loadKDString("系统预置的评价维度“%s”不允许修改管控策略。",
                                    "EvaluativeDimensionListPlugin_0", "ssc-task-formplugin", row.getString("number")));
                            evt.setCancel(true);
                            // One notice is enough, so the loop stops at the first preset row the
                            // query returns.
                            break;
                        }
                    }
                }
            }
        }
    }
}
