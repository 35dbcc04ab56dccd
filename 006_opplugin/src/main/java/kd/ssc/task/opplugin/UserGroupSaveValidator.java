/*
 * Validates a user group before save. CommonValidateUtil checks that the group name is present and
 * unique within the organization in orgfield. The member entry must not name any user twice and
 * must have at least one enabled member. Where the team leader feature is on for the creating
 * organization, the entry must also mark at least one leader. Name problems and member problems
 * are reported as two separate messages.
 */
package kd.ssc.task.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.opplugin.util.AbstractValidatorOWR;
import kd.ssc.task.util.CommonValidateUtil;

public class UserGroupSaveValidator extends AbstractValidatorOWR {

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        this.setEntityKey("task_usergroup");
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            StringBuffer errorMsg = new StringBuffer();

            //用户组ID
            Long id = dataEntity.getBillPkId() == null ? 0 : Long.parseLong(dataEntity.getBillPkId().toString());
            //名称
            String name = dataEntity.getValue("name") == null ? null : dataEntity.getValue("name").toString();
            //编码
            String number = dataEntity.getValue("number") == null ? null : dataEntity.getValue("number").toString();
            DynamicObject ssccenterDynObj = ((DynamicObject) dataEntity.getValue("orgfield"));
            // A missing organization is passed as 0.
            Long orgfield = ssccenterDynObj == null ? 0 : ssccenterDynObj.getLong("id");

            CommonValidateUtil.validatePropertyIfExisted(dataEntity, "task_usergroup", id,
                    "name", name, "orgfield", orgfield,
                    ResManager.loadKDString("名称不能为空；", "UserGroupSaveValidator_2", "ssc-task-opplugin", new Object[]{})+"\n",
                    ResManager.loadKDString("此名称已经存在；", "UserGroupSaveValidator_3", "ssc-task-opplugin", new Object[]{})+"\n",
                    errorMsg);
            // The trailing newline is removed before the text is passed to replaceEnding.
            if (errorMsg.length() > 0) {
                errorMsg.deleteCharAt(errorMsg.length() - 1);
                this.addMessage(dataEntity, CommonValidateUtil.replaceEnding(errorMsg.toString()), ErrorLevel.Error);
            }
            // The member checks run whether or not the name checks failed.
            userValidate(dataEntity);
        }

    }


    /**
     * 用户分录内进行校验
     * 1.至少要有一条数据
     * 2.启用组长时要有一个标记为组长
     * 3.要有一个标记为启用
     * 4.用户不能重复
     */
    private void userValidate(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection dynObjs = (DynamicObjectCollection) dataEntity.getObjectByName("entryentity");
        StringBuilder sb = new StringBuilder();
        //{userId : 重复次数}
        Map<Long, Integer> dupIdMap = new HashMap<>();
        //{userId : userName}
        Map<Long, String> userIDNameMap = new HashMap<>();
        int entrySize = dynObjs.size();
        Set<Integer> teamLeader = new HashSet<>(8);
        for (int i = 0; i < entrySize; i++) {
            DynamicObject dynObj = dynObjs.get(i);
            if (dynObj.getBoolean("teamleader")) {
                teamLeader.add(i);
            }
            Object userNum = dynObj.get("userfield");
            if (userNum != null) {
                Long userID = ((DynamicObject) userNum).getLong("id");
                String userName = ((DynamicObject) userNum).getString("name");
                // The first time a user appears, the count is 0, and each repeat adds 1, so the
                // count holds the number of extra copies: a user in three rows gives 2. Rows
                // without a user are skipped.
                Integer dupCount = dupIdMap.get(userID);
                if (dupCount != null) {
                    dupCount += 1;
                    dupIdMap.put(userID, dupCount);
                }else {
                    dupIdMap.put(userID,0);
                    userIDNameMap.put(userID,userName);
                }
            }
        }
        //是否启用组长校验
        DynamicObject createOrg = (DynamicObject) dataEntity.getValue("createorg");
        // createorg must be set, because its primary key decides whether team leaders are
        // required.
        boolean openTeamleader = TeamLeaderApi.isOpenTeamleader(String.valueOf(createOrg.getPkValue()));

        // The leader message needs at least one row; an empty entry is reported by the enabled
        // member check instead.
        if (entrySize > 0 && teamLeader.size() == 0 && openTeamleader) {
            sb.append(ResManager.loadKDString("请指定至少一名成员为组长。", "UserGroupSaveValidator_8", "ssc-task-opplugin", new Object[]{}));
        }

        Iterator<Map.Entry<Long, Integer>> iterator = dupIdMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Integer> entry = iterator.next();
            int dupNumber = entry.getValue();
            String dupName = userIDNameMap.get(entry.getKey());
            // Only users with a count above 0 are reported, together with the number of extra
            // rows.
            if (dupNumber > 0) {
               sb.append(String.format(ResManager.loadKDString("用户：%1$s，已重复，重复数量：%2$s", "UserGroupSaveValidator_4", "ssc-task-opplugin", new Object[]{}), dupName,
                       dupNumber));
            }
        }
        int abortCount = 0;
        for (DynamicObject entry : dynObjs) {
            if(!((Boolean) entry.get("usestatus"))){
                abortCount += 1;
            }
        }
        // Fires when there are no rows or when every row has usestatus false.
        if (entrySize == 0 || entrySize == abortCount) {
            sb.append(ResManager.loadKDString("请至少启用一名用户组成员。", "UserGroupSaveValidator_10", "ssc-task-opplugin", new Object[]{}));
        }
        // All member problems are joined into one message with no separator between them.
        if (sb.length() > 0) {
            this.addMessage(dataEntity, sb.toString());
        }
    }
}
