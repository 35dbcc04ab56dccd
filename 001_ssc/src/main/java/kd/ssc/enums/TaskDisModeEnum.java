/*
 * Lists three task distribution modes, each with a string code from "1" to "3", returned by
 * getValue, and a MultiLangEnumBridge built from a Chinese label, a key and ssc-task-common.
 */
package kd.ssc.enums;

public enum TaskDisModeEnum {
   INTELLIGENT_DISTRIBUTION("1", 
                new MultiLangEnumBridge("智能分配-按处理中任务量分配","TaskDisModeEnum_0","ssc-task-common")), 
   EQUAL_DISTRIBUTION("2", 
                new MultiLangEnumBridge("平均分配-按当日已分配任务量分配","TaskDisModeEnum_1","ssc-task-common")), 
   HOURLY_AVERAGE_DISTRIBUTION("3", 
                new MultiLangEnumBridge("平均分配-按小时已分配任务量分配","TaskDisModeEnum_2","ssc-task-common"));

    private String value;
    private MultiLangEnumBridge bridge = null;  

   private TaskDisModeEnum(String value,MultiLangEnumBridge bridge)
   {
     this.value = value;
                this.bridge = bridge;  
   }

   public String getValue()
   {
     return this.value;
   }
                /**
                 * The label comes from the bridge's loadKDString on each call, not from a field of
                 * the enum.
                 */
                public String getName(){
                    return this.bridge.loadKDString();
                }  
}
