/*
 * Calls the custom credit API for two users and a blank one in each scenario. Each user id is
 * passed on to the task service, and its answer comes back as a JSON string in the data field of a
 * success response. The blank user is refused with error code 400, and no service is invoked for
 * it.
 */
package kd.ssc.task.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

class CreditCustomerApiTest {
    /**
     * Folder holding both scenario files.
     */
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/api/";
    /**
     * Last line of both scenarios: the refusal of the blank userid, with no invoke line before it.
     */
    private static final String BLANK = "return doCustomService: {\"errorCode\":\"400\",\"message\":\"参数名“userid”值不能为空。\",\"success\":false}";

    @Test
    void creditLevelOfEachUserComesFromTheTaskServiceAndABlankUserIsRefused() throws Exception {
        // The data field is an escaped JSON string inside the outer response, not a nested object.
        assertEquals(List.of("invoke ssc.task.ITaskService.getCreditLevelByUserId [{\"userid\":\"2001\"}]",
            "return doCustomService: {\"data\":\"{\\\"creditValue\\\":95,\\\"rank\\\":1,\\\"creditLevel\\\":\\\"A\\\"}\",\"errorCode\":\"0\",\"success\":true}",
            "invoke ssc.task.ITaskService.getCreditLevelByUserId [{\"userid\":\"2002\"}]",
            "return doCustomService: {\"data\":\"{\\\"creditValue\\\":72,\\\"rank\\\":3,\\\"creditLevel\\\":\\\"C\\\"}\",\"errorCode\":\"0\",\"success\":true}",
            BLANK), Host.runFile(DIR + "credit-level-api.json"));
    }

    @Test
    void creditInfoOfEachUserComesFromTheTaskServiceAndABlankUserIsRefused() throws Exception {
        // Same flow as the credit level test, but through the credit info service, whose answer
        // also carries the level's minimum and maximum score.
        assertEquals(List.of("invoke ssc.task.ITaskService.getCreditInfoByUserId [{\"userid\":\"2001\"}]",
            "return doCustomService: {\"data\":\"{\\\"creditValue\\\":95,\\\"creditLevel\\\":\\\"Excellent\\\",\\\"minValue\\\":90,\\\"maxValue\\\":100}\",\"errorCode\":\"0\",\"success\":true}",
            "invoke ssc.task.ITaskService.getCreditInfoByUserId [{\"userid\":\"2002\"}]",
            "return doCustomService: {\"data\":\"{\\\"creditValue\\\":72,\\\"creditLevel\\\":\\\"Fair\\\",\\\"minValue\\\":60,\\\"maxValue\\\":80}\",\"errorCode\":\"0\",\"success\":true}",
            BLANK), Host.runFile(DIR + "credit-info-api.json"));
    }
}
