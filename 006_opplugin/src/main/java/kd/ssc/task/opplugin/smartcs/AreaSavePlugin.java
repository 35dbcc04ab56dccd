/*
 * Keeps knowledge areas in step with the AI service during save, then shares each saved area with
 * its authorised organisations. Before the transaction, the ids of entities that already exist in
 * the database are recorded in updateDataIds. Inside the transaction, each entity is pushed to the
 * AI service: as an update by its stored AI area id, or as a new area whose returned ids are
 * written back. Any entity whose push fails is dropped from the save, with an error shown and
 * logged. After the transaction, every saved area has its non-main-org assignments cleared and
 * rebuilt from the usessc collection, and failures are stored as exception records rather than
 * raised.
 */
package kd.ssc.task.opplugin.smartcs;

import java.sql.ResultSet;
import java.sql.SQLException;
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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.ssc.smartcs.dto.ExcpDto;
import kd.ssc.smartcs.enums.ExcpStateEnum;
import kd.ssc.smartcs.result.AreaResult;
import kd.ssc.smartcs.util.AIMetaDataSynchrnizedUtil;
import kd.ssc.smartcs.util.ExceptionHandler;

/**
 * 知识领域保存，实现与AI服务同步(固定字段同步：领域同步)
 */
public class AreaSavePlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(AreaSavePlugin.class);
    private static final String POWERD_ORG = "usessc";
    private static final String POWERD_ROLE = "roles";
    private static final String DESCRIPTION = "description";
    private static final String AI_AREA_ID = "aiareaid";
    private static final String AI_QA_ID = "aiqaid";
    private static final String CREATEORG_ID = "createorg_id";

    /**
     * Primary keys of entities loaded from the database. It is filled in
     * beforeExecuteOperationTransaction and read in synEachArea to choose an update over an add;
     * ids of new entities are never added, so those entities take the add branch.
     */
    private Set<Long> updateDataIds = new HashSet<>(1);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the organisation and role collections, the description, both AI ids and the
        // creating org, because synEachArea, getMainOrgId and assignOrgForSingle read them from
        // the entities.
        List<String> fields = e.getFieldKeys();
        fields.add(POWERD_ORG);
        fields.add(POWERD_ROLE);
        fields.add(DESCRIPTION);
        fields.add(AI_AREA_ID);
        fields.add(AI_QA_ID);
        fields.add(CREATEORG_ID);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AreaSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // When the operation carries the from_sync variable, no ids are recorded, so synEachArea
        // treats every entity in this run as new.
        if (this.getOption().containsVariable("from_sync")) {
            return;
        }
        List<ExtendedDataEntity> datas = e.getValidExtDataEntities();
        for (ExtendedDataEntity data : datas) {
            // getFromDatabase is true for an entity that already exists, meaning an edit rather
            // than a new record.
            boolean updateObj = data.getDataEntity().getDataEntityState().getFromDatabase();
            if (updateObj) {
                updateDataIds.add((Long) data.getDataEntity().getPkValue());
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] saveSuccessDyn = e.getDataEntities();
        if (saveSuccessDyn == null || saveSuccessDyn.length == 0) {
            return;
        }

        // Mutable copy of the entities. Entities whose sync fails are removed from it, and only
        // what remains is handed back at the end, so failed areas are left out of the save.
        List<DynamicObject> continueSaveDynList = new ArrayList<>(Arrays.asList(saveSuccessDyn));
        for (DynamicObject dyo : saveSuccessDyn) {
            try {
                // 同步知识领域
                synEachArea(dyo);
            } catch (Exception ex) { // 捕捉所有异常
                // Any exception, not only KDException, drops the entity. The user sees a generic
                // message pointing to the exception log, while the detail is stored by
                // ExceptionHandler.saveErrLog.
                log.error(ex);
                continueSaveDynList.remove(dyo);

                // 错误信息展示
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Error);
                errorInfo.setMessage(ResManager.loadKDString("操作失败，请联系系统管理员访问“共享客服机器人>异常日志”查看异常报错信息。",
                        "AreaSavePlugin_6", "ssc-task-opplugin"));
                errorInfo.setTitle(ResManager.loadKDString("知识领域同步", "AreaSavePlugin_4", "ssc-task-opplugin"));

                operationResult.addErrorInfo(errorInfo);
                ExceptionHandler.saveErrLog(dyo.getDataEntityType().getName(), dyo.getPkValue(), ex);
            }

        }
        // Replacing the entities is what excludes failed areas from the rest of the transaction;
        // new areas carry the AI ids that synEachArea set on them.
        e.setDataEntities(continueSaveDynList.toArray(new DynamicObject[0]));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] saveSuccessDyn = e.getDataEntities();
        if (saveSuccessDyn == null || saveSuccessDyn.length == 0) {
            return;
        }
        // Runs after the transaction, so organisation assignment only touches areas that were
        // saved; its failures are logged per entity and do not undo the save.
        assignOrg(saveSuccessDyn);
    }

    @Deprecated
    private void rewriteAIInfo(DynamicObject[] saveSuccessDyn) {
    }

    /**
     * Gathers the number, name, description, organisations (id to name) and roles (id to name),
     * and sends them to the AI service. An id found in updateDataIds is an edit and needs a
     * non-zero aiareaid, otherwise a DataOutOfSync KDException is thrown. Any other id is treated
     * as new, and the area id and QA id returned by addArea are set on the entity.
     */
    private void synEachArea(DynamicObject dyo) {
        Long id = (Long) dyo.getPkValue();
        String number = dyo.getString("number");
        String name = dyo.getString("name");
        String description = dyo.getString(DESCRIPTION);
        Map<Long, String> useOrgs = getUseOrgInfo(dyo);
        Map<String, String> useRoles = getUseRoleInfo(dyo);
        if (updateDataIds.contains(id)) {
            // 修改
            long aiAreaId = dyo.getLong(AI_AREA_ID);
            // A zero AI area id means the area has no counterpart on the AI side to update, so it
            // is reported as out of sync.
            if (aiAreaId == 0) {
                ErrorCode code = new ErrorCode(ExcpStateEnum.DataOutOfSync.getValue(),
                        ResManager.loadKDString("更新领域时，无法获取AI领域ID。",
                                "AreaSavePlugin_5", "ssc-task-opplugin"));
                throw new KDException(code);
            }
            AIMetaDataSynchrnizedUtil.updateArea(aiAreaId, name, number, description, useOrgs, useRoles);
        } else {  //新增
            AreaResult result = AIMetaDataSynchrnizedUtil.addArea(name, number, description, useOrgs, useRoles);
            dyo.set(AI_AREA_ID, result.getId());
            dyo.set(AI_QA_ID, result.getQaId());
        }
    }

    /**
     * 	将本组织共享到其他授权组织
     * @param	saveSuccessDyn
     * @return void
     */
    private void assignOrg(DynamicObject[] saveSuccessDyn) {
        // Each area is handled on its own; an exception for one area is stored by
        // saveAssignErrLog, and the loop goes on to the next area.
        for (DynamicObject dyo : saveSuccessDyn) {
            try {
                Long pkid = (Long)dyo.getPkValue();
                // 撤销现有分配
                allCancelAssign(pkid);
                // Assignment is rebuilt from scratch: the existing non-main-org rows were just
                // removed, so the orgs now listed in usessc become the complete set.
                assignOrgForSingle(dyo);
            } catch (Exception e) {
                saveAssignErrLog(dyo, e);
            }
        }
    }

    /**
     * 	单次分配
     * 错误不抛出
     * @param dyo
     * @return true-分配成功；false-分配失败
     */
    private boolean assignOrgForSingle(DynamicObject dyo) {
        boolean assignSuccess = true;

        Long pkid = (Long)dyo.getPkValue();
        // 获取主数据实体
        String entity = billEntityType.getName();
        // 知识领域主数据主组织
        Long mainOrg = getMainOrgId(dyo);

        DynamicObjectCollection assignSsc = dyo.getDynamicObjectCollection(POWERD_ORG);
        // Sized for the listed orgs minus the main org, which is skipped below. Example: usessc
        // holds orgs 100, 200 and 300 with main org 100, so orgIds becomes [200, 300].
        List<Long> orgIds = new ArrayList<>(Math.max(assignSsc.size() - 1, 0));
        for (DynamicObject orgdyo : assignSsc) {
            Object orgid = orgdyo.get("fbasedataid_id");

            // Only Long ids are taken; entries whose fbasedataid_id is null or of another type are
            // ignored.
            if (orgid instanceof Long) {
                if (orgid.equals(mainOrg)) {
                    // 主组织为可使用组织，不需要另外处理
                    continue;
                }
                orgIds.add((Long) orgid);
            }
        }
        List<Long> dataIds = new ArrayList<>(1);
        dataIds.add(pkid);
        // The result is false when the platform reports any per-org failure, and by then assign
        // has already stored those failures.
        assignSuccess = assign(entity, mainOrg, dataIds, orgIds);
        return assignSuccess;
    }

    /**
     * 	获取主数据的主组织id
     * @param dyo
     * @return	主组织为主组织org_id；主组织为帐领org，org_id值为null，需要从帐领org获取id
     */
    private Long getMainOrgId (DynamicObject dyo) {
        // The main-org value may be an org object, a bare id or null, and null falls back to
        // createorg_id. Example: an org object with primary key 100 yields 100. Any other shape,
        // or a createorg_id that is not a Long, yields 0.
        String orgField = billEntityType.getMainOrg();
        Object mainOrg = dyo.get(orgField);
        if (mainOrg instanceof DynamicObject) {
            return (Long) ((DynamicObject) mainOrg).getPkValue();
        }
        if (mainOrg instanceof Long) {
            return (Long) mainOrg;
        }
        if (mainOrg == null) {
            mainOrg = dyo.get(CREATEORG_ID);
            if (mainOrg instanceof Long) {
                return (Long) mainOrg;
            }
        }
        return 0L;
    }

    private boolean assign(String entity, Long mainOrgId, List<Long> dataIds, List<Long> orgIds) {
        boolean assignSuccess = true;

        // batchAssignWithDetail returns, per data id, a map of org id to failure reason; a null or
        // empty result means no failure was reported. orgIds is passed as a fresh copy.
        Map<Long, Map<Long, String>> checkAssignRes = BaseDataServiceHelper.batchAssignWithDetail(entity, mainOrgId, dataIds, new ArrayList<>(orgIds));
        if (checkAssignRes != null && checkAssignRes.size() > 0) {
            assignSuccess = false;
            // 组织分配分配失败错误信息保存到数据库
            handleErrAssign(checkAssignRes);
        }

        return assignSuccess;
    }

    /**
     * 	错误汇总
     * @param checkAssignRes
     */
    private void handleErrAssign(Map<Long, Map<Long, String>> checkAssignRes) {
        // Builds one text per failed area: a header naming the area id, then one line per failed
        // org with its reason. Example: area 10 failing for orgs 200 and 300 gives a header line
        // plus two reason lines, stored under key 10.
        Map<Long, String> assignErrMap = new HashMap<>(1);
        for (Map.Entry<Long, Map<Long, String>> entry : checkAssignRes.entrySet()) {
            Long dataId = entry.getKey();
            Map<Long, String> errMsgMap = entry.getValue();
            StringBuilder sb = new StringBuilder();
            sb.append(String.format(ResManager.loadKDString("知识领域(%s)", "AreaSavePlugin_0", "ssc-task-opplugin"), dataId));
            sb.append(ResManager.loadKDString("分配组织失败", "AreaSavePlugin_1", "ssc-task-opplugin")).append('\n');
            for (Map.Entry<Long, String> childEntry : errMsgMap.entrySet()) {
                Long orgId = childEntry.getKey();
                String errMsg = childEntry.getValue();
                sb.append(String.format(ResManager.loadKDString("分配组织(%1$s)失败原因：%2$s", "AreaSavePlugin_2", "ssc-task-opplugin"), orgId, errMsg));
                sb.append("\n");
            }
            assignErrMap.put(dataId, sb.toString());
        }
        saveAssignErr(assignErrMap);
    }

    /**
     * 	组织分配失败错误信息保存到数据库
     * @param assignErrMap
     * @return void
     */
    private void saveAssignErr(Map<Long, String> assignErrMap) {
        List<ExcpDto> dtos = new ArrayList<>(1);
        for (Map.Entry<Long, String> entry : assignErrMap.entrySet()) {
            ExcpDto dto = new ExcpDto();
            // The entity number is fixed here, whereas saveAssignErrLog takes it from the data
            // entity's type.
            dto.setEntityNum("som_knowledge_area");
            dto.setDataId(entry.getKey()+"");
            dto.setErrorState(ExcpStateEnum.SynAuthorOrg.getValue());
            // 不需要定位到具体分配的组织、错误原因直接记录
            dto.setErrorInfo("");
            // The whole per-org summary goes into the stack field, while the info field is left
            // empty.
            dto.setErrorStack(entry.getValue());
            dtos.add(dto);
        }

        // All records built above are saved in one batch call.
        ExcpDto.batchSave2DB(dtos);
    }

    /**
     * 	组织分配失败错误信息保存到数据库
     * @param dyo
     * @param e
     */
    private void saveAssignErrLog(DynamicObject dyo, Exception e) {
        // Records an exception thrown while reassigning one area: the exception message goes in as
        // info and the stack frames as text, under the SynAuthorOrg state.
        ExcpDto dto = new ExcpDto();
        String entity = dyo.getDataEntityType().getName();
        dto.setEntityNum(entity);
        dto.setDataId(dyo.getPkValue()+"");
        dto.setErrorState(ExcpStateEnum.SynAuthorOrg.getValue());
        dto.setErrorInfo(e.getMessage());
        dto.setErrorStack(Arrays.toString(e.getStackTrace()));

        dto.save2DB();
    }

    private void allCancelAssign(Long pkid) {
        // 获取组织使用反写表表名
        String dataTableName = billEntityType.getAlias();
        // The use-register table name is the entity's table alias with UseReg appended; for
        // example, an alias t_x gives t_xUseReg.
        String dataTableUseName = dataTableName + "UseReg";
        // Rows whose use org equals the creating org are excluded from both the query and the
        // delete, so the main org's own registration is kept.
        StringBuilder assignSql = new StringBuilder("SELECT FUSEORGID FROM ");
        assignSql.append(dataTableUseName);
        assignSql.append(" WHERE FDATAID = ");
        assignSql.append(pkid);
        // 过滤主组织分配数据
        assignSql.append(" AND FCREATEORGID <> FUSEORGID");
        String dbRouteKey = billEntityType.getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        // The org ids are read before the delete because refreshBaseDataUseRange needs to know
        // which orgs lost access; querying after the delete would return nothing.
        List<Long> useOrgIdList = DB.query(dbRoute, assignSql.toString(), new ResultSetHandler<List<Long>>() {

            @Override
            public List<Long> handle(ResultSet resultSet) throws SQLException {
                List<Long> useOrgIdList = new ArrayList<>();
                while (resultSet.next()) {
                    Long orgId = resultSet.getLong("FUSEORGID");
                    useOrgIdList.add(orgId);
                }
                return useOrgIdList;
            }
        });

        // 删除查询到的数据
        StringBuilder delAssignSql = new StringBuilder("DELETE FROM ");
        delAssignSql.append(dataTableUseName);
        delAssignSql.append(" WHERE FDATAID = ");
        delAssignSql.append(pkid);
        // 过滤主组织分配数据
        delAssignSql.append(" AND FCREATEORGID <> FUSEORGID");
        // After the delete, the use range of the affected orgs is refreshed so that the platform
        // reflects the removed assignments.
        DB.execute(dbRoute, delAssignSql.toString());

        // 刷新基础数据使用范围
        BaseDataServiceHelper.refreshBaseDataUseRange(billEntityType.getName(), useOrgIdList);
    }

    /**
     * 获取使用组织信息
     *
     * @param dyo 知识领域
     * @return 调用服务时使用的领域使用组织信息，Map的key为组织ID，value为组织名称
     */
    private Map<Long, String > getUseOrgInfo(DynamicObject dyo) {
        // Looks up names in bos_org for the ids in usessc; ids with no matching org are left out
        // of the map, and each name is turned into text by concatenation.
        List<Long> useOrgIds = getSscIdList(dyo);
        Map<Long, String> result = new HashMap<>(useOrgIds.size());
        DynamicObjectCollection dyos = QueryServiceHelper.query("bos_org", "id, name",
                new QFilter[]{ new QFilter("id", QCP.in, useOrgIds)});
        if (!dyos.isEmpty()) {
            for (DynamicObject org : dyos) {
                Long orgId = org.getLong("id");
                String orgName = org.get("name") + "";
                result.put(orgId, orgName);
            }
        }
        return result;
    }

    /**
     * 获取使用角色信息
     *
     * @param dyo 知识领域
     * @return 调用服务时使用的领域使用角色信息，Map的key为角色id，value为角色name
     */
    private Map<String, String> getUseRoleInfo(DynamicObject dyo) {
        Map<String, String> useRoleInfoMap = new HashMap<>(4);
        // Role ids are strings here. Names are read from perm_role, and ids without a matching
        // role are left out of the map.
        List<String> roleIds = getRoleIdList(dyo);
        DynamicObjectCollection dyos = QueryServiceHelper.query("perm_role", "id, name",
                new QFilter[]{
                        new QFilter("id", QCP.in, roleIds)
                }
                );
        if (!dyos.isEmpty()) {
            for (DynamicObject role : dyos) {
                String roleId = role.getString("id");
                String roleName = role.getString("name");
                useRoleInfoMap.put(roleId, roleName);
            }
        }
        return useRoleInfoMap;
    }

    /**
     * Returns every Long id in usessc, the main org included, unlike assignOrgForSingle, which
     * leaves the main org out.
     */
    private List<Long> getSscIdList(DynamicObject dyo) {
        DynamicObjectCollection assignSsc = dyo.getDynamicObjectCollection(POWERD_ORG);
        List<Long> ids = new ArrayList<>(assignSsc.size());
        for (DynamicObject orgdyo : assignSsc) {
            Object orgid = orgdyo.get("fbasedataid_id");

            if (orgid instanceof Long) {
                ids.add((Long) orgid);
            }
        }
        return ids;
    }

    private List<String> getRoleIdList(DynamicObject dyo) {
        DynamicObjectCollection roles = dyo.getDynamicObjectCollection(POWERD_ROLE);
        List<String> ids = new ArrayList<>(2);
        for (DynamicObject role : roles) {
            Object roleId = role.get("fbasedataid_id");
            // Only String ids are kept; entries with any other value are skipped.
            if (roleId instanceof String) {
                ids.add((String) roleId);
            }
        }
        return ids;
    }
}
