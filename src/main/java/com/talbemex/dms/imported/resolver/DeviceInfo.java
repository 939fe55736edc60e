/*
 * Builds a JSON description of the device and the host app, for sending with resolver requests or
 * other requests. buildDeviceInfo first calls getAppInfo to fill the app name, version and SDK
 * version fields. It then reads or creates a random ID kept in a file in the app's private
 * storage, and encodes that ID with SHA256 keyed by the package name. The isReso flag decides
 * whether resolver fields or location and language fields are added. The getters return null until
 * getAppInfo or buildDeviceInfo has run.
 */
package com.talbemex.dms.imported.resolver;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import com.talbemex.dms.internal.resolver.TalbemexResolver;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A collection of utilities for obtaining device and application specific information.
 */
public class DeviceInfo {
    /**
     * Name of the file in app-private storage that holds the persisted device ID between runs.
     */
    private static final String Device_Id_File = "device.id";
    /**
     * Fallback key for encoding the device ID when the package name is null or empty.
     */
    private static final String DEVICEID_HASHKEY = "YOUR_DEVICE_ID_HASH_KEY";

    private final Context mContext;
    private String mAppName = null;
    private String mAppVersion = null;
    private String mSdkVersion = null;

    public DeviceInfo(Context context) {
        mContext = context;
    }

    /**
     * Resets name and version to "Unknown" before the lookup, so a failed lookup reports "Unknown"
     * rather than values from an earlier call. The version is taken as is from the package info
     * and may be null.
     */
    public void getAppInfo() {
        mAppName = "Unknown";
        mAppVersion = "Unknown";

        try {
            String packageName = mContext.getPackageName();
            PackageManager packageManager = mContext.getPackageManager();
            if (packageName != null && packageManager != null) {

                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                mAppVersion = packageInfo.versionName;
                ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
                if (appInfo != null) {
                    mAppName = packageManager.getApplicationLabel(appInfo).toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Set after the try block, so the SDK version is filled even when the package lookup
        // throws.
        mSdkVersion = "2.10";
    }

    public String getAppName() {
        return mAppName;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getSdkVersion() {
        return mSdkVersion;
    }

    /**
     * Returns the stored ID only when the whole file was read in one call. A missing file or a
     * short read leads to a new random UUID, which is written over the file. If that write fails,
     * every call produces a different ID.
     */
    private String getDeviceId() {
        File file = mContext.getFileStreamPath(Device_Id_File);
        String deviceId = null;

        try {
            FileReader fileReader = new FileReader(file);
            // The array is sized from the file length; a missing file makes FileReader throw,
            // which leaves deviceId null.
            char[] idChars = new char[(int) file.length()];
            int count = fileReader.read(idChars);

            if (count == file.length()) {
                deviceId = new String(idChars, 0, count);
            }
            fileReader.close();
        } catch (IOException e) {
        }

        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();

            try {
                FileWriter fileWriter = new FileWriter(file, false);
                fileWriter.write(deviceId);
                fileWriter.close();
            } catch (IOException ioe) {
            }
        }

        return deviceId;
    }

    /**
     * Calls getAppInfo itself, so callers need no separate setup. Every field is put inside one
     * try, so a JSONException stops the remaining puts and returns a partly filled object.
     */
    public JSONObject buildDeviceInfo(boolean isReso) {
        JSONObject deviceInfo = new JSONObject();

        Resources resources = mContext.getResources();
        String SystemName = "Android";
        String DeviceToken;

        getAppInfo();
        String AppId = mContext.getPackageName();
        if ((AppId == null) || (AppId.isEmpty())) {
            AppId = DEVICEID_HASHKEY;
        }

        String mDeviceId = getDeviceId();

        if (mDeviceId == null) {
            DeviceToken = "None";
        } else {
            // The raw UUID is not sent, only its encoding keyed by AppId, so the same device gives
            // a different token in each app.
            DeviceToken = TalbemexEncoder.encodeString(mDeviceId, AppId, TalbemexEncoder.ALGORITHM_TYPE.SHA256);
        }

        Locale locale = resources.getConfiguration().locale;
        String Manufacturer = null;
        if (Build.MANUFACTURER != null)
            Manufacturer = Build.MANUFACTURER;
        else
            Manufacturer = "None";
        String DeviceModel = null;
        if (Build.MODEL != null)
            DeviceModel = Build.MODEL;
        else
            DeviceModel = "None";
        String SystemVersion = Integer.toString(Build.VERSION.SDK_INT);


        try {
            deviceInfo.put("DeviceIdentifier", DeviceToken);
            deviceInfo.put("SystemName", SystemName);
            deviceInfo.put("SystemVersion", SystemVersion);
            deviceInfo.put("Manufacturer", Manufacturer);
            deviceInfo.put("Model", DeviceModel);

            // Resolver requests carry the SDK version, app ID and user. Other requests carry empty
            // coordinates and the device Locale instead.
            if (isReso) {
                deviceInfo.put("MobileSDKVersion", "2.10");
                deviceInfo.put("AppId", AppId);
                String user = TalbemexResolver.getUser();

                // A null or empty resolver user falls back to the app label loaded by getAppInfo.
                if (user == null || user.equals(""))
                    deviceInfo.put("ResolverSDKUser", getAppName());
                else
                    deviceInfo.put("ResolverSDKUser", user);
            } else {
                deviceInfo.put("Latitude", "");
                deviceInfo.put("Longitude", "");
                deviceInfo.put("Language", locale);
            }

            // Filled by the getAppInfo call at the start of this method, so these are "Unknown" if
            // the package lookup failed.
            deviceInfo.put("AppName", mAppName);
            deviceInfo.put("AppVersion", mAppVersion);

        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }

        return deviceInfo;
    }
}
