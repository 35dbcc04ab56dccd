/*
 * Builds rows of som_smartcs_excplog from the fields set on the object and saves them, either one
 * at a time or many in a single save call. Every save creates new rows; nothing is looked up or
 * updated, so the same failure logged twice gives two entries.
 */
package kd.ssc.smartcs.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * One entry of the smart customer service's exception log (som_smartcs_excplog): which data of
 * which entity failed, in what state, with the message and the stack.
 */
public class ExcpDto {

    private static final String ENTITY = "som_smartcs_excplog";

    private String entityNum;

    private String dataId;

    private String errorState;

    private String errorInfo;

    private String errorStack;

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public void setErrorState(String errorState) {
        this.errorState = errorState;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public void setErrorStack(String errorStack) {
        this.errorStack = errorStack;
    }

    public void save2DB() {
        SaveServiceHelper.save(new DynamicObject[]{toDynamicObject()});
    }

    /**
     * Saves the whole list in one call; an empty list passes an empty array.
     */
    public static void batchSave2DB(List<ExcpDto> dtos) {
        List<DynamicObject> dyos = new ArrayList<>(dtos.size());
        for (ExcpDto dto : dtos) {
            dyos.add(dto.toDynamicObject());
        }
        SaveServiceHelper.save(dyos.toArray(new DynamicObject[0]));
    }

    /**
     * A fresh object is built on each call, so saving the same dto twice writes two rows.
     */
    private DynamicObject toDynamicObject() {
        DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        dyo.set("entitynum", entityNum);
        dyo.set("dataid", dataId);
        dyo.set("errorstate", errorState);
        dyo.set("errorinfo", errorInfo);
        dyo.set("errorstack_tag", errorStack);
        // createtime is taken when the row is built, not when the setters were called.
        dyo.set("createtime", new Date());
        return dyo;
    }
}
