package com.calviza.filliboyakatalog.utils;

import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for JSON specific actions.
 */
@Singleton
public class JsonUtils{
    /**
     * Injectable constructor
     */
    @Inject
    public JsonUtils(){
    }

    /**
     * Creates a JsonObject with a single key-value pair.
     * @param key The key
     * @param value The value. May be null, in which case this JsonObject will have a JSONObject.NULL value
     * @return The created JsonObject with the key value pair
     */
    public JSONObject createJsonObject(String key, Object value){
        JSONObject json = new JSONObject();
        try{
            // A null value is stored as JSONObject.NULL so that the key stays in the object.
            if(value == null){
                json.put(key, JSONObject.NULL);
            }
            else{
                json.put(key, value);
            }
        } catch(JSONException e){
            DpsLog.e(DpsLogCategory.UTILS, e);
        }
        return json;
    }
}
