/*
 * Builds form parameters and record data for the shared-service task approval page. setPauseRecord
 * queries a task's pause and cancel-pause state changes, from either the history or the live
 * entity. It turns them into approval record groups with avatars, and uses
 * getApprovalAttachmentInfos to attach download and preview links. setAuditRecord and
 * openApproveAssistView only fill FormShowParameter objects that open a form inside a container of
 * the caller's page. getApprovePageMode reads the page mode from an app parameter. The methods
 * share no mutable state; the only static values are the log and the default avatar path.
 */
package kd.ssc.task.formplugin.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.url.UrlService;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.sdk.annotation.SdkDeprecated;
import kd.ssc.enums.ApprovePageModeEnum;

/**
 * <p>审核、审批页面工具类</p>
 */
public class TaskApproveUtil {

    private final static Log log = LogFactory.getLog(TaskApproveUtil.class);

    /**
     * Avatar path used for an operator whose avatar lookup gives null or an empty string.
     */
    private static String COMMON_URL = "/images/pc/emotion/default_person_82_82.png";

    /**
     * <p>审批、审核意见参数设置</p>
     *
     * @param taskid    任务Id
     * @param billTypeId    业务对象id
     * @param isHist 是否查询历史 true 查询历史，false查询实时
     * @return 表单参数
     */
    @SdkDeprecated
    public static FormShowParameter setAuditRecord(Long taskid, Long billTypeId, boolean isHist){
        // Both ids are stored as strings, so they must be non-null because toString is called on
        // them, while isHist stays a boolean. The history form opens in the container keyed
        // approvalrecordtabpage on the caller's page.
        FormShowParameter parameEdit = new FormShowParameter();
        parameEdit.setCustomParam("taskid",taskid.toString());
        parameEdit.setCustomParam("billtypeid",billTypeId.toString());
        parameEdit.setCustomParam("isHist", isHist);
        parameEdit.setFormId("task_approvalhistory");
        parameEdit.getOpenStyle().setTargetKey("approvalrecordtabpage");
        parameEdit.getOpenStyle().setShowType(ShowType.InContainer);
        return parameEdit;
    }

