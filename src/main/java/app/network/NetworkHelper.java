/*
 * Downloads scripts, images and text over HTTP with Retrofit, writes them into app storage, and
 * hands consent payloads to WorkManager for upload. downloadJs enqueues an asynchronous fetch, and
 * its SaveCallback calls back into saveResponse to write the file. downloadImage and downloadText
 * run synchronously and record each saved file's path in a map the caller supplies. sendConsent
 * reshapes the consent JSON using the stored identifier and profile settings.
 * scheduleConsentUpload then parks that payload in shared preferences under a random key and
 * queues a network-constrained work request that carries only the key.
 */
package app.network;

import app.common.util.logging.LogUtils;

import app.consent.web.util.prefs.ConsentPreferences;

import app.consent.web.profile.ConsentStorage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.consent.web.OfflineFileCache;
import app.consent.web.util.StringUtils;

import com.onetrust.otpublisherssdk.Connection.ConsentUploadWorker;
import com.onetrust.otpublisherssdk.Logger.OTLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class NetworkHelper {

    // stores value of the consentApi key
    public String consentApi;
   /**
    * Used for file storage, preferences, the offline cache and WorkManager, so every method here
    * depends on it.
    */
   public final Context context;

    public NetworkHelper(Context context) {
        this.context = context;
    }

    /**
     * Only jsFetchType 1 starts a request; any other value just logs. The call is enqueued, so
     * this returns before the response arrives, and SaveCallback writes the file later using
     * jsSaveType (1 or 2, see saveResponse), url and fileName.
     */
    public void downloadJs(String baseUrl, String fileName, String url, int jsSaveType, int jsFetchType) {
        Retrofit retrofit = createRetrofit(baseUrl);
        NetworkService networkService = retrofit.create(NetworkService.class);
        if (jsFetchType == 1) {

            Call<String> call = networkService.fetchScript(fileName);
            call.enqueue(new SaveCallback(this, jsSaveType, url, fileName));
        } else {
            OTLogger.e("NetworkCall", "error in downloading js due to invalid flow type");
        }
    }

    /**
     * Fetches one file synchronously, blocking the calling thread, decodes it as a bitmap and
     * stores it through OfflineFileCache. Returns true on a non-success status, a failed write or
     * an IOException, and false on success, when imageUrls gains imageUrl mapped to the cached
     * file path.
     */
    public final boolean downloadImage(Map<String, String> imageUrls, NetworkService networkService,
                                  String imageUrl) {
        Call<ResponseBody> call = networkService.fetchFile(imageUrl);
        Bitmap bitmap;
        OfflineFileCache fileCache;
        try {
            Response<ResponseBody> imageResponse = call.execute();
            OTLogger.e("NetworkCall", "response = " + imageResponse.body());
            OTLogger.e("NetworkCall", "response code = " + imageResponse.code() + " url = " + imageUrl);
            // raw() is checked before reading the HTTP protocol for the log line.
            if (null != imageResponse.raw()) {
                OTLogger.a("NetworkCall", "HTTP protocol = " + imageResponse.raw().protocol());
            }
            if (ResponseCodes.isSuccessful(imageResponse.code())) {
                if (null != imageResponse.body()) {
                    bitmap = BitmapFactory.decodeStream(imageResponse.body().byteStream());
                } else {
                    // With no body the bitmap stays null and is handed to saveBitmap as is; a null
                    // path back from it counts as failure.
                    bitmap = null;
                }
                fileCache = new OfflineFileCache(context);
                String filePath = fileCache.saveBitmap(bitmap, imageUrl);
                if (null == filePath) {
                    OTLogger.g("NetworkCall", "Error in writeFile operation - url: " + imageUrl);
                    return true;
                } else {
                    // Only a write that returned a path records the mapping, so the map lists just
                    // the URLs that were cached.
                    imageUrls.put(imageUrl, filePath);
                    return false;
                }
            } else {
                return true;
            }
        } catch (IOException e) {
            OTLogger.e("NetworkCall", LogUtils.builder(" file network call response error out = ")
                    .append(e.getMessage()).toString());
            return true;
        }
    }

    /**
     * Builds a fresh OkHttp client and Retrofit instance on every call. The scalars converter lets
     * endpoints declared as Call<String>, such as fetchScript and fetchText, receive the body as
     * plain text. Retrofit rejects a baseUrl that does not end in a slash.
     */
    public final Retrofit createRetrofit(String baseUrl) {
        OkHttpClient.Builder okhttpBuilder = new OkHttpClient.Builder();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(okhttpBuilder.build())
                .build();
    }


    /**
     * Follows the same flow as downloadImage but keeps the body as a String and saves it with
     * saveContent. A true result means failure; false means imageUrls now maps imageUrl to the
     * saved path.
     */
    public final boolean downloadText(Map<String, String> imageUrls, NetworkService networkService,
                                 String imageUrl) {
        Call<String> call = networkService.fetchText(imageUrl);
        try {
            Response<String> html = call.execute();
            OTLogger.e("NetworkCall", "response = " + html.body());
            OTLogger.e("NetworkCall", "response code = " + html.code() + " url = " + imageUrl);
            if (null != html.raw()) {
                OTLogger.a("NetworkCall", "HTTP protocol = " + html.raw().protocol());
            }
            if (ResponseCodes.isSuccessful(html.code())) {
                OfflineFileCache fileCache = new OfflineFileCache(context);
                String filePath = fileCache.saveContent(html.body(), imageUrl);
                if (null == filePath) {
                    OTLogger.g("NetworkCall", "Error in writeFile operation - url: " + imageUrl);
                    return true;
                } else {
                    imageUrls.put(imageUrl, filePath);
                    return false;
                }
            } else {
                return true;
            }
        } catch (IOException e) {
            OTLogger.e("NetworkCall", LogUtils.builder(" file network call response error out = ")
                    .append(e.getMessage()).toString());
            return true;
        }
    }

    /**
     * Convert and send consent obtained to Consent Logging API
     *
     * @param params  - consent payload as a JSON string
     * @param baseUrl - Consent log base url
     */
    public void sendConsent(String params, String baseUrl) {
        ConsentStorage consentStorage = new ConsentStorage(context);
        try {
            // A null params string skips all work and only logs.
            if (params != null) {
                JSONObject fullPayLoad = new JSONObject(params);

                // With a stored identifier and no stored payload id, the identifier is written
                // into consentPayload. When a stored payload id exists, the stored payload
                // replaces the incoming one, so params is only parsed and not otherwise used.
                if (!StringUtils.isNullOrEmpty(consentStorage.getIdentifier()) && StringUtils.isNullOrEmpty(consentStorage.getStoredPayloadId())) {
                    JSONObject payloadObj = fullPayLoad.getJSONObject(
                            "consentPayload");
                    payloadObj.put("identifier",
                            consentStorage.getIdentifier());
                } else if (!StringUtils.isNullOrEmpty(consentStorage.getStoredPayloadId())) {
                    fullPayLoad = consentStorage.getStoredPayload();
                }

                ConsentPreferences consentPreferences = new ConsentPreferences(context);
                // consentApi must be present at the top level and consentPayload must be an
                // object. Otherwise getString or getJSONObject throws JSONException and nothing is
                // scheduled.
                consentApi = fullPayLoad.getString("consentApi");
                JSONObject payloadObj = fullPayLoad.getJSONObject("consentPayload");
                // When the keys are absent, the identifier type defaults to 1 and profile creation
                // to false.
                int identifierType = consentPreferences.sharedPreferences.getInt("OT_DATA_SUBJECT_IDENTIFIER_TYPE", 1);
                boolean createProfile = consentPreferences.sharedPreferences.getBoolean("OTT_CREATE_CONSENT_PROFILE", false);
                // Type 1 forces an anonymous log. With create profile true and type 1,
                // createProfile becomes false and isAnonymous is sent as true; with any other type
                // it stays true, giving isAnonymous false.
                if (createProfile && 1 == identifierType) {
                    createProfile = false;
                }

                OTLogger.e("NetworkCall",
                        "Consent logging, create profile : " + createProfile + " isAnonymous flag = " + !createProfile);

                payloadObj.put("isAnonymous", !createProfile);

                OTLogger.e("NetworkCall", "payloadObj" + payloadObj);
                OTLogger.e("NetworkCall", "consent obj" + fullPayLoad);
                // Only consentPayload is uploaded, and consentApi becomes the endpoint.
                scheduleConsentUpload(consentPreferences, baseUrl, consentApi, payloadObj.toString());

            } else {
                OTLogger.c("NetworkCall", "empty request params");
            }

        } catch (JSONException e) {
            OTLogger.c("NetworkCall", LogUtils.builder("incorrect payload json :").append(e.getMessage()).toString());
        } catch (NullPointerException e) {
            // A NullPointerException anywhere in this sequence is logged like a bad payload
            // instead of propagating.
            OTLogger.c("NetworkCall", LogUtils.builder("null payload json :").append(e.getMessage()).toString());
        }
    }

    /**
     * Upload consent information using work manager
     *
     * @param consentPreferences preferences where the payload is stored under a generated id
     * @param baseUrl            consent log base url
     * @param consentEndpoint    consent log end point
     * @param payloadObj         consent payload as a JSON string
     */
    public void scheduleConsentUpload(ConsentPreferences consentPreferences, String baseUrl, String consentEndpoint, String payloadObj) {
        OTLogger.e("NetworkCall", "Starting workmanager call");

        // A fresh random key per call gives each scheduled upload its own preferences entry.
        String uuidName = UUID.randomUUID().toString();

        /*
          Logging a consent is done through WorkManager with a network connected constraint,
          ensuring if there is no network right away, consent logging will be attempted once network is available.
          Failures are retried with exponential backoff.
        */
        consentPreferences.sharedPreferences.edit().putString(uuidName, payloadObj).apply();

        // The work input carries the preferences key under payload_id rather than the payload JSON
        // itself.
        Data data = new Data.Builder()
                .putString("consent_log_base_url", baseUrl)
                .putString("consent_log_end_point", consentEndpoint)
                .putString("payload_id", uuidName)
                .build();

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // With exponential backoff starting at 10000 ms, retries wait about 10 s, 20 s, 40 s and
        // so on, up to WorkManager's maximum backoff.
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(ConsentUploadWorker.class)
                .setInputData(data)
                .setConstraints(constraints)
                .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        10000L,
                        TimeUnit.MILLISECONDS)
                .build();
        // Each call enqueues an independent request; identical payloads are not merged.
        WorkManager.getInstance(context).enqueue(work);
    }

    /**
     * Saves service response to file system for later retrieval
     *
     * @param saveType 1 writes the file to the files dir; 2 writes en.js in a folder named from the url
     * @param data     response received from the server
     */
    public final void saveResponse(final int saveType, final String data, String url, final String fileName) {
        // Null or empty data returns early, so an empty response leaves any earlier file
        // untouched.
        if (StringUtils.isNullOrEmpty(data)) {
            OTLogger.e("NetworkCall", " empty response from server");
            return;
        }
        FileOutputStream outputStream = null;
        try {
            if (saveType == 1) {
                new File(context.getFilesDir(), fileName);
                // MODE_PRIVATE replaces any existing file of that name in the app's files
                // directory.
                outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                if (data != null) {
                    outputStream.write(data.getBytes());
                }
                outputStream.close();
            } else if (saveType == 2) {
                // The folder name comes from StringUtils.toFolderName(url). mkdir creates one
                // level and its result is not checked, so an existing folder is simply reused.
                File dir = new File(context.getFilesDir().getAbsolutePath(), StringUtils.toFolderName(url));
                dir.mkdir();
                File file = new File(dir, "en.js");
                outputStream = new FileOutputStream(file, false);
                // The prefix turns the file into a script that assigns the data to a global: data
                // {"a":1} is written as var mobileJsonData = {"a":1}.
                outputStream.write(("var mobileJsonData = " + data).getBytes());
                outputStream.close();
            }
        } catch (IOException e) {
            // Write failures are logged with the save type and not rethrown.
            OTLogger.c("NetworkCall", "Error on writing save file = "
                    + e.getMessage() + ", save type = " + saveType);
        } finally {
            // The finally block closes the stream on every path, including when write throws.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    LogUtils.logException(e, LogUtils.builder("Error on closing FileOutputStream message = "),
                            "NetworkCall");
                }
            }
        }
    }
}
