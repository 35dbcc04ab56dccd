/*
 * Defines the task states with string codes and bridged labels, a code-to-state lookup, two fixed
 * code groups for allocation and processing, and a list of every code. Codes 0, 2, 3, 4, 6, 7, 8,
 * 10 and 20 equal the int values of the older TaskState enum, held here as strings. Codes such as
 * 1, 5, 9 and 23 have no constant.
 */
package kd.ssc.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum TaskStateEnum
{
	TO_UPLOAD_IMAGE("11",new MultiLangEnumBridge("待上传影像","TaskStateEnum_11","ssc-task-common")),
   TO_BE_DIS("12",new MultiLangEnumBridge("待分配","TaskStateEnum_12","ssc-task-common")),
                TO_BE_MANUAL_DIS("22",new MultiLangEnumBridge("待手工分配","TaskStateEnum_22","ssc-task-common")),
                DIS_EXCEPTION("10",new MultiLangEnumBridge("分配异常","TaskStateEnum_10","ssc-task-common")),
 RECYCLE("8",new MultiLangEnumBridge("回收","TaskStateEnum_8","ssc-task-common")),
   TO_BE_AUDIT("13",new MultiLangEnumBridge("待处理","TaskStateEnum_13","ssc-task-common")),
   PAUSE("0",new MultiLangEnumBridge("暂挂","TaskStateEnum_0","ssc-task-common")),
   RESCAN("2",new MultiLangEnumBridge("退回重扫","TaskStateEnum_2","ssc-task-common")),
   REUPLOAD_IMAGE("7",new MultiLangEnumBridge("影像重传","TaskStateEnum_7","ssc-task-common")),
   AUDIT_PASSED("3",new MultiLangEnumBridge("审核通过","TaskStateEnum_3","ssc-task-common")),
   AUDIT_NOTPASSED("4",new MultiLangEnumBridge("审核不通过","TaskStateEnum_4","ssc-task-common")),
   CANCEL("20",new MultiLangEnumBridge("取消","TaskStateEnum_20","ssc-task-common")),
                
                CHECKING("14",new MultiLangEnumBridge("待质检","TaskStateEnum_14","ssc-task-common")),// 待质检,对应影像管家待扫描、处理中（代质检）
                RECTIFYING("15",new MultiLangEnumBridge("待整改","TaskStateEnum_15","ssc-task-common")),
                REVIEW("16",new MultiLangEnumBridge("待复核","TaskStateEnum_16","ssc-task-common")),
                PAUSE_CHECKING("17",new MultiLangEnumBridge("质检暂挂","TaskStateEnum_17","ssc-task-common")),
                PAUSE_RECTIFYING("18",new MultiLangEnumBridge("整改暂挂","TaskStateEnum_18","ssc-task-common")),
                PAUSE_REVIEW("19",new MultiLangEnumBridge("复核暂挂","TaskStateEnum_19","ssc-task-common")),
                QUA_CHECK_COMPLETED("21",new MultiLangEnumBridge("质检完成","TaskStateEnum_21","ssc-task-common")),
                DISCARD("24",new MultiLangEnumBridge("废弃","TaskStateEnum_23","ssc-task-common")),//已废弃，已处理，已终止
                PROCESSED("25",new MultiLangEnumBridge("已处理","TaskStateEnum_24","ssc-task-common")),
                TERMINATED("26",new MultiLangEnumBridge("已终止","TaskStateEnum_25","ssc-task-common")),
                TO_BE_TRACKED("99",new MultiLangEnumBridge("待跟进","TaskStateEnum_99","ssc-task-common")),
 /**
  * FLOWBACK is still returned by values(), so getTaskState("6") finds it and getAllTaskState
  * includes "6"; the annotation only makes direct references warn.
  */
 @Deprecated FLOWBACK("6",new MultiLangEnumBridge("打回","TaskStateEnum_6","ssc-task-common"));//已废弃
				private String value;
				private MultiLangEnumBridge bridge = null;  
   private TaskStateEnum(String value,MultiLangEnumBridge bridge)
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
    * Returns the first constant whose code equals the argument, case-sensitively; "14" gives
    * CHECKING, while "1" or null gives null, so check the result before using it.
    */
   public static TaskStateEnum getTaskState(String value)
   {
     for (TaskStateEnum taskPoolType : values())
     {
       if (taskPoolType.getValue().equals(value)) {
         return taskPoolType;
       }
     }
     return null;
   }

   /**
    * Enum constants initialise before later static fields, which lets these lists call getValue.
    * Arrays.asList gives a fixed-size list, so add or remove throws UnsupportedOperationException.
    * ALLOCATE_STATE_SET holds "12", "10" and "8".
    */
   public static final List<String> ALLOCATE_STATE_SET = Arrays.asList(new String[] { TO_BE_DIS.getValue(),DIS_EXCEPTION.getValue(), RECYCLE.getValue() });
   /**
    * PROCESS_STATE_SET holds "13", "0", "2" and "7", and it is shared and fixed-size like the list
    * above.
    */
   public static final List<String> PROCESS_STATE_SET = Arrays.asList(new String[] { TO_BE_AUDIT.getValue(), PAUSE.getValue(), RESCAN.getValue(), REUPLOAD_IMAGE.getValue() });

   /**
    * Builds a new mutable list on each call, in declaration order, so the codes are not sorted:
    * "11", "12", "22", "10" and "8" come first. The starting capacity of 32 covers all 24
    * constants.
    */
   public static List<String> getAllTaskState() {
     List<String> taskStateList = new ArrayList<>(32);
     for (TaskStateEnum taskState : values()) {
       taskStateList.add(taskState.getValue());
     }
     return taskStateList;
   }
}
