// Stand-in for the host platform's class: the business rules an operation of a bill triggers (recorded).
package kd.bos.servicehelper;

import java.util.List;

import standin.Trace;

public class OpBizRuleSetServiceHelper {
    public static void saveOpBizRuleSet(String billNumber, String opBizRuleId, List<String> operations) {
        Trace.record("opBizRule save " + billNumber + " " + opBizRuleId + " " + operations);
    }

    public static void deleteOpBizRuleSet(String billNumber, String opBizRuleId) {
        Trace.record("opBizRule delete " + billNumber + " " + opBizRuleId);
    }

    public static void clearCache() {
    }
}
