/*
 * Caches a location provider configuration in the app's default shared preferences so the stored
 * keys track the latest config passed in. Each optional setting is written when present, and its
 * key is removed when absent, so a value from an earlier config does not linger. Every edit is
 * committed with apply(), which writes asynchronously.
 */
package com.solmenix.core.location;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

public class LocationConfigCache
{
	public static void saveConfig(Context context, LocationProviderConfig config)
	{
		// A null config changes nothing, and existing keys are kept.
		if (config == null) {
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Only positive ids are stored; null, 0 or -3 all clear the key.
		if (config.singleStoreId != null && config.singleStoreId > 0) {
			prefs.edit().putInt("com.solmenix.core.SINGLE_STORE_ID", config.singleStoreId).apply();
		} else {
			if (prefs.contains("com.solmenix.core.SINGLE_STORE_ID")) {
				Log.d("LocationConfigCache", "Removing existing single store id");
				prefs.edit().remove("com.solmenix.core.SINGLE_STORE_ID").apply();
			}
		}

		// The auto trip flag is stored under the background scan key, so false is kept as false
		// while null removes it.
		if (config.autoTripStartStopEnabled != null) {
			prefs.edit().putBoolean("com.solmenix.core.BACKGROUND_SCAN_ENABLED", config.autoTripStartStopEnabled).apply();
		} else {
			if (prefs.contains("com.solmenix.core.BACKGROUND_SCAN_ENABLED")) {
				Log.d("LocationConfigCache", "Removing existing cached auto trip start/stop flag");
				prefs.edit().remove("com.solmenix.core.BACKGROUND_SCAN_ENABLED").apply();
			}
		}
		Notification notification = config.serviceNotification;
		// Without a notification, all three notification keys are removed together if any one of
		// them exists.
		if (notification == null) {
			SharedPreferences notificationPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (notificationPrefs.contains("com.solmenix.core.NOTIFICATION_CONTENT_TEXT")
					|| notificationPrefs.contains("com.solmenix.core.NOTIFICATION_CONTENT_TITLE")
					|| notificationPrefs.contains("com.solmenix.core.NOTIFICATION_SMALL_ICON_ID")) {
				Log.d("NotificationCache", "Removing service notification metadata from cache");
				notificationPrefs.edit().remove("com.solmenix.core.NOTIFICATION_SMALL_ICON_ID").apply();
				notificationPrefs.edit().remove("com.solmenix.core.NOTIFICATION_CONTENT_TITLE").apply();
				notificationPrefs.edit().remove("com.solmenix.core.NOTIFICATION_CONTENT_TEXT").apply();
			}
		} else {
			SharedPreferences notificationPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// getString falls back to the given text when the extras lack the key, so a title and
			// text are stored even when the notification set none.
			String title = notification.extras.getString("android.title", "Welcome!");
			String text = notification.extras.getString("android.text", "Click here to open the app.");
			notificationPrefs.edit().putString("com.solmenix.core.NOTIFICATION_CONTENT_TITLE", title).apply();
			notificationPrefs.edit().putString("com.solmenix.core.NOTIFICATION_CONTENT_TEXT", text).apply();
			int icon = notification.icon;
			notificationPrefs.edit().putInt("com.solmenix.core.NOTIFICATION_SMALL_ICON_ID", icon).apply();
		}
	}
}