    /**
     * <p>暂挂、取消暂挂记录</p>
     *
     * @param taskId   任务Id
     * @param isHist 是否查询历史 true 查询历史，false查询实时
     * @return 表数据
     */
    @SdkDeprecated
    public static List<IApprovalRecordGroup> setPauseRecord(Long taskId, boolean isHist) {
        QFilter jobItem = new QFilter("jobid", "=", taskId);
        // Only operation codes 3 and 4 are kept; below, 3 is shown with the pause label and 4 with
        // the cancel-pause label.
        QFilter opItem = QFilter.of("operation = ? or operation = ?", "3", "4");
        QFilter[] filterItems = new QFilter[]{jobItem, opItem};
        // isHist picks the history entity; the same field list is read from both.
        String entityName = isHist ? "task_statechangehis" : "task_statechange";
        // Created per call, because SimpleDateFormat instances are not thread-safe, so this one is
        // never shared.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Rows come newest first by changetime. The grouping below expects one record id to repeat
        // over several rows, one per attachment entry.
        try (DataSet pauseRecordDS = QueryServiceHelper.queryDataSet("ssc.taskAppreval.pauseRecords",
                entityName, "id,jobid,newjobstate,oldjobstate,changetime,message,operation," +
                        "operatorid.id,operatorid.useropenid,operatorid.name,entry.attid",
                filterItems, "changetime desc")) {
            Map<Long, IApprovalRecordGroup> recordGroups;
            List<ApprovalAttachmentInfo> attachments;
            String operation;
            IApprovalRecordItem recordChild_;
            List<IApprovalRecordItem> recordChildren_;
            String attIdStr, attId;
            Long dataId;
            // A first pass over a copy collects operator and attachment ids, so avatars and
            // attachments are each fetched in one batch. Iterating the copy leaves the original
            // data set for the second pass.
            try (DataSet pauseRecordDS_ = pauseRecordDS.copy();) {
                Set<Long> userIds_ = new HashSet<>(8);
                Set<Long> attIds_ = new HashSet<>(8); //附件信息
                for (Row row_ : pauseRecordDS_) {
                    userIds_.add(row_.getLong("operatorid.id"));
                    Long attId_ = row_.getLong("entry.attid");
                    // Null or non-positive ids mean the entry has no attachment, so they are
                    // skipped.
                    if (attId_ != null && attId_ > 0) {
                        attIds_.add(attId_);
                    }
                }

                // 构建<userId, avatarPath>对
                Map<Long, String> uAvatarMap = UserServiceHelper.getUserAvatarPath(new ArrayList<>(userIds_), true);
                // 构建附件对象数据<attId, ApprovalAttachmentInfo>对
                List<ApprovalAttachmentInfo> approvalAttachmentInfos = getApprovalAttachmentInfos(attIds_);
                // Keyed by the string form of the attachment id to match
                // row.getString("entry.attid") below; for example, id 1001 is looked up as "1001".
                Map<String, ApprovalAttachmentInfo> attInfoMap = approvalAttachmentInfos.stream().collect(Collectors.toMap(k -> k.getId(), v -> v));

                ApprovalRecordGroup recordGroup;
                List<IApprovalRecordItem> recordChildren;
                // LinkedHashMap keeps groups in first-seen order, which is the descending
                // changetime order of the query.
                recordGroups = new LinkedHashMap<>(8);
                ApprovalRecordItem recordChild;
                ApprovalAttachmentInfo attInfo;
                Long userId;

                for (Row row : pauseRecordDS) {
                    dataId = row.getLong("id");
                    userId = row.getLong("operatorid.id");
                    attId = row.getString("entry.attid");
                    attInfo = attInfoMap.get(attId);
                    // The first row of a record id builds its group with a single item. Later rows
                    // with the same id only add their attachment to that item.
                    if ((recordGroup = (ApprovalRecordGroup)   //判断审批记录是否存在
                            recordGroups.get(dataId)) == null) {
                        recordGroup = new ApprovalRecordGroup();
                        recordGroup.setGroup("approved");
                        recordGroup.setGroupDecisionType("approve");
                        operation = "";
                        if ("3".equals(row.get("operation"))){
                            operation  =
                                    String.format(ResManager.loadKDString("%s：暂挂", "TaskApprevalPlugin_29", "ssc-task-formplugin"), "");

                        }else if("4".equals(row.get("operation"))){
                            operation =
                                    String.format(ResManager.loadKDString("%s：取消暂挂", "TaskApprevalPlugin_30", "ssc-task-formplugin"), "");
                        }
                        recordChildren = new ArrayList<>(1);
                        recordChild = new ApprovalRecordItem();
                        recordChild.setAssignee(row.getString("operatorid.name"));
                        // Falls back to COMMON_URL when the user has no avatar path.
                        recordChild.setAvatar(StringUtils.isNotEmpty(uAvatarMap.get(userId)) ?
                                uAvatarMap.get(userId) : COMMON_URL);
                        recordChild.setDecisionType("approve");
                        recordChild.setMessage(row.getString("message"));
                        recordChild.setOpenId(row.getString("operatorid.useropenid"));
                        recordChild.setTime(dateFormat.format(row.get("changetime")));
                        recordChild.setResult(operation);
                        // state carries the item's attachment ids as a comma-separated string,
                        // starting with this row's id, which may be null.
                        recordChild.setState(attId);
                        // The attachment list is created only when this row's attachment was
                        // found.
                        if (attInfo != null) {
                            attachments = new ArrayList<>(8);
                            attachments.add(attInfo);
                            recordChild.setAttachments(attachments);
                        }
                        recordChildren.add(recordChild);
                        recordGroup.setChildren(recordChildren);
                        recordGroups.put(dataId, recordGroup);
                    }else {
                        recordChildren_ = recordGroup.getChildren();
                        if (attInfo != null) {
                            recordChild_ = recordChildren_.get(0);
                            // An earlier row with no attachment leaves the attachment list unset,
                            // so it is created here when missing.
                            if (recordChild_.getAttachments() == null) {
                                ((ApprovalRecordItem) recordChild_).setAttachments(new ArrayList<>(8));
                            }
                            recordChild_.getAttachments().add(attInfo);
                            attIdStr = recordChild_.getState();

                            // Appends this row's id to the ids collected so far; for example,
                            // state "1001" and attId "1002" give "1001,1002". An empty state takes
                            // attId alone.
                            if (StringUtils.isNotEmpty(attIdStr) && StringUtils.isNotEmpty(attId)) {
                                attIdStr = attIdStr + "," + attId;
                            } else if (StringUtils.isEmpty(attIdStr) && StringUtils.isNotEmpty(attId)) {
                                attIdStr = attId;
                            }

                            recordChild_.setState(attIdStr);
                        }
                    }
                }
            }
            // Groups come back in map order; a query with no rows gives an empty list.
            return new ArrayList<>(recordGroups.values());
        }
    }

    /**
     * Loads attachment records for the given ids and builds display info with encrypted download
     * and preview URLs. It returns an empty list for empty input or when nothing is found, and ids
     * with no record are absent from the result.
     */
    private static List<ApprovalAttachmentInfo> getApprovalAttachmentInfos(Set<Long> ids) {
        if (CollectionUtils.isEmpty(ids)){
            return new ArrayList<>(0);
        }

        QFilter idFil = new QFilter("id", "in", ids);
        DynamicObject[]  attDyos = BusinessDataServiceHelper.load("bd_attachment", "name,size,url,type",
                new QFilter[] { idFil });
        if (attDyos.length == 0){
            return new ArrayList<>(0);
        }
        String url,previewUrl, downloadUrl;
        ILocaleString name;
        String kd_cs_ticket, localeName;
        // The CSRF token of the current session is read once and appended to every link built
        // below.
        kd_cs_ticket = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());

