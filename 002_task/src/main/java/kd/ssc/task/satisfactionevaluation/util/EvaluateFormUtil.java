/*
 * Drives a satisfaction-evaluation form in two modes: a read-only view of an evaluation already
 * submitted for a bill, and a blank form for a new evaluation. In the read-only mode, saved detail
 * records are loaded by bill number and routed by their dimension number: "entirety" fills the
 * slot-1 fields, "ssc_staff" fills the numbered handler fields, and every other dimension fills
 * slots from 2 upward. In the evaluating mode, the source record is read into the page cache
 * (sscId, orgId, billId, dimensionNum, userNum and more), and the dimension and handler fields are
 * filled. setReason, the visibility and score helpers and generateParamMap later read those cached
 * strings back, so showEvaluatingData must run before them.
 */
package kd.ssc.task.satisfactionevaluation.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.control.Rate;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.ssc.task.formplugin.util.DateUtil;

public class EvaluateFormUtil {


    /**
     * Puts the form into read-only mode: it shows the completion title, clears labelap2, disables
     * the opinion and attachment panel, and hides the cancel and OK buttons. It then loads the
     * saved som_evaluatedetail records for the bill; when none exist, the fields stay empty.
     */
    public static void showEvaluatedData(IFormView view, String billNo, String billTypeName) {

        Label billInfo = view.getControl("billinfo");
        // The %s placeholder receives the bill number and bill type name joined with no separator,
        // so "B001" and "Expense" give "B001Expense".
        String title =  ResManager.loadKDString("您的%s评价已完成。", "EvaluateFormUtil_0", "ssc-task-formplugin", new Object[]{billNo + billTypeName});
        billInfo.setText(title);
        Label labelAp = view.getControl("labelap2");
        labelAp.setText("");
        view.setEnable(false, "options", "attachmentpanelap");
        view.setVisible(false, "btn_cancel", "btn_ok");

        QFilter billFilter = new QFilter("billno", QCP.equals, billNo);
        DynamicObject[] details = BusinessDataServiceHelper.load("som_evaluatedetail",
                "id,evaluativedimension,opinion,isattachments,entryentity.sscuser,entryentity.stars,entryentity.unsatisfiedreason,entryentity.othertext", new QFilter[]{billFilter});
        if (details != null && details.length > 0) {
            setEvaluatedData(view, details);
        }
    }

    /**
     * Routes each detail by its dimension number. Custom dimensions are gathered in load order and
     * filled only after the loop, so their slots are numbered 2, 3, 4 with no gaps.
     */
    private static void setEvaluatedData(IFormView view, DynamicObject[] details) {

        List<DynamicObject> selfDimensionList = new ArrayList<>(16);
        for (DynamicObject detail : details) {
            DynamicObject evaluativeDimension = detail.getDynamicObject("evaluativedimension");
            if ("entirety".equals(evaluativeDimension.getString("number"))) {
                IDataModel model = view.getModel();
                model.setValue("dimension1", evaluativeDimension.getLong("id"));
                // Only the first entry row is read for the overall dimension, so the detail must
                // have at least one row.
                DynamicObject entry = detail.getDynamicObjectCollection("entryentity").get(0);
                Rate rate = view.getControl("rateap1");
                // Stars are stored as a string and parsed here, so a non-numeric value throws
                // NumberFormatException. The score goes both to the Rate control and to the hidden
                // rateap1value field, which the other helpers read.
                int score = Integer.parseInt(entry.getString("stars"));
                rate.setRateScore(score);
                view.setEnable(false, "rateap1");
                model.setValue("rateap1value", score);
                setEvaluatedReason(view, entry, "reason1");
                if (StringUtils.isNotEmpty(entry.getString("othertext"))) {
                    view.getModel().setValue("text1", entry.getString("othertext"));
                    view.setEnable(false, "text1");
                }
                view.getModel().setValue("options", detail.getString("opinion"));
                String id = detail.getString("id");
                // Only the overall-dimension detail stores its id here, and bindAttachments later
                // loads that record's attachments.
                view.getPageCache().put("attachPkId", id);
            } else if ("ssc_staff".equals(evaluativeDimension.getString("number"))) {
                view.getModel().setValue("dimension11", evaluativeDimension.getLong("id"));
                setSscUserFieldsValue(view, detail);
            } else {
                selfDimensionList.add(detail);
            }
        }
        setSelfDimensionFieldsValue(view, selfDimensionList);
    }


