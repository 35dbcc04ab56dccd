/*
 * Checks the code rule table for a rule that is bound to the entity by its number and enabled with
 * the value "1"; one match is enough.
 */
package kd.ssc.task.formplugin.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 绩效界面插件的公共方法。
 */
public class AchieveUtil {

    /**
     * 实体是否配置了启用的编码规则。
     *
     * @param entityNumber 实体标识
     * @return 已配置且启用时为 true
     */
    public static boolean codeRule(String entityNumber) {
        QFilter filter = new QFilter("bizobjectid.number", "=", entityNumber);
        filter.and(new QFilter("enable", "=", "1"));
        return QueryServiceHelper.exists("bos_coderule", new QFilter[]{filter});
    }
}
