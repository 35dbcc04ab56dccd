/*
 * Turns a submitted satisfaction evaluation of one bill into stored detail records. doEvaluate
 * first calls evaluateValidate, which loads dimension and user names and hands the rule checks to
 * ValidationPipeline; any message it gets back is returned to the caller unchanged. It then builds
 * one som_evaluatedetail record per dimension, plus one record that holds an entry for each SSC
 * user. It stops with a message if records for the bill already exist. Otherwise, in one
 * transaction, it saves the records, deletes the bill's som_evaluating_data rows and moves the
 * bill list status from evaluating to evaluated, and afterwards uploads attachments against the
 * saved record flagged as carrying them.
 */
package kd.ssc.satisfactionevaluation.service;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.ssc.enums.satisfactionevaluation.EvaluateStarEnum;
import kd.ssc.enums.satisfactionevaluation.EvaluateStatusEnum;
import kd.ssc.task.util.DateUtil;

/**
 * Evaluate op helper.
 *
 */
public class EvaluateOpHelper {

    private final static Log log = LogFactory.getLog(EvaluateOpHelper.class);

    /**
     * URL fragment that marks an attachment url as a temporary download link. attachMentDeal moves
     * only such urls to the file service; any other url is passed to upload unchanged.
     */
    private static final String CONFIG_KEY = "tempfile/download.do?configKey";

    // Id of the "other" unsatisfied reason.
    private static final String OTHER_ID_STR = "2121868488917593088";
    // 整体评价维度Id。
    private static final long ENTIRETY_ID = 2119557781294981120L;

    /**
     * Format that the waiteValuateTime parameter must follow; it is parsed into evaluatebegintime
     * on every detail record.
     */
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    // Marks the bill in the bill list as evaluated.
    private static final String REIMBURSEMENT_UPDATE_SQL =
            "update t_dhc_mybilllist set fevaluatestatus=? where fbillid =? and fevaluatestatus=?";

