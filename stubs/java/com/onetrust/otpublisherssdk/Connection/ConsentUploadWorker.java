package com.onetrust.otpublisherssdk.Connection;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.consent.web.util.prefs.ConsentPreferences;
import app.network.NetworkHelper;
import app.network.NetworkService;
import app.network.ResponseCodes;

import com.onetrust.otpublisherssdk.Logger.OTLogger;

import java.io.IOException;

import retrofit2.Response;

/**
 * Stand-in for the consent SDK's upload worker (the SDK is not served; README "Stand-ins"), scheduled by
 * {@link NetworkHelper#scheduleConsentUpload}: posts the payload stored in the consent preferences under
 * payload_id to consent_log_base_url + consent_log_end_point, removes it once the server took it, and asks
 * WorkManager to retry otherwise.
 */
public class ConsentUploadWorker extends Worker {

    public ConsentUploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String baseUrl = getInputData().getString("consent_log_base_url");
        String endPoint = getInputData().getString("consent_log_end_point");
        String payloadId = getInputData().getString("payload_id");
        SharedPreferences preferences = new ConsentPreferences(getApplicationContext()).sharedPreferences;
        String payload = preferences.getString(payloadId, null);
        if (baseUrl == null || endPoint == null || payload == null) {
            OTLogger.c("ConsentUpload", "nothing to upload for " + payloadId);
            return Result.failure();
        }
        try {
            NetworkHelper helper = new NetworkHelper(getApplicationContext());
            Response<String> response = helper.createRetrofit(baseUrl).create(NetworkService.class)
                    .postConsent(endPoint, payload).execute();
            OTLogger.e("ConsentUpload", "response code = " + response.code());
            if (ResponseCodes.isSuccessful(response.code())) {
                preferences.edit().remove(payloadId).apply();
                return Result.success();
            }
        } catch (IOException e) {
            OTLogger.c("ConsentUpload", "upload failed: " + e.getMessage());
        }
        return Result.retry();
    }
}
