package com.alreren.kogamaplugin;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * The payload is the JSON text that the web page hands over with a purchase; a payload without
     * a numeric "profileID" throws IllegalArgumentException.
     */
    public static Integer getProfileIdFromPayLoad(String payload) {
        try {
            return new JSONObject(payload).getInt("profileID");
        } catch (JSONException e) {
            throw new IllegalArgumentException("No profileID in payload: " + payload, e);
        }
    }
}
