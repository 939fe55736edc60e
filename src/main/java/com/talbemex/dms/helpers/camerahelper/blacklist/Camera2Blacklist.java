package com.talbemex.dms.helpers.camerahelper.blacklist;

/**
 * Device models whose Camera2 support is unusable up to some SDK level. None is known, so Camera2 is
 * supported wherever the device offers it.
 */
public class Camera2Blacklist {

    /**
     * @return false for a listed model at or below its listed SDK level; with no model listed, true
     */
    public static boolean isSupported(String model, int sdk) {
        return true;
    }
}
