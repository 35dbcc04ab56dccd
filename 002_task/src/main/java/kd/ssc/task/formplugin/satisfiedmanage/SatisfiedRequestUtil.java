/*
 * Pulls questionnaire projects from a remote survey service into task_satisfiedquestion records,
 * then fills in their delivery links. getProjectInfo drives a run: for each enabled, fully
 * configured tenant it gets an access token, reads the project count for a date window, then pages
 * through the projects ten at a time, creating or updating records. Once every tenant succeeds it
 * calls getDeliverInfo, which requests links in batches of twenty per third-party org for
 * questions with no deliverurl. Successful replies carry an AES-encrypted payload that is
 * decrypted with the tenant's key.
 */
package kd.ssc.task.formplugin.satisfiedmanage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.EnableStatusEnum;
import kd.ssc.enums.SatisfiedDeliveryTypeEnum;
import kd.ssc.exception.ExceptionUtil;
import kd.ssc.task.domain.RecordExceptionDO;
import kd.ssc.task.https.HttpsClientUtil;
import kd.ssc.task.util.RecordExceptionUtil;
import kd.ssc.task.util.SSCBosUtil;

/**
 * Every member is static and keeps no state between calls except the logger; settings and tenants
 * are read from the database again on each call.
 */
public class SatisfiedRequestUtil {

    private static final Log log = LogFactory.getLog(SatisfiedRequestUtil.class);

    /**
     * Day-level format used for the start_udt/end_udt query parameters, and in dateBeforeOrAfter
     * to cut dates down to midnight.
     */
    private static final String DAY_FORMAT = "yyyy/MM/dd";