    /**
     * Loads the attachments of the cached detail id into the panel. It does nothing when no id is
     * cached, as in the evaluating mode or when no overall detail was loaded.
     */
    public static void bindAttachments(IFormView view) {
        String idStr = view.getPageCache().get("attachPkId");
        if (StringUtils.isNotEmpty(idStr)) {
            List<Map<String, Object>> atts = AttachmentServiceHelper.getAttachments("som_evaluatedetail", idStr, "attachmentpanel", false);
            AttachmentPanel panel = view.getControl("attachmentpanelap");
            panel.bindData(atts);
        }
    }

    /**
     * The combo items are built only from the reasons saved on the entry, so the disabled
     * multi-select shows exactly those choices. Its value is a comma-wrapped id list: ids 11 and
     * 12 give ",11,12,".
     */
    private static void setEvaluatedReason(IFormView view, DynamicObject entry, String reasonKey) {
        DynamicObjectCollection unsatisfiedReasonCollection = entry.getDynamicObjectCollection("unsatisfiedreason");
        MulComboEdit mulComboEdit = view.getControl(reasonKey);
        List<ComboItem> items = new ArrayList<>(8);
        StringBuilder value = new StringBuilder(",");
        for (DynamicObject unsatisfiedReason : unsatisfiedReasonCollection) {
            DynamicObject data = unsatisfiedReason.getDynamicObject("fbasedataid");
            ComboItem item = new ComboItem(new LocaleString(data.getString("name")), data.getString("id"));
            items.add(item);
            value.append(data.getString("id")).append(",");
        }
        mulComboEdit.setComboItems(items);
        view.setEnable(false, reasonKey);
        // A value of just "," means the entry had no saved reasons, so the field is left unset.
        if (!",".equals(value.toString())) {
            view.getModel().setValue(reasonKey, value.toString());
        }
    }

