/*
 * Saves knowledge question-and-answer records and pushes each one that is not a category to the AI
 * question service inside the save transaction. Before the transaction, it records the keys of
 * records that were loaded from the database and already have a positive AI question id. During
 * the transaction, each record is added, updated or deleted on the AI side, depending on its
 * training flag and on whether its key was recorded. A record whose sync throws is taken out of
 * the entities to be saved, and the error is reported. The AI area, QA library and category ids
 * come from mapping entities, and a missing or zero value aborts that record with a KDException.
 */
package kd.ssc.task.opplugin.smartcs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.ssc.smartcs.enums.ExcpStateEnum;
import kd.ssc.smartcs.result.QuestionResult;
import kd.ssc.smartcs.util.AIMetaDataSynchrnizedUtil;
import kd.ssc.smartcs.util.ExceptionHandler;
import kd.ssc.task.opplugin.smartcs.util.ErrorMsgBuilder;

/**
 * Description:知识问答保存插件
 */
public class InfoSavePlugin extends AbstractOperationServicePlugIn {
    /**
     * 领域
     */
    private static final String AREA = "area";
    /**
     * 类目
     */
    private static final String SUBJECT = "group";
    /**
     * 是否类目
     */
    private static final String IS_SUBJECT = "subject";
    /**
     * AI类目id
     */
    private static final String AI_SUBJECT_ID = "aisubjectid";
    /**
     * ai问答id
     */
    private static final String AI_QUESTION_ID = "aiquestionid";
    /**
     * 问题
     */
    private static final String QUESTION = "question";
    /**
     * 答案
     */
    private static final String ANSWER = "answer";
    /**
     * 关键字
     */
    private static final String KEYWORDS = "keyword";
    /**
     * 问题列表
     */
    private static final String ENTRY = "quesentry";
    /**
     * 创建人
     */
    private static final String CREATOR = "creator";
    /**
     * 创建时间
     */
    private static final String CREATE_TIME = "createtime";
    /**
     * 修改人
     */
    private static final String MODIFIER = "modifier";
    /**
     * 修改时间
     */
    private static final String MODIFY_TIME = "modifytime";
    /**
     * 链接名称
     */
    private static final String LINK_NAME = "linktitle";
    /**
     * 链接地址
     */
    private static final String LINK_ADDRESS = "link";
    /**
     * 附件
     */
    private static final String ATTACHMENT = "attachment";
    /**
     * 是否参与业务模型训练
     */
    private static final String REBORT = "rebortuse";
    /**
     * 相似问题
     */
    private static final String SIM_QUESTION = "similarques";
    /**
     * 是否需要同步AI
     */
    private static final String SYNATTACHMENT = "synattachment";
    /**
     * Set at the start of beginOperationTransaction, before any record is synced, because
     * getAttachmentList prefixes every preview URL with it.
     */
    private String domainContextURL;

    /**
     * 附件访问地址参数
     */
    private static final String URLSUFFIX = "/index.html?formId=som_smartcs_attach&attachId=";
    /**
     * The mobile preview page; the attachment id is appended directly after the trailing '='.
     */
    private static final String URLSUFFIX_MOBILE = "/mobile.html?form=som_smartcs_attach_mb&attachId=";

    /**
     * Primary keys of existing records that already had an AI question id. It is filled in
     * beforeExecuteOperationTransaction and read by syncEachInfo to choose update or delete over
     * add.
     */
    private Set<Long> updateDataIds = new HashSet<>(1);

    private final static Log log = LogFactory.getLog("InfoSavePlugin");