    /**
     * Format of the remote createDT/updateDT timestamps that dateParse reads.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // 获取项目
    public static boolean getProjectInfo(String satisfiedSscId, String satisfiedInteval) {

        // 获取全局指定的sscid
        Set<String> paramSet = new HashSet<>(2);
        // The two arguments are only defaults: a task_paramcontrol row with a non-blank paramvalue
        // replaces the caller's value, so stored settings take precedence.
        paramSet.add("satisfiedSscId");
        paramSet.add("satisfiedInteval");
        DynamicObject[] objects = BusinessDataServiceHelper.load("task_paramcontrol",
                "paramname,paramvalue",
                new QFilter[]{new QFilter("paramname", "in", paramSet)});

        for (DynamicObject dyn : objects) {
            if ("satisfiedSscId".equals(dyn.getString("paramname")) && StringUtils.isNotBlank(dyn.getString("paramvalue"))) {
                satisfiedSscId = dyn.getString("paramvalue");
            }
            if ("satisfiedInteval".equals(dyn.getString("paramname")) && StringUtils.isNotBlank(dyn.getString("paramvalue"))) {
                satisfiedInteval = dyn.getString("paramvalue");
            }
        }

        // 启用状态为启用，sscId为全局设置的值
        QFilter enableQFilter = new QFilter("enable", "=", EnableStatusEnum.Enable.getValue());
        // With no sscId configured, every enabled tenant is synced; a non-numeric value makes
        // Long.valueOf throw NumberFormatException, which is not caught here.
        if (StringUtils.isNotBlank(satisfiedSscId)) {
            enableQFilter.and(new QFilter("sscid", "=", Long.valueOf(satisfiedSscId)));
        }
        DynamicObjectCollection tenants = QueryServiceHelper.query("task_satisfiedtenant",
                "id,sscid,secretkey,thirdorgid,aeskey", new QFilter[]{enableQFilter});

        // Read once and shared by the token, project and delivery calls for all tenants.
        String manageUrl = SSCBosUtil.getSscSettingInfo("satisfiedmanageurl");
        for (DynamicObject tenant : tenants) {
            Long sscId = tenant.getLong("sscid");
            String secretkey = tenant.getString("secretkey");
            String thirdOrgId = tenant.getString("thirdorgid");
            String aeskey = tenant.getString("aeskey");
            // A tenant missing any of the four values is logged and skipped rather than failing
            // the whole run.
            if (sscId == null || StringUtils.isBlank(secretkey) || StringUtils.isBlank(thirdOrgId) || StringUtils.isBlank(aeskey)) {
                prinfLog("SatisfiedUtil-getProjectInfo : Tenant Config Not Completed, id = " +
                        tenant.getLong("id") + ", sscid = " + sscId);
                continue;
            }

            // A blank token records an exception row and returns false at once, so later tenants
            // are not synced and getDeliverInfo is not reached.
            String accessToken = getAccessToken(thirdOrgId, secretkey, manageUrl);
            if (StringUtils.isBlank(accessToken)) {
                RecordExceptionDO recordExceptionDO = RecordExceptionDO.builder().build();
                recordExceptionDO.setAppId("ssc");
                recordExceptionDO.setMethod("kd.ssc.task.formplugin.satisfiedmanage.SatisfiedRequestUtil.getProjectinfo");
                recordExceptionDO.setErrorMsg(ResManager.loadKDString("满意度管理获取token失败。", "SatisfiedRequestUtil_0", "ssc-task-formplugin"));
                RecordExceptionUtil.saveRecordExcept(recordExceptionDO);
                return false;
            }

            // 默认获取两天前至今的所有项目信息同步
            int dayInteval = -2;
            // The setting is a positive day count that is negated into an offset: a value of 5
            // gives -5, and dateBeforeOrAfter turns that into a start four days before today. A
            // non-numeric value throws NumberFormatException.
            if (StringUtils.isNotBlank(satisfiedInteval)) {
                dayInteval = -Integer.parseInt(satisfiedInteval);
            }

            // A failed project sync for any tenant ends the loop with false; records already saved
            // for earlier tenants stay saved.
            if (!projectInfoRequest(thirdOrgId, sscId, accessToken, aeskey, dayInteval, manageUrl)) {
                return false;
            }
        }

        // Links are fetched once, after every tenant's project sync has succeeded, so questions
        // created above, which createProject leaves without a deliverurl, can be picked up in the
        // same run.
        getDeliverInfo(manageUrl);
        return true;
    }


    // 获取用户Token
    public static String getAccessToken(String thirdOrgId, String secretKey, String manageUrl) {

        // Posts org_id and secret_key as a JSON body with no extra headers and returns
        // data.access_token from the reply. A blank reply returns null, and any exception,
        // including a missing data object, is logged and also returns null, so callers only need a
        // blank check.
        JSONObject dataObject = new JSONObject();
        dataObject.put("org_id", thirdOrgId);
        dataObject.put("secret_key", secretKey);

        Map<String, String> headerMap = new HashMap<>();
        try {
            String ret = HttpsClientUtil.executePost(manageUrl + "/api/open/v1/auth/platform/", dataObject.toJSONString(), headerMap);
            prinfLog("SatisfiedRequest GetToken Result received");
            if (StringUtils.isBlank(ret)) {
                prinfLog("SatisfiedRequest GetToken : Interface Result is Null");
                return null;
            }
            JSONObject resultJson = JSONObject.parseObject(ret);
            return resultJson.getJSONObject("data").getString("access_token");
        } catch (Exception e) {
            log.error("满意度管理-获取token：请求token接口异常", e);
            return null;
        }
    }

    // 请求项目
    public static boolean projectInfoRequest(String thirdOrgId, Long sscid, String accessToken, String aesKey, int dayInteval, String manageUrl) {

        // Both bounds are midnight-truncated days formatted as yyyy/MM/dd. dateBeforeOrAfter adds
        // one extra day, so with offset 0 endUdt is tomorrow, and with the default offset -2
        // startUdt is yesterday: a run on day D asks for D-1 to D+1.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DAY_FORMAT);
        Date date = new Date();
        String endUdt = dateFormat.format(dateBeforeOrAfter(date, 0));
        String startUdt = dateFormat.format(dateBeforeOrAfter(date, dayInteval));

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("authorization", "Bearer " + accessToken);
        // This first-page query is used to read the total. projectInfoEveryRequest reuses it as
        // the base URL and appends page parameters to it.
        String url = manageUrl + "/api/open/v1/project/" + "?org_id=" + thirdOrgId + "&start_udt=" + startUdt + "&end_udt=" + endUdt;
        try {
            String ret = HttpsClientUtil.executeGet(url, headerMap);
            prinfLog("SatisfiedRequestUtil-projectInfoRequest(): Questionnaire item list result " + ret);

            if (StringUtils.isBlank(ret)) {
                prinfLog("SatisfiedRequestUtil-projectInfoRequest(): Questionnaire item list result is null");
                return false;
            }

            JSONObject retObject = JSONObject.parseObject(ret);
            // Only a code of "0" counts as success. The useful payload is the encrypt field, which
            // is decrypted with the tenant's AES key into JSON whose data.total is the number of
            // matching projects.
            if ("0".equals(retObject.getString("code"))) {
                String data = SatisfiedAesUtil.decryptByAes(retObject.getString("encrypt"), aesKey);
                prinfLog("SatisfiedRequestUtil-projectInfoRequest(): Questionnaire item list result decrypt " + data);
                // Exceptions thrown while paging, including parse and save failures, reach the
                // catch below, which records them and returns false. Because paging saves only at
                // its end, a failure while fetching pages saves none of that tenant's rows.
                JSONObject resultJson = JSONObject.parseObject(data);
                // 获取总数
                int total = resultJson.getJSONObject("data").getInteger("total");
                // 分页请求详细数据
                projectInfoEveryRequest(sscid, thirdOrgId, aesKey, headerMap, url, total);
            } else {
                // 接口返回非正常结果
                String errorInfo = String.format(ResManager.loadKDString("满意度管理-请求清单总数，再分页请求：请求问卷项目清单接口返回结果出错,sscId=%1$s，错误信息：%2$s", "SatisfiedRequestUtil_1", "ssc-task-formplugin"), sscid, retObject.getString("msg"));
                // A non-zero code is both logged and stored through RecordExceptionUtil before the
                // method returns false.
                prinfLog(errorInfo);
                RecordExceptionDO recordExceptionDO = RecordExceptionDO.builder().build();
                recordExceptionDO.setAppId("ssc");
                recordExceptionDO.setMethod("kd.ssc.task.formplugin.satisfiedmanage.SatisfiedRequestUtil.getProjectinfo");
                recordExceptionDO.setErrorMsg(errorInfo);
                RecordExceptionUtil.saveRecordExcept(recordExceptionDO);
                return false;

            }
        } catch (Exception e) {
            // The exception is stored with its stack trace and also written to the error log; the
            // method reports failure instead of rethrowing.
            StringBuilder errorInfo = new StringBuilder().append(String.format(ResManager.loadKDString("满意度管理-请求清单总数，再分页请求：请求问卷项目清单接口返回结果出错,sscId=%s", "SatisfiedRequestUtil_2", "ssc-task-formplugin"), sscid));
            // 接口异常，记录到异常表
            RecordExceptionDO recordExceptionDO = RecordExceptionDO.builder().build();
            recordExceptionDO.setAppId("ssc");
            recordExceptionDO.setMethod("kd.ssc.task.formplugin.satisfiedmanage.SatisfiedRequestUtil.getProjectinfo");
            recordExceptionDO.setErrorMsg(errorInfo.toString());
            recordExceptionDO.setErrorStack(ExceptionUtil.getStackTrace(e));
            RecordExceptionUtil.saveRecordExcept(recordExceptionDO);
            log.error("满意度管理-请求清单总数，再分页请求：" + errorInfo, e);

            return false;
        }
        return true;
    }

    /**
     * Fetches every page of the project list and maps each row onto a task_satisfiedquestion
     * record. At the end it saves in two batches: new records through save, and records already
     * stored (matched by bestcemqid) through update. A page that comes back blank, or with a
     * non-zero code, is skipped; a non-zero code is also recorded as an exception, so one bad page
     * does not stop the rest.
     */
    private static void projectInfoEveryRequest(Long sscid, String thirdOrgId, String aesKey, Map<String, String> headerMap, String commonUrl, int total) throws Exception {
        String url;
        // 分页请求，一次10条
        List<DynamicObject> newDynamicObjectList = new ArrayList<>(total);
        List<DynamicObject> updateDynamicObjectList = new ArrayList<>(total);
        // 看总数是十的倍数，否则要整除后再加一
        int count = total / 10 + (total % 10 == 0 ? 0 : 1);
        // count is the ceiling of total/10: 23 projects give 2 + 1 = 3 pages, 20 give exactly 2,
        // and 0 gives no requests and nothing saved.
        prinfLog("SatisfiedRequest-projectInfoEveryRequest() : request total pages" + count);

        // Pages are requested from the last down to the first. The order only affects logging and
        // the order in which records join the lists.
        for (int i = count; i > 0; i--) {
            prinfLog("SatisfiedRequest-projectInfoEveryRequest() : current request page = " + i);
            // The base URL already carries org_id and the date window, so every page uses the same
            // filter as the count query.
            url = commonUrl + "&page=" + i + "&rowsPerPage=10";
            String ret = HttpsClientUtil.executeGet(url, headerMap);

            if (StringUtils.isBlank(ret)) {
                prinfLog("SatisfiedRequest-projectInfoEveryRequest() : request result is null");
                continue;
            }

            JSONObject retObject = JSONObject.parseObject(ret);
            if ("0".equals(retObject.getString("code"))) {
                String data = SatisfiedAesUtil.decryptByAes(retObject.getString("encrypt"), aesKey);
                prinfLog("SatisfiedRequest-projectInfoEveryRequest() : question item detail list interface page " + i + "decrypt result :" + data);
                JSONObject resultJson = JSONObject.parseObject(data);

                JSONArray jsonArray = resultJson.getJSONObject("data").getJSONArray("rows");
                List<ProjectInfoDTO> list = jsonArray.toJavaList(ProjectInfoDTO.class);

                // The ids of this page's rows are collected so that one query loads every stored
                // question the page refers to.
                Set<String> qidset = new HashSet<>(20);
                list.stream().forEach(it -> qidset.add(it.getSurvey_id()));

                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("task_satisfiedquestion",
                        "id,bestcemqid,questionstatus,name,deadline,bestcemcustomattr," +
                                "bestcemdelivertype,createorg,bestcemqstatus,sheetnum," +
                                "thirdorgid,questionstatus,delivertype,createtime,modifytime," +
                                "bestcemuid,bestcemqid,bestcempreviewlink,bestcemeditlink,bestcemresponselink",
                        new QFilter[]{new QFilter("bestcemqid", "in", qidset)});

                // Keyed by bestcemqid; the lookup below decides between updating a stored record
                // and building a new one.
                Map<String, DynamicObject> existIdMap = new HashMap<>(16);
                for (DynamicObject dyo : dynamicObjects) {
                    existIdMap.put(dyo.getString("bestcemqid"), dyo);
                }

                for (ProjectInfoDTO dto : list) {

                    DynamicObject existDy = existIdMap.get(dto.getSurvey_id());
                    if (existDy != null) {
                        // Stored records keep their number, enable and status values;
                        // createProject overwrites only the synced fields and recomputes
                        // questionstatus from the remote status.
                        createProject(existDy, dto, sscid, thirdOrgId);
                        updateDynamicObjectList.add(existDy);
                        continue;
                    }

                    // 不存在则构建新的
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("task_satisfiedquestion");
                    prinfLog("SatisfiedRequest-projectInfoEveryRequest() : detail list page request, sscId = " + sscid);

                    // The number comes from the code rule of task_satisfiedquestion, with the
                    // sscid passed as a string. codeRule checks whether an enabled rule exists for
                    // this entity.
                    dynamicObject.set("number", CodeRuleServiceHelper.getNumber("task_satisfiedquestion", dynamicObject, sscid + ""));
                    // Setting this first gives createProject's publish branch a value to compare.
                    // It also leaves prelaunch in place when the remote status matches none of
                    // that method's branches.
                    dynamicObject.set("questionstatus", SatisfiedQStatusEnum.prelaunch.getValue());
                    dynamicObject.set("enable", EnableStatusEnum.Enable.getValue());
                    dynamicObject.set("status", "C");

                    createProject(dynamicObject, dto, sscid, thirdOrgId);
                    newDynamicObjectList.add(dynamicObject);
                }
            } else {
                // A failing page is recorded but does not end the loop; rows from the remaining
                // pages are still collected and saved.
                StringBuilder errorInfo = new StringBuilder().append("SatisfiedRequest-projectInfoEveryRequest(): question item detail list interface return error")
                        .append(retObject.getString("msg")).append("，sscid =").append(sscid);
                RecordExceptionDO recordExceptionDO = RecordExceptionDO.builder().build();
                recordExceptionDO.setAppId("ssc");
                recordExceptionDO.setMethod("kd.ssc.task.formplugin.satisfiedmanage.SatisfiedRequestUtil.projectInfoRequest");
                recordExceptionDO.setErrorMsg(errorInfo.toString());
                RecordExceptionUtil.saveRecordExcept(recordExceptionDO);
                prinfLog("SatisfiedRequest-projectInfoEveryRequest(): detail list page request :" + errorInfo);
            }
        }

        // New and updated records are saved once for all pages, so an exception thrown before this
        // point stores none of them.
        if (!CollectionUtils.isEmpty(newDynamicObjectList)) {
            SaveServiceHelper.save(newDynamicObjectList.toArray(new DynamicObject[0]));
        }

        if (!CollectionUtils.isEmpty(updateDynamicObjectList)) {
            SaveServiceHelper.update(updateDynamicObjectList.toArray(new DynamicObject[0]));
        }
    }

