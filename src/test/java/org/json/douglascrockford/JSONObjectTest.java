/*
 * Runs under Robolectric so Android's org.json classes work, and checks two things about this
 * package's JSONObject: parsed text hands back this package's own nested types, so edits to a
 * fetched child show in the parent, and an array put as an Object prints as JSON.
 */
package org.json.douglascrockford;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

/** The JSON stand-in as the app's parsers and its device-info JSON use it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSONObjectTest {

    @Test
    public void nestedValuesAreThisPackagesTypesAndEditsReachTheParent() throws Exception {
        JSONObject root = new JSONObject("{\"cats\":[{\"cid\":7}]}");
        // Both casts hold only because parsing converted the nested values into this package's
        // types.
        JSONObject cat = (JSONObject) ((JSONArray) root.get("cats")).get(0);
        cat.put("name", "News");
        assertSame(cat, root.getJSONArray("cats").getJSONObject(0));
        assertEquals("7", cat.getString("cid"));
        // The expected text relies on insertion order, with cid before name.
        assertEquals("{\"cats\":[{\"cid\":7,\"name\":\"News\"}]}", root.toString());
    }

    @Test
    public void arraysPutAsObjectsComeOutAsJson() throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("SUPPORTED_ABIS", (Object) new String[] {"x86_64", "arm64-v8a"});
        assertEquals("{\"SUPPORTED_ABIS\":[\"x86_64\",\"arm64-v8a\"]}", obj.toString());
    }
}
