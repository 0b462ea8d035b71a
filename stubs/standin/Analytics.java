/*
 * Stand-in for the analytics service, which can't be had here: it records each event in a list
 * and in the log.
 */
package standin;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Analytics {
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static void record(String event) {
        events.add(event);
        Log.i("Analytics", event);
    }
}
