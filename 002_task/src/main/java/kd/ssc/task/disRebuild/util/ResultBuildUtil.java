package kd.ssc.task.disRebuild.util;

import com.alibaba.fastjson.JSONObject;

/**
 * Builds the detail of a match result: per rule {"ruleId", "matched", "groups"}, per group of a
 * rule {"groupId", "matched", "message", "users"}, per user of a group {"userId", "message"}.
 * Each getter returns the node, adding it first when it is not there yet.
 */
public class ResultBuildUtil {

    /**
     * Nodes are keyed by id as a string, e.g. rule 12 sits under "12". JSONObject(true) keeps
     * insertion order, so nodes stay in the order they were first touched.
     */
    public static JSONObject getOrDefault_r_detail(JSONObject detail, long ruleId) {
        JSONObject rDetail = detail.getJSONObject(String.valueOf(ruleId));
        if (rDetail == null) {
            rDetail = new JSONObject(true);
            rDetail.put("ruleId", ruleId);
            rDetail.put("groups", new JSONObject(true));
            detail.put(String.valueOf(ruleId), rDetail);
        }
        return rDetail;
    }

    /**
     * The rule node is created as well if it is missing, so callers can go straight to a group or
     * user. "matched" and "message" are not set here.
     */
    public static JSONObject getOrDefault_g_detail(JSONObject detail, long ruleId, long groupId) {
        JSONObject groups = getOrDefault_r_detail(detail, ruleId).getJSONObject("groups");
        JSONObject gDetail = groups.getJSONObject(String.valueOf(groupId));
        if (gDetail == null) {
            gDetail = new JSONObject(true);
            gDetail.put("groupId", groupId);
            gDetail.put("users", new JSONObject(true));
            groups.put(String.valueOf(groupId), gDetail);
        }
        return gDetail;
    }

    /**
     * Creates the rule and group nodes on the way down when they are absent.
     */
    public static JSONObject getOrDefault_u_detail(JSONObject detail, long ruleId, long groupId, long userId) {
        JSONObject users = getOrDefault_g_detail(detail, ruleId, groupId).getJSONObject("users");
        JSONObject uDetail = users.getJSONObject(String.valueOf(userId));
        if (uDetail == null) {
            uDetail = new JSONObject(true);
            uDetail.put("userId", userId);
            users.put(String.valueOf(userId), uDetail);
        }
        return uDetail;
    }
}
