package kd.ssc.task.formplugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.ssc.task.formplugin.util.VoucherUtil;
import kd.ssc.task.image.SscImageServiceUtil;

/**
 * 任务管理/共享任务维护
 *
 */
public class TaskAdministrateListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {

    /**
     * 菜单位置的功能监听
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base handler runs first for every item, including keys this switch does not handle.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The selection is read once from the "billlistap" list before dispatching. Branches that
        // ignore it still pay for this call.
        ListSelectedRowCollection selectedRows = ((BillList) getControl("billlistap")).getSelectedRows();
        // The form id picks the denial message. Only "task_administrate" and
        // "task_administratemain" get one, so on any other form a denied action does nothing
        // visible.
        String id = getView().getFormShowParameter().getFormId();
        // Switching on a String throws NullPointerException if the item key is null.
        switch (itemKey) {
            case "admin_viewphoto":
                // This branch reads row 0 without its own size check, so it goes on only when
                // showTips returns false. The same guard comes before every single-row action:
                // flow chart, state tracking, allocation query, maintenance and invoice
                // recognition.
                if (SscImageServiceUtil.showTips(selectedRows, getView())) {
                    return;
                } else {
                    // Permission is checked against both the item key and the form id, so one item
                    // can be allowed on one form and denied on the other.
                    if (permission(itemKey, id)) {
                        viewPhoto(Long.valueOf(selectedRows.get(0).getPrimaryKeyValue() + ""));
                    } else {
                        if ("task_administrate".equals(id)) {
                            getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“影像”的权限。", "TaskAdministrateListPlugin_55", "ssc-task-formplugin", new Object[0]));
                        } else if ("task_administratemain".equals(id)) {
                            getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“影像”的权限。", "TaskAdministrateListPlugin_63", "ssc-task-formplugin", new Object[0]));
                        }
                    }
                }
                break;
            case "admin_pause":
                // An empty selection stops with a tip before any permission check, so a user
                // without rights sees the selection tip first. Every branch that needs rows shares
                // resource key TaskAdministrateListPlugin_5.
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, id)) {
                    taskPending(selectedRows);
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“暂挂”的权限。", "TaskAdministrateListPlugin_58", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“暂挂”的权限。", "TaskAdministrateListPlugin_64", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_cancelpause":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, id)) {
                    taskUnpending(selectedRows);
                    // Among the row actions, only cancelling a pause reloads the list straight
                    // away in this method.
                    refreshBillList(true);
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“取消暂挂”的权限。", "TaskAdministrateListPlugin_59", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“取消暂挂”的权限。", "TaskAdministrateListPlugin_65", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_redistribution":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, id)) {
                    // Reallocation and staff assignment share selectedDisPerson. The item key is
                    // passed on so that the two can be told apart further down.
                    selectedDisPerson(itemKey, selectedRows);
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“重分配”的权限。", "TaskAdministrateListPlugin_52", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“重分配”的权限。", "TaskAdministrateListPlugin_66", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_assigntask":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, id)) {
                    selectedDisPerson(itemKey, selectedRows);
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“分配人员”的权限。", "TaskAdministrateListPlugin_53", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“分配人员”的权限。", "TaskAdministrateListPlugin_67", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_modifypriority":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, id)) {
                    taskModifypriority(selectedRows);
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“修改优先级”的权限。", "TaskAdministrateListPlugin_60", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“修改优先级”的权限。", "TaskAdministrateListPlugin_68", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_cancleback":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, id)) {
                    cancelBack(selectedRows);
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“取消回收”的权限。", "TaskAdministrateListPlugin_51", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“取消回收”的权限。", "TaskAdministrateListPlugin_69", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_back":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, id)) {
                    // back() takes no rows. The selection check above only stops it from running
                    // when nothing is selected.
                    back();
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“回收任务”的权限。", "TaskAdministrateListPlugin_50", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“回收任务”的权限。", "TaskAdministrateListPlugin_70", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_repulse":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, id)) {
                    // The key handed on here is "bar_repulse", not the menu key "admin_repulse".
                    repulse("bar_repulse", selectedRows);
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“打回”的权限。", "TaskAdministrateListPlugin_49", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“打回”的权限。", "TaskAdministrateListPlugin_71", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_viewflowchart":
                if (SscImageServiceUtil.showTips(selectedRows, getView())) {
                    return;
                } else {
                    if (permission(itemKey, id)) {
                        // The cast needs the primary key to be a Long; any other key type throws
                        // ClassCastException here. The photo and invoice branches instead go
                        // through a string and Long.valueOf, which takes any numeric key but
                        // throws NumberFormatException for a non-numeric one.
                        viewFlowChart((Long) selectedRows.get(0).getPrimaryKeyValue());
                    } else {
                        if ("task_administrate".equals(id)) {
                            getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“流程图”的权限。", "TaskAdministrateListPlugin_54", "ssc-task-formplugin", new Object[0]));
                        } else if ("task_administratemain".equals(id)) {
                            getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“流程图”的权限。", "TaskAdministrateListPlugin_72", "ssc-task-formplugin", new Object[0]));
                        }
                    }
                }
                break;
            case "admin_qingviewlist":
                // Quick analysis, export and checking vouchers run without a selection check,
                // because they do not read selectedRows.
                if (permission(itemKey, id)) {
                    qingView();
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“轻分析”的权限。", "TaskAdministrateListPlugin_48", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“轻分析”的权限。", "TaskAdministrateListPlugin_73", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_delete":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, id)) {
                    // Nothing is deleted here. The work waits for the user's answer, which comes
                    // back to this plugin under the "deleteTask" callback id, so that id must
                    // match the handler that does the deletion.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deleteTask", this);
                    String strDeleteConfirmTip = ResManager.loadKDString("删除当前记录后将无法恢复，请确认是否删除？", "TaskAdministrateListPlugin_14", "ssc-task-formplugin", new Object[0]);
                    getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBacks);
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“删除任务”的权限。", "TaskAdministrateListPlugin_47", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“删除任务”的权限。", "TaskAdministrateListPlugin_74", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_statetracker":
                if (SscImageServiceUtil.showTips(selectedRows, getView())) {
                    return;
                } else {
                    if (permission(itemKey, id)) {
                        statetracker(selectedRows);
                    } else {
                        if ("task_administrate".equals(id)) {
                            getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“状态跟踪”的权限。", "TaskAdministrateListPlugin_61", "ssc-task-formplugin", new Object[0]));
                        } else if ("task_administratemain".equals(id)) {
                            getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“状态跟踪”的权限。", "TaskAdministrateListPlugin_75", "ssc-task-formplugin", new Object[0]));
                        }
                    }
                }
                break;
            case "admin_exportexcel":
                //导出列表筛选字段
                if (permission(itemKey, id)) {
                    // The export goes through the form operation rather than code in this class,
                    // so that operation has to exist on the list form.
                    this.getView().invokeOperation("exportlistbyselectfields");
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“导出”的权限。", "TaskAdministrateListPlugin_62", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“导出”的权限。", "TaskAdministrateListPlugin_76", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_disrulequery":
                if (SscImageServiceUtil.showTips(selectedRows, getView())) {
                    return;
                } else {
                    if (permission(itemKey, id)) {
                        openDisRuleQueryf7(selectedRows.get(0).getPrimaryKeyValue() + "");
                    } else {
                        if ("task_administrate".equals(id)) {
                            getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“分配查询”的权限。", "TaskAdministrateListPlugin_56", "ssc-task-formplugin", new Object[0]));
                        } else if ("task_administratemain".equals(id)) {
                            getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“分配查询”的权限。", "TaskAdministrateListPlugin_77", "ssc-task-formplugin", new Object[0]));
                        }
                    }
                }
                break;
            // Refresh is the only action with no permission check.
            case "refresh":
                refreshBillList(true);
                break;
            case "maintenance":
                if (SscImageServiceUtil.showTips(selectedRows, getView())) {
                    return;
                } else {
                    if (permission(itemKey, id)) {
                        // Maintenance works on the first selected row only. Other selected rows
                        // are ignored.
                        maintenance((Long) selectedRows.get(0).getPrimaryKeyValue());
                    } else {
                        // The maintenance denial always names 共享任务维护, whatever the form id is.
                        // Invoice recognition and removing the mutex cache do the same, and
                        // checking vouchers always names 任务管理.
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“维护”的权限。", "TaskAdministrateListPlugin_78", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "identifyinginvoice":
                if (SscImageServiceUtil.showTips(selectedRows, getView())) {
                    return;
                } else {
                    if (permission(itemKey, id)) {
                        identifyingInvoice(Long.valueOf(selectedRows.get(0).getPrimaryKeyValue() + ""));
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“发票识别”的权限。", "TaskAdministrateListPlugin_79", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "removemutexcache":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                // This branch returns early on denial instead of using if/else, so the
                // confirmation below is reached only with rows selected and permission granted.
                if (!permission(itemKey, id)) {
                    getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“删除互斥缓存”的权限。", "TaskAdministrateListPlugin_88", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                // As with delete, the cache is only cleared from the "removemutexcache"
                // confirmation callback after OK. The callback id is the same string as the item
                // key.
                ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("removemutexcache", this);
                String strDeleteConfirmTip = ResManager.loadKDString("删除当前缓存后，可能会影响审批操作，确认要删除吗？", "TaskAdministrateListPlugin_89", "ssc-task-formplugin", new Object[0]);
                getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBack);
                break;
            case "admin_checkvoucher":
                if (permission(itemKey, id)) {
                    // Checking vouchers passes only the view. Unlike the other row actions, no
                    // selection is read or checked in this branch.
                    VoucherUtil.checkVoucher(this.getView());
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“查看凭证”的权限。", "TaskAdministrateListPlugin_95", "ssc-task-formplugin", new Object[0]));
                }
                break;
            case "recalctime":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, id)) {
                    recalcTime(selectedRows);
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“重算剩余时间”的权限。", "TaskAdministrateListPlugin_97", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“重算剩余时间”的权限。", "TaskAdministrateListPlugin_98", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            // Any other item key only gets the base handling from super.itemClick.
            default:
        }
    }
}
