/*
 * Removes knowledge entries from the AI service and from the detail tables while their delete
 * runs. For each entity not flagged as a subject, the AI area id is resolved through
 * som_knowledge_area, the AI subject id through the entry's group in som_knowledge_info, and the
 * AI question id from the entity's own field. The question is then deleted on the AI side and its
 * rows are removed by SQL. An entity whose lookup or AI call raises KDException is dropped from
 * the delete, reported and logged.
 */
package kd.ssc.task.opplugin.smartcs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.ssc.smartcs.enums.ExcpStateEnum;
import kd.ssc.smartcs.util.AIMetaDataSynchrnizedUtil;
import kd.ssc.smartcs.util.ExceptionHandler;
import kd.ssc.task.opplugin.smartcs.util.ErrorMsgBuilder;

/**
 * 知识问答基础资料，删除操作后，同步更新调用AI服务。
 */
public class InfoDeletePlugin extends AbstractOperationServicePlugIn {

    private static final String AREA = "area";
    private static final String SUBJECT = "group";
    private static final String IS_SUBJECT = "subject";
    private static final String AI_SUBJECT_ID = "aisubjectid";
    private static final String AI_QUESTION_ID = "aiquestionid";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the area, group, subject flag and both AI ids, which the id lookups below read
        // from each entity.
        List<String> fields = e.getFieldKeys();
        fields.add(AREA);
        fields.add(SUBJECT);
        fields.add(IS_SUBJECT);
        fields.add(AI_SUBJECT_ID);
        fields.add(AI_QUESTION_ID);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] deleteSuccessDyn = e.getDataEntities();
        if (deleteSuccessDyn == null || deleteSuccessDyn.length == 0) {
            // 不存在删除成功数据，则不处理
            return;
        }

        // Entities are removed from this copy when their sync fails, and only the rest are handed
        // back, so a failed entry is not deleted.
        List<DynamicObject> continueDelDynList = new ArrayList<>(Arrays.asList(deleteSuccessDyn));
        for (DynamicObject dyo : deleteSuccessDyn) {
            // Entities flagged as subjects make no AI call and stay in the delete list.
            if (!isSubject(dyo)) {
                try {
                    Long knowledgePkId = dyo.getLong("id");
                    Long areaId = getAIAreaId(getAreaId(dyo));
                    Long subjectId = getAISubjectId(dyo);
                    Long questionId = getAIQuestionId(dyo);
                    // The AI delete runs before the SQL delete, so if the AI call throws, the
                    // detail rows are left in place.
                    AIMetaDataSynchrnizedUtil.deleteQuestionForBatching(areaId, subjectId, Collections.singletonList(questionId));

                    // 手动删除t_tk_scs_detail、t_tk_scs_detail_l中的数据
                    deleteKnowledgeBySql(knowledgePkId);
                } catch (KDException ex) {
                    // Only KDException is caught here; any other exception leaves the loop.
                    continueDelDynList.remove(dyo);
                    operationResult.addErrorInfo(ErrorMsgBuilder.buildErrMessage(dyo, ex,
                            ResManager.loadKDString("知识领域删除", "", "")));
                    ExceptionHandler.saveErrLog(dyo.getDataEntityType().getName(), dyo.getPkValue(), ex);
                }
            }
        }
        e.setDataEntities(continueDelDynList.toArray(new DynamicObject[0]));
    }

    private Long getAIAreaId(Long areaId) {
        // Maps the platform area id to its AI id. A missing area or a zero aiareaid is thrown as a
        // DataOutOfSync KDException that names the platform area id.
        QFilter qFilter = new QFilter("id", QCP.equals, areaId);
        DynamicObject area = QueryServiceHelper.queryOne("som_knowledge_area", "aiareaid", new QFilter[]{qFilter});
        if (area != null && area.getLong("aiareaid") != 0) {
            return area.getLong("aiareaid");
        }
        ErrorCode code = new ErrorCode(ExcpStateEnum.DataOutOfSync.getValue(),
                String.format(ResManager.loadKDString("删除问答未获得所属领域ID（AI），所属苍穹领域ID为：%s",
                        "InfoDeletePlugin_0", "ssc-task-opplugin"), areaId));
        throw new KDException(code);
    }

    private Long getAISubjectId(DynamicObject dyo) {
        // An entry with no group has a null subject id, which is reported as out-of-sync data
        // through KDException like any other unresolved subject.
        Long subjectId = getSubjectId(dyo);
        DynamicObject subject = subjectId == null ? null : QueryServiceHelper.queryOne("som_knowledge_info",
                AI_SUBJECT_ID, new QFilter[]{new QFilter("id", QCP.equals, subjectId)});
        if (subject != null && subject.getLong(AI_SUBJECT_ID) != 0) {
            return subject.getLong(AI_SUBJECT_ID);
        }
        ErrorCode code = new ErrorCode(ExcpStateEnum.DataOutOfSync.getValue(),
                String.format(ResManager.loadKDString("保存问答未获得所属类目ID（AI），所属苍穹类目ID为：%s。",
                        "InfoSavePlugin_1", "ssc-task-opplugin"), subjectId));
        throw new KDException(code);
    }

    private Long getAIQuestionId(DynamicObject dyo) {
        return getBaseId(dyo, AI_QUESTION_ID);
    }

    private Long getSubjectId(DynamicObject dyo) {
        return getBaseId(dyo, SUBJECT);
    }

    private Long getAreaId(DynamicObject dyo) {
        return getBaseId(dyo, AREA);
    }

    /**
     * A reference field holds a DynamicObject, whose primary key is returned; a plain value is
     * cast to Long, so null stays null.
     */
    private Long getBaseId(DynamicObject dyo, String field) {
        Object value = dyo.get(field);
        if (value instanceof DynamicObject) {
            return (Long) ((DynamicObject) value).getPkValue();
        } else {
            return (Long) value;
        }
    }

    /**
     * 知识库删除后，知识问答运行数据级联删除
     * @param deleteSuccessDyn 知识库删除动态对象
     */
    private void deleteStatisticsReport(DynamicObject[] deleteSuccessDyn) {
        // Collects the Long primary keys of the given entities, skipping keys of any other type,
        // and deletes the som_knowledge_qa_detail records whose knowledge field refers to them.
        List<Long> deleteIds = new ArrayList<>(deleteSuccessDyn.length);
        for (DynamicObject dyo : deleteSuccessDyn) {
            Object id = dyo.getPkValue();
            if (id instanceof Long) {
                deleteIds.add((Long) id);
            }
        }
        QFilter delFilter = new QFilter("knowledge", QCP.in, deleteIds);
        DeleteServiceHelper.delete("som_knowledge_qa_detail", new QFilter[]{delFilter});
    }

    private boolean isSubject(DynamicObject dyo) {
        return dyo.getBoolean(IS_SUBJECT);
    }

    private void deleteKnowledgeBySql(Long knowledgeId) {
        // A null or zero id is skipped, so no DELETE runs without a real key.
        if (knowledgeId == null || knowledgeId == 0) {
            return;
        }
        String sql = "DELETE FROM t_tk_scs_detail WHERE fid = ?";
        String sql_l = "DELETE FROM t_tk_scs_detail_l WHERE fid = ?";
        Object[] params = new Object[]{knowledgeId};
        // Both statements use the ssc route and the same id parameter; the main table and its _l
        // table are cleared one after the other.
        DB.execute(DBRoute.of("ssc"), sql, params);
        DB.execute(DBRoute.of("ssc"), sql_l, params);
    }
}
