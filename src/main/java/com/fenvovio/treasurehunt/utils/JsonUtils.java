package com.fenvovio.treasurehunt.utils;

import com.google.gson.Gson;

/**
 * JSON helpers.
 */
public class JsonUtils {

    /**
     * The object serialised as JSON with Gson (field names as keys).
     */
    public static String toJsonString(Object object) {
        return new Gson().toJson(object);
    }
}
