/*
 * Chooses camera preview settings for the readers from a per-device JSON settings file, which is
 * read afresh on every call, and maps resolver and reader error codes to text. Each recommendation
 * reads the file through readSettings and turns its previewSize into a wanted size with
 * wantedResolution. The Camera1 and Camera2 size paths then narrow that wanted size with
 * pickResolution: the Camera1 path uses the sizes in Camera.Parameters, and the Camera2 path uses
 * the camera's YUV_420_888 output sizes. The single instance keeps no state, so its methods can be
 * called in any order.
 */
package com.talbemex.dms.readers;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import com.talbemex.dis.utils.KBUtils;
import com.talbemex.dms.imported.camerasettings.ResolutionPoints;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.resolver.Resolver;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Camera settings for the readers, from the device's camera settings file
 * ({@code camerasettings/CameraSettingsKB_Android.json} in the app's private storage, see
 * {@link KBUtils}) or, without one, the defaults; and the descriptions of the error codes.
 */
public class Manager {

    /**
     * readSettings joins this directory and file name under the app's private storage. The methods
     * below read the file's keys previewSize, focusMode, sensitivityThreshold and imageFormat.
     */
    private static final String KB_Directory = "camerasettings";
    private static final String KB_File = "CameraSettingsKB_Android.json";
    /**
     * Used whenever previewSize is absent or doesn't parse, and returned as is by
     * getRecommendedResolution if the camera can't be queried and no previewSize is set.
     */
    private static final Point Default_Resolution = new Point(1280, 720);

    private static Manager sInstance;

    /**
     * Builds the one instance lazily; synchronized so that two first calls on different threads
     * get the same object.
     */
    public static synchronized Manager getInstance() {
        if (sInstance == null) {
            sInstance = new Manager();
        }
        return sInstance;
    }

    private JSONObject readSettings() {
        Context context = SdkInitProvider.getAppContext();
        // The file is read on every call, so a change to it shows in the next recommendation. When
        // readKB gives null, an empty object is used instead, and every opt lookup below then
        // falls back to its default.
        JSONObject kb = KBUtils.readKB(new File(context.getDir(KB_Directory, Context.MODE_PRIVATE), KB_File).getPath());
        return kb != null ? kb : new JSONObject();
    }

    /**
     * @return the wanted preview resolution: the settings file's "previewSize" (WxH), else 1280x720
     */
    private Point wantedResolution(JSONObject settings) {
        // "1920x1080" splits into ["1920","1080"] and gives 1920x1080, and trim lets " 1920 x 1080
        // " work too. An absent key gives "", which splits to [""] and fails in parseInt. "1920"
        // alone fails on size[1], and an uppercase "1920X1080" does not split at all. All three
        // return the default, and any parts after a second x are ignored.
        String[] size = settings.optString("previewSize", "").split("x");
        try {
            return new Point(Integer.parseInt(size[0].trim()), Integer.parseInt(size[1].trim()));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return Default_Resolution;
        }
    }

    /**
     * @return the largest of the sizes whose area is at most the wanted one's, else the smallest size
     */
    static Point pickResolution(List<Point> sizes, Point wanted) {
        // Copies the sizes into ResolutionPoints so they can be sorted and compared with the
        // wanted Point by ResolutionPoints' own ordering.
        List<ResolutionPoints> sorted = new ArrayList<>();
        for (Point size : sizes) {
            sorted.add(new ResolutionPoints(size.x, size.y));
        }
        if (sorted.isEmpty()) {
            // With no sizes to choose from, the wanted size comes back unchanged rather than one
            // the camera reported.
            return wanted;
        }
        Collections.sort(sorted);
        // The first sorted size stays chosen when no size compares at or below the wanted one.
        Point chosen = sorted.get(0);
        // The loop walks the whole ascending list and keeps overwriting, so the last size not
        // above the wanted one wins.
        for (ResolutionPoints size : sorted) {
            if (size.compareTo(wanted) <= 0) {
                chosen = size;
            }
        }
        // Returns a plain Point copy rather than the ResolutionPoints element.
        return new Point(chosen.x, chosen.y);
    }