    // 获取投放链接
    public static void getDeliverInfo(String manageUrl) {
        String url;
        // Selects questions whose deliverurl is null or a single space, meaning they have no link
        // yet.
        DynamicObject[] questionQuery = BusinessDataServiceHelper.load("task_satisfiedquestion",
                "id,thirdorgid,bestcemqid,deliverurl",
                new QFilter[]{QFilter.isNull("deliverurl").or("deliverurl", "=", " ")});

        if (questionQuery.length == 0) {
            prinfLog("SatisfiedRequest-getDeliverInfo(): no questionnaire need get link");
            return;
        }

        Map<String, List<DynamicObject>> orgIdQuestionMap = new HashMap<>(16);
        Map<String, DynamicObject> surveyMap = new HashMap<>(16);

        // surveyMap lets reply rows be matched back to their records by survey id.
        // orgIdQuestionMap groups the questions so that each third-party org gets its own token
        // and requests.
        for (DynamicObject question : questionQuery) {
            surveyMap.put(question.getString("bestcemqid"), question);
            if (orgIdQuestionMap.get(question.getString("thirdorgid")) == null) {
                List<DynamicObject> dynamicObjects = new ArrayList<>();
                dynamicObjects.add(question);
                orgIdQuestionMap.put(question.getString("thirdorgid"), dynamicObjects);
            } else {
                List<DynamicObject> dynamicObjects = orgIdQuestionMap.get(question.getString("thirdorgid"));
                dynamicObjects.add(question);
            }
        }

        String commonUrl = manageUrl + "/api/open/v1/deliver/third/";

        // Tenants are matched only by thirdorgid; their enable flag is not part of this filter.
        DynamicObjectCollection tenantList = QueryServiceHelper.query("task_satisfiedtenant", "id,thirdorgid,aeskey,secretkey",
                new QFilter[]{new QFilter("thirdorgid", "in", orgIdQuestionMap.keySet())});
        if (CollectionUtils.isEmpty(tenantList)) {
            prinfLog("SatisfiedRequest-getDeliverInfo(): no tenant need get link");
            return;
        }

        Map<String, DynamicObject> tenantMap = new HashMap<>(16);
        tenantList.stream().forEach(s -> tenantMap.put(s.getString("thirdorgid"), s));
        // One JSON object is reused for every request. Each batch overwrites org_id, survey_id and
        // ttype, so no values carry over from the previous batch.
        JSONObject param = new JSONObject();

        for (Map.Entry<String, List<DynamicObject>> entry : orgIdQuestionMap.entrySet()) {
            String orgId = entry.getKey();
            DynamicObject tenant = tenantMap.get(orgId);

            if (tenant == null) {
                prinfLog("SatisfiedRequest-getDeliverInfo(): tenant not exist, thirdorgid = " + orgId);
                continue;
            }

            List<DynamicObject> entryList = entry.getValue();
            // Survey ids are sent in batches of at most 20; for example, 45 questions become
            // batches of 20, 20 and 5.
            List<List<DynamicObject>> lists = splitList(entryList, 20);

            // One token is fetched per org and shared by all of that org's batches.
            String accessToken = getAccessToken(orgId, tenant.getString("secretkey"), manageUrl);

            for (List<DynamicObject> list : lists) {
                List<DynamicObject> updateList = new ArrayList<>(20);
                List<String> surveyList = new ArrayList<>();
                list.stream().forEach(it -> surveyList.add(it.getString("bestcemqid")));

                param.put("org_id", orgId);
                param.put("survey_id", surveyList);
                param.put("ttype", 0);

                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("authorization", "Bearer " + accessToken);
                url = commonUrl;

                try {
                    String ret = HttpsClientUtil.executePost(url, param.toJSONString(), headerMap);
                    prinfLog("SatisfiedRequest-getDeliverInfo(): request param = " + param.toJSONString());
                    prinfLog("SatisfiedRequest-getDeliverInfo(): request result = " + ret);

                    // A blank reply skips to the next batch without reaching the update below.
                    if (StringUtils.isBlank(ret)) {
                        prinfLog("SatisfiedRequest-getDeliverInfo(): request result is null");
                        continue;
                    }

                    JSONObject retObject = JSONObject.parseObject(ret);
                    if ("0".equals(retObject.getString("code"))) {
                        String data = SatisfiedAesUtil.decryptByAes(retObject.getString("encrypt"), tenant.getString("aeskey"));
                        JSONObject resultJson = JSONObject.parseObject(data);
                        JSONArray surveyArray = resultJson.getJSONObject("data").getJSONArray("rows");

                        // Only the first entry of each row's link_rows is used, for both its
                        // survey_id and its link. A row with no link entries is skipped, so its
                        // question keeps an empty deliverurl and is selected again on the next
                        // run.
                        for (int i = 0; i < surveyArray.size(); i++) {
                            JSONObject surveyObject = surveyArray.getJSONObject(i);

                            // 返回结果是空的
                            JSONArray rows = surveyObject.getJSONArray("link_rows");
                            if (CollectionUtils.isEmpty(rows)) {
                                continue;
                            }

                            String surveyId = rows.getJSONObject(0).getString("survey_id");
                            String link = rows.getJSONObject(0).getString("link");

                            DynamicObject updateObject = surveyMap.get(surveyId);
                            updateObject.set("deliverurl", link);
                            // 设置属性
                            updateList.add(updateObject);
                            prinfLog("SatisfiedRequest-getDeliverInfo(): request update data :" + surveyId + " " + link);
                        }
                    } else {
                        prinfLog("SatisfiedRequest-getDeliverInfo(): request result exception: " + retObject.getString("msg"));
                    }
                } catch (Exception e) {
                    // Any exception, including parse or decryption failures, is only logged. Links
                    // already collected for this batch are still saved below.
                    log.error("满意度管理-获取投放链接：请求投放接口异常 ", e);
                }
                prinfLog("SatisfiedRequest-getDeliverInfo(): request updated link count " + updateList.size());
                // Runs once per batch even when nothing was collected, in which case an empty
                // array is passed.
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            }
        }
    }


