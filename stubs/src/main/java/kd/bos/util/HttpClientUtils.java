// Stand-in for the host platform's HTTP client. Nothing goes on the wire: the post is recorded, and the server at the URL
// is stood in by an answer that is the posted JSON object with its "id" (a new id from the data store where it has none).
package kd.bos.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Store;
import standin.Trace;

public class HttpClientUtils {
    public static String postjson(String url, Map<String, String> header, String json) {
        Trace.record("http post " + url + " " + json);
        JSONObject answer = JSON.parseObject(json);
        if (answer.get("id") == null) {
            answer.put("id", Store.newId());
        }
        return answer.toJSONString();
    }
}
