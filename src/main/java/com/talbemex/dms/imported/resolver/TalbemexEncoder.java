package com.talbemex.dms.imported.resolver;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed hashes of the resolver protocol: the HMAC of a text under a key, in Base64.
 */
public class TalbemexEncoder {

    public enum ALGORITHM_TYPE {
        SHA256("HmacSHA256"),
        SHA512("HmacSHA512");

        private final String mMacName;

        ALGORITHM_TYPE(String macName) {
            mMacName = macName;
        }
    }

    /**
     * @return the Base64 HMAC of the data under the key, or null if it can't be computed
     */
    public static String encodeString(String data, String key, ALGORITHM_TYPE algorithm) {
        try {
            Mac mac = Mac.getInstance(algorithm.mMacName);
            mac.init(new SecretKeySpec((key == null ? "" : key).getBytes(StandardCharsets.UTF_8), algorithm.mMacName));
            byte[] hash = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
