/*
 * Handles the reply to the coordinator's session-token request. On success it caches the returned
 * session and stores its token on the coordinator. A non-empty token notifies session listeners
 * and is reported to the exec log, while an empty token ends any open trip without a finish
 * callback, so no upload follows. Either way it then hands the location to the uploader, tries
 * resumeSession and clears requestPending.
 */
package com.solmenix.core.recording;

import android.util.Log;

import com.solmenix.core.Common;
import com.solmenix.core.models.UserSession;
import com.solmenix.core.models.backend.callbacks.RemoteObjectCallback;
import com.solmenix.core.models.internal.UserSessionTokenCache;

class TokenCallback extends RemoteObjectCallback
{
    final TripSessionCoordinator coordinator;

    TokenCallback(TripSessionCoordinator coordinatorRef)
    {
        this.coordinator = coordinatorRef;
    }

    @Override
    public void onCallback(Object response)
    {
        // The token request has succeeded
        UserSession userSession = (UserSession)response;
        UserSessionTokenCache cache = new UserSessionTokenCache(coordinator.appContext);
        cache.saveToken(userSession);

        coordinator.sessionToken = userSession.getSessionToken();
        if (!coordinator.sessionToken.equals(""))
        {
            coordinator.sessionListeners.update(userSession);
            if (Common.getDebugMode())
            {
                Common.showShortToast("Got new session token: " + coordinator.sessionToken);
            }

            ExecLogRecorder.getInstance().reportUserSessionToken(coordinator.sessionToken);
        }
        else
        {
            coordinator.recorder.endTrip(null);
        }
        coordinator.uploader.setLocation(coordinator.location);
        // resumeSession returns at once for an empty token, so only a non-empty token starts a
        // trip here.
        coordinator.resumeSession();
        coordinator.requestPending = false;
    }

    @Override
    public void onError(Throwable exc)
    {
        Log.e("TripSessionCoordinator", "Error in token request");
        // The next location entered asks again.
        coordinator.requestPending = false;
    }
}
