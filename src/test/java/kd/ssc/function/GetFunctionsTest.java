/*
 * Runs one scenario file for each function under DIR and checks that getInstance returns the named
 * function and that each call returns the expected value in order.
 */
package kd.ssc.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

class GetFunctionsTest {
    /**
     * DIR ends with a slash, so file names are appended to it directly.
     */
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/function/";

    @Test
    void functionsCountAndLookUpWhatTheStoreHoldsAndAnswerNullForAMissingArgument() throws Exception {
        assertEquals(List.of("return getInstance: {\"name\":\"GetAttachmentsNum\"}", "return call: 2", "return call: null",
            "return call: null"), Host.runFile(DIR + "get-attachments-num.json"));
        assertEquals(List.of("return getInstance: {\"name\":\"GetCreditGrade\"}", "return call: A", "return call: C",
            "return call: null", "return call: null"), Host.runFile(DIR + "get-credit-grade.json"));
        assertEquals(List.of("return getInstance: {\"name\":\"GetCreditScore\"}", "return call: 95.5", "return call: 61",
            "return call: null", "return call: null"), Host.runFile(DIR + "get-credit-score.json"));
        // GetImageNum answers 0 for its second call, which is distinct from the null of its third.
        assertEquals(List.of("return getInstance: {\"name\":\"GetImageNum\"}", "return call: 3", "return call: 0",
            "return call: null"), Host.runFile(DIR + "get-image-num.json"));
    }
}
