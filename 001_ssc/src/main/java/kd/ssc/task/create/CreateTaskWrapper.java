/*
 * Creates shared-service tasks for an HR business bill started by a workflow, failing with a
 * KDException whenever any lookup step finds nothing. The entry method loads the bill head and
 * finds the effective task bill whose bound entity matches and whose organization-mapping field
 * resolves to an org in that task bill's applicable org set. It then reads the task type ids
 * configured under that task bill, keeps those whose task level equals the requested level, and
 * asks CreateTaskByMService to create one task per kept type. Every thrown error uses the same
 * error code with a localized message, and no state is kept between calls.
 */
package kd.ssc.task.create;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskSourceTypeEnum;

public class CreateTaskWrapper {
    private static final Log LOG = LogFactory.getLog(CreateTaskWrapper.class);

    /**
     * Error code shared by every KDException thrown in this class; only the localized message
     * differs between failure points.
     */
    private static final String EXCEPTION_ERROR_CODE = "workFlowCreateSSCTaskException";
    private static final String SSCNODE_WFKEY = "SSCApprove";

    /**
     * Takes task type ids from the child rows of the rule bill with the given fid, keeping only
     * rows whose ftaskoriginal compares below '9' as a string.
     */
    private static final String QUERY_TASKTYPE_SQL = "select ftasktypeid,ftaskoriginal from t_tk_taskbillchild where fid in(select fchildpkid from t_tk_taskrulebill where fid = ?) and ftaskoriginal<'9'";

