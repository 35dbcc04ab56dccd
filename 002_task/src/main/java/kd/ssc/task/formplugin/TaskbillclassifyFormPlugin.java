/*
 * Edits a task-bill classification, checking it on save and narrowing the F7 pickers for parent
 * and task pool. A new record takes its shared-service center from the "ssccenter" custom
 * parameter. On bar_save it collects the bindbill_new source bills of all task bills under this
 * classification. It then requires that the parent has no task bills of its own and that the
 * parent's bind bills cover that set, and, when the custom task pool is enabled, that the pool's
 * source bills cover it too; disabling the pool clears taskpool. registerListener wires the parent
 * and taskpool pickers and the main toolbar, which is what makes these checks run.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.bos.util.CollectionUtils;
import kd.ssc.task.business.helper.TaskBillClassifyHelper;
import kd.ssc.task.business.helper.TaskQueryListPoolHelper;

/**
 * <p>分类单据界面插件</p>
 *
 */
public class TaskbillclassifyFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parameter must be a decimal id string, because Long.parseLong throws
        // NumberFormatException otherwise; without the parameter the center stays empty.
        String ssccenter=(String)getView().getFormShowParameter().getCustomParam("ssccenter");
        if(ssccenter!=null){
            getModel().setValue("ssccenter",Long.parseLong(ssccenter));
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the save button is checked; every other toolbar item passes through untouched.
        if("bar_save".equals(itemKey)) {
            //当前分类下的所有业务单据来源单据
            DynamicObject sscDo = (DynamicObject) this.getModel().getValue("ssccenter");
            // The center is required because both the task-bill lookup and the parent check are
            // scoped by the center id.
            if(sscDo == null){
                this.getView().showTipNotification("please write the ssccenter first");
                evt.setCancel(true);
                return ;
            }
            Long sscId = sscDo.getLong("id");
            String number = (String) this.getModel().getValue("number");
            Integer level = (Integer) this.getModel().getValue("level");
            // firstLevel is true only when level is exactly 1; a null level gives false.
            boolean firstLevel = Integer.valueOf("1").equals(level);
            DynamicObjectCollection taskBillDos = TaskBillClassifyHelper.getAllDownTaskBillByClassify(sscId, number, firstLevel);
            // The set removes duplicate source bills; when it is empty, every containsAll check
            // below succeeds, so a classification without task bills never fails them.
            Set<String> curSourceBillSet = new HashSet<>(8);
            if(CollectionUtils.isNotEmpty(taskBillDos)){
                for(DynamicObject taskBillDo : taskBillDos){
                    curSourceBillSet.add(taskBillDo.getString("bindbill_new"));
                }
            }
            //上级分类下是否有业务，校验当前分类下所有来源单据是否都包含在上级分类的来源单据中
            DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
            if(parent != null ){
                //校验上级分类下是否有业务单据
                boolean exists = QueryServiceHelper.exists("task_taskbill", new QFilter[]{new QFilter("group", "=", parent.getPkValue())});
                if(exists){
                    String msg = ResManager.loadKDString("您选择的上级分类已存在业务单据，请重新选择。",
                            "TaskbillclassifyFormPlugin_0", "ssc-task-formplugin",
                            new Object[0]);
                    this.getView().showTipNotification(msg);
                    evt.setCancel(true);
                    return ;
                }

                // Example: current source bills {A, B} with parent bills {A} gives outside true
                // and cancels the save, while parent bills {A, B, C} pass.
                boolean outside = checkParentBindBill(sscId, curSourceBillSet, parent);
                if(outside){
                    String msg = ResManager.loadKDString("上级分类的自定义任务池的来源单据，未包含当前业务单据分类下所有业务单据的来源单据。",
                            "TaskbillclassifyFormPlugin_1", "ssc-task-formplugin",
                            new Object[0]);
                    this.getView().showTipNotification(msg);
                    evt.setCancel(true);
                    return ;
                }
            }
            //校验自定义任务池范围
            Boolean enableTaskPool =  (Boolean) getModel().getValue("enabletaskpool");
            if(enableTaskPool){
                DynamicObject taskPoolDo = (DynamicObject)getModel().getValue("taskpool");
                // An enabled pool with no pool selected passes the check.
                if(taskPoolDo != null){
                    Long taskPoolId = taskPoolDo.getLong("id");
                    boolean outside = checkBindBill(curSourceBillSet, taskPoolId);
                    if(outside){
                        String msg = ResManager.loadKDString("自定义任务池的来源单据，未包含分类下所有业务单据的来源单据。",
                                "TaskbillclassifyFormPlugin_2", "ssc-task-formplugin",
                                new Object[0]);
                        this.getView().showTipNotification(msg);
                        evt.setCancel(true);
                        return ;
                    }

                }
            } else {
                // With the pool disabled, any previously chosen pool is cleared and the save goes
                // on.
                this.getModel().setValue("taskpool", null);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit billtype=(BasedataEdit)this.getControl("parent");
        // Both pickers share beforeF7Select, which tells them apart by control key.
        billtype.addBeforeF7SelectListener(this);
        BasedataEdit taskPool= (BasedataEdit)this.getControl("taskpool");
        taskPool.addBeforeF7SelectListener(this);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit edit = (BasedataEdit) e.getSource();
        String key = edit.getKey();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        // This live filter list is changed in place by the taskpool branch to restrict the picker.
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        if ("parent".equals(key)){
           Long ssccenterId=(Long)this.getModel().getValue("ssccenter_id");
            if(ssccenterId!=null){
                ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
                ListFilterParameter listFilterParameter =listShowParameter.getListFilterParameter();
                // The same center filter goes on both the list and its tree, so tree navigation
                // also shows only this center's classifications.
                listFilterParameter.setFilter(new QFilter("ssccenter", "=",ssccenterId));
                TreeFilterParameter treeFilterParameter = listShowParameter.getTreeFilterParameter();
                treeFilterParameter.setQFilters(Collections.singletonList(new QFilter("ssccenter", "=",ssccenterId)));
            }else {
               this.getView().showTipNotification("please write the ssccenter first");
               // Cancelling stops the picker from opening until a center is chosen.
               e.setCancel(true);
            }
        } else if("taskpool".equals(key)){
            Long id = (Long)this.getModel().getValue("id");
            // An unsaved record (id null or 0) gets no restriction, so any pool can be picked.
            if(id == null || id == 0L){
                return ;
            }
            //当前分类下的所有业务单据来源单据
            Long sscId = ((DynamicObject) this.getModel().getValue("ssccenter")).getLong("id");
            String number = (String) this.getModel().getValue("number");
            Integer level = (Integer) this.getModel().getValue("level");
            boolean firstLevel = Integer.valueOf("1").equals(level);
            DynamicObjectCollection taskBillDos = TaskBillClassifyHelper.getAllDownTaskBillByClassify(sscId, number, firstLevel);

            // With no task bills under the classification, the pool list is left unrestricted.
            if(CollectionUtils.isNotEmpty(taskBillDos)) {
                List<String> sourceBillList = new ArrayList<>(8);
                for (DynamicObject taskBillDo : taskBillDos) {
                    sourceBillList.add(taskBillDo.getString("bindbill_new"));
                }
                //自定义任务池的业务单据范围必须包含分类下所有业务单据的来源单据
                List<Long> pkIdList = TaskQueryListPoolHelper.getByIncludeAllBindBill(sourceBillList);
                if (CollectionUtils.isEmpty(pkIdList)) {
                    // When no pool covers every source bill, an id = -1 filter is added instead of
                    // leaving the list unrestricted.
                    qFilters.add(new QFilter("id", "=", -1L));
                } else {
                    qFilters.add(new QFilter("id", "in", pkIdList));
                }
            }
        }
    }

    /**
     * 校验上级分类的来源单据是否包含当前分类下所有业务单据的来源单据
     * @param sscId
     * @param curSourceBillSet 当前分类下所有业务的来源单据
     * @param parent
     * @return true : 来源单据不完全包含
     */
    private boolean checkParentBindBill(Long sscId, Set<String> curSourceBillSet, DynamicObject parent) {
        boolean outside = false;
        if(parent != null){
            String parentLongNumber = parent.getString("longnumber");
            // The center id and the parent's longnumber go to the helper, and the list it returns
            // is the set that must contain every current source bill.
            List<String> parentBindBillList = TaskBillClassifyHelper.getAllUpBindBillByClassify(sscId, parentLongNumber);
            // A null or empty parent list skips the check and returns false, so the save is
            // allowed.
            if(CollectionUtils.isNotEmpty(parentBindBillList)){
                //全包含返回false, 不全包含返回true
                Set<String> set = new HashSet<>(parentBindBillList);
                if(!set.containsAll(curSourceBillSet)){
                    outside = true;
                }
            }
        }
        return outside;
    }

    /**
     * 校验当前任务池是否包含当前分类下所有业务单据的来源单据
     * @param curSourceBillSet 当前分类下所有业务的来源单据
     * @param taskPoolId 当前任务池
     * @return true : 来源单据不完全包含
     */
    private boolean checkBindBill(Set<String> curSourceBillSet, Long taskPoolId) {
        boolean outside = false;
        if(taskPoolId != null){
            List<String> bindBillList = TaskQueryListPoolHelper.getSourceBillListById(taskPoolId);
            // A pool with no source bills returns false, which means it is not treated as outside.
            if(CollectionUtils.isNotEmpty(bindBillList)){
                //全包含返回false, 不全包含返回true
                Set<String> set = new HashSet<>(bindBillList);
                if(!set.containsAll(curSourceBillSet)){
                    outside = true;
                }
            }
        }
        return outside;
    }

}