    /**
     * Do evaluate.
     *
     * @param paramMap the param map
     * @return the optional
     */
    public static Optional<String> doEvaluate(Map<String, Object> paramMap) {
        // Validation runs before any record is built, so a rejected submission leaves the database
        // untouched. The returned text is the message of the first rule that failed.
        Optional<String> validateMessage = evaluateValidate(paramMap);
        if (validateMessage.isPresent()) {
            return validateMessage;
        }
        // genEvaluateDetailList always appends the SSC user record, so the list holds at least one
        // element.
        List<DynamicObject> detailList = genEvaluateDetailList(paramMap);
        if (detailList.size() > 0) {
            long billId = (long) paramMap.get("billId");
            QFilter qFilter = new QFilter("billid", "=", billId);
            // An existing detail row for the bill means it has already been evaluated, so a
            // message is returned instead of saving a second set of rows.
            if (QueryServiceHelper.exists("som_evaluatedetail", new QFilter[] {qFilter})) {
                return Optional.of(ResManager.loadKDString("\u5355\u636e\u5df2\u8bc4\u4ef7\uff0c\u8bf7\u5237\u65b0\u5217\u8868\u3002", "EvaluateOpHelper_0", "ssc-task-common"));
            }
            Object[] ids;
            // The save, the delete of the pending evaluating data and the status update share one
            // required transaction, so they commit or roll back together.
            try(TXHandle tx = TX.required("kd.ssc.satisfactionevaluation.service.EvaluateOpHelper.doEvaluate")) {
                try {
                    // The saved objects returned here are read below to find the id of the record
                    // that carries attachments.
                    ids = SaveServiceHelper.save(detailList.toArray(new DynamicObject[0]));
                    DeleteServiceHelper.delete("som_evaluating_data", new QFilter[] {qFilter});
                    // Parameters in SQL order are the new status, the bill id and the expected
                    // current status. The WHERE on the old status limits the update to a bill
                    // still marked as evaluating.
                    Object[] param = new Object[] {EvaluateStatusEnum.EVALUATED_STATE.getStatus(), billId,
                        EvaluateStatusEnum.EVALUATING_STATE.getStatus()};
                    DB.execute(DBRoute.of("fi"), REIMBURSEMENT_UPDATE_SQL, param);
                } catch (Throwable e) {
                    // Any failure marks the transaction for rollback, logs the cause and raises a
                    // generic system error to the caller in place of the original exception.
                    tx.markRollback();
                    log.error("doEvaluate save data e:", e);
                    throw new KDBizException(BosErrorCode.systemError, ResManager
                        .loadKDString("\u7cfb\u7edf\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "AutoEvaluateScheduleTask_0", "ssc-task-formplugin"));
                }
            }

            // 当前只用来处理附件
            List<Map<String, Object>> attachmentList = (List<Map<String, Object>>) paramMap.get("attachmentList");

            // Attachments are handled after the transaction, once the saved records have ids.
            if (ids != null && ids.length > 0 && CollectionUtils.isNotEmpty(attachmentList)) {
                long attachId = 0;
                // Takes the first saved record whose isattachments flag is true.
                // genEvaluateDetailList sets that flag only on the ENTIRETY_ID dimension record,
                // and only when attachments were submitted.
                for (Object id : ids) {
                    boolean isAttachMent = ((DynamicObject)id).getBoolean("isattachments");
                    if (isAttachMent) {
                        attachId = ((DynamicObject)id).getLong("id");
                        break;
                    }
                }

                // attachId stays 0 when no record was flagged, for example when ENTIRETY_ID is not
                // among the submitted dimensions, and then nothing is uploaded.
                if (attachId > 0) {
                    attachMentDeal(attachmentList, attachId);
                }
            }
        }
        // An empty result tells the caller the evaluation was stored.
        return Optional.empty();
    }

    /**
     * 先存储，再更新attachmentList，再保存
     * @param attachmentList
     * @param attachId
     */
    private static void attachMentDeal(List<Map<String, Object>> attachmentList, Object attachId) {
        if (CollectionUtils.isNotEmpty(attachmentList)) {
            for (Map<String, Object> temp : attachmentList) {
                // Each map is changed in place, so a temporary url is replaced by its file id
                // before the whole list is uploaded.
                String tempUrl = (String)temp.get("url");
                String fileName = (String)temp.get("name");
                if (StringUtils.isNotEmpty(tempUrl)) {
                    // 如果url是附件Id则不处理
                    if (tempUrl.contains(CONFIG_KEY)) {
                        // Stores the temporary file under the som app and the som_evaluatedetail
                        // entity for the given record id. The returned file id takes the place of
                        // the url.
                        String fileId = AttachmentServiceHelper.saveTempToFileService(tempUrl, "som", "som_evaluatedetail", attachId,
                            fileName, true);
                        temp.put("url", fileId);
                    }
                }
            }
            // Uploads every entry, converted or not, to the attachmentpanel of the record.
            AttachmentServiceHelper.upload("som_evaluatedetail", attachId, "attachmentpanel", attachmentList);
        }
    }

    /**
     * Builds unsaved detail objects from the parameter map. It relies on evaluateValidate having
     * checked that each dimension index has a positive score in rateScoreMap, since that score is
     * unboxed to an int below.
     */
    private static List<DynamicObject> genEvaluateDetailList(Map<String, Object> paramMap) {
        long sscId = (long) paramMap.get("sscId");
        long orgId = (long) paramMap.get("orgId");
        long billTypeId = (long) paramMap.get("billTypeId");
        String waiteValuateTime = (String) paramMap.get("waiteValuateTime");
        long billId = (long) paramMap.get("billId");
        String billNo = (String) paramMap.get("billNo");

        Map<Integer, Long> dimensionIdMap = (Map<Integer, Long>) paramMap.get("dimensionIdMap");
        Map<Integer, Integer> rateScoreMap = (Map<Integer, Integer>) paramMap.get("rateScoreMap");
        Map<Integer, String> reasonIdMap = (Map<Integer, String>) paramMap.get("reasonIdMap");
        Map<Integer, String> textMap = (Map<Integer, String>) paramMap.get("textMap");

        long userDimensionId = (long) paramMap.get("userDimensionId");
        // 保存 SSC 人员 的数据
        Map<Integer, Integer> userRateScoreMap = (Map<Integer, Integer>) paramMap.get("userRateScoreMap");
        Map<Integer, String> userReasonIdMap = (Map<Integer, String>) paramMap.get("userReasonIdMap");
        Map<Integer, String> userTextMap = (Map<Integer, String>) paramMap.get("userTextMap");

        // ENTIRETY_ID的意见。
        String options = (String) paramMap.get("options");

        // 当前只用来处理附件
        List<Map<String, Object>> attachmentList = (List<Map<String, Object>>) paramMap.get("attachmentList");

        // All records of one submission share this one timestamp as createtime.
        Date date = new Date();
        List<DynamicObject> detailList = new ArrayList<>(1024);
        // One record per dimension, each with a single entry row holding the stars, the reasons
        // and the other text.
        for (Map.Entry<Integer, Long> entry : dimensionIdMap.entrySet()) {
            Integer index = entry.getKey();
            Long dimensionId = entry.getValue();
            DynamicObject evaluateDetail = BusinessDataServiceHelper.newDynamicObject("som_evaluatedetail");
            evaluateDetail.set("billid", billId);
            evaluateDetail.set("billno", billNo);
            evaluateDetail.set("creator", RequestContext.get().getCurrUserId());
            evaluateDetail.set("org", orgId);
            evaluateDetail.set("sscid", sscId);
            evaluateDetail.set("evaluativedimension", dimensionId);
            evaluateDetail.set("autoevaluate", false);
            // The comparison unboxes the Long and compares values. Only this dimension gets the
            // opinion text and may be flagged for attachments; with no attachments its
            // isattachments is left unset.
            if (ENTIRETY_ID == dimensionId) {
                evaluateDetail.set("opinion", options);
                // 只有整体评价维度才有附件
                if (CollectionUtils.isNotEmpty(attachmentList)) {
                    evaluateDetail.set("isattachments", true);
                }
            } else {
                evaluateDetail.set("isattachments", false);
            }
            evaluateDetail.set("createtime", date);
            // A parse failure is only logged, so the record is still built and saved without
            // evaluatebegintime.
            try {
                evaluateDetail.set("evaluatebegintime", DateUtil.parse(waiteValuateTime, PATTERN));
            } catch (ParseException e) {
                log.error("date parse exception, e:", e);
            }
            evaluateDetail.set("billtype", billTypeId);
            DynamicObjectCollection detailEntryList = evaluateDetail.getDynamicObjectCollection("entryentity");
            DynamicObject detailEntry = new DynamicObject(detailEntryList.getDynamicObjectType());
            // 处理星级
            int rateScore = rateScoreMap.get(index);
            detailEntry.set("stars", rateScore);
            // 不满意原因处理
            String reasonIdStr = reasonIdMap.get(index);
            if (StringUtils.isNotEmpty(reasonIdStr)) {
                // Reasons arrive as one comma-separated id string. For example "11,,22" splits
                // into "11", "" and "22", and removeEmptyStrings keeps "11" and "22" before they
                // are parsed to Long.
                String[] reasonIds = reasonIdStr.split(",");
                String[] reasonArray = removeEmptyStrings(reasonIds);
                Long[] longReasonIdArray = Arrays.stream(reasonArray).map(Long::valueOf).toArray(Long[]::new);
                // 只有星级小于等于2时才处理不满意原因
                if (rateScore <= 2) {
                    DynamicObjectCollection dynamicObjectCollection = detailEntry.getDynamicObjectCollection("unsatisfiedreason");
                    for (Long reasonId : longReasonIdArray) {
                        DynamicObject newRow = dynamicObjectCollection.addNew();
                        newRow.set("fbasedataid_id", reasonId);
                    }
                }
                // 如果选中了“其他”，则填写“othertext”字段
                if (reasonArray.length > 0 && Arrays.stream(reasonArray).anyMatch(element -> OTHER_ID_STR.equals(element))) {
                    detailEntry.set("othertext", textMap.get(index));
                }

            }
            detailEntryList.add(detailEntry);

            detailList.add(evaluateDetail);
        }

        // 这部分是针对ssc人员的评价。
        DynamicObject userEvaluateDetail = BusinessDataServiceHelper.newDynamicObject("som_evaluatedetail");
        // One extra record, under userDimensionId, collects an entry row for each SSC user in
        // userIdMap.
        userEvaluateDetail.set("billid", billId);
        userEvaluateDetail.set("billno", billNo);
        userEvaluateDetail.set("creator", RequestContext.get().getCurrUserId());
        userEvaluateDetail.set("org", orgId);
        userEvaluateDetail.set("sscid", sscId);
        userEvaluateDetail.set("evaluativedimension", userDimensionId);
        userEvaluateDetail.set("autoevaluate", false);
        // The SSC user record never carries attachments.
        userEvaluateDetail.set("isattachments", false);
        userEvaluateDetail.set("createtime", date);
        try {
            userEvaluateDetail.set("evaluatebegintime", DateUtil.parse(waiteValuateTime, PATTERN));
        } catch (ParseException e) {
            log.error("date parse exception, e:", e);
        }
        userEvaluateDetail.set("billtype", billTypeId);

        DynamicObjectCollection detailEntryList = userEvaluateDetail.getDynamicObjectCollection("entryentity");

        Map<Integer, Long> userIdMap = (Map<Integer, Long>)paramMap.get("userIdMap");
        for (Map.Entry<Integer, Long> userIdEntry : userIdMap.entrySet()) {
            Integer index = userIdEntry.getKey();
            Long userId = userIdEntry.getValue();

            DynamicObject detailEntry = new DynamicObject(detailEntryList.getDynamicObjectType());
            detailEntry.set("sscuser", userId);
            // 处理星级
            Integer rateScore = userRateScoreMap.get(index);
            // A missing or non-positive score falls back to the value of EvaluateStarEnum.FOUR,
            // because validation does not require user scores. Stars are set as a string here but
            // as an int on dimension rows.
            if (rateScore != null && rateScore > 0) {
                detailEntry.set("stars", rateScore.toString());
            } else {
                detailEntry.set("stars", EvaluateStarEnum.FOUR.getValue());
            }

            // 不满意原因处理
            String reasonIdStr = userReasonIdMap.get(index);
            if (StringUtils.isNotEmpty(reasonIdStr)) {
                String[] reasonIds = reasonIdStr.split(",");
                String[] reasonArray = removeEmptyStrings(reasonIds);
                Long[] longReasonIdArray = Arrays.stream(reasonArray).map(Long::valueOf).toArray(Long[]::new);
                // 只有星级小于等于2时才处理不满意原因
                if (rateScore != null && rateScore <= 2) {
                    DynamicObjectCollection dynamicObjectCollection = detailEntry.getDynamicObjectCollection("unsatisfiedreason");
                    for (Long reasonId : longReasonIdArray) {
                        DynamicObject newRow = dynamicObjectCollection.addNew();
                        newRow.set("fbasedataid_id", reasonId);
                    }
                }
                // 如果选中了“其他”，则填写“othertext”字段
                if (reasonArray.length > 0 && Arrays.stream(reasonArray).anyMatch(element -> OTHER_ID_STR.equals(element))) {
                    detailEntry.set("othertext", userTextMap.get(index));
                }

            }
            detailEntryList.add(detailEntry);
        }

        // The user record is appended last, so the list always has dimensionIdMap.size() + 1
        // elements.
        detailList.add(userEvaluateDetail);
        return detailList;
    }

    /**
     * Evaluate validate optional.
     *
     * @param paramMap the param map
     * @return the optional
     */
    public static Optional<String> evaluateValidate(Map<String, Object> paramMap) {
        // 评价维度校验
        Map<Integer, Long> dimensionIdMap = (Map<Integer, Long>)paramMap.get("dimensionIdMap");
        // Dimension names are loaded only to fill in error messages.
        QFilter filter = new QFilter("id", "in", dimensionIdMap.values());
        Map<Object, DynamicObject> idNameMap =
            BusinessDataServiceHelper.loadFromCache("som_evaluative_dimension", "name", new QFilter[] {filter});
        Map<Integer, Integer> rateScoreMap = (Map<Integer, Integer>)paramMap.get("rateScoreMap");
        Map<Integer, String> reasonIdMap = (Map<Integer, String>)paramMap.get("reasonIdMap");
        Map<Integer, String> textMap = (Map<Integer, String>)paramMap.get("textMap");

        // Dimension checks run first, and the SSC user checks run only if all of them pass, so the
        // caller sees one message at a time.
        Optional<String> validateRes = ValidationPipeline.validate(idNameMap, dimensionIdMap, rateScoreMap,
            reasonIdMap, textMap);
        if (validateRes.isPresent()) {
            return validateRes;
        }

        // ssc校验
        Map<Integer, Long> userIdMap = (Map<Integer, Long>)paramMap.get("userIdMap");
        // User names are likewise loaded only for messages about SSC users.
        QFilter userFilter = new QFilter("id", "in", userIdMap.values());
        Map<Object, DynamicObject> userIdNameMap =
            BusinessDataServiceHelper.loadFromCache("bos_user", "name", new QFilter[] {userFilter});
        Map<Integer, Integer> userRateScoreMap = (Map<Integer, Integer>)paramMap.get("userRateScoreMap");
        Map<Integer, String> userReasonIdMap = (Map<Integer, String>)paramMap.get("userReasonIdMap");
        Map<Integer, String> userTextMap = (Map<Integer, String>)paramMap.get("userTextMap");

        return ValidationPipeline.validateSscUser(userIdNameMap, userIdMap, userRateScoreMap, userReasonIdMap,
            userTextMap);
    }

    /**
     * Drops the empty pieces that split leaves from leading or doubled commas, keeping the order
     * of the rest.
     */
    private static String[] removeEmptyStrings(String[] arr) {
        List<String> list = new ArrayList<>();
        for(String s : arr) {
            if(StringUtils.isNotEmpty(s)) {
                list.add(s);
            }
        }
        return list.toArray(new String[0]);
    }

}
