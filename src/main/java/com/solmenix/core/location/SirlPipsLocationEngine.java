/*
 * Runs the PIPS positioning engine for one mapped location. initializeForMappedLocation fetches
 * node config and shelf data on handler threads with delayed retries, and the config callback
 * configures the wrapper and marks the engine initialized. startPolling starts a fresh BLE
 * scanner, whose records reach the wrapper only while polling and initialized. Position results
 * come back through onUpdate as Location updates. stopPolling clears the context, releases the
 * scanner and drops the initialized state, so setContext and initialization must run again before
 * the next start.
 */
package com.solmenix.core.location;

import android.content.Context;
import android.util.Log;

import com.solmenix.core.models.MappedLocation;
import com.solmenix.core.models.MappedLocationData;
import com.solmenix.core.models.backend.NodeConfigFactory;
import com.solmenix.core.models.backend.Shelf;
import com.solmenix.core.models.backend.ShelfFetcher;
import com.solmenix.core.models.backend.callbacks.RemoteListCallback;
import com.solmenix.core.models.backend.callbacks.RemoteObjectCallback;
import com.solmenix.core.models.internal.MapCacheHelper;
import com.solmenix.core.pips.PipsComponent;
import com.solmenix.core.pips.PipsPositionResult;
import com.solmenix.core.pips.PositionUpdateListener;
import com.solmenix.core.pips.SirlPipsWrapper;
import com.solmenix.core.recording.ExecLogRecorder;
import com.solmenix.core.sensors.BleScanner;
import com.solmenix.core.sensors.ScanRecord;
import com.solmenix.core.sensors.ScanResultListener;
import com.solmenix.core.sensors.ScanStarter;
import com.solmenix.core.utils.HandlerUtils;
import com.solmenix.core.utils.ThreadedHandler;

import java.util.List;

