/*
 * Defines a fixed set of task operations, each pairing a display name with a numeric string code.
 * It uses a class with a private constructor and public static instances in place of a Java enum.
 * The codes are also exposed as String constants, which callers can compare directly or use as
 * switch case labels. value() on an instance returns the same string as its matching constant.
 */
package kd.ssc.task.common;

public class OperationEnum {

    /**
     * Numeric string code such as "1" for Pass; it is compared as text, not as a number.
     */
    private final String value;
    /**
     * Identifier returned by getName(), stored exactly as passed, including the lower-case
     * updateAssigner and cancelReScan.
     */
    private final String name;

    /**
     * 获取对应操作的值的时候，请使用value(),例如Pass.value()  。
     */
    public static final String PASS_VALUE = "1";
    public static final String UNPASS_VALUE = "2";
    public static final String PAUSE_VALUE = "3";
    public static final String UNPAUSE_VALUE = "4";
    public static final String RESCAN_VALUE = "5";
    public static final String ASSIGN_VALUE = "6";
    public static final String REASSIGN_VALUE = "7";
    public static final String AUTOASSIGN_VALUE = "8";
    public static final String DISCARD_VALUE = "9";
    public static final String CALLBACK_VALUE = "10";
    public static final String CREATETASK_VALUE = "11";
    public static final String UPDATEASSIGNER_VALUE = "12";
    public static final String UNASSIGN_VALUE = "13";
    public static final String ACTIVEGETTASK_VALUE = "14";
    public static final String JOINASSIGN_VALUE = "15";
    /**
     * 影像重传
     */
    public static final String REUPLOADIMAGE_VALUE = "16";
    public static final String RECTIFIED_VALUE = "17";
    public static final String QUALIFIED_VALUE = "18";
    public static final String UNQUALIFIED_VALUE = "19";
    public static final String CANCELRESCAN_VALUE = "20";
    public static final String JUMPPROCESS_VALUE = "21";
    public static final String MODIFYPRIORITY_VALUE = "22";
    /**
     * Codes run from 1 to 22 and then jump to 26; 23 to 25 are not assigned in this class.
     */
    public static final String SAVE_VALUE = "26";


    /**
     * Each instance passes its name first and its code second, the reverse of the field order
     * above.
     */
    public static final OperationEnum Pass = new OperationEnum("Pass", PASS_VALUE);
    public static final OperationEnum Unpass = new OperationEnum("Unpass", UNPASS_VALUE);
    public static final OperationEnum Pause = new OperationEnum("Pause", PAUSE_VALUE);
    public static final OperationEnum Unpause = new OperationEnum("Unpause",UNPAUSE_VALUE);
    public static final OperationEnum Rescan = new OperationEnum("Rescan",RESCAN_VALUE);
    public static final OperationEnum Assign = new OperationEnum("Assign", ASSIGN_VALUE);
    public static final OperationEnum Reassign = new OperationEnum("Reassign", REASSIGN_VALUE);
    public static final OperationEnum AutoAssign = new OperationEnum("AutoAssign", AUTOASSIGN_VALUE);
    public static final OperationEnum Discard = new OperationEnum("Discard", DISCARD_VALUE);
    public static final OperationEnum CallBack = new OperationEnum("CallBack", CALLBACK_VALUE);
    public static final OperationEnum CreateTask = new OperationEnum("CreateTask", CREATETASK_VALUE);
    public static final OperationEnum updateAssigner = new OperationEnum("updateAssigner", UPDATEASSIGNER_VALUE);
    public static final OperationEnum UnAssign = new OperationEnum("UnAssign", UNASSIGN_VALUE);
    public static final OperationEnum ActiveGetTask = new OperationEnum("ActiveGetTask", ACTIVEGETTASK_VALUE);
    public static final OperationEnum JoinAssign = new OperationEnum("JoinAssign", JOINASSIGN_VALUE);
    /**
     * 影像重传
     */
    public static final OperationEnum ReUploadImage = new OperationEnum("ReUploadImage",REUPLOADIMAGE_VALUE);
    public static final OperationEnum Rectified = new OperationEnum("Rectified",RECTIFIED_VALUE);
    public static final OperationEnum Qualified = new OperationEnum("Qualified",QUALIFIED_VALUE);
    public static final OperationEnum UnQualified = new OperationEnum("UnQualified",UNQUALIFIED_VALUE);
    public static final OperationEnum cancelReScan = new OperationEnum("cancelReScan",CANCELRESCAN_VALUE);
    public static final OperationEnum JumpProcess = new OperationEnum("JumpProcess",JUMPPROCESS_VALUE);
    public static final OperationEnum ModifyPriority = new OperationEnum("ModifyPriority",MODIFYPRIORITY_VALUE);
    public static final OperationEnum Save = new OperationEnum("Save",SAVE_VALUE);

    /**
     * Private, so no instances can be created outside this class.
     */
    private OperationEnum(String name,String operation) {
    	this.name = name;
        this.value = operation;
    }

    /**
     * Returns the code, for example "7" for Reassign.
     */
    public String value() {
        return this.value;
    }

	/**
	 * Returns the plain name string; unlike the task enums, it is not localized.
	 */
	public String getName() {
		return name;
	}
    
    
}