    /**
     * Expects paramMap to hold entityNumber (String), billId and wfDefinitionId (Long) and
     * taskLevel (Integer). A missing taskLevel fails on unboxing. The result map holds only
     * taskId, which is 0 when the matched task bill's create model is anything other than "1".
     */
    public Map<String, Object> createTask4HRActivity(Map<String, Object> paramMap) {
        Map<String, Object> resultMap = new HashMap<>(8);
        Long taskId = 0L;

        String entityNumber = (String) paramMap.get("entityNumber");
        Long billId = (Long) paramMap.get("billId");
        Long processDefinitionId = (Long) paramMap.get("wfDefinitionId");
        int taskLevel = (int) paramMap.get("taskLevel");

        Map<String, Object> extParams = new HashMap<>(8);
        extParams.put("wfTaskId", paramMap.get("wfTaskId"));
        // A null sourceType becomes "1", so callers that set none are treated as that source type.
        Object sourceType = paramMap.get("sourceType") == null ? "1" : paramMap.get("sourceType");
        extParams.put("sourceType", sourceType);

        // matchTaskBillType throws rather than returning null when nothing matches, so the else
        // branch below is reached only if that contract changes.
        DynamicObject billType = matchTaskBillType(entityNumber, billId, processDefinitionId);
        if (billType != null) {
            long billTypeId = billType.getLong("id");
            String createTaskModel = billType.getString("createtaskmodel");

            Map<String, Object> objectMap = getTaskTypeIds(billTypeId);

            HashSet<Long> taskTypeIds = (HashSet<Long>) objectMap.get("taskTypeIds");
            // Stops before any task is created when the task bill has no nonzero task type ids
            // configured; the message is keyed CreateTaskTestListener_10.
            if (taskTypeIds.size() < 1) {
                ErrorCode errorCode = new ErrorCode(EXCEPTION_ERROR_CODE, String.format(ResManager.loadKDString(
                        "\u8BE5\u5355\u636E\u5339\u914D\u5230\u7684\u4E1A\u52A1\u5355\u636E\u672A\u914D\u7F6E\u5355\u636E\u4EFB\u52A1\uFF0C\u8BF7\u68C0\u67E5\u3002\u8FDB\u5165\u5171\u4EAB\u5931\u8D25\u7684\u5355\u636EID\u4E3A\uFF1A%1$s\uFF0C \u5355\u636E\u5B9E\u4F53\u4E3A\uFF1A%2$s\uFF0C\u5339\u914D\u5230\u7684\u4E1A\u52A1\u5355\u636EID\u4E3A\uFF1A%3$s\u3002",
                        "CreateTaskTestListener_10", "ssc-task-common", new Object[0]), billId, entityNumber, billTypeId));
                throw new KDException(errorCode, new Object[0]);
            }
            // Only create model "1" creates tasks. Model "0" was already rejected in
            // matchTaskBillType, and any other value falls through with taskId 0.
            if ("1".equals(createTaskModel)) {
                // Task types are filtered by level, e.g. taskLevel 2 keeps only types whose
                // tasklevel is "2"; an empty result throws with key CreateTaskTestListener_13.
                HashSet<Long> matchedTaskTypes = matchTaskTypeByTaskLevel(taskTypeIds, taskLevel);
                if (matchedTaskTypes.size() < 1) {
                    ErrorCode errorCode = new ErrorCode(EXCEPTION_ERROR_CODE, String.format(ResManager.loadKDString(
                            "\u672A\u5728\u4E1A\u52A1\u5355\u636E\u4E2D\u627E\u5230\u8BE5\u5171\u4EAB\u8282\u70B9\u914D\u7F6E\u7684\u4EFB\u52A1\u7EA7\u6B21\u7684\u5355\u636E\u4EFB\u52A1\uFF0C\u8BF7\u68C0\u67E5\u3002\u4E1A\u52A1\u5355\u636EID\u4E3A\uFF1A%1$s\uFF0C\u5DE5\u4F5C\u6D41\u8BBE\u7F6E\u7684\u4EFB\u52A1\u7EA7\u6B21\u4E3A\uFF1A%2$s\u3002",
                            "CreateTaskTestListener_13", "ssc-task-common", new Object[0]), billTypeId, taskLevel));
                    throw new KDException(errorCode, new Object[0]);
                }

                taskId = createTaskByMService(billId, billTypeId, matchedTaskTypes, extParams);
            }
            resultMap.put("taskId", taskId);
            return resultMap;
        } else {
            ErrorCode errorCode = new ErrorCode(EXCEPTION_ERROR_CODE, ResManager.loadKDString(
                    "\u8BE5\u5355\u636E\u6D41\u7A0B\u91C7\u7528\u4E86\u5355\u5171\u4EAB\u8282\u70B9\u6A21\u5F0F\uFF0C\u4F46\u4E0D\u5B58\u5728\u201C\u751F\u6548\u201D\u6216\u201C\u5728\u9014\u201D\u7684\u5171\u4EAB\u4E2D\u5FC3\u521B\u5EFA\u4EFB\u52A1\u6A21\u5F0F\u7684\u4E1A\u52A1\u5355\u636E\u3002",
                    "CreateTaskTestListener_9", "ssc-task-common", new Object[0]));
            throw new KDException(errorCode, new Object[0]);
        }
    }

    /**
     * Writes the HR_NOT_ACTIVITY source type into the caller's own map before delegating, so the
     * caller sees that entry afterwards and any sourceType it supplied is overwritten.
     */
    public Map<String, Object> createTask4HRNotActivity(Map<String, Object> paramMap) {
        paramMap.put("sourceType", TaskSourceTypeEnum.HR_NOT_ACTIVITY.getValue());
        return this.createTask4HRActivity(paramMap);
    }

