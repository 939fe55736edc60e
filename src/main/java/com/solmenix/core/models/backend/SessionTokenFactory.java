/*
 * Requests a user session token for a mapped location from the backend. requestSessionToken
 * gathers device, library and install details into a parameter map and starts an asynchronous
 * advertising id lookup. SessionTokenIdCallback then posts that map through SessionTokenService,
 * with a RetryingTokenAdapter handling the reply. The adapter retries failures with growing delays
 * and finally hands the callback a placeholder session instead of an error.
 */
package com.solmenix.core.models.backend;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.UserSession;
import com.solmenix.core.models.backend.callbacks.RemoteObjectAdapter;
import com.solmenix.core.models.backend.callbacks.RemoteObjectCallback;
import com.solmenix.core.models.internal.AdvertisingIdResolver;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public class SessionTokenFactory extends RemoteFactory
{
    public SessionTokenFactory(Context c) {
        super(c);
    }


    public void requestSessionToken(MappedLocation ml,
        String pipsLibVersion, String movementLibVersion,
        String installationUuid, long requestTimestampMs, RemoteObjectCallback<UserSession> callback)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("mlId", ml.getNormId());
        params.put("phoneManufacturer", Build.MANUFACTURER);
        params.put("phoneModel", Build.MODEL);
        params.put("androidVersion", Build.VERSION.RELEASE);
        params.put("pipsLibVersion", pipsLibVersion);
        params.put("movementLibVersion", movementLibVersion);
        params.put("appVersion", "1.3.5.202010301631");
        params.put("installationUuid", installationUuid);

        // A negative timestamp leaves the field out; 0 and above are sent.
        if (requestTimestampMs >= 0)
            params.put("requestTimestamp", requestTimestampMs);

        new AdvertisingIdResolver(mContext, new SessionTokenIdCallback(this, params, callback)).execute();
    }


    /**
     * One instance serves a request and all of its retries, so retryDelayMs carries over between
     * attempts.
     */
    static class RetryingTokenAdapter extends RemoteObjectAdapter
    {
        private SessionTokenService service;
        private Map<String, Object> params;
        private long retryDelayMs = 1000;

        RetryingTokenAdapter(SessionTokenService service, Map<String, Object> params,
            RemoteObjectCallback<UserSession> callback)
        {
            super(callback);
            this.service = service;
            this.params = params;
        }


        @Override
        public Object convertResult(Response response) throws Exception {
            // A success resets the delay, so a later failure on this adapter starts again at 2000
            // ms.
            retryDelayMs = 1000;    //Reset retry timer.
            return (UserSession) response.body();
        }

        @Override
        public void onFailure(Call call, Throwable e)
        {
            Log.e("UserSessionTokenFactory", "Unable to retrieve session token.", e);

            //Attempt retry
            retryDelayMs *= 2;

            // The delay doubles before each check. Failures one to three retry after 2000, 4000
            // and 8000 ms; the fourth failure reaches 16000, stops retrying and delivers the
            // placeholder.
            if (retryDelayMs < 16000)
            {
                Log.e("UserSessionTokenFactory", "Retrying session token request in " + retryDelayMs + " ms ... ");

                // new Handler() binds to the calling thread's Looper, so the retry is posted to
                // the thread on which onFailure ran.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Each retry needs a fresh Call, since a Retrofit Call can be executed
                        // only once. The same params map, including any advertising id, is sent
                        // again.
                        Call<UserSession> call = service.postSessionToken(params);
                        call.enqueue(RetryingTokenAdapter.this);
                    }
                }, retryDelayMs);
            }
            else   //Return placeholder token and reset retry timer.
            {
                retryDelayMs = 1000;
                Log.e("UserSessionTokenFactory", "Returning placeholder token.");
                mCallback.onCallback(UserSession.createUnknown());
            }
        }
    }


    interface SessionTokenService
    {
        @POST("userSessionToken/requestSessionToken")
        Call<UserSession> postSessionToken(@QueryMap Map<String, Object> params);
    }
}
