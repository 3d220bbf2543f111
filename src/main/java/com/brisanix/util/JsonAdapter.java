/*
 * Wraps a JSONObject so that reads never throw: each getter returns the stored value when the key
 * is present and has the right type, and a fixed fallback otherwise. The adapter extends
 * JSONObject but keeps its data in its own field, so only the overridden getters see that data.
 * Inherited methods that are not overridden, such as has, read the adapter's own contents, which
 * stay empty.
 */
package com.brisanix.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonAdapter extends JSONObject {

    private JSONObject obj;

    public JsonAdapter(JSONObject obj) {
        // Rejecting null up front lets every getter call the wrapped object without further
        // checks.
        if(obj == null)
            throw new NullPointerException("josn is null");
        this.obj = obj;
    }

    /**
     * There is no has check here: a missing key makes the wrapped get throw, the exception is
     * caught, and the result is null.
     */
    public Object get(String key) {
        Object v = null;
        try {
            v = this.obj.get(key);
        } catch (JSONException e) {

        }
        return v;
    }

    public String getString(String key) {
        if (this.obj.has(key)) {

            try {
                return this.obj.getString(key);
            } catch (JSONException e) {

            }
        }

        return "";
    }

    public JSONObject getJSONObject(String key) {

        if (this.obj.has(key)) {

            try {
                return this.obj.getJSONObject(key);
            } catch (JSONException e) {

            }
        }
        return null;
    }

    public boolean getBoolean(String key) {
        if (this.obj.has(key)) {

            try {
                return this.obj.getBoolean(key);
            } catch (JSONException e) {

            }
        }

        return false;
    }

    public int getInt(String key) {
        if (this.obj.has(key)) {
            try {
                return this.obj.getInt(key);
            } catch (JSONException e) {

            }
        }
        // A missing or non-numeric key gives -1, which cannot be told apart from a stored -1.
        return -1;
    }

    public JSONArray getJSONArray(String key) {

        if (this.obj.has(key)) {

            try {
                return this.obj.getJSONArray(key);
            } catch (JSONException e) {

            }
        }

        return new JSONArray();
    }

    public JsonAdapter getJsonAdapter(String key) {
        if (this.obj.has(key)) {
            try {
                return new JsonAdapter(this.obj.getJSONObject(key));
            } catch (JSONException e) {

            }
        }
        // A missing or non-object value gives an adapter over an empty object, so chained calls
        // keep working and end in the fallbacks.
        return new JsonAdapter(new JSONObject());
    }
}
