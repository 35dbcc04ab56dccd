package kd.ssc.task.formplugin.quality;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 质检暂挂/取消暂挂列表插件，已废弃
 */
@Deprecated
public class QualityApprovalPendingListPlugin extends AbstractListPlugin {

}