        List<ApprovalAttachmentInfo> attInfos = new ArrayList<>(attDyos.length);
        ApprovalAttachmentInfo attInfo;
        for (DynamicObject attDyo : attDyos) {
            attInfo = new ApprovalAttachmentInfo();
            name = attDyo.getLocaleString("name");
            localeName = name.getLocaleValue();
            // When the name has no value for the current locale, the first non-empty value in any
            // locale is used; if there is none, the name stays empty.
            if (StringUtils.isEmpty(localeName)){
                for (Map.Entry<String, String> entry : name.entrySet()) {
                    if (StringUtils.isNotEmpty(entry.getValue())){
                        localeName = entry.getValue();
                        break;
                    }
                }
            }
            attInfo.setFileName(localeName);
            attInfo.setFileSize(attDyo.getInt("size"));
            url = attDyo.getString("url");
            try {
                // The version suffix is removed before URL encoding. If encoding fails, the error
                // is logged and the raw url is used for both links.
                url = URLEncoder.encode(removeUrlVersion(url), StandardCharsets.UTF_8.name());
            }catch (Exception ex){
                log.error(String.format("附件地址解析出错：%s", url));
            }
            downloadUrl = AttachmentServiceHelper.getEncreptURL(UrlService.getAttachmentFullUrl(url));
            previewUrl = AttachmentServiceHelper.getEncreptURL(UrlService.getAttachmentPreviewUrl(url));

            // The token is appended only when both the download link and the token are non-empty,
            // and the preview link follows that same check.
            if (StringUtils.isNotEmpty(downloadUrl) && StringUtils.isNotEmpty(kd_cs_ticket)){
                downloadUrl = downloadUrl + "&kd_cs_ticket=" + kd_cs_ticket;
                previewUrl = previewUrl + "&kd_cs_ticket=" + kd_cs_ticket;
            }

            attInfo.setDownloadUrl(downloadUrl);
            attInfo.setPreviewUrl(previewUrl);
            // The id is stored as a string so setPauseRecord can match it against its string
            // attachment ids.
            attInfo.setId(attDyo.getString("id"));
            attInfos.add(attInfo);
        }
        return attInfos;
    }

    /**
     * Drops every occurrence of ?v=1; for example, "/f/a.pdf?v=1" becomes "/f/a.pdf". Other
     * version values are left as they are.
     */
    private static String removeUrlVersion(String versionUrl) {
        return versionUrl.replace("?v=1","");
    }

    /**
     * <p>获取审批页面模式</p>
     * @return ApprovePageModeEnum
     */
    public static ApprovePageModeEnum getApprovePageMode(Long sscId){
        // Resident mode is the default. Tab mode is chosen only when the cached approvepagemode
        // parameter for this sscId equals TAB_MODE's value, so a missing or different value keeps
        // resident mode.
        ApprovePageModeEnum approvePageMode = ApprovePageModeEnum.RESIDENT_MODE;
        String paramValue;
        AppParam param = new AppParam("83bfebc8000020ac", "12", sscId, 0L);
        paramValue = (String) SystemParamServiceHelper.loadAppParameterFromCache(param, "approvepagemode");
        if (StringUtils.isNotEmpty(paramValue) && ApprovePageModeEnum.TAB_MODE.getValue().equals(paramValue)) {
            approvePageMode = ApprovePageModeEnum.TAB_MODE;
        }
        return approvePageMode;
    }


    /**
     * Fills the parameters for the approval assist form and opens it in the container named by
     * targetKey. Unlike setAuditRecord, the ids are passed in their own types rather than as
     * strings.
     */
    public static FormShowParameter openApproveAssistView(String targetKey, String billId
            , String billNumber, Long taskId, Long billTypeId
            , Long taskTypeId, String poolType, Long sourceTaskId
            , boolean isHist, String from){
        FormShowParameter  showParameter = new FormShowParameter();
        showParameter.setCustomParam("billid", billId);
        showParameter.setCustomParam("billnumber", billNumber);
        showParameter.setCustomParam("taskid", taskId);
        showParameter.setCustomParam("billtypeid", billTypeId);
        showParameter.setCustomParam("tasktypeid", taskTypeId);
        showParameter.setCustomParam("pooltype", poolType);
        showParameter.setCustomParam("sourcetaskid", sourceTaskId);
        showParameter.setCustomParam("isHist", isHist);
        showParameter.setCustomParam("from", from);
        showParameter.setFormId("task_approve_assist");
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        return showParameter;
    }

}