    /**
     * Creates one task per task type id and returns the id from the last call in the set's
     * iteration order. A returned id of 0 marks a failure, and failures are collected so one
     * exception lists every failed type after all types have been tried.
     */
    private long createTaskByMService(Long billId, Long billTypeId, HashSet<Long> taskTypeIds, Map<String, Object> extParams) {
        Long taskId = 0L;
        List<Long> createFailTaskTypeIds = new ArrayList();
        for (Long taskTypeId : taskTypeIds) {
            // A new CreateTaskByMService is built for each task type; the bill id is passed as a
            // string.
            taskId = new CreateTaskByMService().createTask(taskTypeId, billTypeId, Long.toString(billId), extParams);
            if (taskId == 0L) {
                createFailTaskTypeIds.add(taskTypeId);
            }
        }

        if (createFailTaskTypeIds.size() > 0) {
            ErrorCode errorCode = new ErrorCode(EXCEPTION_ERROR_CODE, String.format(ResManager.loadKDString(
                    "\u8C03\u7528\u5171\u4EABssc\u5FAE\u670D\u52A1\u65B9\u6CD5createParTaskByWf\u521B\u5EFA\u6765\u6E90\u4E3A\u5DE5\u4F5C\u6D41\u7684\u5171\u4EAB\u4EFB\u52A1\u5931\u8D25\u3002\u8FDB\u5165\u5171\u4EAB\u5931\u8D25\u7684\u5355\u636Eid\u4E3A\uFF1A%1$s\uFF0C\u4F7F\u7528\u7684\u4E1A\u52A1\u5355\u636Eid\u4E3A\uFF1A%2$s\uFF0C\u521B\u5EFA\u5931\u8D25\u7684\u4EFB\u52A1\u7C7B\u578Bid\u96C6\u4E3A\uFF1A%3$s\u3002",
                    "CreateTaskTestListener_12", "ssc-task-common", new Object[0]), billId, billTypeId, createFailTaskTypeIds));
            throw new KDException(errorCode, new Object[0]);
        }
        return taskId;
    }

    /**
     * Resolves the task bill for the bill by its effective status "1" and org mapping, then loads
     * its id and create model. It throws if that id has no task_taskbill row or if the create
     * model is "0", so a returned object always has a model other than "0".
     */
    private DynamicObject matchTaskBillType(String entityNumber, Long billId, Long processDefinitionId) {
        DynamicObject billTypeDyo;
        // Only the bill head is loaded, which is enough for reading the org mapping field in
        // getMainOrgId.
        DynamicObject billData = BusinessDataServiceHelper.loadHead(billId, EntityMetadataCache.getDataEntityType(entityNumber));
        long effectiveBillTypeId = getFitTaskBillType(entityNumber, billData, "1");
        billTypeDyo = QueryServiceHelper.queryOne("task_taskbill", "id,createtaskmodel", new QFilter[]{new QFilter("id", "=",
                effectiveBillTypeId)});
        if (billTypeDyo == null) {

            ErrorCode errorCode = new ErrorCode(
                    EXCEPTION_ERROR_CODE,
                    String.format(ResManager.loadKDString(
                            "\u672A\u5728\u4EFB\u4E00\u5171\u4EAB\u4E2D\u5FC3\u4E0B\uFF0C\u627E\u5230\u751F\u6548\u7684\u4E1A\u52A1\u5355\u636E\u3002\u8FDB\u5165\u5171\u4EAB\u5931\u8D25\u7684\u5355\u636EID\u4E3A\uFF1A%1$s\uFF0C\u5355\u636E\u5B9E\u4F53\u4E3A\uFF1A%2$s\u3002",
                            "CreateTaskTestListener_5", "ssc-task-common", new Object[0]), billId, entityNumber));
            throw new KDException(errorCode, new Object[0]);
        }
        String createTaskModel = billTypeDyo.getString("createtaskmodel");
        if ("0".equals(createTaskModel)) {
            ErrorCode errorCode = new ErrorCode(EXCEPTION_ERROR_CODE, ResManager.loadKDString(
                    "\u8BE5\u5171\u4EAB\u8282\u70B9\u914D\u7F6E\u4E86\u4EFB\u52A1\u7EA7\u6B21\u53C2\u6570\uFF0C\u4F46\u672A\u5728\u4EFB\u4E00\u5171\u4EAB\u4E2D\u5FC3\u4E0B\u627E\u5230\u9002\u914D\u7684\u5DE5\u4F5C\u6D41\u521B\u5EFA\u4EFB\u52A1\u6A21\u5F0F\u7684\u5171\u4EAB\u4E1A\u52A1\u5355\u636E\u3002",
                    "CreateTaskTestListener_7", "ssc-task-common", new Object[0]));
            throw new KDException(errorCode, new Object[0]);
        }
        return billTypeDyo;
    }