    /**
     * Splits list into consecutive chunks of num elements, with the remainder in the last chunk:
     * 45 elements with num 20 give count 3 and the chunks [0,20), [20,40), [40,45). The chunks are
     * subList views of the input, not copies. An empty list still yields one empty chunk, and a
     * num of 0 makes the division throw ArithmeticException.
     */
    public static List<List<DynamicObject>> splitList(List<DynamicObject> list, int num) {
        int size = list.size();
        int count = (size / num) + (size % num > 0 ? 1 : 0);
        List<List<DynamicObject>> resList = new ArrayList<>(count);
        int i = 0;
        for (i = 0; i < count - 1; i++) {
            List<DynamicObject> dynamicObjectList = list.subList(i * num, (i + 1) * num);
            resList.add(dynamicObjectList);
        }
        // After the loop, i is count - 1 (or 0 when count is 0), so this adds the final, possibly
        // shorter chunk.
        resList.add(list.subList(i * num, size));
        return resList;
    }

    /**
     * 获取日期几天前或者几天后
     *
     * @param interval 正值时为后移，负值为前移
     */
    private static Date dateBeforeOrAfter(Date date, int interval) {

        // Formatting and reparsing with yyyy/MM/dd drops the time of day, giving midnight in the
        // default time zone. If parsing fails, the error is logged and the original date is kept
        // with its time.
        SimpleDateFormat format = new SimpleDateFormat(DAY_FORMAT);
        String formatDate = format.format(date);
        Calendar calendar = Calendar.getInstance();
        try {
            date = format.parse(formatDate);
        } catch (ParseException e) {
            log.error("满意度管理-日期前推或后移：日期转换出错", e);
        }
        calendar.setTime(date);

        // One extra day is added on top of interval: 0 gives tomorrow's midnight and -2 gives
        // yesterday's, which is why the window in projectInfoRequest ends a day ahead.
        calendar.add(Calendar.DAY_OF_MONTH, interval + 1);
        return calendar.getTime();
    }