    /**
     * Maps entry rows to handler fields by position: row 0 fills user1, userrate1, userreason1 and
     * usertext1, and row 1 fills the fields ending in 2. The form needs these fields for every row
     * index.
     */
    private static void setSscUserFieldsValue(IFormView view, DynamicObject detail) {
        DynamicObjectCollection entries = detail.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            view.getModel().setValue("user" + (i + 1), entry.getDynamicObject("sscuser"));
            String key = "userrate" + (i + 1);
            Rate rate = view.getControl(key);
            int score = Integer.parseInt(entry.getString("stars"));
            rate.setRateScore(score);
            view.setEnable(false, key);
            view.getModel().setValue(key + "value", score);
            setEvaluatedReason(view, entry, "userreason" + (i + 1));
            if (StringUtils.isNotEmpty(entry.getString("othertext"))) {
                view.getModel().setValue("usertext" + (i + 1), entry.getString("othertext"));
                view.setEnable(false, "usertext" + (i + 1));
            }
        }
    }

    /**
     * Uses the same pattern for custom dimensions, but starts at index 2 because slot 1 is the
     * overall dimension. List position 0 fills dimension2, rateap2, reason2 and text2.
     */
    private static void setSelfDimensionFieldsValue(IFormView view, List<DynamicObject> selfDimensionList) {
        for (int i = 0; i < selfDimensionList.size(); i++) {
            view.getModel().setValue("dimension" + (i + 2), selfDimensionList.get(i).getDynamicObject("evaluativedimension"));
            DynamicObject entry = selfDimensionList.get(i).getDynamicObjectCollection("entryentity").get(0);
            String key = "rateap" + (i + 2);
            Rate rate = view.getControl(key);
            int score = Integer.parseInt(entry.getString("stars"));
            rate.setRateScore(score);
            view.setEnable(false, key);
            view.getModel().setValue(key + "value", score);
            setEvaluatedReason(view, entry, "reason" + (i + 2));
            if (StringUtils.isNotEmpty(entry.getString("othertext"))) {
                view.getModel().setValue("text" + (i + 2), entry.getString("othertext"));
                view.setEnable(false, "text" + (i + 2));
            }
        }
    }

    /**
     * Prepares a blank evaluation form. It hides the close button, sets the prompt title, caches
     * the newest evaluating record for the bill, and then fills the dimension and handler fields.
     */
    public static void showEvaluatingData(IFormView view, String billNo, String billTypeName) {
        view.setVisible(false, "btn_close");
        Label billInfo = view.getControl("billinfo");
        String title =  ResManager.loadKDString("您的%s流程已结束，为了进一步提升服务质量，请为本次服务做出评价。", "EvaluateFormUtil_1", "ssc-task-formplugin", new Object[]{billNo + billTypeName});
        billInfo.setText(title);

        QFilter billFilter = new QFilter("billno", QCP.equals, billNo);
        // These zero defaults remain when no evaluating record matches, and they are cached as
        // "0".
        long sscId = 0L;
        long org = 0L;
        long billType = 0L;
        long billId = 0L;
        Date waiteValuateTime = null;
        // Sorting by createtime descending with a limit of 1 means only the newest record for the
        // bill is read, so the loop body runs at most once.
        try (DataSet orgDataSet = QueryServiceHelper.queryDataSet("kd.ssc.task.satisfactionevaluation.EvaluateSidebarFormPlugin.showEvaluatingData.queryEvaluatingData",
                "som_evaluating_data", "sscid,org,billtype,waitevaluatetime,billid", new QFilter[]{billFilter}, "createtime desc", 1)) {
            for (kd.bos.algo.Row row: orgDataSet) {
                sscId = row.getLong("sscid");
                org = row.getLong("org");
                billType = row.getLong("billtype");
                billId = row.getLong("billid");
                waiteValuateTime = row.getDate("waitevaluatetime");
            }
        }
        Map<String, String> cacheMap = new HashMap<>(8);
        cacheMap.put("sscId", String.valueOf(sscId));
        cacheMap.put("orgId", String.valueOf(org));
        cacheMap.put("billTypeId", String.valueOf(billType));
        cacheMap.put("billId", String.valueOf(billId));
        cacheMap.put("billNo", billNo);
        cacheMap.put("waiteValuateTime", DateUtil.format(waiteValuateTime, "yyyy-MM-dd HH:mm:ss"));
        // These keys are parsed back with Long.parseLong in generateParamMap, so each cached value
        // must stay a numeric string.
        view.getPageCache().put(cacheMap);
        // Dimensions are limited to base data visible to this sharing center and to enabled
        // records. They are ordered by createtime, so custom slot numbers follow creation order.
        QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("som_evaluative_dimension", sscId);
        QFilter statusFilter = new QFilter("enable", QCP.equals,"1");
        try (DataSet evaluativeDimension = QueryServiceHelper.queryDataSet("kd.ssc.task.satisfactionevaluation.EvaluateSidebarFormPlugin.showEvaluatingData.queryDimension",
                "som_evaluative_dimension", "id,number", new QFilter[]{qFilter, statusFilter}, "createtime")) {
            setDimension(view, evaluativeDimension);
        }
        // Handler ids come from every evaluating row of the bill with no row limit, and setSscUser
        // removes duplicates.
        try (DataSet userDataSet = QueryServiceHelper.queryDataSet("kd.ssc.task.satisfactionevaluation.EvaluateSidebarFormPlugin.showEvaluatingData",
                "som_evaluating_data", "handlerid", new QFilter[]{billFilter}, null)) {
            setSscUser(view, userDataSet);
        }
    }

    /**
     * Uses the same number routing as setEvaluatedData. Here n custom dimensions fill slots 2
     * through n+1.
     */
    private static void setDimension(IFormView view, DataSet evaluativeDimension) {
        List<Long> idList = new ArrayList<>(16);
        for (kd.bos.algo.Row row : evaluativeDimension) {
            if ("entirety".equals(row.getString("number"))) {
                view.getModel().setValue("dimension1", row.getLong("id"));
            } else if ("ssc_staff".equals(row.getString("number"))) {
                view.getModel().setValue("dimension11", row.getLong("id"));
            } else {
                idList.add(row.getLong("id"));
            }
        }
        for (int i = 0; i < idList.size(); i++) {
            view.getModel().setValue("dimension" + (i + 2), idList.get(i));
        }
        // dimensionNum is the custom count plus one, which equals the highest slot index including
        // overall slot 1. For example, 3 custom dimensions give "4", and the 1..4 and 2..4 loops
        // elsewhere then cover every slot. dimension11 is not counted.
        view.getPageCache().put("dimensionNum", String.valueOf(idList.size() + 1));

    }

    /**
     * Removes duplicate handler ids while keeping first-seen order, then fills user1, user2 and so
     * on in that order.
     */
    private static void setSscUser(IFormView view, DataSet userDataSet) {
        List<Long> idList = new ArrayList<>(8);
        for (kd.bos.algo.Row row : userDataSet) {
            long id = row.getLong("handlerid");
            // contains compares the boxed Long values with equals, so a repeated id value is
            // skipped even when it is a separate box.
            if (!idList.contains(id)) {
                idList.add(id);
            }
        }
        if (CollectionUtils.isNotEmpty(idList)) {
            for (int i = 0; i < idList.size(); i++) {
                view.getModel().setValue("user" + (i + 1), idList.get(i));
            }
        }
        // userNum is stored even when it is 0, so that generateParamMap can always parse it.
        view.getPageCache().put("userNum", String.valueOf(idList.size()));
    }


    /**
     * Refreshes the unsatisfied-reason multi-select for one slot after a rating change. Options
     * are loaded only when a dimension is set and the score is 1 or 2. Otherwise both the reason
     * and text fields are hidden and cleared. rateScore must not be null when dimension is set,
     * and the sscId cache entry must exist.
     */
    public static void setReason(IFormView view, Object dimension, int index, Number rateScore, String reasonKey, String textKey) {
        MulComboEdit mulComboEdit = view.getControl(reasonKey + index);
        // A score of 3, or a missing dimension, goes straight to the else branch that hides and
        // clears the fields.
        if (dimension != null && (rateScore.intValue() == 1 || rateScore.intValue() == 2)) {
            String sscId = view.getPageCache().get("sscId");
            QFilter sscFilter = new QFilter("ssccenter", QCP.equals, Long.parseLong(sscId));
            QFilter dimensionFilter = new QFilter("evaluativedimension", QCP.equals, ((DynamicObject) dimension).getLong("id"));
            QFilter statusFilter = new QFilter("enable", QCP.equals,"1");
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("som_unsatisfied_reason", Long.parseLong(sscId));
            List<ComboItem> items = new ArrayList<>(16);
            //查询该维度已分配且已启用的不满意原因
            try (DataSet assignReason = QueryServiceHelper.queryDataSet("kd.ssc.task.satisfactionevaluation.EvaluateSidebarFormPlugin.setReason.queryReason",
                    "som_unsatisfiedassign_re", "unsatisfiedreason.id,unsatisfiedreason.name", new QFilter[]{sscFilter, dimensionFilter}, null)) {
                try (DataSet reason = QueryServiceHelper.queryDataSet("kd.ssc.task.satisfactionevaluation.EvaluateSidebarFormPlugin.setReason.queryReason",
                        "som_unsatisfied_reason", "id", new QFilter[]{qFilter, statusFilter}, null)) {
                    // The inner join keeps reasons that are both assigned to this dimension in
                    // this center and enabled, visible base data. For example, if A and B are
                    // assigned and B and C are enabled, only B is offered.
                    try (DataSet result = assignReason.join(reason, JoinType.INNER).on("unsatisfiedreason.id", "id")
                            .select("unsatisfiedreason.id", "unsatisfiedreason.name").finish()) {
                        for (kd.bos.algo.Row row : result) {
                            ComboItem item = new ComboItem(new LocaleString(row.getString("unsatisfiedreason.name")), row.getString("unsatisfiedreason.id"));
                            items.add(item);
                        }
                    }
                }
            }
            // When no reason qualifies, the select and its text field are both hidden. This branch
            // does not clear their current values.
            if (CollectionUtils.isNotEmpty(items)) {
                view.setVisible(true, reasonKey + index);
                mulComboEdit.setComboItems(items);
            } else {
                view.setVisible(false, reasonKey + index);
                // 文本框隐藏
                view.setVisible(false, textKey + index);
            }
        } else {
            view.setVisible(false, reasonKey + index);
            // 文本框隐藏
            view.setVisible(false, textKey + index);
            view.getModel().setValue(reasonKey + index, null);
            view.getModel().setValue(textKey + index, null);
        }
    }

    /**
     * Returns true as soon as any custom slot from 2 to dimensionNum has a non-zero score. The
     * overall slot 1 is never checked, and null values are skipped.
     */
    public static boolean isScoredOther(IDataModel model, int dimensionNum) {
        for (int i = 2; i <= dimensionNum; i++) {
            Object score = model.getValue("rateap" + i + "value");
            if (score != null) {
                if (Integer.parseInt(score.toString()) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the same score to every custom slot's Rate control and hidden value field, so that
     * isScoredOther and getRateScoreMap see it.
     */
    public static void setOtherScore(IFormView view, int dimensionNum, int score) {
        for (int i = 2; i <= dimensionNum; i++) {
            Rate rate = view.getControl("rateap" + i);
            rate.setRateScore(score);
            view.getModel().setValue("rateap" + i + "value", score);
        }
    }

    /**
     * The slot index comes from the trailing digits of the changed property, so "reason3" targets
     * textFlexKey + "3". The text field is shown when the new value contains the fixed id
     * 2121868488917593088. A substring test on the comma list finds that id at any position.
     * Otherwise the field is cleared and hidden.
     */
    public static void setTextFlexVisible(IFormView view, String propertyName, String textFlexKey, Object newValue){
        int index = getIndex(propertyName);
        if (newValue != null && newValue.toString().contains("2121868488917593088")) {
            view.setVisible(true, textFlexKey + index);
        } else {
            view.getModel().setValue(textFlexKey + index, null);
            view.setVisible(false, textFlexKey + index);
        }
    }

    /**
     * Returns the trailing digits as an int, so "userreason12" gives 12. The pattern is anchored
     * at the end, so "reason" and "rateap2value" both give 0. The loop returns on its first match.
     */
    private static int getIndex(String propertyName) {
        //匹配末尾数字的正则
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("\\d+$");
        Matcher matcher = pattern.matcher(propertyName);
        while (matcher.find()) {
            String number = matcher.group();
            return Integer.parseInt(number);
        }
        return 0;
    }

    /**
     * Re-derives visibility for slot i from model values alone. A missing rating or reason hides
     * both fields. A reason list that contains the fixed id also shows the text field.
     */
    public static void setReasonTextVisible(IFormView view, String ratePrefix, String reasonPrefix, String textPrefix, int i) {
        // 如果没有评分或不满意原因为空，则将其对应的不满意原因、不满意文本都隐藏
        Object rate = view.getModel().getValue(ratePrefix + i + "value");
        Object reason = view.getModel().getValue(reasonPrefix + i);
        if (rate == null || reason == null) {
            // 不满意原因隐藏
            view.setVisible(false, reasonPrefix + i);
            // 文本框隐藏
            view.setVisible(false, textPrefix + i);
        } else {
            view.setVisible(true, reasonPrefix + i);
            if (reason.toString().contains("2121868488917593088")) {
                view.setVisible(true, textPrefix + i);
            } else {
                view.setVisible(false, textPrefix + i);
            }
        }
    }

    /**
     * Builds the submission map from the page cache and model fields. Slot-keyed maps leave out
     * empty slots, so a key may be absent instead of holding null. Missing cache entries such as
     * dimensionNum or sscId make the parse calls throw NumberFormatException, so
     * showEvaluatingData must run first.
     */
    public static Map<String, Object> generateParamMap(IFormView view) {
        Map<String, Object> paramMap = new HashMap<>(16);
        int dimensionNum = Integer.parseInt(view.getPageCache().get("dimensionNum"));
        Map<Integer, Long> dimensionIdMap = new HashMap<>(16);
        // 维度ID map
        for (int i = 1; i <= dimensionNum; i++) {
            // Only slots 1 through dimensionNum are collected here, and the handler dimension
            // dimension11 is reported separately as userDimensionId.
            Object dimension = view.getModel().getValue("dimension" + i);
            if (dimension != null) {
                dimensionIdMap.put(i, ((DynamicObject) dimension).getLong("id"));
            }
        }
        paramMap.put("dimensionIdMap", dimensionIdMap);
        // 共享中心ID
        long sscId = Long.parseLong(view.getPageCache().get("sscId"));
        paramMap.put("sscId", sscId);
        // 组织ID
        long orgId = Long.parseLong(view.getPageCache().get("orgId"));
        paramMap.put("orgId", orgId);
        // 单据类型ID
        long billTypeId = Long.parseLong(view.getPageCache().get("billTypeId"));
        paramMap.put("billTypeId", billTypeId);
        // 待评价时间
        String waiteValuateTime = view.getPageCache().get("waiteValuateTime");
        paramMap.put("waiteValuateTime", waiteValuateTime);
        // 单据ID
        long billId = Long.parseLong(view.getPageCache().get("billId"));
        paramMap.put("billId", billId);
        // 单据号
        String billNo = view.getPageCache().get("billNo");
        paramMap.put("billNo", billNo);
        // 各维度评分
        Map<Integer, Integer> rateScoreMap = getRateScoreMap(view.getModel(), dimensionNum, "rateap");
        paramMap.put("rateScoreMap", rateScoreMap);
        // 不满意原因
        Map<Integer, String> reasonIdMap = getReasonIdMap(view.getModel(), dimensionNum, "reason");
        paramMap.put("reasonIdMap", reasonIdMap);
        // 不满意原因文本
        Map<Integer, String> textMap = getTextMap(view.getModel(), dimensionNum, "text");
        paramMap.put("textMap", textMap);

        // 业务人员数量
        int userNum = Integer.parseInt(view.getPageCache().get("userNum"));
        // The id is 0 when no handler dimension was found for the center.
        long userDimensionId = view.getModel().getValue("dimension11") == null ? 0 :
                ((DynamicObject)view.getModel().getValue("dimension11")).getLong("id");
        paramMap.put("userDimensionId", userDimensionId);
        // 业务人员ID
        Map<Integer, Long> userIdMap = getUserIdMap(view.getModel(), userNum);
        paramMap.put("userIdMap", userIdMap);
        // 业务人员评价分数
        Map<Integer, Integer> userRateScoreMap = getRateScoreMap(view.getModel(), userNum, "userrate");
        paramMap.put("userRateScoreMap", userRateScoreMap);
        // 业务人员不满意原因
        Map<Integer, String> userReasonIdMap = getReasonIdMap(view.getModel(), userNum, "userreason");
        paramMap.put("userReasonIdMap", userReasonIdMap);
        // 业务人员不满意原因文本
        Map<Integer, String> userTextMap = getTextMap(view.getModel(), userNum, "usertext");
        paramMap.put("userTextMap", userTextMap);
        // 待改进的意见
        String options = view.getModel().getValue("options") == null ? "" : view.getModel().getValue("options").toString();
        paramMap.put("options", options);
        // 获取附件
        List<Map<String, Object>> attachmentList = ((AttachmentPanel)view.getControl("attachmentpanelap")).getAttachmentData();
        paramMap.put("attachmentList", attachmentList);

        return paramMap;
    }

    /**
     * Returns a map from slot index to score and skips unrated slots. The cast assumes the hidden
     * value field holds an Integer; any other type throws ClassCastException.
     */
    private static Map<Integer, Integer> getRateScoreMap(IDataModel model, int size, String ratePrefix) {
        Map<Integer, Integer> rateScoreMap = new HashMap<>(16);
        for (int i = 1; i <= size; i++) {
            Object rateScore = model.getValue(ratePrefix + i + "value");
            if (rateScore != null) {
                rateScoreMap.put(i, (Integer)rateScore);
            }
        }
        return rateScoreMap;
    }

    /**
     * Returns the raw comma-wrapped id strings per slot, such as ",11,12,", without splitting
     * them.
     */
    private static Map<Integer, String> getReasonIdMap(IDataModel model, int size, String reasonPrefix) {
        Map<Integer, String> reasonIdMap = new HashMap<>(16);
        for (int i = 1; i <= size; i++) {
            Object reason = model.getValue(reasonPrefix + i);
            if (reason != null) {
                reasonIdMap.put(i, reason.toString());
            }
        }
        return reasonIdMap;
    }

    /**
     * Drops text that is empty or only whitespace, but keeps kept text untrimmed. For example, " x
     * " is stored as " x ".
     */
    private static Map<Integer, String> getTextMap(IDataModel model, int size, String textPrefix) {
        Map<Integer, String> textMap = new HashMap<>(16);
        for (int i = 1; i <= size; i++) {
            Object text = model.getValue(textPrefix + i);
            if (text != null && !text.toString().trim().isEmpty()) {
                textMap.put(i, text.toString());
            }
        }
        return textMap;
    }

    /**
     * Returns a map from handler position to user id, covering positions 1 through the cached
     * userNum.
     */
    private static Map<Integer, Long> getUserIdMap(IDataModel model, int size) {
        Map<Integer, Long> userIdMap = new HashMap<>(16);
        for (int i = 1; i <= size; i++) {
            Object user = model.getValue("user" + i);
            if (user != null) {
                userIdMap.put(i, ((DynamicObject)user).getLong("id"));
            }
        }
        return userIdMap;
    }
}
