/*
 * Runs the location engine as a foreground service, bound in-process through LocalBinder. onCreate
 * posts a foreground notification and starts a background thread whose handler logs a periodic
 * alive message. onDestroy stops that thread and signals the manager through destroyedListener.
 * Removing the app's task starts a partial log upload and stops the service shortly after.
 */
package com.solmenix.core.location.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.solmenix.core.SirlNotificationBuilder;
import com.solmenix.core.SirlPipsManager;
import com.solmenix.core.recording.ExecLogRecorder;

public class SirlLocationEngineService extends Service
{
	private final IBinder binder = new LocalBinder();
	protected Handler handler;
	protected HandlerThread handlerThread;
	protected ServiceDestroyedListener destroyedListener;
	private int notificationId;
	protected boolean threadCreated = false;

	@Override
	public IBinder onBind(final Intent intent)
	{
		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		Notification notif = SirlNotificationBuilder.get(this).build();
		int newNotificationId = 83738276;
		startForeground(newNotificationId, notif);
		// notificationId is 0 on a new instance, so this cancels any notification with id 0 before
		// the new id is recorded.
		if (newNotificationId != notificationId) {
			NotificationManager mNotifyMgr =
					(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotifyMgr.cancel(notificationId);
		}
		notificationId = newNotificationId;

		if (!threadCreated) {
			handlerThread = new HandlerThread("HandlerThread");
			handlerThread.start();
			handler = new Handler(handlerThread.getLooper());
		}
		ExecLogRecorder.getInstance().reportInfoMessage("SIRL Service Created");
		// The heartbeat first runs after 10 seconds and then every 5 seconds, because each run
		// reposts itself before logging.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				handler.postDelayed(this, 5000);
				ExecLogRecorder.getInstance().reportDebugMessage("SIRL Service Is Alive");
			}
		}, 10000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ExecLogRecorder.getInstance().reportInfoMessage("SIRL Service Destroyed");
		// Removing callbacks stops the heartbeat before the thread quits.
		handler.removeCallbacksAndMessages(null);
		handlerThread.quit();
		if (destroyedListener != null) {
			destroyedListener.onDisconnected();
			// The listener is cleared so that it fires only once.
			destroyedListener = null;
		} else {
			Log.d("LocationEngineService", "ServiceDestroyedListener is null");
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		ExecLogRecorder.getInstance().reportInfoMessage("Task was force killed");
		SirlPipsManager.getInstance().initiatePartialLogUpload();
		// This Handler uses the calling thread's looper, and stopSelf runs 500 ms later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run()
			{
				stopSelf();
			}
		}, 500);
	}

	/**
	 * Returns the running instance itself, so binding works only within the same process.
	 */
	class LocalBinder extends Binder {
		SirlLocationEngineService getService() {
			return SirlLocationEngineService.this;
		}
	}

	// Notified when the service is destroyed
	interface ServiceDestroyedListener {
		void onDisconnected();
	}
}