    /**
     * 明确需要及运行需要的属性
     *
     * @param e 事件args
     */
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // These fields must be loaded because syncEachInfo and its helpers read them from the data
        // entities.
        List<String> fields = e.getFieldKeys();
        fields.add(AREA);
        fields.add(SUBJECT);
        fields.add(IS_SUBJECT);
        fields.add(AI_SUBJECT_ID);
        fields.add(QUESTION);
        fields.add(ANSWER);
        fields.add(KEYWORDS);
        fields.add(ENTRY);
        fields.add(CREATOR);
        fields.add(CREATE_TIME);
        fields.add(MODIFIER);
        fields.add(MODIFY_TIME);
        fields.add(LINK_NAME);
        fields.add(LINK_ADDRESS);
        fields.add(ATTACHMENT);
        fields.add(REBORT);
        fields.add(AI_QUESTION_ID);
        fields.add(SYNATTACHMENT);
    }

    /**
     * 添加校验器
     *
     * @param e 事件args
     */
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new InfoSaveValidator());
    }

    /**
     * 事务开启前，记录已有AI问答id的待更新数据
     *
     * @param e 事件args
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // With the from_sync variable set, no keys are recorded. Every record that takes part in
        // training then goes down the add path, and records that don't take part are not deleted
        // from the AI side.
        if (getOption().containsVariable("from_sync"))
            return;

        List<ExtendedDataEntity> datas = e.getValidExtDataEntities();
        for (ExtendedDataEntity data : datas) {
            // Only records already in the database are candidates; new records always count as
            // additions.
            boolean updateObj = data.getDataEntity().getDataEntityState().getFromDatabase();
            if (updateObj) {
                DynamicObject dyo = data.getDataEntity();

                long aiQuestionId = getAIQuestionId(dyo);

                // An existing record with aiquestionid 0 is not recorded, so it is added to the AI
                // side as if it were new.
                if (aiQuestionId > 0) {
                    updateDataIds.add((Long) data.getDataEntity().getPkValue());
                }
            }
        }
    }

    /**
     * 事务开启时，同步问答到AI，同步失败的数据不再保存
     *
     * @param e 事件args
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] saveSuccessDyn = e.getDataEntities();
        // A null or empty array leaves nothing to sync, and domainContextURL stays unset.
        if (saveSuccessDyn == null || saveSuccessDyn.length == 0) {
            return;
        }

        domainContextURL = UrlService.getDomainContextUrl();

        // The loop walks the original array while failures are removed from this copy, so a
        // removal never disturbs the iteration.
        List<DynamicObject> continueSaveDynList = new ArrayList<>(Arrays.asList(saveSuccessDyn));
        for (DynamicObject dyo : saveSuccessDyn) {
            try {
                syncEachInfo(dyo);
            } catch (Exception ex) {
                // Dropping the record keeps it from being saved when its AI sync failed. The error
                // goes into the operation result and the error log.
                continueSaveDynList.remove(dyo);
                operationResult.addErrorInfo(ErrorMsgBuilder.buildErrMessage(dyo, ex, ResManager.loadKDString("知识问答同步", "", "")));
                ExceptionHandler.saveErrLog(dyo.getDataEntityType().getName(), dyo.getPkValue(), ex);
            }
        }
        // Only records whose sync completed are handed on to the save.
        e.setDataEntities(continueSaveDynList.toArray(new DynamicObject[0]));
    }

    /**
     * Category records are skipped entirely. For a question record, the area, QA library and
     * category lookups run even when training is off, so any missing mapping throws and the record
     * is rejected.
     */
    private void syncEachInfo(DynamicObject dyo) {
        boolean isSub = isSubject(dyo);
        boolean isSyn = isSynchronize(dyo);

        /* 类目-不做操作 */
        if (!isSub) {
            Long id = (Long) dyo.getPkValue();
            Long areaId = getAIAreaId(getAreaId(dyo));
            Long qaId = getQAId(getAreaId(dyo));
            Long subjectId = getAISubjectId(dyo);
            Long questionId = getAIQuestionId(dyo);

            /* 是否需要同步业务模型 */
            if (isSyn) {
                // Appending "" turns a null field into the text "null"; for example, an empty
                // keyword field is sent as "null".
                String keyword = dyo.getString(KEYWORDS) + "";
                String answer = dyo.getString(ANSWER) + "";
                List<String> questions = getQuestions(dyo);

                String linkTitle = dyo.getString(LINK_NAME) + "";
                String linkAddress = dyo.getString(LINK_ADDRESS) + "";
                boolean enableLinkCard = false;
                // The link card is turned on only when the link address is not blank.
                if (StringUtils.isNotBlank(linkAddress)) {
                    enableLinkCard = true;
                }

                /* 附件的名称也传给AI */
                Map<Long, List<String>> attachments = getAttachmentList(dyo);

                // A recorded key means the AI side already holds this question, so it is updated
                // rather than added again.
                if (updateDataIds.contains(id)) {
                    // The KDException carries the DataOutOfSync state; beginOperationTransaction
                    // catches it and drops this record from the save.
                    if (questionId <= 0) {
                        ErrorCode code = new ErrorCode(ExcpStateEnum.DataOutOfSync.getValue(), ResManager.loadKDString("更新问答时，无法获得AI问答id。", "InfoSavePlugin_0", "ssc-task-opplugin"));
                        throw new KDException(code);
                    }

                    /* 更新 */
                    QuestionResult result = AIMetaDataSynchrnizedUtil.updateQuestion(questionId, areaId, subjectId, qaId, keyword, answer, questions,
                            enableLinkCard, linkTitle, linkAddress, attachments);
                    // The id returned by the AI side is written back, and synattachment is cleared
                    // only on this update path.
                    dyo.set(AI_QUESTION_ID, result.getId());
                        /* 将是否同步状态改变 */
                    dyo.set(SYNATTACHMENT, false);
                } else {
                    /* 新增 */
                    QuestionResult result = AIMetaDataSynchrnizedUtil.addQuestion(areaId, subjectId, qaId, keyword, answer, questions,
                            enableLinkCard, linkTitle, linkAddress, attachments);
                    // Storing the new AI id means the next save finds aiquestionid greater than 0
                    // and takes the update path.
                    dyo.set(AI_QUESTION_ID, result.getId());
                }

            /* 删除业务模型 */
            } else {
                // With training off, the question is deleted on the AI side only if its key was
                // recorded. Its AI id is then reset to 0, so turning training back on later adds
                // it afresh.
                List<Long> delIds = new ArrayList<>(1);
                delIds.add(questionId);
                if (updateDataIds.contains(id)) {
                    AIMetaDataSynchrnizedUtil.deleteQuestionForBatching(areaId, subjectId, delIds);
                    dyo.set(AI_QUESTION_ID, 0L);
                }
            }
        }
    }


    private Long getAIQuestionId(DynamicObject dyo) {
        return getBaseId(dyo, AI_QUESTION_ID);
    }

    /**
     * 获取附件信息
     *
     * @param dyo 知识问答实体对象
     * @return 附件ID与附件名称、访问地址的映射
     */
    private Map<Long, List<String>> getAttachmentList(DynamicObject dyo) {
        // Each row of the attachment collection wraps the attachment itself in its fbasedataid
        // property.
        DynamicObjectCollection attachments = dyo.getDynamicObjectCollection(ATTACHMENT);

        if (attachments == null || attachments.isEmpty()) {
            return new HashMap<>(0);
        }

        Map<Long, List<String>> attachmentMap = new HashMap<>(attachments.size());

        for (DynamicObject each : attachments) {
            DynamicObject attachment = each.getDynamicObject("fbasedataid");
            Long id = (Long) attachment.getPkValue();
            // A missing name becomes the text "null".
            String name = attachment.get("name") + "";
            /* 附件预览 */
            String attachPageUrl = domainContextURL + URLSUFFIX + id;
            String attachMobilePageUrl = domainContextURL + URLSUFFIX_MOBILE + id;
            log.info("附件地址：" + attachPageUrl + ", " + attachMobilePageUrl);
            // The value list order is name, desktop URL, mobile URL. For example, id 42 gives
            // domainContextURL + "/index.html?formId=som_smartcs_attach&attachId=42" as the second
            // entry.
            attachmentMap.put(id, Arrays.asList(name, attachPageUrl, attachMobilePageUrl));
        }
        return attachmentMap;
    }

    /**
     * 获取问题列表
     *
     * @param dyo 知识问答实体对象
     * @return 问题列表
     */
    private List<String> getQuestions(DynamicObject dyo) {
        List<String> similarQuestions = getSimQuestion(dyo);

        // The main question always comes first, followed by the similar questions; one main
        // question and two similar ones give a list of three.
        List<String> questions = new ArrayList<>(similarQuestions.size() + 1);
        questions.add(dyo.getString(QUESTION) + "");
        questions.addAll(similarQuestions);
        return questions;
    }

    /**
     * 获取多个相似问题
     *
     * @param dyo 知识问答实体对象
     * @return 相似问题列表
     */
    private List<String> getSimQuestion(DynamicObject dyo) {
        DynamicObjectCollection simQuestions = dyo.getDynamicObjectCollection(ENTRY);

        if (simQuestions == null || simQuestions.isEmpty()) {
            return new ArrayList<>(0);
        }

        List<String> simQuestionList = new ArrayList<>(simQuestions.size());
        for (DynamicObject each : simQuestions) {
            // Each entry row contributes its similarques text, with null rows becoming "null".
            simQuestionList.add(each.getString(SIM_QUESTION) + "");
        }

        return simQuestionList;
    }

    /**
     * 获取多个关键字
     *
     * @param dyo 知识问答实体对象
     * @return 关键词列表
     */
    @Deprecated
    private List<String> getKeywords(DynamicObject dyo) {
        // Splits on commas without trimming, so "a, b" yields "a" and " b".
        String keys = dyo.getString(KEYWORDS);

        if (keys == null || StringUtils.isBlank(keys)) {
            return new ArrayList<>(0);
        }

        String[] keyArray = keys.split(",");

        return new ArrayList<>(Arrays.asList(keyArray));
    }

    /**
     * 根据映射表【智能客服领域映射】（苍穹）获取对应AI领域ID
     *
     * @param areaId 苍穹领域ID
     * @return AI领域ID
     */
    private Long getAIAreaId(Long areaId) {
        // Area ids are mapped through the som_knowledge_area entity.
        QFilter qFilter_aiareaid = new QFilter("id", "=", areaId);
        DynamicObject area = QueryServiceHelper.queryOne("som_knowledge_area", "aiareaid", new QFilter[]{qFilter_aiareaid});

        // A missing row and a zero aiareaid both end in the DataOutOfSync exception below.
        if (area != null && area.getLong("aiareaid") != 0) {
            return area.getLong("aiareaid");
        }

        ErrorCode code = new ErrorCode(ExcpStateEnum.DataOutOfSync.getValue(), String.format(ResManager.loadKDString("保存问答未获得所属领域id（AI），所属苍穹领域ID：%s。", "InfoSavePlugin_3", "ssc-task-opplugin"), areaId));
        throw new KDException(code);
    }

    /**
     * 根据苍穹领域ID获取对应的AI问答库ID
     *
     * @param areaId 苍穹领域ID
     * @return AI问答库ID
     */
    private Long getQAId(Long areaId) {
        QFilter qFilter_question = new QFilter("id", "=", areaId);
        // Reads the same som_knowledge_area row as getAIAreaId, but takes the aiqaid column.
        DynamicObject qa = QueryServiceHelper.queryOne("som_knowledge_area", "aiqaid", new QFilter[]{qFilter_question});

        if (qa != null && qa.getLong("aiqaid") != 0) {
            return qa.getLong("aiqaid");
        }

        ErrorCode code = new ErrorCode(ExcpStateEnum.DataOutOfSync.getValue(), String.format(ResManager.loadKDString("保存问答未获得所属QAId（AI），所属苍穹领域ID为：%s。", "InfoSavePlugin_2", "ssc-task-opplugin"),areaId));
        throw new KDException(code);
    }

    /**
     * 根据映射表【智能客服类目映射】（苍穹）获取对应AI类目ID
     *
     * @param dyo 知识问答实体对象
     * @return AI类目ID
     */
    private Long getAISubjectId(DynamicObject dyo) {
        // The category is the record's group field, and its AI id is looked up in
        // som_knowledge_info; a missing row or zero value throws with that category id in the
        // message.
        long subjectId = getSubjectId(dyo);
        QFilter qFilter_info = new QFilter("id", "=", subjectId);
        DynamicObject subject = QueryServiceHelper.queryOne("som_knowledge_info", AI_SUBJECT_ID, new QFilter[]{qFilter_info});

        if (subject != null && subject.getLong(AI_SUBJECT_ID) != 0) {
            return subject.getLong(AI_SUBJECT_ID);
        }

        ErrorCode code = new ErrorCode(ExcpStateEnum.DataOutOfSync.getValue(), String.format(ResManager.loadKDString("保存问答未获得所属类目ID（AI），所属苍穹类目ID为：%s。", "InfoSavePlugin_1", "ssc-task-opplugin"), subjectId));
        throw new KDException(code);
    }

    private Long getSubjectId(DynamicObject dyo) {
        return getBaseId(dyo, SUBJECT);
    }

    private Long getAreaId(DynamicObject dyo) {
        return getBaseId(dyo, AREA);
    }

    private Long getCreator(DynamicObject dyo) {
        return getBaseId(dyo, CREATOR);
    }

    private Long getModifier(DynamicObject dyo) {
        return getBaseId(dyo, MODIFIER);
    }

    /**
     * Basedata fields hold a DynamicObject, whose primary key is returned. Plain fields such as
     * aiquestionid are cast to Long directly, and a null value is returned as null.
     */
    private Long getBaseId(DynamicObject dyo, String field) {
        Object value = dyo.get(field);
        if (value instanceof DynamicObject) {
            return (Long) ((DynamicObject) value).getPkValue();
        }

        return (Long) value;
    }

    /**
     * 判断是否类目
     *
     * @param dyo 知识问答实体对象
     * @return 是否类目
     */
    private boolean isSubject(DynamicObject dyo) {
        // True marks a category node, which syncEachInfo leaves untouched.
        return dyo.getBoolean(IS_SUBJECT);
    }

    /**
     * 是否需要同步到AI
     *
     * @param dyo 知识问答实体对象
     * @return 是否需要同步到AI
     */
    private boolean isSynchronize(DynamicObject dyo) {
        // The rebortuse flag decides whether the question is added or updated on the AI side, or
        // deleted from it.
        return dyo.getBoolean(REBORT);
    }
}