    /**
     * 复制问卷
     */
    public static String copySatisfiedQ(Object sscId, String surveyId, String newTitle) throws Exception {

        // If any step cannot proceed, it logs and returns null: no service address, no enabled
        // tenant for sscId, a missing org id, AES key or secret key, or no token.
        String manageUrl = SSCBosUtil.getSscSettingInfo("satisfiedmanageurl");
        if (StringUtils.isBlank(manageUrl)) {
            prinfLog("SatisfiedRequest-copySatisfiedQ(): address not config");
            return null;
        }

        QFilter filter = new QFilter("enable", "=", EnableStatusEnum.Enable.getValue());
        filter.and(new QFilter("sscid", "=", sscId));
        DynamicObject satisfiedTenant = QueryServiceHelper.queryOne("task_satisfiedtenant",
                "id,sscid,secretkey,thirdorgid,aeskey", new QFilter[]{filter});

        if (satisfiedTenant == null || StringUtils.isBlank(satisfiedTenant.getString("thirdorgid")) ||
                StringUtils.isBlank(satisfiedTenant.getString("aeskey")) || StringUtils.isBlank(satisfiedTenant.getString("secretkey"))) {
            prinfLog("SatisfiedRequest-copySatisfiedQ(): tenant not config");
            return null;
        }

        String thirdOrgId = satisfiedTenant.getString("thirdorgid");
        String aesKey = satisfiedTenant.getString("aeskey");
        String secretKey = satisfiedTenant.getString("secretkey");

        String accessToken = getAccessToken(thirdOrgId, secretKey, manageUrl);
        if (StringUtils.isBlank(accessToken)) {
            prinfLog("SatisfiedRequest-copySatisfiedQ(): access token get failed");
            return null;
        }

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("authorization", "Bearer " + accessToken);

        Map<String, Object> copyParam = new HashMap<>();
        copyParam.put("title", newTitle);
        copyParam.put("survey_id", surveyId);
        String result = HttpsClientUtil.executePost(manageUrl + "/api/open/v1/project/copy/", JSONObject.toJSONString(copyParam), headerMap);
        prinfLog("SatisfiedRequest-copySatisfiedQ(): result :" + result);
        // The encrypt field of the reply is decrypted and returned as a raw string for the caller
        // to parse. HTTP and decryption errors are not caught here; they reach the caller through
        // throws Exception.
        JSONObject parse = JSONObject.parseObject(result);
        return SatisfiedAesUtil.decryptByAes(parse.getString("encrypt"), aesKey);
    }


