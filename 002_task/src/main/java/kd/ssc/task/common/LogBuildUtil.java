package kd.ssc.task.common;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.log.api.OpLogAppInfo;

/**
 * 操作日志构建
 */
public class LogBuildUtil {

    /**
     * @param view     当前页面
     * @param bizAppId 应用ID，为空时取当前页面的应用
     * @param bizObjId 业务对象（表单标识）
     * @param opKey    操作标识
     * @param opName   操作名称
     * @param opDes    操作描述，%n$s由args依次填入
     * @param args     描述参数
     */
    public static OpLogAppInfo buildLogInfo(IFormView view, String bizAppId, String bizObjId, String opKey,
            MultiLangEnumBridge opName, MultiLangEnumBridge opDes, String... args) {
        OpLogAppInfo opLogAppInfo = new OpLogAppInfo();
        // Only a null bizAppId falls back to the page's app, and view must be non-null in that
        // case. An empty bizAppId is kept as it is.
        opLogAppInfo.setBizAppID(bizAppId == null ? view.getFormShowParameter().getAppId() : bizAppId);
        opLogAppInfo.setBizObjID(bizObjId);
        opLogAppInfo.setOpName(opKey, opName);
        opLogAppInfo.setOpDesc(opDes, args);
        return opLogAppInfo;
    }
}
