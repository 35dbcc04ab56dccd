/*
 * Keeps the preset rule-query and pre-distribution-result entities in step with saved distribution
 * rules. When the transaction begins, it loads the stored version of each rule into
 * changeDynamicObjectMap, keyed by id. After the save, both the new and the stored versions go to
 * RuleChange4PreDis.change, so values the save replaced are handed over too. DisRuleSaveValidator
 * is registered for the save.
 */
package kd.ssc.task.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.task.opplugin.util.RuleChange4PreDis;

/**
 *@Description    分配规则保存，同步地预置的规则查询、预分配结果实体的冗余字段
 */
public class DisRuleSavePlugin extends AbstractOperationServicePlugIn {
    /**
     * Filled in beginOperationTransaction and read in afterExecuteOperationTransaction; it belongs
     * to this plugin instance and entries are never removed.
     */
    private Map<Long, DynamicObject> changeDynamicObjectMap;

    public DisRuleSavePlugin() {
        this.changeDynamicObjectMap = new HashMap<>(4);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new DisRuleSaveValidator());
    }

    /**
     * onPreparePropertys:
     *@Description    执行前添加属性
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.add("ssccenter");
        fields.add("tasktype");
        fields.add("entryentity.billtype");
    }



    /**
     * beginOperationTransaction:
     *@Description    事务开始时，将修改前的数据缓存起来，这样才能修改两边的冗余字段
     *
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dyns = e.getDataEntities();
        if (dyns != null && dyns.length > 0) {
            Long[] ids = Arrays.stream(dyns).map((d) -> d.getLong("id")).toArray(Long[]::new);
            // Runs at the start of the transaction, before the save is written, so the loaded
            // objects hold the values stored before this save.
            DynamicObject[] oldDyns = BusinessDataServiceHelper.load(ids, dyns[0].getDynamicObjectType());
            Arrays.stream(oldDyns).forEach((d) -> this.changeDynamicObjectMap.put(d.getLong("id"), d));
        }

    }

    /**
     * afterExecuteOperationTransaction:
     *@Description    操作成功之后，业务处理
     *
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dyns = e.getDataEntities();
        if (dyns != null && dyns.length > 0) {
            // Sized for each new object plus its old one; for example, saving 3 already-stored
            // rules passes 6 objects, with the new versions first.
            List<DynamicObject> changeDynList = new ArrayList<>(dyns.length * 2);
            changeDynList.addAll(Arrays.asList(dyns));

            for (DynamicObject dyo : dyns) {
                Long id = dyo.getLong("id");
                // A rule with no stored version is passed only once, as its new object.
                if (this.changeDynamicObjectMap.containsKey(id)) {
                    changeDynList.add(this.changeDynamicObjectMap.get(id));
                }
            }
            RuleChange4PreDis.change(changeDynList.toArray(new DynamicObject[0]));
        }

    }
}
