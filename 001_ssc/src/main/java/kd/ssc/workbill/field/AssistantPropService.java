/*
 * Turns a selection of assistant-data dimensions into a field property. getFieldPropertyJSON looks
 * up the group id for the first row's "value" number and returns it as JSON together with that
 * number. convertJSONToFieldProperty reads the stored id back and loads that group's name.
 * getFieldProperty returns the first row's "alias".
 */
package kd.ssc.workbill.field;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class AssistantPropService extends AbstractFieldPropService {

    /**
     * 辅助资料
     */
    private static final String ENTITY_ASSISTANT_GROUP = "bos_assistantdatagroup";

    public AssistantPropService() {
    }

    public AssistantPropService(String formId, String closeCallBackKey) {
        super(formId, closeCallBackKey);
    }

    @Override
    public String getFieldPropertyJSON(Object returnData) {
        if (returnData == null) {
            return null;
        }
        // returnData must be a list of maps with at least one row, and only that first row is
        // read.
        List<Map<String, Object>> mapList = (List<Map<String, Object>>) returnData;
        // 获取辅助资料维度的编码
        Object valueObj = mapList.get(0).get("value");
        if (valueObj == null) {
            return null;
        }

        // 按编码查询辅助资料分类ID，与编码一起返回
        Map<String, String> reMap = new HashMap<>(1);
        String asstTypeNumber = valueObj.toString();
        DynamicObject asstBaseData = QueryServiceHelper
            .queryOne(ENTITY_ASSISTANT_GROUP, "id", new QFilter[] {new QFilter("number", "=", asstTypeNumber)});
        // When no group has this number, the JSON holds only asstTypeNumber. For example, number
        // "A01" with group id 123 gives asstTypeId "123" and asstTypeNumber "A01".
        if (asstBaseData != null) {
            reMap.put("asstTypeId", String.valueOf(asstBaseData.getLong("id")));
        }
        reMap.put("asstTypeNumber", valueObj.toString());

        return JSONObject.toJSONString(reMap);
    }

    @Override
    public String convertJSONToFieldProperty(String fieldPropJSON) {

        if (fieldPropJSON == null || fieldPropJSON.isEmpty()) {
            return null;
        }

        JSONObject jsonObject = JSONObject.parseObject(fieldPropJSON);
        if (jsonObject == null) {
            return null;
        }

        // asstTypeId was written as a string, and getLong reads it back as a Long for the lookup.
        return getAssistantName(jsonObject.getLong("asstTypeId"));
    }

    @Override
    public String getFieldProperty(Object returnData) {
        if (returnData == null) {
            return null;
        }
        List<Map<String, Object>> mapList = (List<Map<String, Object>>) returnData;

        // 获取辅助资料维度的名称
        Object valueObj = mapList.get(0).get("alias");
        if (valueObj == null) {
            return null;
        }

        return valueObj.toString();

    }

    private String getAssistantName(Long id) {

        QFilter f1 = new QFilter("id", "=", id);
        // Reads the group through the cache by id and returns its name, or null when no group has
        // that id.
        DynamicObject dynamicObject = BusinessDataServiceHelper
            .loadSingleFromCache(ENTITY_ASSISTANT_GROUP, "id,number,name", new QFilter[] {f1});
        if (dynamicObject == null) {
            return null;
        } else {
            return dynamicObject.getString("name");
        }
    }

}
