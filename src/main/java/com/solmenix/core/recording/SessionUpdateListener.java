/*
 * Receives updates from the post-trip upload. Each response is read as a session token string, and
 * that token is removed from the cached user sessions opened with the coordinator's application
 * context.
 */
package com.solmenix.core.recording;

import com.solmenix.core.listeners.Listener;
import com.solmenix.core.models.internal.UserSessionTokenCache;

class SessionUpdateListener implements Listener
{
    final SessionFinishCallback sessionFinish;

    SessionUpdateListener(SessionFinishCallback sessionFinish)
    {
        this.sessionFinish = sessionFinish;
    }

    @Override
    public void onUpdate(Object response)
    {
        String toRemove = (String) response;
        UserSessionTokenCache cache = new UserSessionTokenCache(sessionFinish.coordinator.appContext);
        cache.removeToken(toRemove);
    }
}
