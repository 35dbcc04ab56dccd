/*
 * Scheduled task that sends knowledge question records flagged with rebortuse true and
 * synattachment false to the AI question service, together with their attachment links, and then
 * marks them as synced. execute selects those ids, picks the domain for the attachment links,
 * loads the full records and runs updateQuestion on each one. updateQuestion maps the area, QA,
 * subject and question to their AI-side ids, collects the text fields, similar questions and
 * attachments, calls the sync utility, and writes the returned id and the flag back onto the
 * record. domainContextURL and accountId are set in execute before any attachment link is built.
 */
package kd.ssc.task.formplugin.smartcs.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.ssc.smartcs.enums.ExcpStateEnum;
import kd.ssc.smartcs.result.QuestionResult;
import kd.ssc.smartcs.util.AIMetaDataSynchrnizedUtil;

public class AttachmentSynSchedule extends AbstractTask {
    private static final Log log = LogFactory.getLog(AttachmentSynSchedule.class);

    private static final String AREA = "area";
    private static final String SUBJECT = "group";
    private static final String AI_SUBJECT_ID = "aisubjectid";
    private static final String AI_QUESTION_ID = "aiquestionid";
    private static final String QUESTION = "question";
    private static final String ANSWER = "answer";
    private static final String KEYWORDS = "keyword";
    private static final String ENTRY = "quesentry";
    private static final String LINK_NAME = "linktitle";
    private static final String LINK_ADDRESS = "link";
    private static final String ATTACHMENT = "attachment";
    private static final String SIM_QUESTION = "similarques";
    private static final String SYNATTACHMENT = "synattachment";

    private static final String URLSUFFIX = "/index.html?formId=som_smartcs_attach&accountId=%s&attachId=%s";
    private static final String URLSUFFIX_MOBILE = "/mobile.html?form=som_smartcs_attach_mb&userId=guest&accountId=%s&attachId=%s";

