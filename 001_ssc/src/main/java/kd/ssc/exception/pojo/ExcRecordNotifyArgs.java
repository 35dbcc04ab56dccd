/*
 * Holds the arguments of a notification about pending exception records: recipient users as
 * name/id maps, a title and a content text, and serializes itself to JSON. The title and content
 * are loaded as localized strings in the constructor. The content contains a %1$d placeholder for
 * a count that no method here fills in. Recipients stay empty until inialData or setUserList is
 * called.
 */
package kd.ssc.exception.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * @Description 根据消息中心定义的消息内容组成。
 **/
public class ExcRecordNotifyArgs {
    private List<Map<String, String>> userList;
    private String title;
    private String content;

    public ExcRecordNotifyArgs() {
        // Capacity 2 matches the two entries packageData adds.
        userList = new ArrayList<>(2);
        title = ResManager.loadKDString("【共享中心异常通知】","ExcRecordNotifyArgs_0","ssc-task-common");
        content = ResManager.loadKDString("共享中心目前已有%1$d条异常数据，请尽快处理。","ExcRecordNotifyArgs_1","ssc-task-common");
    }

    /**
     * Appends two fixed name/id entries without clearing the list first, so each call adds both
     * entries again.
     */
    private void packageData() {
        Map<String, String> userInfo1 = new HashMap<>(2);
        userInfo1.put("name", "user_one");
        userInfo1.put("id", "849773451052109824");
        userList.add(userInfo1);

        Map<String, String> userInfo2 = new HashMap<>(2);
        userInfo2.put("name", "user_two");
        userInfo2.put("id", "170134");
        userList.add(userInfo2);
    }

    public void inialData() {
        packageData();
    }

    public String toJsonString() {
        return SerializationUtils.toJsonString(this);
    }

    /**
     * Returns a shallow copy: adding to or removing from the result does not change this object,
     * but the maps inside are shared. setUserList copies the same way, and passing null makes it
     * throw.
     */
    public List<Map<String, String>> getUserList() {
        return new ArrayList<>(userList);
    }

    public void setUserList(List<Map<String, String>> userList) {
        this.userList = new ArrayList<>(userList);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        // The JSON text is wrapped in the class name and braces.
        return "ExcRecordNotifyArgs{" + this.toJsonString() + '}';
    }

}
