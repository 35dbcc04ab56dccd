package kd.ssc.task.dis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** A rule's bill filter on the bills in the store, and the bill types' self-approval switch. */
class BillCusFilterTest {

    @Test
    void matchesTheBillsTheFilterSelects() throws Exception {
        // prepareData runs first. The three match results follow the bills in order, and
        // self-approval is off for the first bill type and on for the second.
        assertEquals(List.of("return prepareData: null", "return match: false", "return match: true", "return match: true",
                "return isAllowAnyApplier: false", "return isAllowAnyApplier: true"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/dis/bill-filter.json"));
    }
}
