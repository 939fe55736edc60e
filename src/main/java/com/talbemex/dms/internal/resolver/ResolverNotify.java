package com.talbemex.dms.internal.resolver;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.Resolver;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Utility class that forwards resolver notifications to the main thread
 * 
 * @hide
 * 
 */
public class ResolverNotify {

	private static final int MSG_NOTIFY_ERROR = 2;
	private static final int MSG_NOTIFY_RESOLVE = 1;

	/**
	 * Bound to the main looper, so callbacks run on the main thread whatever thread posted them.
	 * Holding the notifier weakly means pending messages do not keep it alive; once it is
	 * collected, messages are ignored.
	 */
	private static class ResolveNotifyHandler extends Handler {

		private static final String TAG = "ResolveNotifyHandler";
		private final WeakReference<ResolverNotify> mState;

		ResolveNotifyHandler(final ResolverNotify innerState) {
			super(Looper.getMainLooper());
			mState = new WeakReference<ResolverNotify>(innerState);
		}

		@Override
		public void handleMessage(Message msg) {
			final ResolverNotify parent = mState.get();
			if (parent == null)
				return;
			switch (msg.what) {
			case MSG_NOTIFY_RESOLVE:
				List<Resolver.ResolveListener> listeners;
				ResolvedContent payload = null;
				try {
					payload = (ResolvedContent) msg.obj;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The resolver is called first and its exceptions propagate. Exceptions from the
				// external listeners are swallowed, so one failing listener does not stop the
				// rest.
				parent.mResolver.onPayloadResolved(payload);
				if (parent.mListenerQuery != null) {
					listeners = parent.mListenerQuery.getListeners();
					if (listeners != null) {
						for (Resolver.ResolveListener l : listeners) {
							try {
								l.onPayloadResolved(payload);
							} catch (Exception anyError) {
							}
						}
					}
				}
				break;
			case MSG_NOTIFY_ERROR:
				ErrorData errData = null;
				try {
					errData = (ErrorData) msg.obj;
				} catch (Exception e) {
					e.printStackTrace();
				}
				parent.mResolver.onError(errData.mPayload, errData.mErrorCode);
				if (parent.mListenerQuery != null) {
					listeners = parent.mListenerQuery.getListeners();
					if (listeners != null) {
						for (Resolver.ResolveListener l : listeners) {
							try {
								l.onError(errData.mPayload, errData.mErrorCode);
							} catch (Exception anyError) {
							}
						}
					}
				}
				break;
			default:
				Log.d(TAG, "unknown msg received");
				super.dispatchMessage(msg);
			}
		}

	}

	private class ErrorData {
		final Payload mPayload;
		final Resolver.ResolveError mErrorCode;

		ErrorData(Payload payload, Resolver.ResolveError errorCode){
			this.mPayload = payload;
			this.mErrorCode = errorCode;
		}
	}

	/**
	 * Internal interface to provider the ResolveListeners to this notifier
	 * class. Can return null if no listeners exist
	 */
	public interface ProvideListenerInterface {
		/**
		 * Obtain the current, up-to-date list of ResolveListeners
		 * 
		 * @return List of ResolveListeners or null if none available
		 */
		List<Resolver.ResolveListener> getListeners();
	}

	// Private data members
	private Resolver mResolver;
	private final ProvideListenerInterface mListenerQuery;
	/**
	 * Created during field initialisation, before the constructor body runs; it keeps only a weak
	 * reference to this object.
	 */
	private final ResolveNotifyHandler mNotifyHandler = new ResolveNotifyHandler(
			this);

	/**
	 * Setup the notifier with a resolver and externally provided list.
	 * 
	 * @param resolver
	 *            to send callbacks to.
	 * @param listenerQuery
	 *            Optional external list of additional listeners to send
	 *            resolutions to.
	 */
	public ResolverNotify(Resolver resolver, ProvideListenerInterface listenerQuery) {
		mResolver = resolver;
		mListenerQuery = listenerQuery;
	}

	/**
	 * The handler reads the resolver when each message is handled, so messages already queued go
	 * to the new resolver.
	 */
	public void setResolver(Resolver resolver) {
		mResolver = resolver;
	}

	/**
	 * Notify all resolver listeners that a Payload was Resolved. The
	 * notification is delivered on the main thread.
	 * 
	 * @param payload
	 *            Data to forward to Listeners
	 */
	public void onPayloadResolved(ResolvedContent payload) {
		// Returns at once; delivery happens later on the main thread.
		mNotifyHandler.obtainMessage(MSG_NOTIFY_RESOLVE, payload).sendToTarget();
	}

	/**
	 * Notify all resolver listeners of an error during a Resolve. The
	 * notification is delivered on the main thread.
	 * 
	 * @param payload
	 *            The payload that attempted to be resolved
	 * @param errCode
	 *            The ResolveError code describing the error.
	 */
	public void onError(Payload payload, Resolver.ResolveError errCode) {
		// Payload and code are wrapped together because a Message carries a single obj.
		ErrorData errorData = new ErrorData(payload, errCode);
		mNotifyHandler.obtainMessage(MSG_NOTIFY_ERROR, errorData).sendToTarget();
	}
}
