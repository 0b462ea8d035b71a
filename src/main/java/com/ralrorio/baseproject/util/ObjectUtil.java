package com.ralrorio.baseproject.util;

import android.content.Context;

import com.ralrorio.baseproject.app.data.PropertyManager;

import org.json.JSONObject;

/**
 * The functions that change a property in place. "what" names the property and "value" may name
 * one too. Results are set through PropertyManager, so listeners hear them.
 */
public class ObjectUtil {

    public static void increase(Context context, JSONObject function) {
        double[] values = operands(context, function, 1);
        store(context, function, values[0] + values[1]);
    }

    public static void reduce(Context context, JSONObject function) {
        double[] values = operands(context, function, 1);
        store(context, function, values[0] - values[1]);
    }

    public static void multiply(Context context, JSONObject function) {
        double[] values = operands(context, function, 1);
        store(context, function, values[0] * values[1]);
    }

    /** Dividing by 0 leaves the property as it was. */
    public static void divide(Context context, JSONObject function) {
        double[] values = operands(context, function, 1);
        if (values[1] != 0) store(context, function, values[0] / values[1]);
    }

    /** "value" is the number of decimals, 0 by default. */
    public static void round(Context context, JSONObject function) {
        double[] values = operands(context, function, 0);
        double scale = Math.pow(10, (int) values[1]);
        store(context, function, Math.round(values[0] * scale) / scale);
    }

    /** Replaces every match of "regex" in the property's text with "value". */
    public static void regex(Context context, JSONObject function) {
        String text = String.valueOf(PropertyManager.get("$" + key(function), context));
        String replacement = String.valueOf(PropertyManager.get(function.opt("value"), context));
        PropertyManager.set(key(function), text.replaceAll(function.optString("regex"), replacement), null, context);
    }

    private static String key(JSONObject function) {
        return PropertyManager.getKey(function.optString("what"));
    }

    /** The property's number (0 when unset) and the number in "value" (the given default when absent). */
    private static double[] operands(Context context, JSONObject function, double defaultValue) {
        Object current = PropertyManager.get("$" + key(function), context);
        Object value = PropertyManager.get(function.opt("value"), context);
        return new double[]{current == null ? 0 : PropertyManager.number(current),
                value == null ? defaultValue : PropertyManager.number(value)};
    }

    /** A whole number is stored whole: 2, not 2.0. */
    private static void store(Context context, JSONObject function, double result) {
        Object value = result == Math.rint(result) && !Double.isInfinite(result) ? (Object) (long) result : result;
        PropertyManager.set(key(function), value, null, context);
    }
}
