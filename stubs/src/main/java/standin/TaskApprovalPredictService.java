// Stand-in for the AI prediction service of another application (aipredict ITaskApprovalPredictService), which the
// host reaches by microservice: it predicts a task's audit result from the finished tasks of the same bill type in
// the store's task_taskhistory (state "3" passed, else not) and answers as that service does: predictpass,
// similartask, breakrule, withdrawal, operation, factors, suggestdetail. With no such history it has no prediction.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class TaskApprovalPredictService {

    public String predict(long taskId, String billId) {
        JSONObject result = new JSONObject(true);
        DynamicObject task = Store.byId("task_task", taskId);
        Object billType = task == null ? null : id(task.get("billtype"));
        List<DynamicObject> history = new ArrayList<>();
        for (DynamicObject row : Store.rows("task_taskhistory")) {
            if (billType != null && Objects.equals(String.valueOf(billType), String.valueOf(id(row.get("billtype"))))) {
                history.add(row);
            }
        }
        if (history.isEmpty()) {
            return result.toJSONString();
        }
        history.sort(Comparator.comparing((DynamicObject r) -> Long.parseLong(String.valueOf(r.getPkValue()))).reversed());
        int passed = 0;
        List<String> similar = new ArrayList<>();
        List<String> breakRule = new ArrayList<>();
        List<String> withdrawal = new ArrayList<>();
        List<String> operation = new ArrayList<>();
        for (DynamicObject row : history) {
            boolean pass = "3".equals(row.getString("state"));
            passed += pass ? 1 : 0;
            if (similar.size() < 3) {
                similar.add(String.valueOf(row.getPkValue()));
            }
            addOnce(pass ? breakRule : withdrawal, pass ? row.get("subscorerule") : row.get("withdrawal"));
            if (!pass) {
                addOnce(operation, row.get("decisionitem"));
            }
        }
        BigDecimal rate = new BigDecimal(passed).divide(new BigDecimal(history.size()), 4, RoundingMode.HALF_UP);
        boolean predictPass = passed * 2 >= history.size();
        result.put("predictpass", predictPass ? "1" : "0");
        result.put("similartask", similar);
        result.put("breakrule", predictPass ? breakRule : new ArrayList<>());
        result.put("withdrawal", predictPass ? new ArrayList<>() : withdrawal);
        result.put("operation", predictPass ? new ArrayList<>() : operation);
        JSONObject factor = new JSONObject(true);
        factor.put("field", "fbilltypeid");
        factor.put("rate", predictPass ? rate : BigDecimal.ONE.subtract(rate));
        List<JSONObject> factors = new ArrayList<>();
        factors.add(factor);
        result.put("factors", factors);
        result.put("suggestdetail", history.size() + " similar tasks, " + passed + " passed");
        return result.toJSONString();
    }

    private static void addOnce(List<String> list, Object value) {
        Object v = id(value);
        if (v != null && !"".equals(v.toString()) && !list.contains(v.toString())) {
            list.add(v.toString());
        }
    }

    private static Object id(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