    /**
     * Sets the Camera1 preview to NV21 at the supported size nearest the wanted resolution, and the
     * settings file's focus mode where the camera supports it.
     */
    public Camera.Parameters getRecommendedCameraParameters(int cameraId, Camera.Parameters params) {
        // One read serves both the size and the focus mode, so both come from the same file
        // contents.
        JSONObject settings = readSettings();
        List<Point> sizes = new ArrayList<>();
        // A null size list leaves sizes empty, and pickResolution then returns the wanted size as
        // is.
        if (params.getSupportedPreviewSizes() != null) {
            for (Camera.Size size : params.getSupportedPreviewSizes()) {
                sizes.add(new Point(size.width, size.height));
            }
        }
        Point size = pickResolution(sizes, wantedResolution(settings));
        params.setPreviewSize(size.x, size.y);
        params.setPreviewFormat(ImageFormat.NV21);
        String focusMode = settings.optString("focusMode", null);
        // The focus mode is applied only when the key is present and the camera lists that exact
        // string; otherwise the current mode is kept. The params object passed in is changed in
        // place and returned.
        if (focusMode != null && params.getSupportedFocusModes() != null && params.getSupportedFocusModes().contains(focusMode)) {
            params.setFocusMode(focusMode);
        }
        return params;
    }

    /**
     * @param previewSizes "preview-size=WxH;preview-size-values=WxH,..." (not needed: the resolution
     *                     comes from {@link #getRecommendedResolution})
     * @return the Camera2 settings of the settings file ("sensitivityThreshold=N;imageFormat=yuv|raw"),
     * or null if it has none
     */
    public String getRecommendedCamera2Parameters(int cameraId, String previewSizes) {
        JSONObject settings = readSettings();
        StringBuilder result = new StringBuilder();
        // Each present key adds one name=value; pair. For example, {sensitivityThreshold: 3,
        // imageFormat: "yuv"} gives "sensitivityThreshold=3;imageFormat=yuv;" with a trailing
        // semicolon, and a non-numeric threshold becomes 0 through optInt.
        if (settings.has("sensitivityThreshold")) {
            result.append("sensitivityThreshold=").append(settings.optInt("sensitivityThreshold")).append(';');
        }
        if (settings.has("imageFormat")) {
            result.append("imageFormat=").append(settings.optString("imageFormat")).append(';');
        }
        // An empty builder means neither key was present, and that is signalled by null rather
        // than by an empty string.
        return result.length() == 0 ? null : result.toString();
    }

    /**
     * @return the camera's YUV output size nearest the wanted resolution
     */
    public Point getRecommendedResolution(int cameraId) {
        // The camera is looked up in the camera service by the decimal string of cameraId.
        Point wanted = wantedResolution(readSettings());
        List<Point> sizes = new ArrayList<>();
        try {
            CameraManager manager = (CameraManager) SdkInitProvider.getAppContext().getSystemService(Context.CAMERA_SERVICE);
            StreamConfigurationMap map = manager.getCameraCharacteristics(Integer.toString(cameraId))
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            for (Size size : map.getOutputSizes(ImageFormat.YUV_420_888)) {
                sizes.add(new Point(size.getWidth(), size.getHeight()));
            }
        } catch (Exception e) {
            // Any failure while querying, such as an unknown id or a null configuration map,
            // returns the wanted size without checking it against the camera.
            return wanted;
        }
        return pickResolution(sizes, wanted);
    }

    /**
     * Each listed ResolveError constant gets its own text and any other falls to the default; a
     * null error throws NullPointerException from the switch.
     */
    public static String getDescriptionForErrorCode(Resolver.ResolveError error) {
        switch (error) {
            case None:
                return "No error.";
            case Error_Not_Started:
                return "The resolver is not started.";
            case Error_Default_Credentials:
                return "The resolver credentials are still the placeholder ones.";
            case Error_Invalid_Credentials:
                return "The resolver refused the credentials.";
            case Error_Invalid_Response:
                return "The resolver's answer could not be read.";
            case Error_Service_Not_Available:
                return "The resolver service is not available.";
            case Error_Unsupported_Resolver:
                return "The resolver address is not supported (https only).";
            default:
                return "The resolver could not be reached.";
        }
    }

    /**
     * Same mapping for ReaderError: unlisted constants get the generic failure text, and null
     * throws from the switch.
     */
    public static String getDescriptionForErrorCode(BaseReader.ReaderError error) {
        switch (error) {
            case None:
                return "No error.";
            case Error_Invalid_Image_Region:
                return "The image region is not valid.";
            case Error_Unsupported_Audio_Format:
                return "The audio format is not supported.";
            case Error_Unsupported_Bitmap_Format:
                return "The bitmap format is not supported.";
            case Error_Wrong_Format_Specified:
                return "The frame is not in the reader's capture format.";
            case Error_Unsupported_Read_Type:
                return "This kind of read is not supported.";
            default:
                return "The reader failed.";
        }
    }
}
