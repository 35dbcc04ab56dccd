// Stand-in for the host platform's class: one validation message about one data entity.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;

public class ValidationErrorInfo extends kd.bos.entity.operate.result.OperateErrorInfo implements IOperateInfo {
    private String errorCode;
    private Object pkValue;
    private int dataEntityIndex;
    private int rowIndex;
    private String title;
    private String message;
    private ErrorLevel level;

    public ValidationErrorInfo(String entityKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        this.errorCode = errorCode;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public ValidationErrorInfo(String entityKey, ExtendedDataEntity dataEntity, String errorCode, String title,
            String message, ErrorLevel level) {
        this(entityKey, dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), errorCode,
                title, message, level);
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
