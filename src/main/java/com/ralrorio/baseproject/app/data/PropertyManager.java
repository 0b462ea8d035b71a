package com.ralrorio.baseproject.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.applibres.esboco.de.pregacao.CustomApplication;
import com.ralrorio.baseproject.app.Event;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's properties, kept in its SharedPreferences as one JSON object. A String value that
 * starts with "$" names a property; every other value stands for itself. A key "this.NAME" is no
 * stored property: it is set on the caller's element NAME.
 */
public class PropertyManager {
    private static final String PREFERENCES = "properties";

    private static final Map<String, Map<String, PropertyListener>> listeners = new ConcurrentHashMap<>();

    public interface PropertyListener {

        void onPropertyReady(String property, Object value);
    }

    public interface ConditionListener {

        void onConditionResult(boolean isTrue);
    }

    private static JSONObject load(Context context) {
        try {
            return new JSONObject(preferences(context).getString(PREFERENCES, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The value of the property that value names, or value itself. JSON null is null. */
    public static Object get(Object value, Context context) {
        if (value instanceof String && ((String) value).startsWith("$")) {
            return load(context).opt(((String) value).substring(1));
        }
        return JSONObject.NULL.equals(value) ? null : value;
    }

    public static void get(Object value, Context context, PropertyListener listener, String tag) {
        listener.onPropertyReady(tag, get(value, context));
    }

    /** "$n" and "n" both give the key n. */
    public static String getKey(String what) {
        return what.startsWith("$") ? what.substring(1) : what;
    }

    public static void getKey(String what, Context context, PropertyListener listener, String tag) {
        listener.onPropertyReady(tag, getKey(what));
    }

    /** Sets the property, or removes it when value is null, then calls each listener of the key. */
    public static void set(String key, Object value, Event.EventCaller caller, Context context) {
        if (key.startsWith("this.")) {
            caller.setElementProperty(key.substring("this.".length()), value);
        } else {
            synchronized (PropertyManager.class) {
                JSONObject properties = load(context);
                try {
                    properties.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                preferences(context).edit().putString(PREFERENCES, properties.toString()).commit();
            }
        }
        Map<String, PropertyListener> keyListeners = listeners.get(key);
        if (keyListeners == null) return;
        for (Map.Entry<String, PropertyListener> entry : keyListeners.entrySet()) {
            entry.getValue().onPropertyReady(entry.getKey(), value);
        }
    }

    public static void delete(String what, Event.EventCaller caller) {
        set(getKey(what), null, caller, CustomApplication.instance);
    }

    /**
     * Resolves the values of what, then puts it into the property "to": under key when one is
     * given, making "to" an object, or else at the end of "to" as a list.
     */
    public static void add(JSONObject what, String key, String to, Event event) {
        Context context = CustomApplication.instance;
        try {
            JSONObject item = new JSONObject();
            Iterator<String> names = what.keys();
            while (names.hasNext()) {
                String name = names.next();
                item.put(name, get(what.get(name), context));
            }
            String toKey = getKey(to);
            Object current = load(context).opt(toKey);
            if (key != null) {
                JSONObject object = current instanceof JSONObject ? (JSONObject) current : new JSONObject();
                set(toKey, object.put(key, item), null, context);
            } else {
                JSONArray list = current instanceof JSONArray ? (JSONArray) current : new JSONArray();
                set(toKey, list.put(item), null, context);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        event.prepareNextFunction();
    }

    /** One listener per tag and key: a second one with the same tag takes the place of the first. */
    public static void addPropertyListener(String key, PropertyListener listener, String tag) {
        Map<String, PropertyListener> keyListeners = listeners.get(key);
        if (keyListeners == null) {
            keyListeners = new ConcurrentHashMap<>();
            listeners.put(key, keyListeners);
        }
        keyListeners.put(tag, listener);
    }

    public static void removeListener(String key, String tag) {
        Map<String, PropertyListener> keyListeners = listeners.get(key);
        if (keyListeners != null) keyListeners.remove(tag);
    }

    /** The "listen" function: each later change of "what" runs the event in "do" with the caller. */
    public static void addListenerFunction(final JSONObject function, final Event.EventCaller caller) {
        addPropertyListener(getKey(function.optString("what")), new PropertyListener() {
            @Override
            public void onPropertyReady(String property, Object value) {
                new Event(function.opt("do"), caller, CustomApplication.instance).execute(null);
            }
        }, caller + function.toString());
    }

    /**
     * {"what": X, "is": OP, "value": Y}, with OP one of ==, !=, >, <, >=, <= (== by default). Both
     * sides are resolved; numbers and numeric text compare as numbers, other values as text, and
     * null equals only null.
     */
    public static void checkCondition(JSONObject condition, Context context, ConditionListener listener) {
        Object what = get(condition.opt("what"), context);
        Object value = get(condition.opt("value"), context);
        String is = condition.optString("is", "==");
        int compared;
        if (what == null || value == null) {
            if (!is.equals("==") && !is.equals("!=")) {
                listener.onConditionResult(false);
                return;
            }
            compared = what == value ? 0 : 1;
        } else {
            Double a = number(what), b = number(value);
            compared = a != null && b != null ? a.compareTo(b) : what.toString().compareTo(value.toString());
        }
        switch (is) {
            case "!=": listener.onConditionResult(compared != 0); break;
            case ">": listener.onConditionResult(compared > 0); break;
            case "<": listener.onConditionResult(compared < 0); break;
            case ">=": listener.onConditionResult(compared >= 0); break;
            case "<=": listener.onConditionResult(compared <= 0); break;
            default: listener.onConditionResult(compared == 0);
        }
    }

    /** The value as a number, or null when it is neither a number nor numeric text. */
    public static Double number(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        try {
            return Double.valueOf(value.toString());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