public class SirlPipsLocationEngine extends SirlLocationEngine
  implements ScanResultListener, PositionUpdateListener {

  private static final String TAG = "PipsLocationEngine";

  /**
   * Failures are retried while the fetch counter is at most this value, REFETCH_DELAY milliseconds
   * apart.
   */
  protected static final int MAX_FETCH_COUNT = 3;
  protected static final long REFETCH_DELAY = 5000L;

  protected PipsComponent mPipsWrapper;
  private ScanStarter mSirlBle;
  /**
   * Only the config callback sets this and only stopPolling clears it, and scans that arrive
   * before config is applied are ignored.
   */
  protected boolean mInitialized = false;

  public SirlPipsLocationEngine() {
    // The constructor also registers the engine as the wrapper's position listener, so results
    // come back to onUpdate.
    mPipsWrapper = new SirlPipsWrapper();
    ((SirlPipsWrapper)mPipsWrapper).setPositionListener(this);
  }

  protected RemoteObjectCallback<MappedLocationData> createConfigCallback() {
    return new RemoteObjectCallback<MappedLocationData>() {
      @Override
      public void onCallback(MappedLocationData currentValue) {
        SirlPipsWrapper pips = (SirlPipsWrapper) mPipsWrapper;
        pips.configure(currentValue);
        mInitialized = true;
      }

      @Override
      public void onError(Throwable error) {
        Log.e(TAG, "Unable to load config for PIPS engine.");
      }
    };
  }

  protected RemoteObjectCallback<List<Shelf>> createShelfCallback() {
    return new RemoteObjectCallback<List<Shelf>>() {
      @Override
      public void onCallback(List<Shelf> currentValue) {
        SirlPipsWrapper pips = (SirlPipsWrapper) mPipsWrapper;
        pips.setBlockedAreas(currentValue);
      }

      @Override
      public void onError(Throwable error) {
        Log.e(TAG,"Unable to load shelf data for PIPS engine.");
      }
    };
  }

  /**
   * Does nothing without a context. The config and shelf fetches are posted to handler threads
   * of their own and finish independently, so shelves may arrive before or after config.
   */
  @Override
  public void initializeForMappedLocation(MappedLocation mappedLocation) {

    if (mContext == null) {
      return;
    }

    ThreadedHandler handler = HandlerUtils
      .getThreadedHandler("SirlPipsLocationEngine");

    ConfigFetchTask configFetchTask = new ConfigFetchTask(handler, mContext);
    RemoteObjectCallback<MappedLocationData> configCallback = createConfigCallback();
    configFetchTask.mappedLocation = mappedLocation;
    configFetchTask.configCallback = configCallback;
    // The fetch starts at once on the handler, and retries reuse the same runnable.
    configFetchTask.handler.post(configFetchTask.retryTask);

    // Each task gets its own handler, since one clears its handler after every post.
    ShelfFetchTask shelfFetchTask = new ShelfFetchTask(HandlerUtils.getThreadedHandler("SirlPipsLocationEngine"), mContext);
    RemoteObjectCallback<List<Shelf>> shelfCallback = createShelfCallback();
    shelfFetchTask.mappedLocation = mappedLocation;
    shelfFetchTask.shelfCallback = shelfCallback;
    shelfFetchTask.handler.post(shelfFetchTask.retryTask);
  }

  @Override
  public void onScanResult(ScanRecord scan) {
    // mPolling is inherited from the poller base class; both flags must hold, so records that
    // arrive during a config fetch are dropped.
    if (mPolling && mInitialized) {
      SirlPipsWrapper pipsWrapper = (SirlPipsWrapper) mPipsWrapper;
      pipsWrapper.onScanRecord(scan);
    }
  }

  @Override
  public void onUpdate(PipsPositionResult result) {
    // Position elements 0, 1 and 2 become x, y and z, and the built Location is passed to the
    // inherited update.
    Location location = new Location.Builder()
      .setX(result.getPosition()[0])
      .setY(result.getPosition()[1])
      .setZ(result.getPosition()[2])
      .setXSpd(result.getSpeed()[2])
      .setYSpd(result.getSpeed()[5])
      .setConf(result.getConfidence()).build();
    update(location);
  }

  @Override
  public void startPolling() {
    // Without a context, as right after stopPolling, starting does nothing.
    if (mContext == null) {
      return;
    }
    SirlPipsWrapper pipsWrapper = (SirlPipsWrapper) mPipsWrapper;
    pipsWrapper.reconfigure();
    // A new scanner is created on every start, and any previous one is released first.
    if (mSirlBle != null) {
      ((BleScanner) mSirlBle).setResultListener(null);
      ((BleScanner) mSirlBle).stopScanning();
    }
    mSirlBle = new BleScanner(mContext);
    ((BleScanner) mSirlBle).setResultListener(this);
    mSirlBle.startScanning();
  }

  @Override
  public void stopPolling() {
    // With the context cleared, a later startPolling or initializeForMappedLocation does nothing
    // until setContext is called again.
    mContext = null;
    if(mSirlBle != null) {
      ((BleScanner) mSirlBle).setResultListener(null);
      ((BleScanner) mSirlBle).stopScanning();
      mSirlBle = null;
    }
    ((SirlPipsWrapper) mPipsWrapper).reconfigure();
    // After a stop, scans stay ignored until a new config callback arrives.
    mInitialized = false;
  }

  @Override
  public String getEngineVersion() {
    return "PIPS_ENGINE:1.0.1";
  }


  /**
   * Fetches node config for mappedLocation, which must be set before retryTask first runs. The
   * same retryTask is reposted after each failure. fetchCount counts retries and is reset after a
   * success or after giving up.
   */
  protected static class ConfigFetchTask  {

    protected ThreadedHandler handler;
    private NodeConfigFactory configRepository;

    protected MappedLocation mappedLocation;
    protected RemoteObjectCallback<MappedLocationData> configCallback;
    protected int fetchCount = 0;

    protected Runnable retryTask;

    protected ConfigFetchTask(ThreadedHandler handler, Context context) {
      this.handler = handler;
      // The repository and the cache helper are built from the application context.
      context = context.getApplicationContext();
      MapCacheHelper macHelper = MapCacheHelper.getInstance(context);
      configRepository = new NodeConfigFactory(context, macHelper);
      retryTask = buildFetchTask();
    }

    private Runnable buildFetchTask() {
      return new Runnable() {
        @Override
        public void run() {
          // A null location ends the task without calling configCallback.
          if (mappedLocation == null) {
            Log.e(TAG, "Cannot fetch config for null Mapped Location.");
            return;
          }

          configRepository.loadNodeConfig(
            mappedLocation,
            new RemoteObjectCallback<MappedLocationData>() {
              @Override
              public void onCallback(MappedLocationData currentValue) {
                fetchCount = 0;
                // Null or incomplete config is not retried; it is logged, recorded and reported to
                // configCallback as an error at once.
                if (currentValue != null && currentValue.isComplete()) {
                  configCallback.onCallback(currentValue);
                } else {
                  String errMsg = "Unable to load Sirl Node Config for ML "
                    + mappedLocation;
                  Log.e(TAG, errMsg);
                  ExecLogRecorder.getInstance().reportErrorMessage(errMsg);
                  String noConfigMsg = "No valid config found for ML "
                    + mappedLocation;
                  Exception error = new Exception(noConfigMsg);
                  configCallback.onError(error);
                }
              }

              @Override
              public void onError(Throwable error) {
                // fetchCount is checked before it is raised. Failures at counts 0 through 3 each
                // schedule a retry, so the fifth failed attempt in a row reports the error.
                if (fetchCount <= MAX_FETCH_COUNT) {
                  fetchCount++;
                  handler.postDelayed(retryTask, REFETCH_DELAY);
                  Log.e(TAG, "Unable to load config for PIPS engine. Retrying...");
                } else {
                  fetchCount = 0;
                  String msg = "Unable to load config after retrying maximum tries.";
                  Exception error2 = new Exception(msg);
                  configCallback.onError(error2);
                }
              }
            });
        }
      };
    }
  }

  /**
   * Fetches shelves for mappedLocation with the same retry scheme, but the counter is raised at
   * the start of every run and never reset.
   */
  protected static class ShelfFetchTask {

    protected ThreadedHandler handler;
    private ShelfFetcher shelfRepository;

    protected MappedLocation mappedLocation;
    protected RemoteObjectCallback<List<Shelf>> shelfCallback;
    protected int fetchCount = 0;

    protected Runnable retryTask;

    protected ShelfFetchTask(ThreadedHandler handler, Context context) {
      this.handler = handler;
      context = context.getApplicationContext();
      shelfRepository = new ShelfFetcher(context);
      retryTask = buildFetchTask();
    }

    private Runnable buildFetchTask() {
      return new Runnable() {
        @Override
        public void run() {
          if (mappedLocation == null) {
            Log.e(TAG, "Cannot fetch shelves for null Mapped Location.");
            return;
          }
          // The first run makes the counter 1, so runs 1 to 3 retry after a failure and the fourth
          // failed run reports the error. A reused task would start above zero.
          fetchCount++;
          shelfRepository.loadShelves(
            mappedLocation,
            new RemoteListCallback<Shelf>() {
              @Override
              public void onCallback(List<Shelf> currentValue) {
                // A successful list is passed through without any check, including an empty one.
                shelfCallback.onCallback(currentValue);
              }

              @Override
              public void onError(Throwable error) {
                if (fetchCount <= MAX_FETCH_COUNT) {
                  handler.postDelayed(retryTask, REFETCH_DELAY);
                  Log.e(TAG, "Unable to load shelves for PIPS engine. Retrying...");
                } else {
                  String msg = "Unable to load shelves after retrying maximum tries.";
                  Exception error2 = new Exception(msg);
                  shelfCallback.onError(error2);
                }
              }
            });
        }
      };
    }
  }
}
