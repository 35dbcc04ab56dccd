/*
 * List plugin that confines a task list to one shared center and to the pool its action picks. It
 * then narrows the list with whatever the opening page put in the custom params. The view, center
 * and action are fixed at construction and read when the list asks for its filter.
 */
package kd.ssc.task.formplugin.taskpool;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.formplugin.taskpool.baseclass.Action;

import org.apache.commons.lang3.StringUtils;

/**
 * 共享中心的全部任务：按处理环节及页面参数过滤任务列表
 */
public class AllTask extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(AllTask.class);

    private final long sscId;

    private final Action action;

    /**
     * The view is set here because setFilter reads the show parameters from it.
     */
    public AllTask(IFormView view, long sscId, Action action) {
        this.setView(view);
        this.sscId = sscId;
        this.action = action;
    }

    /**
     * The center's tasks of the action's pool (done: completed, else processing), narrowed by the
     * params the opener passed: bill type (else bill classifies), task type(s), orgs and a
     * serialized filter.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        qFilters.add(new QFilter("sscid", "=", Long.valueOf(sscId)));
        // Only a DoneAction picks the completed pool; any other action, null included, picks
        // processing.
        String poolType = action instanceof DoneAction ? TaskPoolTypeEnum.COMPLETE.getValue()
                : TaskPoolTypeEnum.PROCESSING.getValue();
        qFilters.add(new QFilter("pooltype", "=", poolType));

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object billType = customParams.get("showbilltype");
        Object billClassIds = customParams.get("showbillclassid");
        // A positive bill type wins, and the bill classes are then ignored. "0" or a negative type
        // falls back to the classes, and a non-numeric value throws NumberFormatException.
        if (billType != null && Long.parseLong(billType.toString()) > 0L) {
            qFilters.add(new QFilter("billtype", "=", Long.valueOf(billType.toString())));
        } else if (billClassIds != null) {
            qFilters.add(new QFilter("billtype.group", "in", billClassIds));
        }
        // When both a single task type and a list are given, both filters are added, so a task
        // must meet each one.
        if (customParams.get("showtasktypeid") != null) {
            qFilters.add(new QFilter("tasktypeid", "=", customParams.get("showtasktypeid")));
        }
        if (customParams.get("showtasktypes") != null) {
            qFilters.add(new QFilter("tasktypeid", "in", customParams.get("showtasktypes")));
        }
        if (customParams.get("showorg") != null) {
            qFilters.add(new QFilter("orgid", "in", customParams.get("showorg")));
        }
        Object qfilter = customParams.get("qfilter");
        if (qfilter != null && StringUtils.isNotBlank(qfilter.toString())) {
            qFilters.add(QFilter.fromSerializedString(qfilter.toString()));
        }
        log.info("AllTask.setFilter : sscId = {}, poolType = {}", sscId, poolType);
    }
}
