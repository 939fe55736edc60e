/*
 * Defines integer status codes for the SDK and turns a code into a readable message. Each code is
 * a fixed offset from DISSystemStatus, and getStatusDescription switches over those constants. Any
 * value without a case gets a generic message that includes the number.
 */
package com.talbemex.dis;

@Deprecated
public class DISStatus {

    /**
     * Zero sits outside every offset group and has no case in getStatusDescription, so it is
     * described as unknown.
     */
    public static final int kStatusNone = 0;

    /**
     * Base of every code below, so changing it shifts all of them; for example, DISStatusOpen is 1
     * + 200 = 201. The codes work as switch labels only while they remain compile-time constants.
     */
    public static final int DISSystemStatus = 1;

    /**
     * Codes are grouped by hundreds: 200-203 for the SDK itself, 300-301 for audio, 400-401 for
     * image, 500-505 for start, attach and detach failures, 600-601 for resolving and 700 for
     * internal.
     */
    public static final int DISStatusClosed = DISSystemStatus + 199;
    public static final int DISStatusOpen = DISSystemStatus + 200;
    public static final int DISStatusMissingLibrary = DISSystemStatus + 201;
    public static final int DISStatusInvalidConfiguration = DISSystemStatus + 202;

    public static final int DISImageStatusOpen = DISSystemStatus + 399;
    public static final int DISImageStatusClosed = DISSystemStatus + 400;

    public static final int DISAudioStatusOpen = DISSystemStatus + 299;
    public static final int DISAudioStatusClosed = DISSystemStatus + 300;

    public static final int DISFailedToStartImageSource = DISSystemStatus + 499;
    public static final int DISFailedToStartAudioSource = DISSystemStatus + 500;
    public static final int DISFailedToAttachImageSource = DISSystemStatus + 501;
    public static final int DISFailedToAttachAudioSource = DISSystemStatus + 502;
    public static final int DISFailedToDetachImageSource = DISSystemStatus + 503;
    public static final int DISFailedToDetachAudioSource = DISSystemStatus + 504;

    public static final int DISResolveFailure = DISSystemStatus + 599;
    public static final int DISResolveUnknownID = DISSystemStatus + 600;

    public static final int DISInternal_Error = DISSystemStatus + 699;

    public static String getStatusDescription(int code) {
        // Case labels must be distinct, so two constants with the same value would stop this
        // switch from compiling.
        switch (code) {
            case DISStatusClosed:
                return "DIS SDK Closed";
            case DISStatusInvalidConfiguration:
                return "Invalid Configuration file";
            case DISStatusMissingLibrary:
                return "Missing Native Library";
            case DISStatusOpen:
                return "DIS SDK Open";
            case DISImageStatusOpen:
                return "DIS SDK Image Source Open";
            case DISImageStatusClosed:
                return "DIS SDK Image Source Closed";
            case DISAudioStatusOpen:
                return "DISAudio Source Open";
            case DISAudioStatusClosed:
                return "DISAudio Source Closed";
            case DISFailedToStartImageSource:
                return "DIS SDK Failed to Start Image Source";
            case DISFailedToStartAudioSource:
                return "DIS SDK Failed to Start Audio Source";
            case DISFailedToAttachImageSource:
                return "DIS SDK Failed to Attach Image Source";
            case DISFailedToAttachAudioSource:
                return "DIS SDK Failed to Attach Audio Source";
            case DISFailedToDetachImageSource:
                return "DIS SDK Failed to Detach Image Source";
            case DISFailedToDetachAudioSource:
                return "DIS SDK Failed to Detach Audio Source";
            case DISResolveFailure:
                return "Unable to resolve.  Check connectivity or credentials";
            case DISResolveUnknownID:
                return "Payload is inactive or not registered";
            // Codes with no case, such as kStatusNone, land here; for example, 0 gives "Unknown
            // Status/Error Code: 0".
            default:
                return "Unknown Status/Error Code: " + String.valueOf(code);
        }
    }
}
