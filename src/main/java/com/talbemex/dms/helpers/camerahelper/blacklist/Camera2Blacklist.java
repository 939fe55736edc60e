package com.talbemex.dms.helpers.camerahelper.blacklist;

import java.util.Arrays;
import java.util.List;

/**
 * Device models, each with the last SDK level at which its Camera2 support is unusable
 * ("model:sdk"). None is known.
 */
public class Camera2Blacklist {

    private static final List<String> Models = Arrays.asList();

    /**
     * @return false for a listed model at or below its listed SDK level
     */
    public static boolean isSupported(String model, int sdk) {
        for (String entry : Models) {
            int colon = entry.lastIndexOf(':');
            if (entry.substring(0, colon).equals(model) && sdk <= Integer.parseInt(entry.substring(colon + 1))) {
                return false;
            }
        }
        return true;
    }
}
