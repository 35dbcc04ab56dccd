// Stand-in for the host platform's class: numbering rules; here every entity numbers its new objects 001, 002 ... within a run.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;

public class CodeRuleServiceHelper {
    private static final Map<String, Integer> NEXT = new HashMap<>();
    private static Object run;

    public static CodeRuleInfo getCodeRule(String entityId, DynamicObject dataInfo, String orgId) {
        return new CodeRuleInfo(entityId);
    }

    /** The next number of the entity in the scenario now running, by its rule. */
    public static String getNumber(String entityId, DynamicObject dataInfo, String orgId) {
        return getNumber(getCodeRule(entityId, dataInfo, orgId), dataInfo);
    }

    /** The next number of the rule's entity in the scenario now running: 001, 002 ... */
    public static synchronized String getNumber(CodeRuleInfo codeRule, DynamicObject dataInfo) {
        if (run != Host.scenario()) {
            run = Host.scenario();
            NEXT.clear();
        }
        return String.format("%03d", NEXT.merge(codeRule.getEntityId(), 1, Integer::sum));
    }
}