    /**
     * Copies the remote project's fields onto the given record and returns that same record
     * without saving it. The same mapping serves new and stored records, so every field set here
     * is overwritten on each sync.
     */
    protected static DynamicObject createProject(DynamicObject dynamicObject, ProjectInfoDTO dto, Long sscId, String thirdOrgId) {
        dynamicObject.set("createorg", sscId);
        dynamicObject.set("name", dto.getSurvey_name());
        dynamicObject.set("bestcemqstatus", Integer.valueOf(dto.getStatus()));
        dynamicObject.set("sheetnum", Integer.valueOf(dto.getFcount()));
        // An unparseable timestamp falls back to the current time through dateParse.
        dynamicObject.set("createtime", dateParse(dto.getCreateDT()));
        dynamicObject.set("modifytime", dateParse(dto.getUpdateDT()));
        dynamicObject.set("bestcemuid", dto.getUid());
        dynamicObject.set("bestcemqid", dto.getSurvey_id());
        dynamicObject.set("bestcemqstatus", Integer.valueOf(dto.getStatus()));
        dynamicObject.set("bestcempreviewlink", dto.getPreview_link());
        dynamicObject.set("bestcemeditlink", dto.getEdit_link());
        dynamicObject.set("bestcemresponselink", dto.getResponse_link());
        dynamicObject.set("thirdorgid", thirdOrgId);

        // Remote statuses are compared as strings: finish becomes recycled, delete becomes
        // delete_kd and start becomes start_kd. publish becomes prelaunch unless the record is
        // already launched, so a sync does not reset a launched questionnaire. Any other status
        // leaves questionstatus unchanged.
        if ((dto.getStatus() + "").equals(SatisfiedQStatusEnum.finish.getValue())) {
            dynamicObject.set("questionstatus", SatisfiedQStatusEnum.recycled.getValue());
        } else if ((dto.getStatus() + "").equals(SatisfiedQStatusEnum.delete.getValue())) {
            dynamicObject.set("questionstatus", SatisfiedQStatusEnum.delete_kd.getValue());
        } else if ((dto.getStatus() + "").equals(SatisfiedQStatusEnum.start.getValue())) {
            dynamicObject.set("questionstatus", SatisfiedQStatusEnum.start_kd.getValue());
        } else if ((dto.getStatus() + "").equals(SatisfiedQStatusEnum.publish.getValue())) {
            if (!dynamicObject.getString("questionstatus").equals(SatisfiedQStatusEnum.launched.getValue())) {
                dynamicObject.set("questionstatus", SatisfiedQStatusEnum.prelaunch.getValue());
            }
        }

        String customAttr = dto.getCustomAttr();
        // end_time is read from the full JSON before the text is shortened, so the truncation
        // below cannot affect the deadline. Only the stored copy is cut to its first 1000
        // characters.
        JSONObject customAttrObject = JSONObject.parseObject(customAttr);
        Date endTime = customAttrObject.getDate("end_time");
        dynamicObject.set("deadline", endTime);

        if (customAttr.length() > 1000) {
            customAttr = customAttr.substring(0, 1000);
        }
        dynamicObject.set("bestcemcustomattr", customAttr);

        List<String> deliverTypes = dto.getDeliver_types();
        // When the remote list is null or empty, both delivery fields keep their previous values.
        if (!CollectionUtils.isEmpty(deliverTypes)) {
            // 本系统格式投放类型
            StringBuilder stringBuilder = new StringBuilder();
            // Codes that SatisfiedDeliveryTypeEnum does not recognize are left out of delivertype
            // but kept in bestcemdelivertype, which stores every raw code joined by ';'.
            for (String it : deliverTypes) {
                if (SatisfiedDeliveryTypeEnum.getDeliveryType(it) == null) {
                    continue;
                }
                stringBuilder.append(SatisfiedDeliveryTypeEnum.getDeliveryType(it).getName()).append(',');
            }
            // Drops the trailing comma; if no code was recognized, the field becomes an empty
            // string.
            dynamicObject.set("delivertype", stringBuilder.length() > 0 ? stringBuilder.substring(0, stringBuilder.length() - 1) : "");
            // 第三方格式投放类型编码
            dynamicObject.set("bestcemdelivertype", String.join(";", deliverTypes));
        }

        return dynamicObject;
    }

