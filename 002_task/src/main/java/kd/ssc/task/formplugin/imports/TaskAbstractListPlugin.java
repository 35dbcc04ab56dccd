/*
 * Before any operation whose key starts with "import", looks up the number of the sharing center
 * held in the page cache under sscid. It then puts that number in the distributed cache as
 * sscNumber. Other operations pass through unchanged after the parent handler runs.
 */
package kd.ssc.task.formplugin.imports;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.cache.SscDistributeCache;

/**
 * 可引入数据的任务列表：引入前把当前共享中心（页面缓存sscid）的编码放入分布式缓存sscNumber，
 * 引入插件据此校验并设置引入数据的共享中心
 */
public abstract class TaskAbstractListPlugin extends AbstractListPlugin {

    private static final String CACHE_KEY_SSC = "sscid";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = ((FormOperate) args.getSource()).getOperateKey();
        if (opKey == null || !opKey.startsWith("import")) {
            return;
        }
        String sscId = getPageCache().get(CACHE_KEY_SSC);
        // With no center in the page cache, or no matching org row, nothing is written, so any
        // earlier sscNumber value is not replaced.
        if (sscId == null) {
            return;
        }
        DynamicObject ssc = QueryServiceHelper.queryOne("bos_org", "number",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(sscId))});
        if (ssc != null) {
            SscDistributeCache.put("sscNumber", ssc.getString("number"));
        }
    }
}
