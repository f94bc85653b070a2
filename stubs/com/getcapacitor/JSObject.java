// Stand-in for the plugin runtime: the JSON object passed between the web page and a plugin.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    /** Puts a string without a checked exception; a null value is kept as JSON null. */
    public JSObject put(String key, String value) {
        try {
            // Capacitor's JSObject passes null on to JSONObject.put, which removes the key
            // instead.
            super.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException ignored) {
            // Only a null key fails, and then nothing is stored.
        }
        return this;
    }
}
