/*
 * After the upgrade SQL runs, two texts are copied into rows where they are blank. First each rule
 * plugin's description goes into its default-locale language row, then each smart model's
 * default-locale language name goes into its main row. The default locale is read once and shared
 * by both steps, which run in order inside one try block, so a failure in either turns the result
 * into a failure carrying the stack trace. Both steps read first and write a batch only when
 * something was found.
 */
package kd.ssc.task.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.mulilang.GLDataServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 升级类型：事后
 * 升级内容：
 * 1.将t_tk_matchruleplugin的fmark写入默认语言下fmark为空的t_tk_matchruleplugin_l(描述-fmark)
 * 2.用默认语言的多语言名称补全t_tk_smartmodelinit中为空的fname
 */
public class TaskMatchRulePluginFieldUpgradeServiceImpl implements IUpgradeService {


    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            final String defaultLocaleId = GLDataServiceHelper.getDefaultLocaleId();
            SqlBuilder sql = new SqlBuilder();
            // Only plugins with a non-blank description are read; both '' and ' ' count as blank.
            sql.append(" select fid,fmark from  t_tk_matchruleplugin where fmark !=' ' and fmark !='' ");
            List<Object[]> upParams = new ArrayList<>(32);
            try(final DataSet dataSet = DB.queryDataSet("TaskMatchRulePluginField", DBRoute.of("ssc"), sql)){
                for (final Row row : dataSet) {
                    String mark = row.getString("fmark");
                    long id = row.getLong("fid");
                    // Parameter order matches the update below: text, plugin id, locale.
                    upParams.add(new Object[]{mark,id,defaultLocaleId});
                }
            }

            if(!upParams.isEmpty()){
                // The blank check on the language row keeps any description already present, and a
                // plugin with no default-locale row updates nothing.
                DB.executeBatch(DBRoute.of("ssc")," update t_tk_matchruleplugin_l set fmark =? where fid=? and flocaleid =? and (fmark  = '' or fmark = ' ')",upParams);
            }
            
            // Runs only after the description step finished without an exception.
            smartModelInitNameUpgrade(defaultLocaleId);
            
            result.setSuccess(true);
            result.setLog(ResManager.loadKDString("“任务分配规则插件”的“说明”字段数据升级完成。", "TaskMatchRulePluginFieldUpgradeServiceImpl_0",
                    "ssc-task-upgradeservice", new Object[0]));
        } catch (Exception e) {
            result.setSuccess(false);
            result.setLog(ResManager.loadKDString("“任务分配规则插件”的“说明”字段数据升级失败。", "TaskMatchRulePluginFieldUpgradeServiceImpl_1",
                    "ssc-task-upgradeservice", new Object[0]));
            result.setErrorInfo(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }

    private void smartModelInitNameUpgrade(String defaultLocaleId) {
        SqlBuilder smartModelInitSql = new SqlBuilder();
        // The join pairs each model whose main name is blank with its language rows that have a
        // non-blank name; the next clause narrows these to the default locale.
        smartModelInitSql.append("select a.fid,b.fname from t_tk_smartmodelinit a inner join t_tk_smartmodelinit_l b on a.fid = b.fid where (a.fname = '' or a.fname = ' ') and b.fname !=' ' and b.fname !='' ");
        smartModelInitSql.append("and b.flocaleid = ? " , new Object[]{defaultLocaleId});
        
        List<Object[]> upParams = new ArrayList<>(32);
        try(final DataSet dataSet = DB.queryDataSet("SmartModelInitNameUpgradeQuery", DBRoute.of("ssc"), smartModelInitSql)){
            for (final Row row : dataSet) {
                String name = row.getString("fname");
                long id = row.getLong("fid");
                upParams.add(new Object[]{name,id});
            }
        }
        
        if(!upParams.isEmpty()){
            // Only the main table is written; the language rows stay as they are.
            DB.executeBatch(DBRoute.of("ssc"),"update t_tk_smartmodelinit set fname = ? where fid = ?",upParams);
        }
        
    }
}
