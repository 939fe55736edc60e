/*
 * Writes the device's last known location to the execution log through
 * ExecLogRecorder.reportLocation. fetchLastLocation first checks that Google Play Services is
 * available, then that a location permission is granted, and only then asks the fused location
 * client for its cached fix. The fix arrives asynchronously and is logged with the "GEO" tag. Each
 * failed step is logged with the "ERROR" tag instead.
 */
package com.solmenix.core.recording;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Locale;

public class LocationReporter
{
	private Context context;

	/**
	 * LocationReporter creates an object that reports the last known location to the execution log.
	 */
	public LocationReporter(Context c)
	{
		context = c;
	}

	private void logError(String msg)
	{
		ExecLogRecorder.getInstance().reportLocation("ERROR", msg);
	}

	public void fetchLastLocation()
	{
		boolean playServicesAvailable = true;

		// Log Google Play Services status on reports
		int gpsResultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		if (gpsResultCode != ConnectionResult.SUCCESS)
		{
			logError("PLAY_SERVICES_UNAVAILABLE");
			playServicesAvailable = false;
		}

		// Returning here skips the permission check and the location request when Play Services is
		// missing.
		if (!playServicesAvailable) { return; }

		// Log last location value from Google Play Services
		boolean hasRequiredPermissions = true;
		if (android.os.Build.VERSION.SDK_INT >= 23) // Since Android 6
		{
			int coarseStatus = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
			int fineStatus = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

			// Either permission is enough. Below API 23 permissions are granted at install, so the
			// flag stays true.
			hasRequiredPermissions = (coarseStatus == PackageManager.PERMISSION_GRANTED) || (fineStatus == PackageManager.PERMISSION_GRANTED);
		}

		if (hasRequiredPermissions)
		{
			FusedLocationProviderClient locclient = LocationServices.getFusedLocationProviderClient(context);
			// Only success is listened for, so a failed task logs nothing. This method returns
			// before the listener runs.
			locclient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>()
			{
				@Override
				public void onSuccess(Location location)
				{
					if (location == null)
					{
						logError("LAST_LOCATION_NULL");
					}
					else
					{
						// Locale.US forces '.' as the decimal separator. For example, latitude
						// 47.5, longitude -122.25 and accuracy 12 give
						// "(47.500000,-122.250000)\t12.000000".
						String locString = String.format(Locale.US, "(%f,%f)\t%f",
								location.getLatitude(), location.getLongitude(),
								location.getAccuracy());
						ExecLogRecorder.getInstance().reportLocation("GEO", locString);
					}
				}
			});
		}
		else
		{
			logError("MISSING_LOCATION_PERMISSIONS");
		}
	}
}
