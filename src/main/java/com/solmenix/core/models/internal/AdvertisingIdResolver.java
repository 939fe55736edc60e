/*
 * Fetches the Play Services advertising ID off the main thread and reports it through
 * AdvertisingIdCallback. doInBackground queries AdvertisingIdClient using the weakly held context.
 * It logs Play Services, I/O or missing-class failures and returns an empty string when no info
 * was obtained. onPostExecute then sends an empty string to onError and any other value to onId.
 */
package com.solmenix.core.models.internal;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class AdvertisingIdResolver extends AsyncTask<Void, Void, String> {
    /**
     * Weak so the running task does not keep the context alive; get returns null once the context
     * has been collected.
     */
    private WeakReference<Context> contextRef;

    public interface AdvertisingIdCallback {
        void onId(String id);
        void onError(Throwable t);
    }

    private AdvertisingIdCallback callback;

    public AdvertisingIdResolver(Context context, AdvertisingIdCallback callback){
        contextRef = new WeakReference<>(context);
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(contextRef.get());
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("AdvertisingIdResolver", e.toString());
        } catch (GooglePlayServicesRepairableException e) {
            Log.e("AdvertisingIdResolver", e.toString());
        } catch (IOException e) {
            Log.e("AdvertisingIdResolver", e.toString());
        } catch (NoClassDefFoundError e) {
            // Catches the Error raised when the Play Services class is absent at runtime, so the
            // task still returns a value.
            Log.e("AdvertisingIdResolver", e.toString());
        }

        final String id = adInfo != null ? adInfo.getId() : "";

        return id;
    }

    @Override
    protected void onPostExecute(String id) {
        // An empty string here comes from any failure above, or from the client itself.
        if (id.length() == 0) {
            callback.onError(new Throwable("Unable to obtain advertisingId"));
            return;
        }
        callback.onId(id);
    }
}
