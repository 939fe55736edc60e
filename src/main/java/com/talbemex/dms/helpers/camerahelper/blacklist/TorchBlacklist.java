package com.talbemex.dms.helpers.camerahelper.blacklist;

import java.util.Arrays;
import java.util.List;

/**
 * Device models whose torch is reported but doesn't work. None is known.
 */
public class TorchBlacklist {

    private static final List<String> Models = Arrays.asList();

    /**
     * @return false for a listed model
     */
    public static boolean isSupported(String model) {
        return !Models.contains(model);
    }
}
