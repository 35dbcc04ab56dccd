/*
 * Names four task pools with codes "0" to "3" and bridged labels, and getTaskPoolType turns a
 * stored code back into a constant.
 */
package kd.ssc.enums;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum TaskPoolTypeEnum {
   TO_BE_DIS("0",new MultiLangEnumBridge("待分配","TaskPoolTypeEnum_0","ssc-task-common")),    // 待分配任务池
   PROCESSING("1",new MultiLangEnumBridge("处理中","TaskPoolTypeEnum_1","ssc-task-common")),    // 处理中任务池
   COMPLETE("2",new MultiLangEnumBridge("已完成","TaskPoolTypeEnum_2","ssc-task-common")),     // 已完成任务池
   TO_UPLOAD_IMAGE("3",new MultiLangEnumBridge("待上传影像","TaskPoolTypeEnum_3","ssc-task-common"));

    private String value;
    private MultiLangEnumBridge bridge = null;  

   private TaskPoolTypeEnum(String value,MultiLangEnumBridge bridge)
   {
     this.value = value;
                this.bridge = bridge;  
   }

   public String getValue()
   {
     return this.value;
   }
                
                public String getName(){
                    return this.bridge.loadKDString();
                }  

   /**
    * A linear search over values(): "2" returns COMPLETE, and an unknown or null code returns
    * null. These codes are not TaskStateEnum codes; the TO_BE_DIS pool is "0", but the TO_BE_DIS
    * state is "12".
    */
   public static TaskPoolTypeEnum getTaskPoolType(String value)
   {
     for (TaskPoolTypeEnum taskPoolType : values())
     {
       if (taskPoolType.getValue().equals(value)) {
         return taskPoolType;
       }
     }
     return null;
   }
}
