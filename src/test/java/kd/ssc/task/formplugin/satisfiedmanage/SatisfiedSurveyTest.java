/*
 * Drives the satisfaction survey forms against the survey platform's HTTP API, checking both the
 * log and the stored rows. Tenant creation refuses a mobile number that is not 11 digits, then
 * posts the organisation and saves the tenant with the values the platform returns. When the
 * platform already knows the instance, a GET reads the tenant back and those values are stored.
 * Questionnaire sync authenticates with a tenant's secret, fetches projects, saves questionnaires
 * and fetches a new one's delivery link. A refused secret ends the sync with false.
 */
package kd.ssc.task.formplugin.satisfiedmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/** The satisfaction survey platform (a stand-in server on this machine): tenants created, questionnaires and their links synced. */
class SatisfiedSurveyTest {
    /**
     * Folder of the scenario files read by every test here.
     */
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/formplugin/satisfiedmanage/";

    /**
     * Joins the named fields of o with single spaces for a one-line comparison. The separator is
     * chosen by the builder's length, so an empty first value also drops the space before the next
     * value.
     */
    private static String fields(DynamicObject o, String... names) {
        StringBuilder s = new StringBuilder();
        for (String name : names) {
            s.append(s.length() == 0 ? "" : " ").append(o.getString(name));
        }
        return s.toString();
    }

    @Test
    void aTenantIsCreatedOnThePlatformAfterAShortMobileIsRefused() throws Exception {
        // The mobile notice comes from the first create attempt; the POST and the save follow only
        // after it.
        assertEquals(List.of("visible false: manageurl,useraccount,passwd", "comboItems sscid: [100=SSC East, 200=SSC West]",
                "setValue sscid = 100", "enable false: sscid", "notification: “手机号”请输入11位数字。",
                "http POST /api/open/v1/organization/P01", "saved task_satisfiedtenant 1000001", "setReturnData YES", "close"),
                Host.runFile(DIR + "tenant-create.json"));
        // The saved tenant holds centre 100, the platform's organisation values and keys, and the
        // mobile number.
        assertEquals("100 org1 admin1 secret1 aeskey-org-00001 13812345678 standinstandin100",
                fields(Store.byId("task_satisfiedtenant", 1000001L), "sscid", "thirdorgid", "superadmin", "secretkey", "aeskey",
                        "mobile", "instanceid"));
    }

    @Test
    void aTenantThePlatformKnowsIsReadBack() throws Exception {
        JSONObject s = Host.readFile(DIR + "tenant-create.json");
        // The platform now lists a tenant for this instance, which the GET below reads back.
        s.getJSONObject("survey").put("tenants", com.alibaba.fastjson.JSONArray.parseArray("[{\"instance_id\": \"standinstandin100\", "
                + "\"org_id\": \"org7\", \"username\": \"admin7\", \"secret_key\": \"secret7\", \"aes_key\": \"aeskey-org-00007\"}]"));
        // An 11-digit mobile, so no notice is logged before the POST.
        s.getJSONObject("model").put("mobile", "13812345678");
        // Only new-data creation and the create operation are replayed.
        s.put("events", com.alibaba.fastjson.JSONArray.parseArray("[[\"afterCreateNewData\"], [\"afterDoOperation\", \"donothing_create\"]]"));
        assertEquals(List.of("visible false: manageurl,useraccount,passwd", "comboItems sscid: [100=SSC East, 200=SSC West]",
                "setValue sscid = 100", "enable false: sscid", "http POST /api/open/v1/organization/P01",
                "http GET /api/open/v1/organization/P01", "saved task_satisfiedtenant 1000001", "setReturnData YES", "close"), Host.run(s));
        // The organisation and secret come from the GET response rather than the POST.
        assertEquals("org7 secret7", fields(Store.byId("task_satisfiedtenant", 1000001L), "thirdorgid", "secretkey"));
    }

    /**
     * Expects two project listings, two questionnaire saves, then a second auth before the
     * delivery link is fetched and the new questionnaire is saved again.
     */
    @Test
    void questionnairesAndTheirLinksAreSynced() throws Exception {
        // the tenant without a secret is skipped; s1 is new (its link fetched), s2 finished on the platform is recycled here
        assertEquals(List.of("http POST /api/open/v1/auth/platform/", "http GET /api/open/v1/project/", "http GET /api/open/v1/project/",
                "saved task_satisfiedquestion 1000001", "saved task_satisfiedquestion 51", "http POST /api/open/v1/auth/platform/",
                "http POST /api/open/v1/deliver/third/", "saved task_satisfiedquestion 1000001", "return getProjectInfo: true"),
                Host.runFile(DIR + "satisfied-project-sync.json"));
        // One line with the new questionnaire's name, status, delivery settings and fetched link.
        assertEquals("Invoice service A 链接,邮件 1;3;9 http://survey.invalid/s1", fields(Store.byId("task_satisfiedquestion", 1000001L),
                "name", "questionstatus", "delivertype", "bestcemdelivertype", "deliverurl"));
        // Existing row 51 was updated in place rather than added again.
        assertEquals("Payment service C", fields(Store.byId("task_satisfiedquestion", 51L), "name", "questionstatus"));
    }

    @Test
    void aRefusedSecretStopsTheSync() throws Exception {
        JSONObject s = Host.readFile(DIR + "satisfied-project-sync.json");
        // With a wrong secret, the platform refuses the auth POST.
        s.getJSONObject("data").getJSONArray("task_satisfiedtenant").getJSONObject(0).put("secretkey", "wrong");
        List<String> lines = Host.run(s);
        // Only the first and last lines are compared: the auth request and the false result.
        assertEquals(List.of("http POST /api/open/v1/auth/platform/", "return getProjectInfo: false"),
                List.of(lines.get(0), lines.get(lines.size() - 1)));
    }
}
