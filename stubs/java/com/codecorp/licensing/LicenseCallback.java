package com.codecorp.licensing;

/**
 * Stand-in for Code Corp's Cortex licence callback (com.codecorp, not served): see
 * CortexDecoderLibrary.activateLicense.
 */
public interface LicenseCallback {
    void onActivationResult(LicenseStatusCode licenseStatusCode);

    void onDeviceIDResult(int result, String deviceId);
}
