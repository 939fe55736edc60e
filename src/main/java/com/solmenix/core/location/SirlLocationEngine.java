/*
 * Base engine that keeps a Context. Engine version, mapped-location setup and polling all throw
 * NotImplementedError here, so a subclass must override each of them before use.
 */
package com.solmenix.core.location;

import android.content.Context;

import com.solmenix.core.MappedLocationRequired;
import com.solmenix.core.location.utils.LocationDataPoller;
import com.solmenix.core.models.MappedLocation;

import kotlin.NotImplementedError;

public class SirlLocationEngine extends LocationDataPoller implements MappedLocationRequired {

  protected Context mContext;
  
  /**
   * Clear engine context
   */
  public void clearContext() {
    mContext = null;
  }
  
  Context getContext() {
    return mContext;
  }

  /**
   * The context is only stored here, and the PIPS engine below returns early from setup and from
   * starting while it is null.
   */
  public void setContext(Context context) {
    mContext = context;
  }

  public String getEngineVersion() {
    throw new NotImplementedError();
  }

  @Override
  public void initializeForMappedLocation(MappedLocation ml) {
    throw new NotImplementedError();
  }

  @Override
  public void startPolling() {
    throw new NotImplementedError();
  }

  @Override
  public void stopPolling() {
    throw new NotImplementedError();
  }
}
