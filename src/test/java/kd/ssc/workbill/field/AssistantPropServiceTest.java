/*
 * Runs one field-property scenario. Group A01 yields JSON with id and number, which converts to a
 * property both directly and through getFieldProperty. The unknown number Z99 yields JSON with
 * only its number, and converting that gives null.
 */
package kd.ssc.workbill.field;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

class AssistantPropServiceTest {

    @Test
    void fieldPropertyJsonToPropertyAndBackAndAnUnknownGroupNumber() throws Exception {
        assertEquals(List.of("return getFieldPropertyJSON: {\"asstTypeId\":\"1001\",\"asstTypeNumber\":\"A01\"}",
                "return convertJSONToFieldProperty: 费用类型",
                "return getFieldProperty: 费用类型",
                "return getFieldPropertyJSON: {\"asstTypeNumber\":\"Z99\"}",
                "return convertJSONToFieldProperty: null"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/workbill/field/assistant-prop.json"));
    }
}
