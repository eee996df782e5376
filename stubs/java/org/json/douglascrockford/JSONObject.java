package org.json.douglascrockford;

import java.util.Iterator;

/**
 * Stand-in for the org.json library under the package org.json.douglascrockford (served nowhere):
 * Android's {@link org.json.JSONObject} whose nested objects and arrays are this package's types
 * and whose values are put as JSON (arrays, collections and maps become JSON arrays and objects).
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
    }

    public JSONObject(String json) throws JSONException {
        try {
            fill(new org.json.JSONObject(json));
        } catch (org.json.JSONException e) {
            throw JSONException.of(e);
        }
    }

    private JSONObject fill(org.json.JSONObject from) throws org.json.JSONException {
        // Android's parser and keys() keep the text's key order, so toString prints keys in
        // insertion order. org.json's own JSONObject keeps a HashMap and gives no set order.
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String name = it.next();
            put(name, from.get(name));
        }
        return this;
    }

    /** Android's objects and arrays as this package's types, all the way down; other values as they are. */
    static Object convert(Object value) throws org.json.JSONException {
        if (value instanceof org.json.JSONObject && !(value instanceof JSONObject)) {
            return new JSONObject().fill((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray && !(value instanceof JSONArray)) {
            return new JSONArray().fill((org.json.JSONArray) value);
        }
        return value;
    }

    @Override
    public Object get(String name) throws JSONException {
        try {
            return super.get(name);
        } catch (org.json.JSONException e) {
            throw JSONException.of(e);
        }
    }

    @Override
    public int getInt(String name) throws JSONException {
        try {
            return super.getInt(name);
        } catch (org.json.JSONException e) {
            throw JSONException.of(e);
        }
    }

    @Override
    public String getString(String name) throws JSONException {
        try {
            return super.getString(name);
        } catch (org.json.JSONException e) {
            throw JSONException.of(e);
        }
    }

    @Override
    public JSONObject getJSONObject(String name) throws JSONException {
        try {
            return (JSONObject) super.getJSONObject(name);
        } catch (org.json.JSONException e) {
            throw JSONException.of(e);
        }
    }

    @Override
    public JSONArray getJSONArray(String name) throws JSONException {
        try {
            return (JSONArray) super.getJSONArray(name);
        } catch (org.json.JSONException e) {
            throw JSONException.of(e);
        }
    }

    @Override
    public JSONArray optJSONArray(String name) {
        return (JSONArray) super.optJSONArray(name);
    }

    /** A null value removes the name, as in org.json. */
    @Override
    public JSONObject put(String name, Object value) throws JSONException {
        try {
            // Unlike org.json, which stores an array, collection or map as given and turns it into
            // JSON only when writing, this stores it already converted, so get returns this
            // package's JSONArray or JSONObject.
            super.put(name, value == null ? null : convert(wrap(value)));
            return this;
        } catch (org.json.JSONException e) {
            throw JSONException.of(e);
        }
    }

    @Override
    public JSONObject put(String name, boolean value) throws JSONException {
        try {
            super.put(name, value);
            return this;
        } catch (org.json.JSONException e) {
            throw JSONException.of(e);
        }
    }

    @Override
    public JSONObject put(String name, int value) throws JSONException {
        try {
            super.put(name, value);
            return this;
        } catch (org.json.JSONException e) {
            throw JSONException.of(e);
        }
    }
}
