/*
 * Reads JSON objects from the app's assets and finds strings in arrays.
 */
package com.ralrorio.baseproject.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class Util {

    /** Reads a JSON object from the app's assets. */
    public static JSONObject openJSON(Context context, String file) throws IOException, JSONException {
        InputStream in = context.getAssets().open(file);
        try {
            // The \A delimiter makes next() return the whole stream as one token; an empty file
            // has no token and parses as {}.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
        } finally {
            in.close();
        }
    }

    /** The position of value in array, or -1. */
    public static int indexOf(String value, String[] array) {
        for (int i = 0; i < array.length; i++) {
            // A null value matches nothing, since equals(null) is false.
            if (array[i].equals(value)) return i;
        }
        return -1;
    }
}
