/*
 * Performs one resolve request for a single payload on a worker thread and always packs the
 * outcome, success or failure, into a ResolvedContainer for ResolverConsumer to read. Payloads
 * that are not resolvable are simulated locally, and insecure connections are refused before any
 * request is built. Otherwise it sends the reformatted payload string together with device info,
 * times the call, and maps the HTTP status to content or to a ResolveError.
 */
package com.talbemex.dms.internal.resolver;

import android.util.Log;

import com.talbemex.dms.imported.resolver.DeviceInfo;
import com.talbemex.dms.imported.resolver.TalbemexServerUtils;
import com.talbemex.dms.imported.resolver.ResolveUtils;
import com.talbemex.dms.imported.resolver.ResolvedContainer;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.ResolvedContentException;
import com.talbemex.dms.resolver.Resolver;

import java.util.concurrent.Callable;

class ResolverTask implements Callable<ResolvedContainer> {
	private static final String TAG = "ResolverTask";
	private final Payload mPayload;
	private final DeviceInfo mDeviceInfo;
	private final TalbemexServerUtils mTalbemexServerUtils;
	private static final String mSdkVersion = "2.10";

	ResolverTask(Payload payload, DeviceInfo deviceInfo, TalbemexServerUtils talbemexServerUtils) {
		this.mPayload = payload;
		this.mDeviceInfo = deviceInfo;
		this.mTalbemexServerUtils = talbemexServerUtils;
	}

	@Override
	public ResolvedContainer call() throws Exception {
		// Checked first so that a task cancelled while queued does no network work. The exception
		// reaches the consumer wrapped, and the consumer treats it as a signal to stop.
		if (Thread.currentThread().isInterrupted()) {
			Log.d(TAG, "Interrupted");
			throw new InterruptedException();
		}
		if (!ResolveUtils.isResolvable(mPayload)) {
			return ResolveUtils.simulateResolver(this.mTalbemexServerUtils.getUrl(), this.mPayload);
		}
		if(!this.mTalbemexServerUtils.isSecureConnection())
		{
			return new ResolvedContainer(this.mPayload, "", Resolver.ResolveError.Error_Unsupported_Resolver, 0);
		}

		Payload payload = getPayload();
		String correctedPayload = ResolveUtils.reformatForResolve(payload.getPayloadString());
		String version = getVersion();
		String deviceInfo = this.mDeviceInfo.buildDeviceInfo(false).toString();
		ResolvedContainer resolvedContainer = null;
		// The query has the form payoffcpm/<reformatted payload>?clientdata=<version>, and the
		// same string is logged on failure.
		ResolverRequest resolverRequest = new ResolverRequest("payoffcpm/" + correctedPayload + "?clientdata=" + version, deviceInfo, payload);
		Resolver.ResolveError resolverError = Resolver.ResolveError.None;
		try {
			long startTime = System.currentTimeMillis();
			ResolverResponse response = this.mTalbemexServerUtils.buildResponse(resolverRequest);
			// Measures only the server round trip, in milliseconds. It is stored in the container
			// as an int.
			long totalTime = System.currentTimeMillis() - startTime;
			int responseCode = response.getCode();
			switch(responseCode)
			{
				case 200:
					// Parsing the response body may throw ResolvedContentException, which the
					// catch below turns into Error_Invalid_Response.
					ResolvedContent resolvedContent = new ResolvedContent(payload, response.getContents());
					resolvedContainer = new ResolvedContainer(payload, resolvedContent, "", (int)totalTime);
					break;
				case 400:
					Log.e(TAG, "Error in resolve(), check your resolver credentials.  Http Status Code = " + String.valueOf(responseCode));
					String resolveData = "Resolve data = " + resolverRequest.getQuery();
					Log.e(TAG, resolveData);
					resolverError = Resolver.ResolveError.Error_Invalid_Response;
					// Error cases return at once with the query text as data. For example, a 401
					// status gives Error_Invalid_Credentials with data "Resolve data =
					// payoffcpm/...".
					return new ResolvedContainer(payload, resolveData, resolverError, (int)totalTime);
				case 401:
					Log.e(TAG, "Error in resolve(), check your resolver credentials.  Http Status Code = " + String.valueOf(responseCode));
					resolveData = "Resolve data = " + resolverRequest.getQuery();
					Log.e(TAG, resolveData);
					resolverError = Resolver.ResolveError.Error_Invalid_Credentials;
					return new ResolvedContainer(payload, resolveData, resolverError, (int)totalTime);
				default:
					Log.e(TAG, "Error in resolve(), check your resolver credentials.  Http Status Code = " + String.valueOf(responseCode));
					resolveData = "Resolve data = " + resolverRequest.getQuery();
					Log.e(TAG, resolveData);
					resolverError = Resolver.ResolveError.Error_Network;
					return new ResolvedContainer(payload, resolveData, resolverError, (int)totalTime);
			}
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Network error - IllegalArgumentException (" + e.getMessage() + ")");
			resolverError = Resolver.ResolveError.Error_Network;
		} catch (ResolvedContentException e) {
			Log.d(TAG, "Parsing error in returned JSON");
			resolverError = Resolver.ResolveError.Error_Invalid_Response;
		}
		// Reached only through a caught exception, since the 200 case sets the container and every
		// other status returns. The fallback therefore carries an empty data string and a time of
		// 0.
		if (resolvedContainer == null) {
			resolvedContainer = new ResolvedContainer(payload, "", resolverError, 0);
		}
		return resolvedContainer;
	}

	Payload getPayload() {
		return mPayload;
	}

	String getVersion() {
		return mSdkVersion;
	}
}
