// Stand-in for the outside satisfaction-survey platform: a small HTTP server on this machine serving just the calls the project makes.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Started by a scenario that names it under "servers"; serves from the scenario's "survey":
 * {platformcode, aeskey (the platform's key), orgs: [{org_id, secret_key, aes_key, projects: [...], links: {survey_id: link}}],
 * tenants: [{instance_id, org_id, ...}]}. Its address becomes the survey address setting (satisfiedmanageurl).
 * Each request is recorded as "http METHOD path".
 */
public final class SurveyPlatform {
    private static HttpServer server;
    private static JSONObject survey;

    private SurveyPlatform() {
    }

    public static synchronized void start(JSONObject scenario) throws IOException {
        stop();
        survey = scenario.getJSONObject("survey") == null ? new JSONObject() : scenario.getJSONObject("survey");
        // Listens on a free port of the loopback address, not at the outside platform's own
        // address. Start then puts this address in the satisfiedmanageurl setting row, when the
        // Store has one, so the project's calls come here.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", SurveyPlatform::handle);
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        DynamicObject setting = null;
        for (DynamicObject row : Store.rows("standin_appparam")) {
            if ("satisfiedmanageurl".equals(row.getString("name"))) {
                setting = row;
            }
        }
        if (setting != null) {
            setting.set("value", address);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Trace.record("http " + method + " " + uri.getPath());
        String answer;
        try {
            answer = answer(method, uri.getPath(), query(uri.getRawQuery()), body,
                    exchange.getRequestHeaders().getFirst("authorization")).toJSONString();
        } catch (Exception e) {
            answer = "";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject answer(String method, String path, Map<String, String> query, String body, String auth)
            throws Exception {
        String orgPath = "/api/open/v1/organization/" + survey.getString("platformcode");
        if ("POST".equals(method) && "/api/open/v1/auth/platform/".equals(path)) {
            JSONObject request = JSON.parseObject(body);
            JSONObject org = org(request.getString("org_id"));
            if (org == null || !org.getString("secret_key").equals(request.getString("secret_key"))) {
                return result("401", "secret key refused", null, null);
            }
            return result("0", "ok", null, null).fluentPut("data", new JSONObject().fluentPut("access_token", token(org)));
        }
        if ("GET".equals(method) && "/api/open/v1/project/".equals(path)) {
            JSONObject org = authorized(query.get("org_id"), auth);
            if (org == null) {
                return result("401", "token refused", null, null);
            }
            JSONArray projects = org.getJSONArray("projects") == null ? new JSONArray() : org.getJSONArray("projects");
            JSONObject data = new JSONObject().fluentPut("total", projects.size());
            if (query.get("page") != null) {
                int size = Integer.parseInt(query.get("rowsPerPage"));
                int from = (Integer.parseInt(query.get("page")) - 1) * size;
                data.put("rows", new JSONArray(projects.subList(Math.min(from, projects.size()), Math.min(from + size, projects.size()))));
            }
            return result("0", "ok", data, org.getString("aes_key"));
        }
        if ("POST".equals(method) && "/api/open/v1/deliver/third/".equals(path)) {
            JSONObject request = JSON.parseObject(body);
            JSONObject org = authorized(request.getString("org_id"), auth);
            if (org == null) {
                return result("401", "token refused", null, null);
            }
            JSONObject links = org.getJSONObject("links") == null ? new JSONObject() : org.getJSONObject("links");
            JSONArray rows = new JSONArray();
            for (Object surveyId : request.getJSONArray("survey_id")) {
                JSONArray linkRows = new JSONArray();
                if (links.getString(surveyId.toString()) != null) {
                    linkRows.add(new JSONObject().fluentPut("survey_id", surveyId).fluentPut("link", links.getString(surveyId.toString())));
                }
                rows.add(new JSONObject().fluentPut("link_rows", linkRows));
            }
            return result("0", "ok", new JSONObject().fluentPut("rows", rows), org.getString("aes_key"));
        }
        if (orgPath.equals(path)) {
            JSONArray tenants = survey.getJSONArray("tenants");
            if (tenants == null) {
                tenants = new JSONArray();
                survey.put("tenants", tenants);
            }
            String key = survey.getString("aeskey");
            if ("GET".equals(method)) {
                for (Object t : tenants) {
                    if (((JSONObject) t).getString("instance_id").equals(query.get("instance_id"))) {
                        return result("0", "ok", t, key);
                    }
                }
                return result("404", "no such tenant", null, null);
            }
            JSONObject request = JSON.parseObject(decrypt(JSON.parseObject(body).getString("encrypt"), key));
            for (Object t : tenants) {
                JSONObject tenant = (JSONObject) t;
                if (tenant.getString("instance_id").equals(request.getString("instance_id"))) {
                    if ("POST".equals(method)) {
                        return result("204", "tenant exists", null, null);
                    }
                    tenant.put("mobile", request.getString("mobile"));
                    tenant.put("email", request.getString("email"));
                    return result("0", "ok", tenant, key);
                }
            }
            if ("PUT".equals(method)) {
                return result("404", "no such tenant", null, null);
            }
            int n = tenants.size() + 1;
            // A new tenant gets ids, keys and links made up from its place in the list, not ones
            // the outside platform would issue.
            JSONObject tenant = new JSONObject(new LinkedHashMap<>()).fluentPut("instance_id", request.getString("instance_id"))
                    .fluentPut("org_id", "org" + n).fluentPut("username", "admin" + n).fluentPut("status", "1")
                    .fluentPut("secret_key", "secret" + n).fluentPut("aes_key", String.format("aeskey-org-%05d", n))
                    .fluentPut("url", "http://survey.invalid/org" + n).fluentPut("expire_dt", "2027/12/31")
                    .fluentPut("mobile", request.getString("mobile")).fluentPut("email", request.getString("email"));
            tenants.add(tenant);
            return result("0", "ok", tenant, key);
        }
        return result("404", "no such call", null, null);
    }

    /** An answer: code and msg, with its data encrypted under the key when there is one. */
    private static JSONObject result(String code, String msg, Object data, String key) throws Exception {
        JSONObject result = new JSONObject(new LinkedHashMap<>()).fluentPut("code", code).fluentPut("msg", msg);
        if (key != null) {
            result.put("encrypt", encrypt(new JSONObject().fluentPut("data", data).toJSONString(), key));
        }
        return result;
    }

    private static JSONObject org(String orgId) {
        JSONArray orgs = survey.getJSONArray("orgs") == null ? new JSONArray() : survey.getJSONArray("orgs");
        for (Object o : orgs) {
            if (((JSONObject) o).getString("org_id").equals(orgId)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private static String token(JSONObject org) {
        return "token-" + org.getString("org_id");
    }

    private static JSONObject authorized(String orgId, String auth) {
        JSONObject org = org(orgId);
        return org != null && ("Bearer " + token(org)).equals(auth) ? org : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return map;
    }

    /** AES of the key's bytes, ECB with PKCS5 padding, Base64: as the project's own cipher. */
    private static String encrypt(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String decrypt(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}
