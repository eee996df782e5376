package org.json.douglascrockford;

/**
 * Stand-in for the org.json library under the package org.json.douglascrockford (served nowhere):
 * the checked exception of this package's JSONObject and JSONArray, a kind of Android's
 * {@link org.json.JSONException}.
 */
public class JSONException extends org.json.JSONException {

    JSONException(String message) {
        super(message);
    }

    /** Android's exception as this package's one. */
    static JSONException of(org.json.JSONException e) {
        return e instanceof JSONException ? (JSONException) e : new JSONException(e.getMessage());
    }
}
