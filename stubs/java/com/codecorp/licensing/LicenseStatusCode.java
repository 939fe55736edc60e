package com.codecorp.licensing;

/**
 * Stand-in for Code Corp's Cortex licence answers (com.codecorp, not served); the stand-in decoder
 * only ever answers LicenseStatus_LicenseInvalid.
 */
public enum LicenseStatusCode {
    LicenseStatus_LicenseValid,
    LicenseStatus_LicenseExpired,
    LicenseStatus_LicenseInvalid
}