    /**
     * Queries task bills bound to the entity with status effectiveStatus that have an entry row
     * whose fieldconfiguration is "10". Each such row gives the bill field holding the
     * organization. The method returns the first task bill whose resolved org id is in its
     * applicable org set, or throws when none match.
     */
    private long getFitTaskBillType(String entityNumber, DynamicObject billData, String effectiveStatus) {
        DynamicObjectCollection taskBillTypes = QueryServiceHelper.query(
                "task_taskbill",
                "id,entryentityfield.sourcefieldnumber sourcefieldnumber",
                new QFilter[]{
                        new QFilter("bindbill.number", "=", entityNumber),
                        new QFilter("entryentityfield.fieldconfiguration", "=", "10"),
                        new QFilter("effective", "=", effectiveStatus)
                });
        // The message differs for status "2" (key _15) and other statuses (key _14); the latter
        // includes the status's combo item text.
        if (taskBillTypes.size() < 1) {
            String errorMsg;
            if ("2".equals(effectiveStatus)) {
                errorMsg = String.format(ResManager.loadKDString(
                        "\u8BE5\u5355\u636E\u7684\u5DE5\u4F5C\u6D41\u5171\u4EAB\u5BA1\u6838\u8282\u70B9\u672A\u914D\u7F6E\u4EFB\u52A1\u7EA7\u6B21\uFF08tasklevel\uFF09\u503C\uFF0C\u521B\u5EFA\u4EFB\u52A1\u65F6\u5339\u914D\u5230\u201C\u4EFB\u52A1\u521B\u5EFA\u6A21\u5F0F\u201D\u4E3A\u201C\u5DE5\u4F5C\u6D41\u521B\u5EFA\u201D\u7684\u4E1A\u52A1\u5355\u636E\uFF0C\u9700\u5728\u5DE5\u4F5C\u6D41\u5171\u4EAB\u5BA1\u6279\u8282\u70B9\u8BBE\u7F6E\u4EFB\u52A1\u7EA7\u6B21\u503C\uFF0C\u6216\u8005\u8BBE\u7F6E\u4E00\u6761\u201C\u4EFB\u52A1\u521B\u5EFA\u6A21\u5F0F\u201D\u4E3A\u201C\u5171\u4EAB\u4E2D\u5FC3\u521B\u5EFA\u4EFB\u52A1\u201D\uFF0C\u201C\u6765\u6E90\u5355\u636E\u201D\u4E3A\u201C%1$s\u201D\uFF0C\u4E14\u751F\u6548\u72B6\u6001\u4E3A\u201C\u5728\u9014\u751F\u6548\u201D\u7684\u4E1A\u52A1\u5355\u636E\u3002",
                        "CreateTaskTestListener_15", "ssc-task-common", new Object[0]), entityNumber);
            } else {
                errorMsg = String.format(ResManager.loadKDString(
                        "\u672A\u67E5\u8BE2\u5230\u6765\u6E90\u5355\u636E\u4E3A\u201C%1$s\u201D\uFF0C\u751F\u6548\u72B6\u6001\u4E3A\u201C%2$s\u201D\u4E14\u542B\u6709\u201C\u7EC4\u7EC7\u6620\u5C04\u201D\u5B57\u6BB5\u7684\u4E1A\u52A1\u5355\u636E\u3002",
                        "CreateTaskTestListener_14", "ssc-task-common", new Object[0]), entityNumber, getNameOfComboByValue(effectiveStatus));
            }

            ErrorCode errorCode = new ErrorCode(EXCEPTION_ERROR_CODE, errorMsg);
            throw new KDException(errorCode, new Object[0]);
        }

        // A task bill can appear in several rows; the merge function keeps the first source field
        // seen for each id, e.g. rows (7,"org") and (7,"dept") give 7→"org".
        Map<Long, String> orgFiledMap =
                taskBillTypes.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"),
                        dyn -> dyn.getString("sourcefieldnumber"),
                        (v1, v2) -> v1));

        // Applicable orgs come from the multi-valued sscbillorgpar field, one row per org, so they
        // are grouped per task bill id below.
        DynamicObjectCollection applyOrgCollection = QueryServiceHelper.query("task_taskbill",
                "id,sscbillorgpar.fbasedataid sscbillorgpar",
                new QFilter[]{new QFilter("id", "in", orgFiledMap.keySet())});

        Map<Long, Set<Long>> billTypeApplyOrgMap = new HashMap<>(16);
        for (DynamicObject applyOrg : applyOrgCollection) {
            Long billTypeId = applyOrg.getLong("id");
            Long applyOrgId = applyOrg.getLong("sscbillorgpar");
            billTypeApplyOrgMap.computeIfAbsent(billTypeId, k -> new HashSet<>(16)).add(applyOrgId);
        }

        // HashMap iteration order decides which task bill wins when several match the bill's org,
        // so the choice among multiple matches is not defined by configuration order.
        for (Map.Entry<Long, String> item : orgFiledMap.entrySet()) {
            Long billTypeId = item.getKey();
            String orgFieldKey = item.getValue();
            long mainOrgId = getMainOrgId(billData, orgFieldKey);
            // A bill whose mapped field yields no org id is only logged and skipped, so the next
            // candidate task bill is still tried.
            if (mainOrgId != 0) {
                if (billTypeApplyOrgMap.get(billTypeId).contains(mainOrgId)) {
                    return billTypeId;
                }
            } else {
                LOG.info(String.format(
                        "\u83B7\u53D6\u5355\u636E\u4E3B\u4E1A\u52A1\u7EC4\u7EC7\u9519\u8BEF\uFF1A\u4F9D\u636Eid\u4E3A%s\u7684\u4E1A\u52A1\u5355\u636E\u914D\u7F6E\u7684\u7EC4\u7EC7\u6620\u5C04\u5B57\u6BB5\u4ECE\u5B9E\u4F53%s\u7684\u5355\u636E%s\u83B7\u53D6\u7EC4\u7EC7\u9519\u8BEF\uFF0C\u8BF7\u68C0\u67E5\u3002",
                        billTypeId, entityNumber,billData.getPkValue()));
            }
        }

        String errorMsg;
        if ("2".equals(effectiveStatus)) {
            errorMsg = ResManager.loadKDString(
                    "\u8BE5\u5355\u636E\u6D41\u7A0B\u914D\u7F6E\u4E86\u5355\u5171\u4EAB\u5BA1\u6838\u8282\u70B9\uFF0C\u4F46\u662F\u672A\u914D\u7F6E\u4EFB\u52A1\u7EA7\u6B21\uFF0C\u6839\u636E\u4EFB\u52A1\u521B\u5EFA\u903B\u8F91\u5339\u914D\u201C\u5728\u9014\u751F\u6548\u201D\u72B6\u6001\u7684\u4E1A\u52A1\u5355\u636E\uFF0C\u67E5\u8BE2\u5230\u6765\u6E90\u5355\u636E\u4E3A\u201C%1$s\u201D\u7684\u4E1A\u52A1\u5355\u636E\u4E3A\u201C\u5728\u9014\u751F\u6548\u201D\u72B6\u6001\uFF0C\u4F46\u662F\u65E0\u5339\u914D\u7684\u9002\u7528\u7EC4\u7EC7\u8303\u56F4\uFF0C\u8BF7\u68C0\u67E5\u201C\u5728\u9014\u751F\u6548\u201D\u72B6\u6001\u7684\u4E1A\u52A1\u5355\u636E\u4E2D\u7EC4\u7EC7\u5B57\u6BB5\u914D\u7F6E\u7684\u5BF9\u5E94\u503C\uFF0C\u662F\u5426\u5305\u542B\u5728\u9002\u7528\u7EC4\u7EC7\u8303\u56F4\u4E2D\u3002",
                    "CreateTaskTestListener_16", "ssc-task-common", new Object[0]);
        }else{
            errorMsg = ResManager.loadKDString(
                    "\u67E5\u8BE2\u5230\u201C\u751F\u6548\u201D\u72B6\u6001\u4E1A\u52A1\u5355\u636E\u7684\u6765\u6E90\u5355\u636E\u4E3A\u201C%1$s\u201D\uFF0C\u4F46\u662F\u65E0\u5339\u914D\u7684\u9002\u7528\u7EC4\u7EC7\u8303\u56F4\uFF0C\u8BF7\u68C0\u67E5\u201C\u751F\u6548\u201D\u72B6\u6001\u7684\u4E1A\u52A1\u5355\u636E\u4E2D\u201C\u7EC4\u7EC7\u201D\u5B57\u6BB5\u914D\u7F6E\u7684\u5BF9\u5E94\u503C\uFF0C\u662F\u5426\u5305\u542B\u5728\u9002\u7528\u7EC4\u7EC7\u8303\u56F4\u4E2D\u3002",
                    "CreateTaskTestListener_17", "ssc-task-common", new Object[0]);
        }
        ErrorCode errorCode = new ErrorCode(EXCEPTION_ERROR_CODE, errorMsg);
        // Reached only when no candidate matched; the message key depends on the status, and the
        // entity number is passed as the exception argument.
        throw new KDException(errorCode, new Object[]{entityNumber});
    }

    /**
     * Returns 0 for an empty field key, a null value, a value that is neither a DynamicObject nor
     * a String, or an org name with no bos_org match. Callers treat 0 as "no org".
     */
    private long getMainOrgId(DynamicObject billData, String orgFieldKey) {
        if (StringUtils.isEmpty(orgFieldKey)) {
            return 0;
        }
        Object orgObj = billData.get(orgFieldKey);
        if (orgObj == null) {
            return 0;
        }
        if (orgObj instanceof DynamicObject) {
            return ((DynamicObject) orgObj).getLong("id");
        } else if (orgObj instanceof String) {
            DynamicObject orgRel = ORM.create().queryOne("bos_org", "id", new QFilter[]{new QFilter("name", "=", orgObj.toString())});
            if (orgRel != null) {
                return orgRel.getLong("id");
            }
        }
        return 0;
    }

    /**
     * Wraps the task type id set in a map under "taskTypeIds", the only key the caller reads and
     * casts back to HashSet.
     */
    private Map<String, Object> getTaskTypeIds(Long billTypeId) {
        Map<String, Object> result = new HashMap<>(2);
        HashSet<Long> taskTypeIds = new HashSet<>();

        SqlParameter[] params = new SqlParameter[]{new SqlParameter("fid", Types.BIGINT, billTypeId)};
        // The class's toString plus the method label serves as the identifier of the data set
        // query.
        String algoKey = this.getClass() + ".getTaskTypeByBillTypeId()";

        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet taskTypeDataSet = DB.queryDataSet(algoKey, DBRoute.of("ssc"), QUERY_TASKTYPE_SQL, params)) {
            if (taskTypeDataSet.hasNext()) {
                for (Row row : taskTypeDataSet) {
                    row.getString("ftaskoriginal");

                    Long taskTypeId = row.getLong("ftasktypeid");
                    // Zero task type ids are skipped, so a task bill whose rows all hold 0 yields
                    // an empty set and triggers the caller's error.
                    if (!taskTypeId.equals(0L)) {
                        taskTypeIds.add(taskTypeId);
                    }
                }
            }
        }
        result.put("taskTypeIds", taskTypeIds);
        return result;
    }

    /**
     * Loads the given task types and keeps the ids whose tasklevel text equals taskLevel as a
     * decimal string. Ids with no task_tasktype row are dropped, and an empty input set yields an
     * empty result.
     */
    private HashSet<Long> matchTaskTypeByTaskLevel(HashSet<Long> allTaskTypes, int taskLevel) {
        HashSet<Long> result = new HashSet<>();
        String taskLevelStr = String.valueOf(taskLevel);
        QFilter idFilter = new QFilter("id", "in", allTaskTypes);
        DynamicObjectCollection taskTypes = QueryServiceHelper.query("task_tasktype", "id,tasklevel", idFilter.toArray());
        for (DynamicObject taskType : taskTypes) {
            if (taskLevelStr.equals(taskType.getString("tasklevel"))) {
                result.add(taskType.getLong("id"));
            }
        }
        return result;
    }

    /**
     * Maps a value of the task bill's effective combo property to its item text for error
     * messages, returning the raw value when no effective property is found.
     */
    private String getNameOfComboByValue( String value){
        ComboProp comboProp = (ComboProp) EntityMetadataCache.getDataEntityType("task_taskbill").getProperty("effective");

        if (comboProp != null) {
            return comboProp.getItemByName(value);
        }
        return value;
    }
}
