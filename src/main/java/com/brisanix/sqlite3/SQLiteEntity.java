/*
 * Holds one cached value with the time it was stored, in the 100 ms units SQLiteDataStorage
 * writes.
 */
package com.brisanix.sqlite3;

public class SQLiteEntity<T> {
    protected T data;
    /**
     * Stays 0 if never set, which makes the entity stale as soon as the current time exceeds
     * expire.
     */
    protected long mUpdateTime = 0;

    public SQLiteEntity() {
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    public void setUpdateTime(long updateTime) {
        mUpdateTime = updateTime;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
