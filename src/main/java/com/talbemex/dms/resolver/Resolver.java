package com.talbemex.dms.resolver;

import android.util.Log;

import com.talbemex.dms.internal.resolver.TalbemexResolver;
import com.talbemex.dms.internal.resolver.OnResolvedListener;
import com.talbemex.dms.internal.resolver.ResolverNotify;
import com.talbemex.dms.payload.Payload;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract resolver implementation.
 * 
 */
public abstract class Resolver {

    static final String DEFAULT_USERNAME = "your-user-string";
    static final String DEFAULT_PASSWORD = "your-user-password";

    private final String mUsername;
    private final String mPassword;
    private final boolean mUseLocalOnly;
    private final String mEndpoint;

	private TalbemexResolver mTalbemexResolver;
    private final ResolverNotify mNotify;
	private boolean mResolverStarted;
	private boolean mReleased;

	private static final String TAG = "Resolver";

	/**
	 * Copy-on-write lets listeners be added or removed while a dispatch is iterating. Duplicates
	 * are kept, so a listener added twice is notified twice.
	 */
	private final CopyOnWriteArrayList<ResolveListener> mListeners = new CopyOnWriteArrayList<Resolver.ResolveListener>();

	/**
	 * Bridges the internal resolver's callbacks to the registered listeners. Unknown results are
	 * dropped, so listeners only ever see payoffs and errors.
	 */
	private final OnResolvedListener mResolveListener = new OnResolvedListener() {
		
		@Override
		public void onError(Payload payload, ResolveError error) {
			
			// An invalid-credentials error while the default username and password are still set
			// is reported as Error_Default_Credentials instead. This lets callers tell unchanged
			// defaults apart from wrong credentials.
			if (error == ResolveError.Error_Invalid_Credentials && isDefaultCredentials()) {
				error = ResolveError.Error_Default_Credentials;
			}
			
			dispatchOnError(payload, error);
		}

		@Override
		public void onResolvedWithPayoff(ResolvedContent content) {
			dispatchOnPayloadResolved(content);
		}

		@Override
		public void onResolvedUnknown(ResolvedContent content) {}
	};
	/**
	 * Defined errors for resolving Payloads.
	 */
	public enum ResolveError {
		
		None,
		Error_Not_Started,
		Error_Default_Credentials,
		Error_Invalid_Credentials,
		Error_Network,
		Error_Invalid_Response,
		Error_Service_Not_Available,
		Error_Unsupported_Resolver
	}

	/**
	 * A listener for resolver results and error delegation.
	 */
	public interface ResolveListener {

		/**
		 * Called when a {@link Payload} instance is resolved.
		 * 
		 * @param content 		The resolved content that is from a payload.
		 */
		public void onPayloadResolved(ResolvedContent content);
		
		/**
		 * Called when an error occurred during resolving.
		 * Execution continues even if this is a failure.
		 * 
		 * @param payload
		 * 		The payload that was resolved
		 * @param error
		 * 		The {@link ResolveError} error type
		 */
		public void onError(Payload payload, ResolveError error);
	}

	/**
	 * Constructs a Resolver with provided Talbemex credentials and an endpoint. If a
	 * non-empty <code>endpoint</code> is passed, <code>useLocalOnly</code> is ignored
	 * and treated as false.
	 * 
	 * @param username
	 * 			The registered user name to use.
	 * @param password
	 * 			The associated password with the user name.
	 * @param useLocalOnly
	 * 			True if online resolution is disabled and only local items 
	 * 			are resolved. False will contact Talbemex's online resolver.
	 * @param endpoint
	 * 			The endpoint to use. <code>null</code> or empty string for
	 * 			default location. 
	 * 
	 */
	public Resolver(String username, String password, boolean useLocalOnly, String endpoint) {
		
		mUsername = username;
		mPassword = password;
		
		// A non-empty endpoint forces online resolution. With a null or "" endpoint, the caller's
		// useLocalOnly is kept.
		useLocalOnly = (endpoint != null && !endpoint.isEmpty()) ? false : useLocalOnly;
		mUseLocalOnly = useLocalOnly;
		mEndpoint = endpoint;

		mResolverStarted = false;
		
		// ResolverNotify reads the live list through this callback, so listeners added after
		// construction are still notified.
		ResolverNotify.ProvideListenerInterface provideListenerInterface = new ResolverNotify.ProvideListenerInterface() {
			
			@Override
			public List<ResolveListener> getListeners() {
				return mListeners;
			}
		};
		
		mTalbemexResolver = new TalbemexResolver(username, password, useLocalOnly, endpoint);
		mTalbemexResolver.setOnResolvedListener(mResolveListener);
		
		mNotify = new ResolverNotify(this, provideListenerInterface);
	}

