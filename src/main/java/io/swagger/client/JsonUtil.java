package io.swagger.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Turns the promotion server's models into JSON and back. JSON keys are the models' field names.
 */
public class JsonUtil {

    private static final Gson gson = new GsonBuilder().create();

    public static String serialize(Object obj) {
        return gson.toJson(obj);
    }

    /**
     * Returns null for an empty string, and throws a Gson exception when the text is not JSON of
     * that shape.
     */
    public static Object deserializeToObject(String jsonString, Class cls) {
        return gson.fromJson(jsonString, cls);
    }
}
