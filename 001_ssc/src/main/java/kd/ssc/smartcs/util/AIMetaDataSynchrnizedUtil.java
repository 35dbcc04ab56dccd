/*
 * Each public method builds an insertion-ordered JSON body, sends it through post, and either
 * reads an id from the answer or ignores it. Adding and updating use the same endpoint for each
 * kind of data; an id field in the body is what separates an update from an add. Adding an area
 * takes two calls, first the area and then a QA base for it, and returns both ids. When the answer
 * is empty, post throws a KDException with the DataOutOfSync code, which ExceptionHandler records
 * as the error state.
 */
package kd.ssc.smartcs.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.ssc.smartcs.enums.ExcpStateEnum;
import kd.ssc.smartcs.result.AreaResult;
import kd.ssc.smartcs.result.QuestionResult;

/**
 * Keeps the knowledge areas and questions of the smart customer service in step with the AI
 * service: each call posts the data as JSON to the AI service, whose address is the setting
 * smartcs.ai.url, and reads the ids it answers.
 */
public class AIMetaDataSynchrnizedUtil {

    private static final Log log = LogFactory.getLog(AIMetaDataSynchrnizedUtil.class);

    /**
     * Name of the JVM system property that post reads to get the base address.
     */
    private static final String AI_URL = "smartcs.ai.url";

    public static AreaResult addArea(String name, String number, String description, Map<Long, String> useOrgs,
                                     Map<String, String> useRoles) {
        JSONObject area = areaJson(name, number, description, useOrgs, useRoles);
        // If this call fails, nothing more is sent. If the QA call below fails, the area already
        // exists on the AI side but no QA id is returned here.
        JSONObject areaAnswer = post("/area", area);
        // Each new area gets its own QA base on the AI side.
        JSONObject qa = new JSONObject();
        // A missing id in the area answer puts null into the QA request.
        qa.put("areaId", areaAnswer.getLong("id"));
        qa.put("name", name);
        JSONObject qaAnswer = post("/qa", qa);
        AreaResult result = new AreaResult();
        result.setId(areaAnswer.getLong("id"));
        result.setQaId(qaAnswer.getLong("id"));
        return result;
    }

    public static void updateArea(long aiAreaId, String name, String number, String description,
                                  Map<Long, String> useOrgs, Map<String, String> useRoles) {
        JSONObject area = areaJson(name, number, description, useOrgs, useRoles);
        // The same /area body plus the AI area id; the answer is not read, but an empty answer
        // still throws.
        area.put("id", aiAreaId);
        post("/area", area);
    }

    public static QuestionResult addQuestion(Long areaId, Long subjectId, Long qaId, String keyword, String answer,
                                             List<String> questions, boolean enableLinkCard, String linkTitle,
                                             String linkAddress, Map<Long, List<String>> attachments) {
        JSONObject question = questionJson(areaId, subjectId, qaId, keyword, answer, questions, enableLinkCard,
                linkTitle, linkAddress, attachments);
        // Only the id from the answer is kept.
        return toQuestionResult(post("/question", question));
    }

    public static QuestionResult updateQuestion(Long questionId, Long areaId, Long subjectId, Long qaId,
                                                String keyword, String answer, List<String> questions,
                                                boolean enableLinkCard, String linkTitle, String linkAddress,
                                                Map<Long, List<String>> attachments) {
        JSONObject question = questionJson(areaId, subjectId, qaId, keyword, answer, questions, enableLinkCard,
                linkTitle, linkAddress, attachments);
        // Same body as addQuestion plus the question id, sent to the same endpoint.
        question.put("id", questionId);
        return toQuestionResult(post("/question", question));
    }

    public static void deleteQuestionForBatching(Long areaId, Long subjectId, List<Long> questionIds) {
        // The true flag makes the JSON keep insertion order, so fields are serialised in the order
        // they are put.
        JSONObject delete = new JSONObject(true);
        delete.put("areaId", areaId);
        delete.put("subjectId", subjectId);
        delete.put("questionIds", questionIds);
        // The answer is parsed but discarded; only an empty answer is treated as an error.
        post("/question/delete", delete);
    }

    private static JSONObject areaJson(String name, String number, String description, Map<Long, String> useOrgs,
                                       Map<String, String> useRoles) {
        JSONObject area = new JSONObject(true);
        area.put("name", name);
        area.put("number", number);
        area.put("description", description);
        // useOrgs has Long keys. WriteNonStringKeyAsString in post writes them as quoted JSON
        // keys, for example {"101":"Org A"}.
        area.put("useOrgs", useOrgs);
        area.put("useRoles", useRoles);
        return area;
    }

    private static JSONObject questionJson(Long areaId, Long subjectId, Long qaId, String keyword, String answer,
                                           List<String> questions, boolean enableLinkCard, String linkTitle,
                                           String linkAddress, Map<Long, List<String>> attachments) {
        JSONObject question = new JSONObject(true);
        question.put("areaId", areaId);
        question.put("subjectId", subjectId);
        question.put("qaId", qaId);
        question.put("keyword", keyword);
        question.put("answer", answer);
        question.put("questions", questions);
        question.put("enableLinkCard", enableLinkCard);
        question.put("linkTitle", linkTitle);
        question.put("linkAddress", linkAddress);
        // Attachment lists are keyed by Long ids and, like useOrgs, are written with string keys.
        question.put("attachments", attachments);
        return question;
    }

    private static QuestionResult toQuestionResult(JSONObject answer) {
        QuestionResult result = new QuestionResult();
        result.setId(answer.getLong("id"));
        return result;
    }

    /**
     * Posts the JSON to the AI service; an empty answer means the two sides are out of step.
     */
    private static JSONObject post(String path, JSONObject body) {
        String url = System.getProperty(AI_URL, "http://localhost/smartcs-ai") + path;
        Map<String, String> header = new HashMap<>(1);
        header.put("Content-Type", "application/json");
        // WriteNonStringKeyAsString quotes Long map keys, so the body remains standard JSON with
        // string keys.
        String answer = HttpClientUtils.postjson(url, header,
                JSON.toJSONString(body, SerializerFeature.WriteNonStringKeyAsString));
        // The raw answer is logged before the check, so empty answers also appear in the log.
        log.info("AI服务应答：" + answer);
        // An empty answer raises a KDException whose code is the DataOutOfSync value "1", which
        // lets the exception log tell sync gaps apart from other failures.
        if (StringUtils.isEmpty(answer)) {
            ErrorCode code = new ErrorCode(ExcpStateEnum.DataOutOfSync.getValue(),
                    ResManager.loadKDString("AI服务未返回结果。", "AIMetaDataSynchrnizedUtil_0", "ssc-task-common"));
            throw new KDException(code);
        }
        // Text that is not a JSON object fails in the parser rather than with the DataOutOfSync
        // code.
        return JSON.parseObject(answer);
    }
}