    public static void prinfLog(String msg) {
        // Info logging is on by default. It is suppressed only when the cached satisfiedprintlog
        // parameter is exactly "false"; a missing row or any other value still logs. The lookup
        // runs on every call.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("task_paramcontrol", "paramvalue",
                new QFilter[]{new QFilter("paramname", "=", "satisfiedprintlog")});

        if (dynamicObject != null && "false".equals(dynamicObject.getString("paramvalue"))) {
            return;
        }

        log.info(msg);
    }

    private static Date dateParse(String str) {
        // On a ParseException the error is logged and the current time is returned, so a malformed
        // remote timestamp is stored as the sync time rather than failing the record.
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
        Date date = new Date();
        try {
            date = sdf.parse(str);
        } catch (ParseException e) {
            log.error("满意度管理：日期转换出错", e);
        }
        return date;
    }


    public static boolean codeRule() {
        // Returns true only when an enabled bos_coderule row is bound to task_satisfiedquestion,
        // the entity whose numbers projectInfoEveryRequest takes from CodeRuleServiceHelper.
        QFilter filter = new QFilter("bizobjectid", "=", "task_satisfiedquestion");
        filter.and("enable", "=", EnableStatusEnum.Enable.getValue());
        DynamicObject codeRule = QueryServiceHelper.queryOne("bos_coderule", "id,enable", new QFilter[]{filter});
        if (codeRule == null) {
           return false;
        }
        return true;
    }
}
