package com.alnomex.evgenie.lifecycle;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.alnomex.evgenie.lifecycle.model.def.LifecycleDef;
import com.alnomex.evgenie.resources.ResourceFacade;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LifecycleLoader.java - Loads and caches Lifecycle definitions from JSON assets
 */
public class LifecycleLoader {

    // == Class Variables ================================================
    private static final Logger logger = LoggerFactory.getLogger(LifecycleLoader.class);
    /**
     * A plain static HashMap with no eviction and no synchronisation; entries live for the whole
     * process.
     */
    private static Map<String, LifecycleDef> cache = new HashMap<>();


    /**
     * Loads the JSON definition for the Lifecycle with this moniker. If no specific variant
     * is defined (using loadForVariant), the Lifecycle definition for the current version
     * of the application is loaded.
     */
    public static LifecycleDef load(String lcMoniker){
        return loadForVariant(lcMoniker, null);
    }


    /**
     * Loads the JSON definition for the Lifecycle with this moniker, for a specified
     * variant. If the Lifecycle def is not found for that specific variant, the Lifecycle
     * def for the current version of the application is loaded.
     */
    public static LifecycleDef loadForVariant(String lcMoniker, String variant){
        try{
            // Determine the variant. If this has been provided in the method's argument,
            // we're loading a specific variation. If null, we're
            // loading the current as defined
            if(variant == null)
                variant = "current";

            LifecycleDef rtnLDef = cache.get(cacheKey(lcMoniker, variant));

            if(rtnLDef == null){
                // Load
                rtnLDef = loadDefinition("lifecycles/" + variant + "/" + lcMoniker.toLowerCase() + ".json");
                if(rtnLDef != null)
                    cache.put(cacheKey(lcMoniker, variant), rtnLDef);
                else{
                    // Re-load "current" Lifecycle def
                    rtnLDef = loadDefinition("lifecycles/current/" + lcMoniker.toLowerCase() + ".json");

                    // A definition that fails in both places is not cached, so every later call
                    // tries the assets again.
                    if(rtnLDef != null)
                        cache.put(cacheKey(lcMoniker, variant), rtnLDef);
                }
            }

            return rtnLDef;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return null;
    }


    /**
     * Load the Lifecycle definition from the JSON definition file at the given asset path
     */
    private static LifecycleDef loadDefinition(String lcMoniker){
        // Returns null when the asset is absent or unreadable, or when parsing or building the
        // hierarchy fails, which the caller treats as not found.
        try{
            InputStream lcJsonStream = ResourceFacade.openAsset(lcMoniker);
            if(lcJsonStream != null){
                String text = GeneralUtils.readStreamAsText(lcJsonStream);

                // Deserialize and rtn
                LifecycleDef lcDef = new GsonBuilder()
                        .registerTypeAdapter(Date.class,
                                new JsonSerializer<Date>() {
                                    @Override
                                    public JsonElement serialize(Date src, Type typeOfSrc,
                                                                 JsonSerializationContext context) {
                                        return src == null ? null : new JsonPrimitive(src.getTime());
                                    }
                                })
                        .registerTypeAdapter(Date.class,
                                new JsonDeserializer<Date>() {
                                    @Override
                                    public Date deserialize(JsonElement json, Type typeOfT,
                                                            JsonDeserializationContext context)
                                            throws JsonParseException {
                                        // Dates are read as epoch milliseconds, for example 1000
                                        // becomes one second after the epoch.
                                        return json == null ? null : new Date(json.getAsLong());
                                    }
                                })
                        .create().fromJson(text, LifecycleDef.class);

                // Build the Lifecycle hierarchy
                lcDef.buildHierarchy();

                return lcDef;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return null;
    }


    private static String cacheKey(String lcMoniker, String variant){
        // For example moniker "Order" with no variant gives "Order:current".
        return lcMoniker + ":" + variant;
    }
}
