package com.solmenix.core.listeners;

import com.solmenix.core.models.UserSession;

/**
 * A TripStateListener provides an implementation of the Listener
 * interface with the UserSession datatype as it's payload.<br/><br/>
 *
 * This abstract class assumes that null UserSession onUpdate()
 * payloads are triggered when a trip has ended.<br/><br/>
 *
 * Implementing classes must define onTripStart() and onTripStop()
 * to handle listener events
 */
public abstract class TripStateListener implements Listener<UserSession> {

    /**
     * Triggered when the User enters a store location<br/><br/>
     */
    public abstract void onTripStart();

    /**
     * Triggered when the User exits the current store location<br/><br/>
     */
    public abstract void onTripStop();

    /**
     * A null session means the trip has ended.
     */
    @Override
    public void onUpdate(UserSession userSession) {

        // Any non-null session, valid or not, calls onTripStart, so repeated non-null updates call
        // it again each time.
        if(userSession == null) {
            onTripStop();
        } else {
            onTripStart();
        }
    }
}
