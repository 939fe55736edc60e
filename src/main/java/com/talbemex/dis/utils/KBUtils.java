package com.talbemex.dis.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the camera settings file (knowledge base), a JSON object such as
 * {@code {"version": "2", "previewSize": "1280x720", "focusMode": "continuous-picture",
 * "sensitivityThreshold": 70, "imageFormat": "yuv"}}; every field but the version is optional.
 */
public class KBUtils {

    /**
     * @return the settings of the file, or null if it is missing or not a JSON object
     */
    public static JSONObject readKB(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * @return the version of the settings file, or null if it has none or can't be read
     */
    public static String getKBVersion(String path) {
        JSONObject kb = readKB(path);
        return kb == null ? null : kb.optString("version", null);
    }
}
