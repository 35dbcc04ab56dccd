/*
 * Assigns unsatisfied reasons to evaluation dimensions within one shared service center. The
 * dialog gets sscId and the reason id list as custom show parameters, and it filters the dimension
 * list by the base-data rules for that center. On btn_assign it first validates the selection and
 * then saves relation rows in som_unsatisfiedassign_re. Validation caps each dimension at ten
 * enabled reasons after assignment, and saving skips pairs that already exist. When the save is
 * attempted, the parent gets assignok or assignfail and the dialog closes. A selection or
 * validation notice instead leaves the dialog open.
 */
package kd.ssc.task.satisfactionevaluation;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 不满意原因与评价维度关系 分配插件
 */
public class UnsatisfiedReasonAssign extends AbstractListPlugin {

    private static final String BILLLISTAP = "billlistap";
    /**
     * Upper bound on reasons per dimension after assignment; the user message also states this
     * limit as 10.
     */
    private static final int MAX_ASSIGN_SIZE = 10;

    private static final Log logger = LogFactory.getLog(UnsatisfiedReasonAssign.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btn = getView().getControl("btn_assign");
        btn.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        String sscId = (String) getView().getFormShowParameter().getCustomParam("sscId");
        BillList billList = this.getControl(BILLLISTAP);
        // sscId must be a numeric string, because parseLong throws on null or other text.
        billList.getFilterParameter().getQFilters().add(BaseDataServiceHelper.getBaseDataFilter("som_evaluative_dimension", Long.valueOf(Long.parseLong(sscId))));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("btn_assign".equals(control.getKey())) {
            BillList billList = this.getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "UnsatisfiedReasonAssign_0", "ssc-task-formplugin"));
                return;
            }

            // Reason ids come from the opener; a missing or empty list stops the assignment with a
            // notice.
            List<Long> reasonIds = (List<Long>) getView().getFormShowParameter().getCustomParam("unsatisfiedReasonList");
            if (CollectionUtils.isEmpty(reasonIds)) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "UnsatisfiedReasonAssign_1", "ssc-task-formplugin"));
                return;
            }

            String sscId = (String) getView().getFormShowParameter().getCustomParam("sscId");
            List<Long> evaluativeDimensionIds = new ArrayList<>();
            for (ListSelectedRow listSelectedRow : selectedRows) {
                evaluativeDimensionIds.add((Long) listSelectedRow.getPrimaryKeyValue());
            }

            // A present result is a message naming the dimensions that would go over the cap.
            Optional<String> result = validatorAssign(evaluativeDimensionIds, sscId, reasonIds);
            if (result.isPresent()) {
                getView().showTipNotification(result.get());
                return;
            }

            // Any exception from saving is logged and reported as assignfail instead of reaching
            // the caller, and the dialog closes in both outcomes.
            try {
                saveUnsatisfiedReasonRelation(reasonIds, evaluativeDimensionIds, sscId);
                getView().returnDataToParent("assignok");
            } catch (Exception e) {
                logger.error("assign e:", e);
                getView().returnDataToParent("assignfail");
            }
            getView().close();
        }
    }

    /**
     * 分配校验
     *
     * @param evaluativeDimensionIds 分配的评价维度id列表
     * @param sscId                  sscId
     * @param reasonIds              待分配的不满意原因id列表
     * @return Optional<String>
     */
    private Optional<String> validatorAssign(List<Long> evaluativeDimensionIds, String sscId, List<Long> reasonIds) {
        // 各评价维度原来绑定的原因
        QFilter dimensionFilter = new QFilter("evaluativedimension", "in", evaluativeDimensionIds);
        // Only relations in the same center count toward the cap.
        QFilter orgFilter = new QFilter("ssccenter", "=", Long.parseLong(sscId));
        QFilter[] filters = new QFilter[]{orgFilter, dimensionFilter};
        // 维度 - 原因
        Map<Long, List<Long>> map = new HashMap<>(8);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.ssc.task.satisfactionevaluation.UnsatisfiedReasonAssign.validatorAssign", "som_unsatisfiedassign_re",
                "evaluativedimension,unsatisfiedreason",
                filters, null)) {
            for (Row row : dataSet) {
                // Groups existing reasons by dimension; a dimension with no relation rows does not
                // appear in the map.
                map.computeIfAbsent(row.getLong("evaluativedimension"), k -> new ArrayList<>())
                        .add(row.getLong("unsatisfiedreason"));
            }
        }

        List<Long> overIds = new ArrayList<>(8);
        // 分配之后最多10个原因
        for (Map.Entry<Long, List<Long>> entry : map.entrySet()) {
            long dimensionId = entry.getKey();
            List<Long> existsReasonIdList = entry.getValue();
            // 已经分配的原因中 处于有效状态的id
            List<Long> existsEnableReasonIdList = getExistsEnableReasonIdList(existsReasonIdList);
            // 提交的原因中 不包含已经分配且有效的原因
            List<Long> reasonIdsTemp = new ArrayList<>(reasonIds);
            // Removing reasons that are already assigned and enabled keeps them from being counted
            // twice. Example: with 8 enabled existing reasons and 4 submitted, 2 of them already
            // assigned, the total is 2 + 8 = 10, which is allowed. With 3 new reasons instead, the
            // total is 11 and the dimension is flagged.
            reasonIdsTemp.removeAll(existsEnableReasonIdList);
            // 分配后总数
            int totalSize = reasonIdsTemp.size() + existsEnableReasonIdList.size();
            if (totalSize > MAX_ASSIGN_SIZE) {
                overIds.add(dimensionId);
            }
        }

        // 未分配维度
        Set<Long> dimensionSet = map.keySet();
        Set<Long> evaluativeDimensionSet = new HashSet<>(evaluativeDimensionIds);
        // The dimensions left have no existing relations, so only the submitted count matters for
        // them.
        evaluativeDimensionSet.removeAll(dimensionSet);
        if (!evaluativeDimensionSet.isEmpty()) {
            int limitSize = MAX_ASSIGN_SIZE - reasonIds.size();
            // Example: 11 submitted reasons give a limitSize of -1, which flags every dimension
            // without existing relations.
            if (limitSize < 0) {
                overIds.addAll(evaluativeDimensionSet);
            }
        }

        if (overIds.size() > 0) {
            QFilter filter = new QFilter("id", "in", overIds);
            // 信息提示带评价维度名称
            Map<Object, DynamicObject> idToNameMap = BusinessDataServiceHelper.loadFromCache("som_evaluative_dimension", "name", new QFilter[]{filter});
            // The message is built only when names load for the flagged ids.
            if (idToNameMap != null && idToNameMap.size() > 0) {
                Set<String> nameSet = idToNameMap.values().stream()
                        .map(dynamicObject -> dynamicObject.getString("name"))
                        .collect(Collectors.toSet());
                // Strips the brackets from the set's text, for example "[A, B]" becomes "A, B".
                String nameStr = nameSet.toString().substring(1, nameSet.toString().length() - 1);
                return Optional.of(ResManager.loadKDString("此次评价维度（%s）分配后，不满意原因将超过上限（10个），请检查。",
                        "UnsatisfiedReasonAssign_2", "fi-bd-formplugin", nameStr));
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the ids among the given ones whose reason record has enable set to "1", in query
     * order rather than input order.
     */
    private List<Long> getExistsEnableReasonIdList(List<Long> existsReasonIdList) {
        List<Long> existsEnableReasonIdList = new ArrayList<>(16);
        QFilter qFilter = new QFilter("id", "in", existsReasonIdList);
        QFilter statusFilter = new QFilter("enable", "=", "1");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.ssc.task.satisfactionevaluation.UnsatisfiedReasonAssign.getExistsEnableReasonIdList",
                "som_unsatisfied_reason", "id", new QFilter[]{statusFilter, qFilter}, null)) {
            for (Row row : dataSet) {
                existsEnableReasonIdList.add(row.getLong("id"));
            }
        }

        return existsEnableReasonIdList;
    }

    /**
     * Builds one relation for each reason and dimension pair not already stored for the center,
     * then saves them all in one batch.
     */
    private void saveUnsatisfiedReasonRelation(List<Long> reasonIds, List<Long> evaluativeDimensionIds, String sscId) {
        QFilter orgFilter = new QFilter("ssccenter", "=", Long.parseLong(sscId));
        Date date = new Date();
        long userId = RequestContext.get().getCurrUserId();

        List<DynamicObject> unsatisfiedAssignRelationList = new ArrayList<>();
        try {
            for (Long reasonId : reasonIds) {
                QFilter reasonFilter = new QFilter("unsatisfiedreason", "=", reasonId);
                for (Long evaluativeDimensionId : evaluativeDimensionIds) {
                    QFilter evaluativeDimensionFilter = new QFilter("evaluativedimension", "=", evaluativeDimensionId);
                    // Runs one exists query per pair, so the cost grows with reasons times
                    // dimensions.
                    boolean isExist = QueryServiceHelper.exists("som_unsatisfiedassign_re", new QFilter[]{orgFilter, reasonFilter, evaluativeDimensionFilter});
                    if (isExist) {
                        continue;
                    }
                    DynamicObject unsatisfiedAssignRelation = BusinessDataServiceHelper.newDynamicObject("som_unsatisfiedassign_re");
                    unsatisfiedAssignRelation.set("ssccenter", sscId);
                    unsatisfiedAssignRelation.set("unsatisfiedreason", reasonId);
                    unsatisfiedAssignRelation.set("evaluativedimension", evaluativeDimensionId);
                    // All rows in a batch share one timestamp and use the current user as creator.
                    unsatisfiedAssignRelation.set("createtime", date);
                    unsatisfiedAssignRelation.set("creator", userId);

                    unsatisfiedAssignRelationList.add(unsatisfiedAssignRelation);
                }
            }

            // When every pair already exists, nothing is saved.
            if (unsatisfiedAssignRelationList.size() > 0) {
                SaveServiceHelper.save(unsatisfiedAssignRelationList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            logger.error("saveUnsatisfiedReasonRelation e:", e);
            // Rethrows any failure as a business exception, which click catches and turns into
            // assignfail.
            throw new KDBizException(BosErrorCode.systemError, e);
        }
    }
}
