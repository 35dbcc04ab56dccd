/*
 * Runs before the upgrade's SQL and sends one system notice to the users of the "ssc" and "som"
 * apps, telling them where the shared-service apps are now found. The two user sets are merged,
 * copied into the message's recipient list, and the message is configured and sent. It then
 * reports success.
 */
package kd.ssc.task.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * @Description 财务云迁移到共享服务云升级服务
 **/
public class ChangeCloudNoticeUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(ChangeCloudNoticeUpgradeServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        //获取ssc的所有用户
        Set<Long> sscUserIdList = PermissionServiceHelper.getAppUser("ssc");
        logger.info("ssc的用户："+sscUserIdList);

        //获取som的所有用户
        Set<Long> somUserIdList = PermissionServiceHelper.getAppUser("som");
        logger.info("som的用户："+somUserIdList);

        // Set union means a user of both apps appears once and receives a single notice.
        sscUserIdList.addAll(somUserIdList);

        //创建消息体
        MessageInfo messageInfo = new MessageInfo();

        //设置消息标题
        messageInfo.setMessageTitle(ResManager.getLocaleString("温馨提示", "ChangeCloudNoticeUpgradeServiceImpl_0","ssc-task-upgradeservice"));

        //设置消息内容
        messageInfo.setMessageContent(ResManager.getLocaleString("“共享任务中心”和“共享运营管理”应用已从财务云迁移至共享服务云。如需使用共享相关功能，请按照以下路径查找：共享服务云>财务共享任务中心或共享服务云>财务共享运营管理。", "ChangeCloudNoticeUpgradeServiceImpl_1","ssc-task-upgradeservice"));

        //设置消息接收人
        List<Long> userIdList = new ArrayList<>(sscUserIdList);
        messageInfo.setUserIds(userIdList);

        //设置消息的类别
        messageInfo.setType("notice");

        //设置通知类型：sysnotice（通知）
        messageInfo.setNotifyType("sysnotice");

        //设置系统通知参数
        Map<String,Object> params = new HashMap(2);
        // The display settings sit in a nested map stored under the key "systemNotice" in the
        // message params.
        Map<String,Object> systemNotice = new HashMap(2);
        systemNotice.put("showType",1);
        systemNotice.put("timeOut",60000);
        params.put("systemNotice",systemNotice);
        messageInfo.setParams(params);

        //发送消息
        MessageCenterServiceHelper.sendMessage(messageInfo);

        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }
}