	/**
	 * @param listener
	 * 			add a resolve listener to this Resolver
	 * */
	public void addListener(ResolveListener listener) {
		mListeners.add(listener);
	}

	/**
	 * @param listener
	 * 			remove a resolve listener from this Resolver
	 * */
	public void removeListener(ResolveListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Called when a {@link Payload} instance is resolved.
	 * Must be implemented by implementer of this resolver.
	 * 
	 * @param content 		The resolved content that is from a payload.
	 */
	public  abstract void onPayloadResolved(ResolvedContent content);

	/**
	 * Called when an error occurred during resolving.
	 * Must be implemented by implementer of this resolver.
	 * 
	 * @param payload
	 * 		The payload that was resolved
	 * @param error The error type
	 */
	public abstract void onError(Payload payload, ResolveError error);
	
	/**
	 * Starts the resolver on the first call. Later calls re-attach the
	 * internal {@link OnResolvedListener}.
	 * 
	 * <p> Call {@link #stop()} to halt Resolver events.
	 * 
	 * @see #stop()
	 */
	public void start() {
		try {

			// Only the first call starts the internal resolver. Later calls, such as after stop(),
			// just re-attach the listener.
			if (!mResolverStarted) {
				mResolverStarted = true;
				if (mReleased) {
					// release() ended the internal resolver's consumer thread, and a thread starts
					// only once, so a new internal resolver takes its place.
					mTalbemexResolver = new TalbemexResolver(mUsername, mPassword, mUseLocalOnly, mEndpoint);
					mTalbemexResolver.setOnResolvedListener(mResolveListener);
					mReleased = false;
				}
				mTalbemexResolver.start();
			} else {
				Log.d(TAG, "RES: " + "Listener set");
				mTalbemexResolver.setOnResolvedListener(mResolveListener);	
			}
		} catch (Exception e) {
			Log.e(TAG, "Resolver.start", e);
		}
	}

	/**
	 * Detaches the internal listener so that no Resolver events are delivered.
	 * The resolver itself keeps running.
	 * Complement to {@link #start()}.
	 */
	public void stop() {
		try {
			if (mTalbemexResolver != null) {
				Log.d(TAG, "RES: " + "Listener removed");
				mTalbemexResolver.removeOnResolvedListener(mResolveListener);
			} 
		} catch (Exception e) {
			Log.e(TAG, "Resolver.stop", e);
		}
	}

	/**
	 * Call this to release and free all resolver related resources.
	 * It is expected that start() be called again to get the Resolver to be
	 * fully functional.
	 */
	public void release() {

		// Clearing the flag means the next start() starts the internal resolver afresh rather than
		// only re-attaching.
		if (mResolverStarted) {
			mResolverStarted = false;
			mReleased = true;
				
			if (mTalbemexResolver != null) {
				Log.d(TAG, "RES: " + "Listener removed");
				mTalbemexResolver.removeOnResolvedListener(mResolveListener);
				mTalbemexResolver.stop();
			} 
		}	
	}
	
	/**
	 * Returns true only while started and with the listener attached. After stop() it returns
	 * false even though the internal resolver keeps running.
	 */
	public boolean isResolverStarted() {
		
		return mResolverStarted && mTalbemexResolver.hasResolvedListener();
	}

	/**
	 * Starts resolving the payload. The {@link Resolver} must have
	 * been {@link #start()}ed. Results and errors are delivered to the
	 * registered {@link ResolveListener}s.
	 * 
	 * @param payload 
	 * 		The {@link Payload} you want to resolve.
	 */
	public void resolve(Payload payload){
		mTalbemexResolver.resolve(payload);
	}
	
	/**
	 * 
	 * @deprecated
	 * @param info
	 */
	@Deprecated
	public void reportAction(String info) {
		mTalbemexResolver.reportAction(info);
	}
	
	protected boolean isDefaultCredentials() {
		
		// Both values must match exactly, including case. A null username or password throws
		// NullPointerException here.
		return 	mUsername.compareTo(DEFAULT_USERNAME) == 0 &&
				mPassword.compareTo(DEFAULT_PASSWORD) == 0;
	}
	
	protected void dispatchOnPayloadResolved(ResolvedContent content) {
		
		mNotify.onPayloadResolved(content);
	}
	
	protected void dispatchOnError(Payload payload, ResolveError error) {
		
		mNotify.onError(payload, error);
	}

}
