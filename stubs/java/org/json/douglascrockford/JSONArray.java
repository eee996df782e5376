/*
 * Unlike the org.json library's JSONArray, which stands alone and extends no class, this one
 * extends Android's org.json.JSONArray, so it can be passed wherever Android's type is expected.
 */
package org.json.douglascrockford;

import java.util.Collection;

/**
 * Stand-in for the org.json library under the package org.json.douglascrockford (served nowhere):
 * Android's {@link org.json.JSONArray} whose nested objects and arrays are this package's types.
 */
public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
    }

    public JSONArray(Collection<?> values) {
        super(values);
    }

    public JSONArray(String json) throws JSONException {
        try {
            fill(new org.json.JSONArray(json));
        } catch (org.json.JSONException e) {
            throw JSONException.of(e);
        }
    }

    JSONArray fill(org.json.JSONArray from) throws org.json.JSONException {
        for (int i = 0; i < from.length(); i++) {
            put(JSONObject.convert(from.get(i)));
        }
        return this;
    }

    @Override
    public Object get(int index) throws JSONException {
        try {
            return super.get(index);
        } catch (org.json.JSONException e) {
            throw JSONException.of(e);
        }
    }

    @Override
    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            return (JSONObject) super.getJSONObject(index);
        } catch (org.json.JSONException e) {
            throw JSONException.of(e);
        }
    }

    @Override
    public JSONObject optJSONObject(int index) {
        return (JSONObject) super.optJSONObject(index);
    }

    @Override
    public JSONArray put(Object value) {
        super.put(value);
        return this;
    }

    @Override
    public JSONArray put(int index, Object value) throws JSONException {
        try {
            super.put(index, value);
            return this;
        } catch (org.json.JSONException e) {
            throw JSONException.of(e);
        }
    }
}
