package kd.ssc.enums;

import kd.sdk.annotation.SdkDeprecated;

@Deprecated
@SdkDeprecated
public enum TaskState {
   /**
    * Codes skip from 10 to 20 for Cancel; code 11 and upward are not defined here.
    */
   Pause(0),   // 暂挂
   Normal(1),      // 正常，也就是初始就有可能被重派
   ReScan(2),      // 退回重扫
   AuditPassed(3),// 审核通过 
   AuditNotPassed(4),// 审核不通过
   Discard(5),//作废
   FlowBack(6),           // 打回财务重审
   ReUploadImage(7),     // 影像重传
   Recycle(8),              // 回收
   RemoveDuplicate(9),//重复扫描
   distributionExeception(10),   // 分配异常任务

   /**
    * Cancel is 20, matching CANCEL in TaskStateEnum.
    */
   Cancel(20);// 取消

   private int intValue;

   private TaskState(int value)
   {
     this.intValue = value;
   }

   public int getValue()
   {
     return this.intValue;
   }
}
