/*
 * Loads the bundled settings resource into a map on the calling thread. readSettingsText pulls the
 * raw bytes into one UTF-8 string, parseSettings walks the JSON object's members, and
 * parseRenditions turns the one array member into TargetDimension objects. Read and parse failures
 * are wrapped as ConfigParserException inside the class and become an empty map in getSettings.
 * Callers therefore never see an exception, and only the error log tells a failure apart from an
 * empty object.
 */
package com.calviza.filliboyakatalog.configuration;

import android.content.Context;

import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.configuration.exceptions.ConfigParserException;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.TargetDimension;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Reads the settings that ship with the app, the raw resource "application_settings": one JSON
 * object whose members are the settings, named as SettingsService names them (nested names such as
 * "Endpoints/FulfillmentEdge" are written out whole). Every member is a string, except
 * "SupportedRenditions", an array of renditions written as SettingsService sends them to the
 * server, wide side first:
 * <pre>
 * {
 *     "AccountId": "publisher",
 *     "Endpoints/FulfillmentEdge": "http://127.0.0.1:18642/edge",
 *     "SupportedRenditions": ["1024x768", "2048x1536"]
 * }
 * </pre>
 */
public class LocalSettingsReader {

    /**
     * Passed to String.split, which takes a regular expression; x has no special meaning there, so
     * it splits on each literal x.
     */
    private static final String RENDITION_SEPARATOR = "x";

    private final Context _context;

    @Inject
    public LocalSettingsReader(Context context) {
        _context = context;
    }

    /**
     * @return A new map that the caller owns and may change: each setting's name to its String
     *         value, and "SupportedRenditions" to a List of TargetDimension. Empty if the settings
     *         can't be read.
     */
    public Map<String, Object> getSettings() {
        // One failure anywhere discards everything: a single bad member yields an empty map, not
        // the members read before it.
        try {
            return parseSettings(readSettingsText());
        } catch (ConfigParserException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, e, "The application settings could not be read.");
            return new HashMap<String, Object>();
        }
    }

    private String readSettingsText() throws ConfigParserException {
        InputStream stream = null;
        try {
            // Opened inside the try so that a missing resource is wrapped too; the broad catch
            // also takes runtime errors such as a resource lookup failure, not just IOException.
            stream = _context.getResources().openRawResource(R.raw.application_settings);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // Reads in chunks until read returns -1 and decodes the whole text once at the end, so
            // a multi-byte character split across two chunks still decodes correctly.
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                text.write(buffer, 0, count);
            }
            return text.toString("UTF-8");
        } catch (Exception e) {
            throw new ConfigParserException(e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.SETTINGS, e);
                }
            }
        }
    }

    private Map<String, Object> parseSettings(String text) throws ConfigParserException {
        Map<String, Object> settings = new HashMap<String, Object>();
        try {
            JSONObject json = new JSONObject(text);
            Iterator<String> names = json.keys();
            while (names.hasNext()) {
                String name = names.next();
                // Only the renditions member is read as an array; every other member goes through
                // getString, and a member that can't be read that way fails the whole parse.
                if (SettingsService.SUPPORTED_RENDITIONS_TAG.equals(name)) {
                    settings.put(name, parseRenditions(json.getJSONArray(name)));
                } else {
                    settings.put(name, json.getString(name));
                }
            }
        } catch (JSONException e) {
            throw new ConfigParserException(e);
        }
        return settings;
    }

    /**
     * Reads renditions such as "1024x768"; either side may come first.
     */
    private List<TargetDimension> parseRenditions(JSONArray array) throws JSONException, ConfigParserException {
        List<TargetDimension> renditions = new ArrayList<TargetDimension>();
        for (int i = 0; i < array.length(); i++) {
            String rendition = array.getString(i);
            // Trimming then splitting turns " 1024x768 " into 1024 and 768. "1024x768x2" gives
            // three pieces, and "1024x" gives one because split drops trailing empty strings; both
            // fail the length check.
            String[] sides = rendition.trim().split(RENDITION_SEPARATOR);
            try {
                if (sides.length != 2) {
                    // A wrong piece count is routed through NumberFormatException, so it shares
                    // the conversion below with a non-numeric side.
                    throw new NumberFormatException(rendition);
                }
                // Each side is trimmed again, so "1024 x 768" is accepted; the sides are passed in
                // the order written.
                renditions.add(new TargetDimension(Integer.parseInt(sides[0].trim()), Integer.parseInt(sides[1].trim())));
            } catch (NumberFormatException e) {
                // The message keeps the offending entry so the logged error shows which one broke;
                // the NumberFormatException itself is not passed on.
                throw new ConfigParserException("Not a rendition: " + rendition);
            }
        }
        return renditions;
    }
}
