/*
 * Builds the link that opens the bill-evaluation form for one bill and, on a bill's first request,
 * moves its evaluation status from initial to evaluating. getEvaluateUrl first checks the entity
 * metadata and the permission field, then assembles the URL. It then checks som_evaluating_data
 * and som_evaluatedetail to decide whether to return the link at once, reject the bill, or update
 * the status rows. The two status updates, on the ssc and fi routes, run in one required
 * transaction, so a failure in either marks the whole transaction for rollback.
 */
package kd.ssc.task.service;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.satisfactionevaluation.EvaluateStatusEnum;

/**
 * description: 评价服务类实现
 */
public class EvaluateServiceImpl implements IEvaluateService {

    /**
     * Shared by all calls; records already-evaluated bills at info level and database failures at
     * error level.
     */
    private static Log log = LogFactory.getLog(EvaluateServiceImpl.class);

    /**
     * 评价表单标识
     */
    private static final String FORM_ID = "som_billevaluate";
    /**
     * 待评价状态表更新语句
     */
    private static final String UPDATE_SQL =
            "update t_tk_evaluating_data set fstatus =?,fwaitevaluatetime=? where fbillid =? and fstatus =?";

    /**
     * 报销单状态更新表状态
     */
    private static final String REIMBURSEMENT_UPDATE_SQL =
            "update t_dhc_mybilllist set fevaluatestatus=? where fbillid =? and fevaluatestatus=?";

    /**
     * 人员基础资料标识
     */
    private static final String METADATA_BOS_USER = "bos_user";

    /**
     * 获取评价链接
     *
     * @param billId        单据ID
     * @param entityNumber  单据标识
     * @param permFieldKey  权限字段标识，为空时取创建者字段
     * @return 返回链接字符串
     */
    @Override
    public String getEvaluateUrl(long billId, String entityNumber, String permFieldKey) {
        MainEntityType srcMainET = MetadataServiceHelper.getDataEntityType(entityNumber);
        // 判断单据标识是否存在对应实体
        if (srcMainET == null) {
            throw new KDBizException(BosErrorCode.paramError,
                    ResManager.loadKDString("当前单据标识未找到对应实体。", "EvaluateServiceImpl_0",
                            "ssc-task-mservice"));
        }
        // 判断该字段是否是基础资料类型字段
        if (StringUtils.isEmpty(permFieldKey)) {
            // An empty or null key falls back to the creator field and skips the type checks
            // below.
            permFieldKey = "creator";
        } else {
            // An unknown key yields no BasedataProp, so it fails the instanceof test and is
            // rejected there.
            DynamicProperty dynamicProperty = srcMainET.getProperty(permFieldKey);
            //是否是基础资料类型
            if (!(dynamicProperty instanceof BasedataProp)) {
                throw new KDBizException(BosErrorCode.paramError,
                        ResManager.loadKDString("字段非“人员”基础资料类型。",
                                "EvaluateServiceImpl_1", "ssc-task-mservice"));
            }
            BasedataProp baseProp = (BasedataProp) dynamicProperty;
            //是否是人员基础资料
            if (!METADATA_BOS_USER.equals(baseProp.getBaseEntityId())) {
                // The field must be basedata whose base entity is bos_user; a basedata field
                // pointing at another entity gets the same message as a non-basedata field.
                throw new KDBizException(BosErrorCode.paramError,
                        ResManager.loadKDString("字段非“人员”基础资料类型。",
                                "EvaluateServiceImpl_1", "ssc-task-mservice"));
            }
        }
        //生成url
        String contextPath = RequestContext.get().getClientFullContextPath();
        QFilter billIdFilter = new QFilter("billid", "=", billId);
        QFilter entityNumberFilter = new QFilter("entitynumber", "=", entityNumber);
        StringBuilder evaluateUrlSb = new StringBuilder();
        // For example, billId 42, entity X and an empty key give contextPath +
        // "index.html?formId=som_billevaluate&billId=42&entityNumber=X&permFieldKey=creator".
        evaluateUrlSb.append(contextPath)
                .append("index.html")
                .append("?")
                .append("formId=")
                .append(FORM_ID)
                .append("&")
                .append("billId=")
                .append(billId)
                .append("&")
                .append("entityNumber=")
                .append(entityNumber)
                .append("&")
                .append("permFieldKey=")
                .append(permFieldKey);
        String evaluateUrl = evaluateUrlSb.toString();
        // With no pending-evaluation row for this bill and entity, the bill has either been
        // evaluated already or never entered the shared service.
        if (!QueryServiceHelper.exists("som_evaluating_data", new QFilter[]{billIdFilter, entityNumberFilter})) {
            // This check filters on bill id only, not on entity number.
            if (QueryServiceHelper.exists("som_evaluatedetail", new QFilter[]{billIdFilter})) {
                log.info("bill evaluated id:", billId);
                // An already-evaluated bill gets its link back with no status change.
                return evaluateUrl;
            } else {
                throw new KDBizException(BosErrorCode.paramError,
                        ResManager.loadKDString("当前单据未进共享，不支持评价。",
                                "EvaluateServiceImpl_2", "ssc-task-mservice"));
            }
        }

        Date now = new Date();
        // The parameter order matches the placeholders: new status, wait time, bill id, expected
        // old status. Because the where clause requires the initial status, a repeat call updates
        // no rows once the status has moved on.
        Object[] updateParam = new Object[]{EvaluateStatusEnum.EVALUATING_STATE.getStatus(), now, billId, EvaluateStatusEnum.INIT_STATE.getStatus()};
        Object[] reimbursementUpdateParam = new Object[]{EvaluateStatusEnum.EVALUATING_STATE.getStatus(), billId, EvaluateStatusEnum.INIT_STATE.getStatus()};
        // The ssc and fi updates both join this transaction, and try-with-resources closes the
        // handle when the block ends.
        try (TXHandle txHandle = TX.required("kd.ssc.task.service.EvaluateServiceImpl.getEvaluateUrl")) {
            try {
                DB.execute(DBRoute.of("ssc"), UPDATE_SQL, updateParam);

                DB.execute(DBRoute.of("fi"), REIMBURSEMENT_UPDATE_SQL, reimbursementUpdateParam);
            } catch (Throwable e) {
                //回滚后向上抛
                txHandle.markRollback();
                // Any Throwable is logged with the bill id and rethrown as a generic system error,
                // so the cause appears only in the log.
                log.error(String.format("executeDb billId:%s,e:", billId), e);
                throw new KDBizException(BosErrorCode.systemError,
                        ResManager.loadKDString("系统异常，请联系管理员。",
                                "EvaluateServiceImpl_3", "ssc-task-mservice"));
            }
        }
        // Every successful path returns the same URL.
        return evaluateUrl;
    }
}
