package com.ralrorio.baseproject.app;

import org.json.JSONObject;

import standin.Analytics;

public class AnalyticsManager {

    /** Records the event named in "what" with the analytics service. */
    public static void track(JSONObject function) {
        Analytics.record(function.optString("what"));
    }
}
