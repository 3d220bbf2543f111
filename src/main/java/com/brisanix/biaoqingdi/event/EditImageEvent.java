/*
 * Wraps one JSON object so it can be passed along as the payload of an edit event.
 */
package com.brisanix.biaoqingdi.event;

import org.json.JSONObject;

public class EditImageEvent {
    private JSONObject mData;

    public JSONObject getData() {
        return mData;
    }

    public void setData(JSONObject mData) {
        this.mData = mData;
    }
}
