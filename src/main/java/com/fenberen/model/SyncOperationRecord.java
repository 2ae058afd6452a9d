/*
 * Records one operation on an object of type T: the operation name, the object itself, when it
 * happened and an extra string. All four are set and read through accessors.
 */
package com.fenberen.model;

import java.util.Date;

/**
 * Sync operation record model.
 *
 * @param <T> operated object entity
 */
public class SyncOperationRecord<T> {

    private String operation;
    private T operatedObject;
    private Date operatedTime;
    private String extra;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public T getOperatedObject() {
        return operatedObject;
    }

    public void setOperatedObject(T operatedObject) {
        this.operatedObject = operatedObject;
    }

    public Date getOperatedTime() {
        return operatedTime;
    }

    /**
     * The Date is stored as passed, not copied, so changing that Date afterwards changes this
     * record's time too.
     */
    public void setOperatedTime(Date operatedTime) {
        this.operatedTime = operatedTime;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
    
}