    /**
     * Prefix for both attachment page links, reset on each run; getAttachmentList reads it, so
     * execute must set it before updateQuestion runs.
     */
    private String domainContextURL;
    private String accountId;



    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramsMap) throws KDException {
        // Only the id column is read here, and only for records used by the robot whose
        // attachments are not yet synced.
        List<QFilter> qfilters = new ArrayList<>(2);
        qfilters.add(new QFilter("rebortuse", "=", Boolean.TRUE));
        qfilters.add(new QFilter(SYNATTACHMENT, "=", Boolean.FALSE));
        List<Object> ids = (List)QueryServiceHelper.query("som_knowledge_info", "id", qfilters.toArray(new QFilter[0])).stream()
                .map(d -> d.get("id")).collect(Collectors.toList());
        // With nothing to sync, the run returns before any domain lookup, load or save.
        if (ids.isEmpty()) {
            return;
        }
        this.accountId = requestContext.getAccountId();
        this.domainContextURL = UrlService.getDomainContextUrl();
        QFilter tenantIdFil = new QFilter("qxtenantid", "=", requestContext.getTenantId());
        QFilter accountFil = new QFilter("accountid", "=", requestContext.getAccountId());
        DynamicObject globalInfoDyo = BusinessDataServiceHelper.loadSingle("som_knowledge_global", new QFilter[]{tenantIdFil, accountFil});
        // a configured domain mapping replaces the default domain used in attachment links
        if (globalInfoDyo != null) {
            String domainUrlMap = globalInfoDyo.getString("domainurlmap");
            if (StringUtils.isNotEmpty(domainUrlMap) && domainUrlMap.startsWith("http")) {
                this.domainContextURL = domainUrlMap;
            }
        }

        // The type comes from a new empty object, so load returns complete records, with entries
        // and attachments, not just the id column queried above.
        DynamicObjectType questionType = BusinessDataServiceHelper.newDynamicObject("som_knowledge_info").getDynamicObjectType();
        DynamicObject[] questions = BusinessDataServiceHelper.load(ids.toArray(new Object[0]), questionType);
        // The array is copied into a separate list so that failed records can be removed while the
        // array is still being iterated.
        List<DynamicObject> updateQuestionList = new ArrayList<>(Arrays.asList(questions));
        for (DynamicObject dyo : questions) {
            try {
                updateQuestion(dyo);
            } catch (Exception e) {
                // A failed record is left out of the save, so its synattachment stays false and
                // the same filter selects it again on a later run.
                updateQuestionList.remove(dyo);
                log.error("同步问答附件报错，id：" + dyo.getPkValue() + "，msg：" + e.getMessage(), e);
            }
        }
        // A single batch save covers every record that synced; the array is empty when all of them
        // failed.
        SaveServiceHelper.save(updateQuestionList.toArray(new DynamicObject[0]));
    }

    /**
     * Each lookup helper throws a KDException with the DataOutOfSync code when an AI-side id is
     * missing; execute catches it per record. The area, QA and subject lookups all run before the
     * question id check.
     */
    private void updateQuestion(DynamicObject dyo) {
        Long areaId = getAIAreaId(getAreaId(dyo));
        Long qaId = getQAId(getAreaId(dyo));
        Long subjectId = getAISubjectId(dyo);
        Long questionId = getAIQuestionId(dyo);
        // Concatenating "" turns a null field into the text "null" rather than passing null on;
        // the answer, link and question fields below work the same way.
        String keyword = dyo.getString(KEYWORDS) + "";
        String answer = dyo.getString(ANSWER) + "";
        List<String> questions = getQuestions(dyo);
        String linkTitle = dyo.getString(LINK_NAME) + "";
        String linkAddress = dyo.getString(LINK_ADDRESS) + "";
        boolean enableLinkCard = false;
        if (StringUtils.isNotBlank(linkAddress)) {
            enableLinkCard = true;
        }
        Map<Long, List<String>> attachments = getAttachmentList(dyo);
        // A record without a positive AI question id cannot be updated on the AI side and is
        // rejected with DataOutOfSync.
        if (questionId <= 0) {
            ErrorCode code = new ErrorCode(ExcpStateEnum.DataOutOfSync.getValue(), ResManager.loadKDString("更新问答时，无法获得AI问答id。", "InfoSavePlugin_0", "ssc-task-opplugin", new Object[0]));
            throw new KDException(code, new Object[0]);
        }
        QuestionResult result = AIMetaDataSynchrnizedUtil.updateQuestion(questionId, areaId, subjectId, qaId, keyword, answer, questions, enableLinkCard, linkTitle, linkAddress, attachments);
        // The id returned by the service replaces the stored AI question id, and the flag keeps
        // the record out of the next run's query.
        dyo.set(AI_QUESTION_ID, result.getId());
        dyo.set("synattachment", Boolean.TRUE);
    }

    private Long getAIQuestionId(DynamicObject dyo) {
        return getBaseId(dyo, AI_QUESTION_ID);
    }

    /**
     * Builds a map keyed by attachment primary key whose value holds the name, the desktop page
     * link and the mobile page link, in that order. For example, with domain D, account A and id
     * 42, the desktop link is D + "/index.html?formId=som_smartcs_attach&accountId=A&attachId=42".
     * An empty or missing attachment collection yields an empty map, never null.
     */
    private Map<Long, List<String>> getAttachmentList(DynamicObject dyo) {
        DynamicObjectCollection attachments = dyo.getDynamicObjectCollection(ATTACHMENT);
        if (attachments != null && !attachments.isEmpty()) {
            Map<Long, List<String>> attachmentMap = new HashMap<>(attachments.size());
            for (DynamicObject each : attachments) {
                DynamicObject attachment = each.getDynamicObject("fbasedataid");
                Long id = (Long) attachment.getPkValue();
                String name = attachment.get("name") + "";
                String attachPageUrl = String.format(this.domainContextURL + "/index.html?formId=som_smartcs_attach&accountId=%s&attachId=%s", this.accountId, id);
                String attachMobilePageUrl = String.format(this.domainContextURL + "/mobile.html?form=som_smartcs_attach_mb&userId=guest&accountId=%s&attachId=%s", this.accountId, id);
                log.info("附件地址：attachPageUrl = {}, attachMobilePageUrl = {}", attachPageUrl, attachMobilePageUrl);
                // A repeated attachment id overwrites the earlier entry, and HashMap keeps no
                // entry order.
                attachmentMap.put(id, Arrays.asList(new String[]{name, attachPageUrl, attachMobilePageUrl}));
            }
            return attachmentMap;
        } else {
            return new HashMap(0);
        }
    }

    /**
     * The main question always comes first, followed by the similar questions in entry order, so
     * the list is never empty.
     */
    private List<String> getQuestions(DynamicObject dyo) {
        List<String> similarQuestions = getSimQuestion(dyo);
        List<String> questions = new ArrayList<>(similarQuestions.size() + 1);
        questions.add(dyo.getString(QUESTION) + "");
        questions.addAll(similarQuestions);
        return questions;
    }

    private List<String> getSimQuestion(DynamicObject dyo) {
        DynamicObjectCollection simQuestions = dyo.getDynamicObjectCollection(ENTRY);
        if (simQuestions != null && !simQuestions.isEmpty()) {
            List<String> simQuestionList = new ArrayList<>(simQuestions.size());
            for (DynamicObject each : simQuestions) {
                simQuestionList.add(each.getString(SIM_QUESTION) + "");
            }
            return simQuestionList;
        } else {
            return new ArrayList<>(0);
        }
    }

    /**
     * A missing area row and a stored id of 0 both count as not yet synced to AI, and the error
     * message carries the local area id.
     */
    private Long getAIAreaId(Long areaId) {
        QFilter qFilter = new QFilter("id", "=", areaId);
        DynamicObject area = QueryServiceHelper.queryOne("som_knowledge_area", "aiareaid", new QFilter[]{qFilter});
        if (area != null && area.getLong("aiareaid") != 0L) {
            return area.getLong("aiareaid");
        } else {
            ErrorCode code = new ErrorCode(ExcpStateEnum.DataOutOfSync.getValue(), String.format(ResManager.loadKDString("保存问答未获得所属领域ID（AI），所属苍穹领域ID：%s", "AttachmentSynSchedule_0", "ssc-task-formplugin", new Object[0]), areaId));
            throw new KDException(code, new Object[0]);
        }
    }

    private Long getQAId(Long areaId) {
        QFilter qFilter = new QFilter("id", "=", areaId);
        DynamicObject qa = QueryServiceHelper.queryOne("som_knowledge_area", "aiqaid", new QFilter[]{qFilter});
        if (qa != null && qa.getLong("aiqaid") != 0L) {
            return qa.getLong("aiqaid");
        } else {
            ErrorCode code = new ErrorCode(ExcpStateEnum.DataOutOfSync.getValue(), String.format(ResManager.loadKDString("保存问答未获得所属QAId（AI），所属苍穹领域ID：%s", "AttachmentSynSchedule_1", "ssc-task-formplugin", new Object[0]), areaId));
            throw new KDException(code, new Object[0]);
        }
    }

    /**
     * Resolves the group id first, then reads aisubjectid from the som_knowledge_info row with
     * that id; 0 or no row raises DataOutOfSync.
     */
    private Long getAISubjectId(DynamicObject dyo) {
        long subjectId = this.getSubjectId(dyo);
        DynamicObject subject = QueryServiceHelper.queryOne("som_knowledge_info", "aisubjectid", new QFilter[]{new QFilter("id", "=", subjectId)});
        if (subject != null && subject.getLong("aisubjectid") != 0L) {
            return subject.getLong("aisubjectid");
        } else {
            ErrorCode code = new ErrorCode(ExcpStateEnum.DataOutOfSync.getValue(), String.format(ResManager.loadKDString("保存问答未获得所属类目ID（AI），所属苍穹类目ID：%s。", "AttachmentSynSchedule_2", "ssc-task-formplugin", new Object[0]), subjectId));
            throw new KDException(code, new Object[0]);
        }
    }

    private Long getSubjectId(DynamicObject dyo) {
        return getBaseId(dyo, "group");
    }

    private Long getAreaId(DynamicObject dyo) {
        return getBaseId(dyo, "area");
    }

    /**
     * The field may hold either a referenced object or a raw id; in both cases the result is a
     * Long key.
     */
    private Long getBaseId(DynamicObject dyo, String field) {
        Object value = dyo.get(field);
        if (value instanceof DynamicObject) {
            return (Long) ((DynamicObject) value).getPkValue();
        } else {
            return (Long) value;
        }
    }

}
