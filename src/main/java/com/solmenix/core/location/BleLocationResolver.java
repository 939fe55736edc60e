/*
 * Decides, once per scan frame, whether the device has entered or left a mapped location.
 * determineMappedLocation picks a state from the strongest RSSI and whether a location is held.
 * Each check state passes the frame to resolveScans, which first rejects frames dominated by
 * blacklisted MACs. It then resolves through the backend when the MAC cache gives a norm id, or
 * through the local resolver otherwise. The resolving flag, shared with BackendResolveCallback,
 * keeps one backend lookup in flight.
 */
package com.solmenix.core.location;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solmenix.core.BleMappedLocationResolver;
import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.backend.MappedLocationRepository;
import com.solmenix.core.models.internal.BlacklistDatabaseHelper;
import com.solmenix.core.models.internal.MapCacheHelper;
import com.solmenix.core.recording.ExecLogRecorder;
import com.solmenix.core.sensors.ScanRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class BleLocationResolver extends MappedLocationResolver {

  static final String TAG = "BleMLResolver";

  /**
   * Counts frames in a row in which a location is held but no RSSI is above -100. Any other
   * outcome resets it.
   */
  private int missedFrameCount = 0;
  private BlacklistDatabaseHelper blacklistDb;
  private MappedLocationRepository backendResolver;
  private BleMappedLocationResolver localResolver;
  private MapCacheHelper macRepository;
  /**
   * True while a backend lookup is pending. resolveScans sets it and BackendResolveCallback clears
   * it when the answer arrives.
   */
  AtomicBoolean resolving = new AtomicBoolean(false);
  protected BleScanReceiver bleReceiver;

  public BleLocationResolver(Context context) {
    super(context);
  }

  private List<String> extractUniqueMacs(List<ScanRecord> scanResults) {
    List<String> uniqueMacs = new ArrayList<>();
    for (ScanRecord record : scanResults) {
      String mac = record.getAddress2();
      if (!uniqueMacs.contains(mac)) {
        uniqueMacs.add(mac);
      }
    }
    return uniqueMacs;
  }

  @Override
  public void determineMappedLocation(
    final MappedLocationResolveCallback callback) {
    // The field is read directly, so startPolling or getBleReceiver must have created the receiver
    // first.
    List<ScanRecord> results = bleReceiver.getScanResults();
    List<String> uniqueMacs;

    String test = String.format(Locale.US, "Processing %d scan results...", results.size());
    Log.d(TAG, test);
    // Starting below any real RSSI means an empty or all-null frame leaves -1000, which counts as
    // a missed frame below.
    int maxRssi = -1000;

    for (ScanRecord record : results) {
      if (record == null) {
        continue;
      }
      int observedRssi = record.getRssi();
      if (observedRssi > maxRssi) {
        maxRssi = observedRssi;
      }
    }

    Object[] params = new Object[]{ maxRssi };
    String msg = String.format(Locale.US, "Highest Observed RSSI %d", params);
    Log.d(TAG, msg);
    String nextState;

    // With a location held, a frame whose best RSSI is -100 or weaker is a miss. Three misses in a
    // row, such as -1000, -105 and -100, report leaving. A stronger frame resets the count and
    // rechecks the location.
    if (mCurrentMappedLocation != null) {
      if (maxRssi <= -100) {
        ++missedFrameCount;
        String obsMessage = "No SIRL Ble observed for %d frames. ";
        obsMessage += "Highest detected RSSI during last frame=%d";
        Object[] args = new Object[]{ missedFrameCount, maxRssi };
        String obsLog = String.format(Locale.US, obsMessage, args);
        Log.d(TAG, obsLog);
        if (missedFrameCount >= 3) {
          missedFrameCount = 0;
          String stopInfo = "PeriodicScanner: Maximum frames without SIRL Ble detected.";
          ExecLogRecorder.getInstance().reportInfoMessage(stopInfo);
          nextState = "STOP_UPDATES";
        } else {
          nextState = "PASS";
        }
      } else {
        nextState = "CHECK_SHOULD_STOP_UPDATES";
        missedFrameCount = 0;
      }
    } else if (maxRssi >= -80) {
      nextState = "CHECK_SHOULD_START_UPDATES";
      missedFrameCount = 0;
    } else {
      nextState = "PASS";
      missedFrameCount = 0;
    }

    switch (nextState) {
      case "CHECK_SHOULD_START_UPDATES":
        Log.d(TAG, "Checking if entered location ... ");
        uniqueMacs = extractUniqueMacs(results);
        // With fewer than five distinct MACs the frame ends as no new location and is not
        // resolved.
        if(uniqueMacs.size() >= 5) {
          resolveScans(results, uniqueMacs, new EnteredLocationCallback(this, callback));
        } else {
          Log.d(TAG, "Insufficient unique MAC address count. Skipping frame.");
          callback.noNewLocation();
        }
        break;
      case "CHECK_SHOULD_STOP_UPDATES":
        Log.d(TAG, "Checking if left location ... ");
        uniqueMacs = extractUniqueMacs(results);
        if(uniqueMacs.size() >= 5) {
          resolveScans(results, uniqueMacs, new CurrentLocationCallback(this, callback));
        } else {
          Log.d(TAG, "Insufficient unique MAC address count. Skipping frame.");
          callback.noNewLocation();
        }
        break;
      case "STOP_UPDATES":
        callback.leftLocation();
        break;
      case "PASS":
      default:
        Log.d(TAG, "No notable state change for current ML resolution frame.");
        callback.noNewLocation();
    }
  }

  @Override
  public boolean isPolling() {
    // The field is checked first, so asking for the state never creates a receiver.
    if(bleReceiver == null) {
      return false;
    } else {
      return getBleReceiver().isRegistered();
    }
  }

  @Override
  public void startPolling() {
    super.startPolling();
    getBleReceiver().startPolling();
  }

  @Override
  public void stopPolling() {
    super.stopPolling();
    if(bleReceiver != null) {
      getBleReceiver().stopPolling();
    }
  }

  protected BleScanReceiver getBleReceiver() {
    if (bleReceiver == null) {
      bleReceiver = new BleScanReceiver(mContext);
    }
    return bleReceiver;
  }

  /**
   * Returns true when the frame is dominated by blacklisted MACs. It prunes old rows, counts
   * blacklist rows matching the frame's MACs for each ml_id, and compares the largest count with
   * half the unique MAC count. A null or empty list counts as blacklisted.
   */
  private boolean isBlacklisted(List<String> uniqueMacs) {

    BlacklistDatabaseHelper blackList;
    if (blacklistDb == null) {
      blacklistDb = BlacklistDatabaseHelper.getInstance(mContext);
    }

    blackList = blacklistDb;
    
    if (uniqueMacs == null || uniqueMacs.size() == 0) {
      return true;
    } 

    SQLiteDatabase db = blackList.getReadableDatabase();

    String whereClause;
    String deleteSql;
    // 604800000 ms is seven days, and rows stamped at or before that cutoff are deleted on every
    // call.
    long delta = System.currentTimeMillis() - 604800000L;
    deleteSql = String.format(
      Locale.US,
      "%s <= %d",
      "time_millis",
      delta
    );

    int rowsDeleted = db.delete(
      "macBlacklist",
      deleteSql,
      null
    );
    Log.d("BlacklistHelper", "Deleted " + rowsDeleted
      + " outdated MAC blacklist rows");

    StringBuilder builder = new StringBuilder();
    builder.append("(");
    for (int i = 0; i < uniqueMacs.size(); i++) {
      String mac = uniqueMacs.get(i);
      builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(mac)));
      if (i < uniqueMacs.size() - 1) {
        builder.append(",");
      }
    }
    builder.append(")");
    whereClause = builder.toString();

    // Each MAC in the IN list is escaped by sqlEscapeString. Descending order puts the largest
    // per-location count in the first row.
    String sql = String.format(
      Locale.US,
      "SELECT %s, COUNT(*) AS TOTAL_COUNT FROM %s WHERE "
        + "%s IN %s GROUP BY %s ORDER BY TOTAL_COUNT DESC",
      "mac",
      "macBlacklist",
      "mac",
      whereClause,
      "ml_id"
    );
    int maxTotal = 0;
    boolean hasRow = false;
    Cursor cursor = db.rawQuery(sql, null);

    try {
      if (cursor.moveToFirst()) {
        hasRow = true;
        maxTotal = cursor.getInt(cursor.getColumnIndex("TOTAL_COUNT"));
      }
    } catch (Throwable error) {
      try {
        throw error;
      } finally {

        if (cursor != null) {
          try {
            cursor.close();
          } catch (Throwable t) {
            error.addSuppressed(t);
          }
        }
      }
    }
    cursor.close();
    // This uses integer division: with 7 unique MACs the threshold is 3, so 3 matching rows for
    // one location blacklist the frame.
    if (hasRow && maxTotal >= uniqueMacs.size() / 2) {
      return true;
    } else {

      return false;
    }
  }

  private void resolveScans(
    List<ScanRecord> scanResults,
    List<String> uniqueMacs,
    ResolveCallback callback) {

    // This check runs before the in-flight check, so a blacklisted frame reports no location even
    // while a backend lookup is pending.
    if (isBlacklisted(uniqueMacs)) {
      Log.d(TAG, "Observed sufficient blacklisted addresses.");
      callback.onNoLocation();
      return;
    }

    // While a backend lookup is pending, the frame returns here without any callback.
    if (resolving.get()) {
      return;
    }

    MapCacheHelper repository;
    if (macRepository == null) {
      macRepository = MapCacheHelper.getInstance(mContext);
    }

    repository = macRepository;
    // A positive norm id from the MAC cache selects the backend path. Zero or less falls back to
    // the local resolver, which gets the raw scans.
    int locationId = repository.findBestNormId(uniqueMacs);
    if (locationId > 0) {

      // The flag is set before loadLocation, so a frame arriving during the lookup stops at the
      // check above.
      resolving.set(true);
      if (backendResolver == null) {

        if (macRepository == null) {
          macRepository = MapCacheHelper.getInstance(mContext);
        }
        backendResolver = new MappedLocationRepository(mContext, macRepository);
      }
      backendResolver.loadLocation(locationId, new BackendResolveCallback(this, callback));
    } else {

      if (localResolver == null) {
        localResolver = new BleMappedLocationResolver(mContext);
      }

      BleMappedLocationResolver localResolver = BleLocationResolver.this.localResolver;
      if (mSingleStoreLocationId > 0) {
        localResolver.setMinSightings(mSingleStoreLocationId);
      }
      
      localResolver.setResolveCallback(new LocationCallbackAdapter(this, callback));
      localResolver.processScanResults(scanResults);
    }
  }

  interface ResolveCallback {

    void onLocation(MappedLocation location);

    void onNoLocation();
  }
}
