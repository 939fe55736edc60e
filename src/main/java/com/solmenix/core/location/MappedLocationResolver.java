package com.solmenix.core.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solmenix.core.MappedLocationCallback;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.utils.PeriodicAlarm;
import com.solmenix.core.utils.PeriodicAlarmFactory;
import com.solmenix.core.utils.PositionSource;
import com.solmenix.core.utils.Pollable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A MappedLocationResolver is a participant entity within the SIRL Core tool which resolves
 * Mapped Location Instances and notifies registered callbacks.<br/>
 * <br/>
 * While polling, the resolver receives local broadcasts with the action
 * "com.solmenix.core.utils.TYPE_MAPPED_LOCATION" and determines the mapped location on each one.
 */
public abstract  class MappedLocationResolver extends BroadcastReceiver implements Pollable,
                                                                                    MappedLocationResolveCallback{

    protected Context              mContext;
    private LocalBroadcastManager mLocalBroadcastManager;

    private List<MappedLocationCallback>   mMappedLocationCallbacks;
    private PeriodicAlarm mPeriodicAlarmHandler;

    protected MappedLocation mCurrentMappedLocation;
    /**
     * -1 means no single store id has been set.
     */
    protected int mSingleStoreLocationId = -1;

    /**
     * Tracks polling so repeated start or stop calls do not register or unregister the receiver
     * twice.
     */
    private final AtomicBoolean mPolling         = new AtomicBoolean(false);
    /**
     * Set while a determination runs, so overlapping broadcasts do not start another one. It is
     * cleared only by enteredLocation, leftLocation or noNewLocation.
     */
    private final AtomicBoolean mDeterminingMl   = new AtomicBoolean(false);

    public MappedLocationResolver(Context context) {
        mContext = context;
        mMappedLocationCallbacks = new ArrayList<>();
        mPeriodicAlarmHandler = PeriodicAlarmFactory.create(context, PositionSource.ML);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    /**
     * Takes the alarm handler directly instead of creating one from the factory.
     */
    MappedLocationResolver(Context context, PeriodicAlarm periodicAlarmHandler) {
        mContext = context;
        mMappedLocationCallbacks = new ArrayList<>();
        mPeriodicAlarmHandler = periodicAlarmHandler;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    /**
     * Implementations must finish by calling one of the callback's enteredLocation, leftLocation
     * or noNewLocation. Otherwise mDeterminingMl stays set and every later broadcast is ignored.
     */
    public abstract void determineMappedLocation(MappedLocationResolveCallback callback);

    /**
     * Deregisters a MappedLocationCallback from this Mapped Location Dispatcher. These callbacks
     * are notified when new Mapped Locations have been received.
     *
     * @param listener the {@link MappedLocationCallback} to de-register
     */
    public void deregisterListener(MappedLocationCallback listener) {
        // The callback list is a plain ArrayList and is not synchronized.
        mMappedLocationCallbacks.remove(listener);
    }

    @Override
    public void enteredLocation(MappedLocation mappedLocation) {
        notifyEnteredLocation(mappedLocation);
    }

    /**
     * The mapped location resolved by the SIRL Core tool.<br/><br/>
     *
     * This method currently returns ONLY the last resolved ML ID. You may use
     * this as a helper to obtain the resolved ML ID at any given time,
     * however keep in mind that locating the store and using this resolved
     * ML ID to get other relevant information regarding the location is
     * up to you.<br/><br/>
     *
     * For additional information, utilize a {@link MappedLocationCallback} to
     * be notified when a new Mapped Location ID has been recognized.
     *
     * @return the ML ID resolved by the SIRL Core tool
     */
    public MappedLocation getMappedLocation() {
        return mCurrentMappedLocation;
    }

    public boolean isPolling(){
        return mPolling.get();
    }

    @Override
    public void leftLocation() {
        notifyLeftLocation();
    }

    @Override
    public void noNewLocation() {
        mDeterminingMl.set(false);//release lock
    }

    protected void notifyEnteredLocation(MappedLocation mappedLocation) {

        // The lock is released even when the ML turns out to be unchanged.
        mDeterminingMl.set(false);//release lock

        //notify listeners that we have entered a new mapped location
        if (mappedLocation != null && mappedLocation.equals(mCurrentMappedLocation))
            return; //not a new mapped location

        // Reached only for a different ML. A null argument clears the current ML and is delivered
        // to callbacks as enteredLocation(null).
        mCurrentMappedLocation = mappedLocation;

        // Iterating over a copy lets callbacks deregister during notification.
        List<MappedLocationCallback> iterableMappedLocationCallbacks = new ArrayList<>(mMappedLocationCallbacks);
        for (MappedLocationCallback callback : iterableMappedLocationCallbacks) {
            callback.enteredLocation(mappedLocation);
        }
    }

    protected void notifyLeftLocation() {

        mDeterminingMl.set(false);//release lock

        //notify listeners that we have left current mapped location
        if (mCurrentMappedLocation == null)
            return;

        // Reached only when there was a current ML, so repeated calls produce a single
        // leftLocation notification.
        mCurrentMappedLocation = null;

        List<MappedLocationCallback> iterableMappedLocationCallbacks = new ArrayList<>(mMappedLocationCallbacks);
        for (MappedLocationCallback callback : iterableMappedLocationCallbacks) {
            callback.leftLocation();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts that arrive during a determination are dropped, not queued.
        if(mDeterminingMl.get())
            return; //ML is currently being determined. Ignore this request.

        mDeterminingMl.set(true); //acquire lock
        // Passes itself as the callback, so results flow into notifyEnteredLocation and
        // notifyLeftLocation and release the lock.
        determineMappedLocation(this);
    }

    /**
     * Registers a MappedLocationCallback for use in the SIRL Core framework.
     * A valid callback provides access to the following methods:<br/><br/>
     *
     * enteredLocation(MappedLocation) -- Executed when a new MappedLocation has been detected<br/>
     * leftLocation() -- Executed when a previously detected MappedLocation is no longer valid
     *
     * @param listener the MappedLocationCallback implementation to add
     */
    public void registerListener(MappedLocationCallback listener) {
        // Duplicate listeners are ignored.
        if (!mMappedLocationCallbacks.contains(listener))
            mMappedLocationCallbacks.add(listener);
    }

    /**
     * Sets the id to use for the single store promotion
     *
     * @param singleStoreLocationId the id to use for the single store promotion
     */
    public void setSingleStoreLocationId(int singleStoreLocationId){
        mSingleStoreLocationId = singleStoreLocationId;
    }

    @Override
    public void startPolling() {
        //register for ML alarms if not already registered for them.
        if (!mPolling.get()){
            // The receiver is registered before the alarm is scheduled, so the first broadcast has
            // somewhere to land.
            IntentFilter intentFilter = new IntentFilter("com.solmenix.core.utils.TYPE_MAPPED_LOCATION");
            mLocalBroadcastManager.registerReceiver(this, intentFilter);
            mPeriodicAlarmHandler.scheduleNow();
            mPolling.set(true);
        }
    }

    @Override
    public void stopPolling() {
        //unregister ML alarm receiver and cancel the alarm, so it doesn't fire again
        if (mPolling.get()) {
            // Stopping also clears the current ML through notifyLeftLocation, so listeners receive
            // leftLocation if an ML was set.
            mLocalBroadcastManager.unregisterReceiver(this);
            mPeriodicAlarmHandler.cancel();
            mPolling.set(false);

            // Just as we would notify on an intentional arrival at a given location,
            // we will do so in the event of a departure so that other components are aware of
            // the tracked location.
            notifyLeftLocation();
        }
    }
}
