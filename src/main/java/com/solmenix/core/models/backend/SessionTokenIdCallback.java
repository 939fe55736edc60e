/*
 * Receives the result of the advertising id lookup and sends the session token request in either
 * case. Both methods build a SessionTokenService call from the app's rest adapter and enqueue it
 * with a RetryingTokenAdapter. They differ only in whether advertisingId is added to the shared
 * params map first.
 */
package com.solmenix.core.models.backend;

import android.util.Log;

import com.solmenix.core.Common;
import com.solmenix.core.models.UserSession;
import com.solmenix.core.models.backend.callbacks.RemoteObjectCallback;
import com.solmenix.core.models.internal.AdvertisingIdResolver;

import java.util.Map;

import retrofit2.Call;

class SessionTokenIdCallback implements AdvertisingIdResolver.AdvertisingIdCallback
{
    final SessionTokenFactory factory;
    final Map params;
    final RemoteObjectCallback callback;

    SessionTokenIdCallback(SessionTokenFactory factory, Map params, RemoteObjectCallback callback) {
        this.factory = factory;
        this.params = params;
        this.callback = callback;
    }


    @Override
    public void onError(Throwable e) {

        // A failed lookup is only logged; the request still goes out, just without the
        // advertisingId parameter.
        Log.e("UserSessionTokenFactory", e.getMessage() + ". Continuing token request without advertising id");

        SIRLRestAdapter restAdapter = Common.getRestAdapter(factory.mContext);
        SessionTokenFactory.SessionTokenService service = restAdapter.get().create(SessionTokenFactory.SessionTokenService.class);
        Call<UserSession> call = service.postSessionToken(params);
        call.enqueue(new SessionTokenFactory.RetryingTokenAdapter(service, params, callback));
    }

    @Override
    public void onId(String id)
    {
        // Writes into the map built by requestSessionToken, so the id is also sent with every
        // retry of this request.
        params.put("advertisingId", id);

        SIRLRestAdapter restAdapter = Common.getRestAdapter(factory.mContext);
        SessionTokenFactory.SessionTokenService service = restAdapter.get().create(SessionTokenFactory.SessionTokenService.class);
        Call<UserSession> call = service.postSessionToken(params);
        call.enqueue(new SessionTokenFactory.RetryingTokenAdapter(service, params, callback));
    }
}
