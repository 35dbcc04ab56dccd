/*
 * Defines two approval page modes with string codes, resident "0" and tab "1", each returned by
 * getValue.
 */
package kd.ssc.enums;

public enum ApprovePageModeEnum
{
   RESIDENT_MODE("0"), // 驻留页面模式


   TAB_MODE("1");// Tab页面模式

   private String value;

   private ApprovePageModeEnum(String value)
   {
     this.value = value;
   }


   public String getValue()
   {
     return this.value;
   }
}
