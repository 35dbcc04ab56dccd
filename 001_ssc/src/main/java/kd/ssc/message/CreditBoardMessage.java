/*
 * A serializable message describing one page of a credit-board field update for a shared center
 * and bill type. The identifying fields are fixed in the constructor. Page index and page size
 * start at 0 and are set afterwards, so one field description can be sent once per page by
 * changing only those two values.
 */
package kd.ssc.message;

import java.io.Serializable;

/**
 * 信用看板消息：按页更新某共享中心某业务单据的信用看板基础数据字段。
 */
public class CreditBoardMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * sscId and fieldEntityNumber are typed as Object, so the values stored in them must
     * themselves be serializable for the message to serialize.
     */
    private Object sscId;
    private String billTypeNumber;
    private String fieldNumber;
    private String fieldName;
    private Object fieldEntityNumber;
    private int pageIndex;
    private int pageSize;

    public CreditBoardMessage(Object sscId, String billTypeNumber, String fieldNumber, String fieldName,
            Object fieldEntityNumber) {
        this.sscId = sscId;
        this.billTypeNumber = billTypeNumber;
        this.fieldNumber = fieldNumber;
        this.fieldName = fieldName;
        this.fieldEntityNumber = fieldEntityNumber;
    }

    public Object getSscId() {
        return sscId;
    }

    public String getBillTypeNumber() {
        return billTypeNumber;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getFieldEntityNumber() {
        return fieldEntityNumber;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
