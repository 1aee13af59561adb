/*
 * Builds Gson instances that write java.util.Date as its epoch-millisecond number and read such
 * numbers back into a Date. Each getGson or toJson call creates a fresh Gson with these adapters.
 */
package com.alnomex.evgenie.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtils {

    private static final Logger logger = LoggerFactory.getLogger(JsonUtils.class);

    private static char openBracket = "[".charAt(0);

    private static JsonParser parser = new JsonParser();

    public static Gson getGson() {
        return createGson();
    }

    private static Gson createGson() {

        JsonSerializer<Date> ser = new JsonSerializer<Date>() {
            public JsonElement serialize(Date src, Type typeOfSrc,
                                         JsonSerializationContext context) {
                // For example, a Date 1500 ms after the epoch is written as the number 1500
                // instead of Gson's default date text.
                return src == null ? null : new JsonPrimitive(src.getTime());
            }
        };

        JsonDeserializer<Date> deser = new JsonDeserializer<Date>() {
            public Date deserialize(JsonElement json, Type typeOfT,
                                    JsonDeserializationContext context) throws JsonParseException {
                // Reads back the millisecond number written by the serializer above, so the two
                // adapters round-trip a Date to the same instant.
                return json == null ? null : new Date(json.getAsLong());
            }
        };

        // Registering both adapters for Date.class makes Gson use the serializer for writing and
        // the deserializer for reading that one type.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, ser)
                .registerTypeAdapter(Date.class, deser)
                .create();

        return gson;
    }

    public static String toJson(Object obj) {
        Gson gson = createGson();
        return gson.toJson(obj);
    }

}
